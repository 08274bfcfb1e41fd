/*
 * SwiftServer: stand-in for Rackspace Cloud Files, i.e. OpenStack Swift (object storage API v1) behind a Keystone v2
 * token service with Rackspace's API-key login (RAX-KSKEY:apiKeyCredentials), as jclouds 2.5.0's providers
 * rackspace-cloudfiles-us / -uk (api openstack-swift) call them for RackspaceCloudFilesProvider. JDK only; keeps
 * containers and objects in memory and answers from them.
 *
 * Start:   java stubs/SwiftServer.java PORT USER APIKEY      (PORT 0 picks a free port; the port is printed)
 * Point jclouds at it with the JVM setting -Drackspace-cloudfiles-us.endpoint=http://127.0.0.1:PORT/v2.0/
 * (-Drackspace-cloudfiles-uk.endpoint=... for the UK provider), or ContextBuilder.endpoint(same URL).
 *
 * POST /v2.0/tokens  logs in USER with APIKEY and returns a token and a service catalog: cloudFiles (object-store) and
 *   cloudFilesCDN (rax:object-cdn) in regions ORD, DFW, IAD, SYD, HKG and LON, all at http://127.0.0.1:PORT/v1/AUTH_USER
 *   (one store for all regions). Any other user or key: 401 with Rackspace's message (java.net's streaming client drops
 *   a 401 body, so jclouds reports AuthorizationException "... 401 Unauthorized", after 5 tries with back-off).
 * /v1/AUTH_USER... (X-Auth-Token required): account GET (format=json, prefix/marker/end_marker/limit)/HEAD/POST,
 *   bulk delete (DELETE ?bulk-delete); container PUT/HEAD/GET (format=json, prefix/delimiter/path/marker/end_marker/
 *   limit; subdir entries)/POST (X-Container-Meta-*, X-Remove-Container-Meta-*, X-Container-Read)/DELETE (409 if not
 *   empty); object PUT (ETag check, X-Copy-From, X-Fresh-Metadata, X-Object-Manifest = dynamic large object,
 *   ?multipart-manifest=put = static large object, which jclouds' multipart upload uses), GET (Range)/HEAD, POST
 *   (X-Object-Meta-* replaces the user metadata), COPY (Destination), DELETE (?multipart-manifest=delete).
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class SwiftServer {
    static final String[] REGIONS = {"ORD", "DFW", "IAD", "SYD", "HKG", "LON"};
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
    static final String[] SYS_HEADERS = {"Content-Disposition", "Content-Encoding", "Content-Language"};

    static String user, apiKey, account, base;
    static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    static final Object LOCK = new Object();
    static final TreeMap<String, Cont> store = new TreeMap<>();
    static final TreeMap<String, String> accountMeta = new TreeMap<>();

    static class Cont {
        final TreeMap<String, Obj> objs = new TreeMap<>();
        final TreeMap<String, String> meta = new TreeMap<>();
        final long created = System.currentTimeMillis();
        String read;        // X-Container-Read ACL
    }

    static class Obj {
        final TreeMap<String, String> meta = new TreeMap<>(), sys = new TreeMap<>();
        final long mtime = System.currentTimeMillis();
        byte[] data = new byte[0];
        String etag, type, dlo;   // dlo: X-Object-Manifest "container/prefix" of a dynamic large object
        List<String> slo;         // segment paths "container/object" of a static large object
    }

    static class R {
        int code; byte[] body = new byte[0]; long headLength = -1; final Headers h = new Headers();
        R(int code) { this.code = code; }
        R(int code, String text) { this(code, text, "text/plain; charset=utf-8"); }
        R(int code, String text, String type) { this.code = code; body = text.getBytes(StandardCharsets.UTF_8); h.set("Content-Type", type); }
        R set(String name, String value) { h.set(name, value); return this; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) { System.err.println("usage: java stubs/SwiftServer.java PORT USER APIKEY"); System.exit(2); }
        user = args[1]; apiKey = args[2]; account = "AUTH_" + user;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        int port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port + "/v1/" + quote(account);
        server.createContext("/", SwiftServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); server.start();
        System.out.println("SwiftServer listening on http://127.0.0.1:" + port + "/v2.0/ (Keystone v2), storage " + base);
    }

    static void handle(HttpExchange ex) throws IOException {
        R r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.matches("/v2\\.0/tokens/?")) {
                r = "POST".equals(method) ? login(new String(body, StandardCharsets.UTF_8)) : new R(405, "Method Not Allowed");
            } else if (path.startsWith("/v1/")) {
                String[] p = path.substring(4).split("/", 3);
                if (!decode(p[0]).equals(account) || !tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token"))))
                    r = new R(401, "Unauthorized: this server could not verify that you are authorized to access " + path);
                else {
                    String c = p.length > 1 && !p[1].isEmpty() ? decode(p[1]) : null;
                    String o = p.length > 2 && !p[2].isEmpty() ? decode(p[2]) : null;
                    synchronized (LOCK) {
                        r = c == null ? accountOp(method, q, ex.getRequestHeaders(), body)
                                : o == null ? containerOp(method, c, q, ex.getRequestHeaders())
                                : objectOp(method, c, o, q, ex.getRequestHeaders(), body);
                    }
                }
            } else r = new R(404, "Not Found: " + path);
        } catch (RuntimeException e) { e.printStackTrace(); r = new R(500, "Internal error: " + e); }
        ex.getResponseHeaders().putAll(r.h);
        ex.getResponseHeaders().set("X-Trans-Id", "tx" + UUID.randomUUID().toString().replace("-", ""));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head && r.headLength >= 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(r.headLength));
        if (head || r.code == 204) ex.sendResponseHeaders(r.code, -1);
        else {
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        }
        ex.close();
    }

    // ---- Keystone v2 (Rackspace Cloud Identity) ----

    static R login(String json) {
        String u = jsonString(json, "username"), k = jsonString(json, "apiKey");
        if (!json.contains("RAX-KSKEY:apiKeyCredentials") || u == null || k == null)
            return new R(400, "{\"badRequest\":{\"code\":400,\"message\":\"Invalid json request body\"}}", "application/json");
        if (!u.equals(user) || !k.equals(apiKey)) {
            System.out.println("refused login of user '" + u + "': Username or api key is invalid.");
            return new R(401, "{\"unauthorized\":{\"code\":401,\"message\":\"Username or api key is invalid.\"}}", "application/json");
        }
        String token = UUID.randomUUID().toString().replace("-", ""), tenant = esc(account);
        tokens.add(token);
        StringBuilder files = new StringBuilder(), cdn = new StringBuilder();
        for (String region : REGIONS) {
            String ep = "{\"region\":\"" + region + "\",\"tenantId\":\"" + tenant + "\",\"publicURL\":\"" + esc(base) + "\"";
            files.append(files.length() > 0 ? "," : "").append(ep).append(",\"internalURL\":\"").append(esc(base)).append("\"}");
            cdn.append(cdn.length() > 0 ? "," : "").append(ep).append("}");
        }
        String expires = Instant.now().plusSeconds(86400).truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
        return new R(200, "{\"access\":{\"token\":{\"id\":\"" + token + "\",\"expires\":\"" + expires + "\",\"tenant\":{\"id\":\""
                + tenant + "\",\"name\":\"" + tenant + "\"},\"RAX-AUTH:authenticatedBy\":[\"APIKEY\"]},"
                + "\"serviceCatalog\":[{\"name\":\"cloudFiles\",\"type\":\"object-store\",\"endpoints\":[" + files + "]},"
                + "{\"name\":\"cloudFilesCDN\",\"type\":\"rax:object-cdn\",\"endpoints\":[" + cdn + "]}],"
                + "\"user\":{\"id\":\"" + esc(user) + "\",\"name\":\"" + esc(user) + "\",\"RAX-AUTH:defaultRegion\":\"IAD\","
                + "\"roles\":[{\"id\":\"3\",\"name\":\"identity:default\",\"description\":\"Default Role.\"}]}}}", "application/json");
    }

    // ---- account ----

    static R accountOp(String method, Map<String, String> q, Headers h, byte[] body) {
        switch (method) {
            case "GET": case "HEAD": {
                R r = new R(200);
                long objects = 0, bytes = 0;
                for (Cont c : store.values()) { objects += c.objs.size(); bytes += bytesUsed(c); }
                r.set("X-Account-Container-Count", "" + store.size()).set("X-Account-Object-Count", "" + objects).set("X-Account-Bytes-Used", "" + bytes);
                accountMeta.forEach((k, v) -> r.h.set("X-Account-Meta-" + k, v));
                if (method.equals("HEAD")) { r.code = 204; return r; }
                int limit = limit(q);
                if (limit < 0) return new R(412, "Maximum limit is 10000");
                List<String> names = new ArrayList<>(); StringBuilder sb = new StringBuilder();
                for (String n : store.keySet()) {
                    if (!inRange(n, q) || names.size() >= limit) continue;
                    names.add(n);
                    Cont c = store.get(n);
                    sb.append(sb.length() > 0 ? "," : "").append("{\"name\":\"").append(esc(n)).append("\",\"count\":").append(c.objs.size())
                      .append(",\"bytes\":").append(bytesUsed(c)).append(",\"last_modified\":\"").append(LIST_DATE.format(Instant.ofEpochMilli(c.created))).append("\"}");
                }
                return listing(r, q, names, "[" + sb + "]");
            }
            case "POST":
                updateMeta(accountMeta, h, "Account");
                return new R(204);
            case "DELETE":
                if (q.containsKey("bulk-delete")) return bulkDelete(new String(body, StandardCharsets.ISO_8859_1));
            default:
                return new R(405, "Method Not Allowed");
        }
    }

    static R bulkDelete(String body) {
        int deleted = 0, notFound = 0; List<String> errors = new ArrayList<>();
        for (String line : body.split("\n")) {
            String p = strip(decode(line.trim()));
            if (p.isEmpty()) continue;
            String[] co = p.split("/", 2);
            Cont c = store.get(co[0]);
            if (co.length == 1 || co[1].isEmpty()) {
                if (c == null) notFound++;
                else if (!c.objs.isEmpty()) errors.add("[\"/" + quote(p) + "\",\"409 Conflict\"]");
                else { store.remove(co[0]); deleted++; }
            } else if (c == null || c.objs.remove(co[1]) == null) notFound++;
            else deleted++;
        }
        return deleteReport(deleted, notFound, errors.isEmpty() ? "200 OK" : "400 Bad Request", String.join(",", errors));
    }

    static R deleteReport(int deleted, int notFound, String status, String errors) {
        return new R(200, "{\"Number Deleted\":" + deleted + ",\"Number Not Found\":" + notFound + ",\"Response Status\":\""
                + status + "\",\"Response Body\":\"\",\"Errors\":[" + errors + "]}", "application/json");
    }

    // ---- containers ----

    static R containerOp(String method, String name, Map<String, String> q, Headers h) {
        Cont c = store.get(name);
        if (method.equals("PUT")) {
            if (name.length() > 256 || name.contains("/")) return new R(400, "Invalid container name: " + name);
            boolean created = c == null;
            if (created) store.put(name, c = new Cont());
            updateMeta(c.meta, h, "Container");
            if (h.containsKey("X-Container-Read")) c.read = h.getFirst("X-Container-Read");
            return new R(created ? 201 : 202, created ? "" : "Accepted: container " + name + " already exists");
        }
        if (c == null) return new R(404, "Not Found: container '" + name + "' does not exist");
        switch (method) {
            case "HEAD": case "GET": {
                R r = new R(method.equals("HEAD") ? 204 : 200);
                containerHeaders(r, c);
                return method.equals("HEAD") ? r : objectListing(r, c, q);
            }
            case "POST":
                updateMeta(c.meta, h, "Container");
                if (h.containsKey("X-Container-Read")) c.read = h.getFirst("X-Container-Read").isEmpty() ? null : h.getFirst("X-Container-Read");
                if (h.containsKey("X-Remove-Container-Read")) c.read = null;
                return new R(204);
            case "DELETE":
                if (!c.objs.isEmpty()) return new R(409, "Conflict: container '" + name + "' is not empty (" + c.objs.size() + " objects)");
                store.remove(name); return new R(204);
            default:
                return new R(405, "Method Not Allowed");
        }
    }

    static void containerHeaders(R r, Cont c) {
        r.set("X-Container-Object-Count", "" + c.objs.size()).set("X-Container-Bytes-Used", "" + bytesUsed(c))
                .set("X-Timestamp", String.format(Locale.ROOT, "%.5f", c.created / 1000.0));
        if (c.read != null) r.h.set("X-Container-Read", c.read);
        c.meta.forEach((k, v) -> r.h.set("X-Container-Meta-" + k, v));
    }

    static R objectListing(R r, Cont c, Map<String, String> q) {
        int limit = limit(q);
        if (limit < 0) return new R(412, "Maximum limit is 10000");
        String prefix = q.getOrDefault("prefix", ""), delim = q.get("delimiter"), path = q.get("path");
        if (path != null) { prefix = path.isEmpty() ? "" : path.replaceAll("/+$", "") + "/"; delim = "/"; }
        if (delim != null && delim.isEmpty()) delim = null;
        List<String> names = new ArrayList<>(); StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Obj> e : c.objs.tailMap(prefix).entrySet()) {
            String n = e.getKey();
            if (!n.startsWith(prefix) || names.size() >= limit) break;
            if (!inRange(n, q)) continue;
            int end = delim == null ? -1 : n.indexOf(delim, prefix.length());
            if (path != null && (n.equals(path) || end >= 0 && end + delim.length() < n.length())) continue;
            if (path == null && end >= 0) {
                String sub = n.substring(0, end + delim.length());
                if (!names.contains(sub) && inRange(sub, q)) { names.add(sub); sb.append(sb.length() > 0 ? "," : "").append("{\"subdir\":\"").append(esc(sub)).append("\"}"); }
                continue;
            }
            Obj o = e.getValue();
            names.add(n);
            sb.append(sb.length() > 0 ? "," : "").append("{\"name\":\"").append(esc(n)).append("\",\"hash\":\"").append(etag(o))
              .append("\",\"bytes\":").append(content(o).length).append(",\"content_type\":\"").append(esc(o.type))
              .append("\",\"last_modified\":\"").append(LIST_DATE.format(Instant.ofEpochMilli(o.mtime))).append("\"}");
        }
        return listing(r, q, names, "[" + sb + "]");
    }

    static R listing(R r, Map<String, String> q, List<String> names, String json) {
        String format = q.getOrDefault("format", "plain");
        if (format.equals("json")) { r.body = json.getBytes(StandardCharsets.UTF_8); r.h.set("Content-Type", "application/json; charset=utf-8"); }
        else if (names.isEmpty()) r.code = 204;
        else { r.body = (String.join("\n", names) + "\n").getBytes(StandardCharsets.UTF_8); r.h.set("Content-Type", "text/plain; charset=utf-8"); }
        return r;
    }

    // ---- objects ----

    static R objectOp(String method, String cname, String name, Map<String, String> q, Headers h, byte[] body) {
        Cont c = store.get(cname);
        if (c == null) return new R(404, "Not Found: container '" + cname + "' does not exist");
        Obj o = c.objs.get(name);
        switch (method) {
            case "PUT": {
                if (h.containsKey("X-Copy-From")) return copy(strip(decode(h.getFirst("X-Copy-From"))), cname + "/" + name, h);
                Obj n = new Obj();
                if ("put".equals(q.get("multipart-manifest"))) {
                    R err = sloManifest(n, new String(body, StandardCharsets.UTF_8));
                    if (err != null) return err;
                } else {
                    n.etag = md5(n.data = body);
                    String expected = h.getFirst("Etag");
                    if (expected != null && !expected.replace("\"", "").equalsIgnoreCase(n.etag))
                        return new R(422, "Unprocessable Entity: ETag " + expected + " does not match the MD5 of the body (" + n.etag + ")");
                    if (h.containsKey("X-Object-Manifest")) n.dlo = decode(h.getFirst("X-Object-Manifest"));
                }
                n.type = h.containsKey("Content-Type") ? h.getFirst("Content-Type") : "application/octet-stream";
                updateMeta(n.meta, h, "Object");
                sysHeaders(n, h);
                c.objs.put(name, n);
                return new R(201).set("ETag", n.slo != null ? "\"" + n.etag + "\"" : n.etag).set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(n.mtime)));
            }
            case "COPY":
                if (!h.containsKey("Destination")) return new R(412, "Precondition Failed: Destination header required");
                return copy(cname + "/" + name, strip(decode(h.getFirst("Destination"))), h);
            case "DELETE":
                if ("delete".equals(q.get("multipart-manifest"))) {
                    if (o != null && o.slo == null) return deleteReport(0, 0, "400 Bad Request", "[\"/" + quote(cname + "/" + name) + "\",\"Not an SLO manifest\"]");
                    List<String> paths = new ArrayList<>(o == null ? List.of() : o.slo);   // the segments, then the manifest
                    paths.add(cname + "/" + name);
                    return bulkDelete(String.join("\n", paths.stream().map(SwiftServer::quote).toArray(String[]::new)));
                }
                if (o != null) c.objs.remove(name);
        }
        if (o == null) return new R(404, "Not Found: object '" + name + "' does not exist in container '" + cname + "'");
        if (method.equals("DELETE")) return new R(204);
        switch (method) {
            case "POST":
                o.meta.clear();
                updateMeta(o.meta, h, "Object");
                if (h.containsKey("Content-Type")) o.type = h.getFirst("Content-Type");
                sysHeaders(o, h);
                return new R(202, "Accepted: metadata of '" + name + "' updated");
            case "GET": case "HEAD": {
                R r = new R(200);
                byte[] data = content(o);
                r.set("Content-Type", o.type).set("ETag", o.slo != null || o.dlo != null ? "\"" + etag(o) + "\"" : etag(o)).set("Accept-Ranges", "bytes")
                        .set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(o.mtime))).set("X-Timestamp", String.format(Locale.ROOT, "%.5f", o.mtime / 1000.0));
                if (o.slo != null) r.h.set("X-Static-Large-Object", "True");
                if (o.dlo != null) r.h.set("X-Object-Manifest", o.dlo);
                o.meta.forEach((k, v) -> r.h.set("X-Object-Meta-" + k, v));
                o.sys.forEach((k, v) -> r.h.set(k, v));
                String range = h.getFirst("Range");
                Matcher m = range == null || range.contains(",") ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
                if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    long len = data.length, from, to;
                    if (m.group(1).isEmpty()) { from = Math.max(0, len - Long.parseLong(m.group(2))); to = len - 1; }
                    else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1); }
                    if (from >= len || from > to) {
                        return new R(416, "Requested Range Not Satisfiable: " + range + " of " + len + " bytes").set("Content-Range", "bytes */" + len);
                    }
                    r.code = 206;
                    r.h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                    data = Arrays.copyOfRange(data, (int) from, (int) to + 1);
                }
                r.headLength = data.length;
                if (method.equals("GET")) r.body = data;
                return r;
            }
            default:
                return new R(405, "Method Not Allowed");
        }
    }

    static R copy(String from, String to, Headers h) {
        String[] f = from.split("/", 2), t = to.split("/", 2);
        if (t.length < 2 || t[1].isEmpty() || f.length < 2) return new R(412, "Precondition Failed: bad copy source or destination");
        Obj src = lookup(from);
        if (src == null) return new R(404, "Not Found: copy source '" + from + "' does not exist");
        Cont dc = store.get(t[0]);
        if (dc == null) return new R(404, "Not Found: container '" + t[0] + "' does not exist");
        Obj n = new Obj();
        n.etag = md5(n.data = content(src));
        n.type = h.containsKey("Content-Type") ? h.getFirst("Content-Type") : src.type;
        if (!"true".equalsIgnoreCase(h.getFirst("X-Fresh-Metadata"))) { n.meta.putAll(src.meta); n.sys.putAll(src.sys); }
        updateMeta(n.meta, h, "Object");
        sysHeaders(n, h);
        dc.objs.put(t[1], n);
        return new R(201).set("ETag", n.etag).set("X-Copied-From", from).set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(n.mtime)));
    }

    static final Pattern SEGMENT = Pattern.compile("\\{([^{}]*)\\}");

    static R sloManifest(Obj n, String json) {
        List<String> segs = new ArrayList<>(), errors = new ArrayList<>();
        StringBuilder etags = new StringBuilder();
        Matcher m = SEGMENT.matcher(json);
        while (m.find()) {
            String seg = jsonString(m.group(1), "path"), etag = jsonString(m.group(1), "etag");
            Matcher size = Pattern.compile("\"size_bytes\"\\s*:\\s*(\\d+)").matcher(m.group(1));
            if (seg == null) { errors.add("segment without path"); continue; }
            seg = strip(seg);
            Obj s = lookup(seg);
            if (s == null) { errors.add("/" + seg + ", 404 Not Found"); continue; }
            if (etag != null && !etag.equalsIgnoreCase(etag(s))) errors.add("/" + seg + ", Etag Mismatch");
            if (size.find() && Long.parseLong(size.group(1)) != content(s).length) errors.add("/" + seg + ", Size Mismatch");
            segs.add(seg);
            etags.append(etag(s));
        }
        if (segs.isEmpty() && errors.isEmpty()) errors.add("Manifest must have at least one segment");
        if (!errors.isEmpty()) return new R(400, "Bad Request\nErrors:\n" + String.join("\n", errors));
        n.slo = segs;
        n.etag = md5(etags.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    // ---- helpers ----

    static Obj lookup(String path) {
        String[] co = path.split("/", 2);
        Cont c = store.get(co[0]);
        return c == null || co.length < 2 ? null : c.objs.get(co[1]);
    }

    static List<Obj> dloSegments(Obj o) {
        String[] co = o.dlo.split("/", 2);
        Cont c = store.get(co[0]);
        List<Obj> segs = new ArrayList<>();
        String prefix = co.length > 1 ? co[1] : "";
        if (c != null) c.objs.tailMap(prefix).forEach((k, v) -> { if (k.startsWith(prefix) && v != o && v.dlo == null) segs.add(v); });
        return segs;
    }

    static byte[] content(Obj o) {
        if (o.slo == null && o.dlo == null) return o.data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (o.slo != null) for (String seg : o.slo) { Obj s = lookup(seg); if (s != null) out.writeBytes(content(s)); }
        else for (Obj s : dloSegments(o)) out.writeBytes(s.data);
        return out.toByteArray();
    }

    static String etag(Obj o) {   // a DLO's ETag is the MD5 of its segments' ETags
        if (o.dlo == null) return o.etag;
        StringBuilder sb = new StringBuilder();
        for (Obj s : dloSegments(o)) sb.append(s.etag);
        return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static long bytesUsed(Cont c) {
        return c.objs.values().stream().mapToLong(o -> o.slo == null && o.dlo == null ? o.data.length : 0).sum();
    }

    /** X-{Kind}-Meta-* sets (empty value removes), X-Remove-{Kind}-Meta-* removes; keys kept lower case. */
    static void updateMeta(Map<String, String> meta, Headers h, String kind) {
        String set = ("X-" + kind + "-Meta-").toLowerCase(Locale.ROOT), rm = ("X-Remove-" + kind + "-Meta-").toLowerCase(Locale.ROOT);
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT), v = e.getValue().isEmpty() ? "" : e.getValue().get(0);
            if (k.startsWith(set)) { if (v.isEmpty()) meta.remove(k.substring(set.length())); else meta.put(k.substring(set.length()), v); }
            else if (k.startsWith(rm)) meta.remove(k.substring(rm.length()));
        }
    }

    static void sysHeaders(Obj o, Headers h) { for (String s : SYS_HEADERS) if (h.containsKey(s)) o.sys.put(s, h.getFirst(s)); }

    static boolean inRange(String n, Map<String, String> q) {
        return n.startsWith(q.getOrDefault("prefix", "")) && (!q.containsKey("marker") || n.compareTo(q.get("marker")) > 0)
                && (!q.containsKey("end_marker") || n.compareTo(q.get("end_marker")) < 0);
    }

    static int limit(Map<String, String> q) { int l = Integer.parseInt(q.getOrDefault("limit", "10000")); return l > 10000 ? -1 : l; }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.replace('+', ' ').split("=", 2);
            if (!kv.isEmpty()) q.put(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
        }
        return q;
    }

    /** Lenient percent-decoding (like Python's unquote: '+' and stray '%' stay) of a path, header (bytes read as
     *  ISO-8859-1, so chars below 256 are the raw bytes) or bulk-delete line; the bytes are UTF-8. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) { out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
            else if (ch < 256) out.write(ch);
            else out.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String strip(String path) { return path.startsWith("/") ? path.substring(1) : path; }

    static String quote(String path) { return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"); }

    static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder sb = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i), e = i + 1 < v.length() ? v.charAt(i + 1) : 0;
            if (ch != '\\' || e == 0) sb.append(ch);
            else if (e == 'u') { sb.append((char) Integer.parseInt(v.substring(i + 2, i + 6), 16)); i += 5; }
            else { sb.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e); i++; }
        }
        return sb.toString();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    static String md5(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
