/*
 * AzureBlobServer - a local stand-in for the Microsoft Azure Blob storage service (REST API, path-style URLs), for
 * the calls jclouds 2.5.0's "azureblob" provider makes for AzureBlobProvider / BlobStoreClient:
 *   list containers (comp=list: prefix, marker, maxresults, include=metadata); create / delete container
 *   (restype=container); container properties, metadata (comp=metadata) and ACL (comp=acl, x-ms-blob-public-access);
 *   list blobs (restype=container&comp=list: prefix, delimiter, marker, maxresults, BlobPrefix entries);
 *   put / get (Range, x-ms-range) / head / delete blob; copy blob (x-ms-copy-source); blob metadata (comp=metadata,
 *   x-ms-meta-*) and properties (comp=properties); put block and put block list (comp=block, comp=blocklist), the
 *   list naming blocks put since the blob was last written (Latest/Uncommitted), and get block list (GET
 *   comp=blocklist: those uncommitted blocks; a written blob keeps no committed block list).
 * It keeps what it is given in memory and answers from it, with Azure's XML formats and error codes
 * (<Error><Code>ContainerNotFound</Code><Message>...</Message></Error>, also in the x-ms-error-code header).
 * It does NOT verify SharedKey/SharedKeyLite signatures: any key is accepted; only the account named in an
 * Authorization header must be ACCOUNT (else 403 AuthenticationFailed). Metadata names are kept in lower case
 * (the JDK HTTP server folds request header names).
 *
 * Start (JDK 11+, no dependencies):   java stubs/AzureBlobServer.java PORT [ACCOUNT]      (ACCOUNT: devaccount)
 *   PORT 0 picks a free port; the server prints "AzureBlobServer listening on http://127.0.0.1:PORT/ACCOUNT".
 * Point jclouds at it with the JVM setting  -Dazureblob.endpoint=http://127.0.0.1:PORT/ACCOUNT
 *   (or ContextBuilder.newBuilder("azureblob").endpoint(...)), identity ACCOUNT and any Base64 string as the key.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureBlobServer {
    static final DateTimeFormatter RFC1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static final String[] CONTENT_PROPS = {"Content-Type", "Content-Encoding", "Content-Language", "Content-Disposition",
            "Cache-Control", "Content-MD5"};

    static class Blob {
        byte[] data = new byte[0];
        Map<String, String> meta = new TreeMap<>();
        Map<String, String> props = new TreeMap<>(); // the CONTENT_PROPS that were set
        String etag;
        ZonedDateTime modified;
    }

    static class Container {
        final TreeMap<String, Blob> blobs = new TreeMap<>();
        final Map<String, Map<String, byte[]>> uncommitted = new HashMap<>(); // blob name -> block id -> bytes
        Map<String, String> meta = new TreeMap<>();
        String publicAccess; // null (private), "container" or "blob"
        String etag;
        ZonedDateTime modified;
    }

    static class AzureError extends Exception {
        final int status;
        final String code;
        AzureError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    final String account;
    final TreeMap<String, Container> containers = new TreeMap<>();
    long etagCounter = 0x8D000000000L;
    /** The blob bytes a GET answers with, sent after the lock is released (a large body can wait on the client). */
    static final ThreadLocal<java.nio.ByteBuffer> BODY = new ThreadLocal<>();

    AzureBlobServer(String account) { this.account = account; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10000;
        String account = args.length > 1 ? args[1] : "devaccount";
        AzureBlobServer store = new AzureBlobServer(account);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", store::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AzureBlobServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/" + account);
    }

    // ---- request dispatch ----

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            Headers in = ex.getRequestHeaders();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath(); // decoded: /account/container/blob name
            String[] parts = path.length() > 1 ? path.substring(1).split("/", 3) : new String[] {""};
            String auth = in.getFirst("Authorization");
            if (!parts[0].equals(account))
                throw new AzureError(400, "InvalidUri", "The requested URI does not represent any resource on the server.");
            if (auth != null && auth.contains(" ") && !auth.substring(auth.indexOf(' ') + 1).startsWith(account + ":"))
                throw new AzureError(403, "AuthenticationFailed", "Server failed to authenticate the request.");
            // jclouds takes the container name from the path of ServiceEndpoint + ContainerName, so the account
            // (which real Azure carries in the host name) is left out of ServiceEndpoint here.
            String endpoint = "http://" + in.getFirst("Host") + "/";
            synchronized (this) {
                if (parts.length == 1 || parts[1].isEmpty()) {
                    if ("GET".equals(method) && "list".equals(q.get("comp"))) listContainers(ex, q, endpoint);
                    else throw unsupported();
                } else if (parts.length == 2 || (parts.length == 3 && parts[2].isEmpty() && q.containsKey("restype"))) {
                    if (!"container".equals(q.get("restype"))) throw unsupported();
                    containerOp(ex, method, parts[1], q, in, endpoint);
                } else {
                    blobOp(ex, method, parts[1], parts[2], q, in, body);
                }
            }
            java.nio.ByteBuffer out = BODY.get();
            BODY.remove();
            if (out != null) try (OutputStream os = ex.getResponseBody()) { os.write(out.array(), out.position(), out.remaining()); }
        } catch (AzureError e) {
            sendError(ex, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, new AzureError(500, "InternalError", "The server encountered an internal error: " + e));
        } finally {
            ex.close();
        }
    }

    static AzureError unsupported() {
        return new AzureError(400, "UnsupportedQueryParameter",
                "One of the query parameters specified in the request URI is not supported.");
    }

    static AzureError blobNotFound() { return new AzureError(404, "BlobNotFound", "The specified blob does not exist."); }

    Container container(String name) throws AzureError {
        Container c = containers.get(name);
        if (c == null) throw new AzureError(404, "ContainerNotFound", "The specified container does not exist.");
        return c;
    }

    // ---- account: list containers ----

    void listContainers(HttpExchange ex, Map<String, String> q, String endpoint) throws IOException, AzureError {
        String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
        int max = maxResults(q);
        boolean withMeta = q.getOrDefault("include", "").contains("metadata");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EnumerationResults ServiceEndpoint=\"")
                .append(esc(endpoint)).append("\">");
        x.append(elem("Prefix", prefix)).append(elem("Marker", marker)).append(elem("MaxResults", String.valueOf(max)));
        x.append("<Containers>");
        String next = "";
        int n = 0;
        for (Map.Entry<String, Container> e : containers.tailMap(marker, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (n++ == max) { next = e.getKey(); break; }
            Container c = e.getValue();
            x.append("<Container>").append(elem("Name", e.getKey())).append("<Properties>")
                    .append(elem("Last-Modified", RFC1123.format(c.modified))).append(elem("Etag", c.etag))
                    .append("<LeaseStatus>unlocked</LeaseStatus><LeaseState>available</LeaseState>");
            if (c.publicAccess != null) x.append(elem("PublicAccess", c.publicAccess));
            x.append("</Properties>");
            if (withMeta) x.append(metadataXml(c.meta));
            x.append("</Container>");
        }
        x.append("</Containers>").append(elem("NextMarker", next)).append("</EnumerationResults>");
        sendXml(ex, 200, x.toString());
    }

    // ---- container operations (restype=container) ----

    void containerOp(HttpExchange ex, String method, String name, Map<String, String> q, Headers in, String endpoint)
            throws IOException, AzureError {
        String comp = q.getOrDefault("comp", "");
        Headers out = ex.getResponseHeaders();
        if (method.equals("PUT") && comp.isEmpty()) {
            if (containers.containsKey(name))
                throw new AzureError(409, "ContainerAlreadyExists", "The specified container already exists.");
            if (!name.matches("[a-z0-9](?!.*--)[a-z0-9-]{1,61}[a-z0-9]|\\$root"))
                throw new AzureError(400, "InvalidResourceName", "The specifed resource name contains invalid characters.");
            Container c = new Container();
            c.meta = userMetadata(in);
            c.publicAccess = in.getFirst("x-ms-blob-public-access");
            containers.put(name, touch(c));
            sendEmpty(ex, 201, c.etag, c.modified);
            return;
        }
        Container c = container(name);
        switch (method + " " + comp) {
            case "DELETE ":
                containers.remove(name);
                sendEmpty(ex, 202, null, null);
                return;
            case "GET ": case "HEAD ": case "GET metadata": case "HEAD metadata":
                c.meta.forEach((k, v) -> addLowerCase(out, "x-ms-meta-" + k, v));
                out.add("x-ms-lease-status", "unlocked");
                out.add("x-ms-lease-state", "available");
                if (c.publicAccess != null && comp.isEmpty()) out.add("x-ms-blob-public-access", c.publicAccess);
                sendEmpty(ex, 200, c.etag, c.modified);
                return;
            case "PUT metadata":
                c.meta = userMetadata(in);
                touch(c);
                sendEmpty(ex, 200, c.etag, c.modified);
                return;
            case "GET acl": case "HEAD acl":
                if (c.publicAccess != null) out.add("x-ms-blob-public-access", c.publicAccess);
                out.add("ETag", c.etag);
                out.add("Last-Modified", RFC1123.format(c.modified));
                sendXml(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><SignedIdentifiers />");
                return;
            case "PUT acl":
                String access = in.getFirst("x-ms-blob-public-access");
                if (access != null && !access.equals("container") && !access.equals("blob"))
                    throw new AzureError(400, "InvalidHeaderValue",
                            "The value for one of the HTTP headers is not in the correct format.");
                c.publicAccess = access;
                touch(c);
                sendEmpty(ex, 200, c.etag, c.modified);
                return;
            case "GET list":
                listBlobs(ex, name, c, q, endpoint);
                return;
            default:
                throw unsupported();
        }
    }

    void listBlobs(HttpExchange ex, String name, Container c, Map<String, String> q, String endpoint)
            throws IOException, AzureError {
        String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
        String delimiter = q.getOrDefault("delimiter", "");
        String include = q.getOrDefault("include", "");
        int max = maxResults(q);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EnumerationResults ServiceEndpoint=\"")
                .append(esc(endpoint)).append("\" ContainerName=\"").append(esc(name)).append("\">");
        x.append(elem("Prefix", prefix)).append(elem("Marker", marker)).append(elem("MaxResults", String.valueOf(max)));
        if (!delimiter.isEmpty()) x.append(elem("Delimiter", delimiter));
        x.append("<Blobs>");
        String next = "", lastPrefix = null;
        int n = 0;
        for (Map.Entry<String, Blob> e : c.blobs.tailMap(marker, true).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix) || (lastPrefix != null && key.startsWith(lastPrefix))) continue;
            int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            if (n++ == max) { next = key; break; }
            if (d >= 0) {
                lastPrefix = key.substring(0, d + delimiter.length());
                x.append("<BlobPrefix>").append(elem("Name", lastPrefix)).append("</BlobPrefix>");
                continue;
            }
            Blob b = e.getValue();
            x.append("<Blob>").append(elem("Name", key)).append("<Properties>");
            x.append(elem("Last-Modified", RFC1123.format(b.modified))).append(elem("Etag", b.etag))
                    .append(elem("Content-Length", String.valueOf(b.data.length)));
            for (String p : CONTENT_PROPS) x.append(elem(p, b.props.getOrDefault(p, "")));
            x.append("<BlobType>BlockBlob</BlobType><LeaseStatus>unlocked</LeaseStatus><LeaseState>available</LeaseState>")
                    .append("</Properties>");
            if (include.contains("metadata")) x.append(metadataXml(b.meta));
            x.append("</Blob>");
        }
        x.append("</Blobs>").append(elem("NextMarker", next)).append("</EnumerationResults>");
        sendXml(ex, 200, x.toString());
    }

    // ---- blob operations ----

    void blobOp(HttpExchange ex, String method, String cname, String name, Map<String, String> q, Headers in, byte[] body)
            throws IOException, AzureError {
        Container c = container(cname);
        String comp = q.getOrDefault("comp", "");
        Blob b = c.blobs.get(name);
        switch (method + " " + comp) {
            case "PUT ": {
                String source = in.getFirst("x-ms-copy-source");
                if (source != null) { copyBlob(ex, c, name, source, in); return; }
                String type = in.getFirst("x-ms-blob-type");
                if (type != null && !type.equals("BlockBlob"))
                    throw new AzureError(400, "InvalidHeaderValue", "Only BlockBlob is supported by this stand-in.");
                String md5 = in.getFirst("Content-MD5");
                if (md5 != null && !md5.equals(md5(body)))
                    throw new AzureError(400, "Md5Mismatch",
                            "The MD5 value specified in the request did not match with the MD5 value calculated by the server.");
                Blob nb = new Blob();
                nb.data = body;
                for (String p : CONTENT_PROPS) {
                    String v = in.getFirst(p);
                    if (v == null) v = in.getFirst("x-ms-blob-" + p.toLowerCase());
                    if (v != null) nb.props.put(p, v);
                }
                nb.props.put("Content-MD5", md5(body));
                nb.meta = userMetadata(in);
                c.blobs.put(name, touch(nb));
                c.uncommitted.remove(name);
                ex.getResponseHeaders().add("Content-MD5", nb.props.get("Content-MD5"));
                sendEmpty(ex, 201, nb.etag, nb.modified);
                return;
            }
            case "PUT block": {
                String id = q.get("blockid");
                if (id == null || id.isEmpty())
                    throw new AzureError(400, "InvalidQueryParameterValue",
                            "Value for one of the query parameters specified in the request URI is invalid.");
                c.uncommitted.computeIfAbsent(name, k -> new HashMap<>()).put(id, body);
                sendEmpty(ex, 201, null, null);
                return;
            }
            case "PUT blocklist":
                putBlockList(ex, c, name, in, new String(body, StandardCharsets.UTF_8));
                return;
            case "GET blocklist": {
                Map<String, byte[]> pending = c.uncommitted.get(name);
                if (b == null && pending == null) throw blobNotFound();
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList><CommittedBlocks/><UncommittedBlocks>");
                if (pending != null && !"committed".equals(q.get("blocklisttype"))) {
                    pending.forEach((id, block) -> xml.append("<Block><Name>").append(id).append("</Name><Size>").append(block.length).append("</Size></Block>"));
                }
                sendXml(ex, 200, xml.append("</UncommittedBlocks></BlockList>").toString());
                return;
            }
        }
        if (b == null) throw blobNotFound();
        switch (method + " " + comp) {
            case "GET ": case "HEAD ":
                getBlob(ex, b, in, method.equals("HEAD"));
                return;
            case "DELETE ":
                c.blobs.remove(name);
                sendEmpty(ex, 202, null, null);
                return;
            case "GET metadata": case "HEAD metadata":
                b.meta.forEach((k, v) -> addLowerCase(ex.getResponseHeaders(), "x-ms-meta-" + k, v));
                sendEmpty(ex, 200, b.etag, b.modified);
                return;
            case "PUT metadata":
                b.meta = userMetadata(in);
                sendEmpty(ex, 200, touch(b).etag, b.modified);
                return;
            case "PUT properties":
                for (String p : CONTENT_PROPS) {
                    String v = in.getFirst("x-ms-blob-" + p.toLowerCase());
                    if (v != null) b.props.put(p, v); else if (!p.equals("Content-MD5")) b.props.remove(p);
                }
                sendEmpty(ex, 200, touch(b).etag, b.modified);
                return;
            default:
                throw unsupported();
        }
    }

    void getBlob(HttpExchange ex, Blob b, Headers in, boolean head) throws IOException, AzureError {
        Headers out = ex.getResponseHeaders();
        long size = b.data.length, from = 0, to = size - 1;
        String range = in.getFirst("x-ms-range") != null ? in.getFirst("x-ms-range") : in.getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) from = Math.max(0, size - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= size || from > to)
                throw new AzureError(416, "InvalidRange",
                        "The range specified is invalid for the current size of the resource.");
            out.add("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        b.props.forEach((k, v) -> { if (!(partial && k.equals("Content-MD5")) && !v.isEmpty()) out.add(k, v); });
        if (partial && b.props.containsKey("Content-MD5")) out.add("x-ms-blob-content-md5", b.props.get("Content-MD5"));
        if (!b.props.containsKey("Content-Type")) out.add("Content-Type", "application/octet-stream");
        b.meta.forEach((k, v) -> addLowerCase(out, "x-ms-meta-" + k, v));
        out.add("x-ms-blob-type", "BlockBlob");
        out.add("x-ms-lease-status", "unlocked");
        out.add("x-ms-lease-state", "available");
        out.add("Accept-Ranges", "bytes");
        out.add("ETag", b.etag);
        out.add("Last-Modified", RFC1123.format(b.modified));
        commonHeaders(ex);
        int length = (int) (to - from + 1);
        if (head) {
            out.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        BODY.set(java.nio.ByteBuffer.wrap(b.data, (int) from, length)); // handle writes it outside the lock
    }

    void copyBlob(HttpExchange ex, Container target, String name, String source, Headers in) throws IOException, AzureError {
        String[] src = URI.create(source).getPath().substring(1).split("/", 3);
        if (src.length < 3 || !src[0].equals(account))
            throw new AzureError(400, "InvalidHeaderValue",
                    "The value for one of the HTTP headers is not in the correct format.");
        Blob from = container(src[1]).blobs.get(src[2]);
        if (from == null) throw new AzureError(404, "CannotVerifyCopySource", "The specified blob does not exist.");
        Blob copy = new Blob();
        copy.data = from.data.clone();
        copy.props.putAll(from.props);
        Map<String, String> meta = userMetadata(in);
        copy.meta = meta.isEmpty() ? new TreeMap<>(from.meta) : meta;
        target.blobs.put(name, touch(copy));
        ex.getResponseHeaders().add("x-ms-copy-id", UUID.randomUUID().toString());
        ex.getResponseHeaders().add("x-ms-copy-status", "success");
        sendEmpty(ex, 202, copy.etag, copy.modified);
    }

    void putBlockList(HttpExchange ex, Container c, String name, Headers in, String xml)
            throws IOException, AzureError {
        Map<String, byte[]> pending = c.uncommitted.getOrDefault(name, Map.of());
        Blob nb = new Blob();
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        Matcher m = Pattern.compile("<(Latest|Committed|Uncommitted)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) {
            String id = m.group(2).trim();
            byte[] block = m.group(1).equals("Committed") ? null : pending.get(id);
            if (block == null) throw new AzureError(400, "InvalidBlockList", "The specified block list is invalid.");
            data.write(block, 0, block.length);
        }
        nb.data = data.toByteArray();
        for (String p : CONTENT_PROPS) {
            String v = in.getFirst("x-ms-blob-" + p.toLowerCase());
            if (v != null) nb.props.put(p, v);
        }
        nb.meta = userMetadata(in);
        c.blobs.put(name, touch(nb));
        c.uncommitted.remove(name);
        sendEmpty(ex, 201, nb.etag, nb.modified);
    }

    // ---- helpers ----

    <T> T touch(T o) {
        String etag = String.format("\"0x%X\"", ++etagCounter);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        if (o instanceof Blob) { ((Blob) o).etag = etag; ((Blob) o).modified = now; }
        else { ((Container) o).etag = etag; ((Container) o).modified = now; }
        return o;
    }

    static Map<String, String> userMetadata(Headers in) {
        Map<String, String> meta = new TreeMap<>();
        in.forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-ms-meta-")) meta.put(k.substring(10).toLowerCase(), v.get(0));
        });
        return meta;
    }

    static int maxResults(Map<String, String> q) throws AzureError {
        try {
            int max = Integer.parseInt(q.getOrDefault("maxresults", "5000"));
            if (max > 0) return Math.min(max, 5000);
        } catch (NumberFormatException ignored) { }
        throw new AzureError(400, "OutOfRangeQueryParameterValue",
                "One of the query parameters specified in the request URI is outside the permissible range.");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            q.put(k.toLowerCase(), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String metadataXml(Map<String, String> meta) {
        StringBuilder x = new StringBuilder("<Metadata>");
        meta.forEach((k, v) -> x.append(elem(k, v)));
        return x.append("</Metadata>").toString();
    }

    static String elem(String name, String text) {
        return text.isEmpty() ? "<" + name + " />" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Azure sends header names in lower case, and jclouds reads container metadata by a case-sensitive "x-ms-meta-"
     *  prefix; Headers.add would send "X-ms-meta-...", so the name is put into the Headers' own map unchanged. */
    @SuppressWarnings("removal")
    static void addLowerCase(Headers h, String name, String value) {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
            @SuppressWarnings("unchecked") Map<String, List<String>> map = (Map<String, List<String>>)
                    u.getObject(h, u.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            h.add(name, value);
        }
    }

    static void commonHeaders(HttpExchange ex) {
        Headers out = ex.getResponseHeaders();
        String version = ex.getRequestHeaders().getFirst("x-ms-version");
        out.set("x-ms-request-id", UUID.randomUUID().toString());
        out.set("x-ms-version", version != null ? version : "2016-05-31");
        out.set("Date", RFC1123.format(ZonedDateTime.now(ZoneOffset.UTC)));
    }

    static void sendEmpty(HttpExchange ex, int status, String etag, ZonedDateTime modified) throws IOException {
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        if (modified != null) ex.getResponseHeaders().set("Last-Modified", RFC1123.format(modified));
        commonHeaders(ex);
        ex.sendResponseHeaders(status, -1);
    }

    static void sendXml(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        commonHeaders(ex);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static void sendError(HttpExchange ex, AzureError e) throws IOException {
        ex.getResponseHeaders().set("x-ms-error-code", e.code);
        String message = e.getMessage() + "\nRequestId:" + UUID.randomUUID() + "\nTime:" + ZonedDateTime.now(ZoneOffset.UTC);
        sendXml(ex, e.status, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error>" + elem("Code", e.code)
                + elem("Message", message) + "</Error>");
    }
}
