/*
 * S3Server: stand-in for Amazon S3 (REST API 2006-03-01), path-style http://127.0.0.1:PORT/bucket/key, for the calls of
 * jclouds 2.5.0's "s3" api (BlobStoreClient) and of the AWS SDK v1 S3 client (bucket website settings). JDK only; keeps
 * buckets, objects, multipart uploads and website configurations in memory and answers from them.
 * Start:   java stubs/S3Server.java PORT [-v]   (PORT 0 picks a free port; the port is printed; -v logs each request)
 * Point a site at it with protocol 8 (S3 over HTTP) and endpoint 127.0.0.1:PORT. jclouds needs the property
 * jclouds.s3.virtual-host-buckets=false; the AWS SDK withPathStyleAccessEnabled(true) and
 * withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:PORT", "us-east-1")).
 * Signatures (V2 or V4) are NOT verified: any access key / secret works. aws-chunked bodies are decoded; Content-MD5 is
 * checked when sent. Routes: GET / (list buckets); PUT /b (create; LocationConstraint kept), HEAD /b, DELETE /b (409
 * BucketNotEmpty), GET /b?location, GET /b (ListObjects v1 and list-type=2: prefix, delimiter -> CommonPrefixes,
 * marker / continuation-token / start-after, max-keys, encoding-type=url), GET/PUT/DELETE /b?website (the XML as sent;
 * 404 NoSuchWebsiteConfiguration when unset), GET/PUT ?acl of buckets and objects (canned private, public-read,
 * public-read-write), POST /b?delete, GET /b?uploads; PUT/GET/HEAD/DELETE /b/key (x-amz-meta-*, Content-Type,
 * Cache-Control, Content-Disposition, Content-Encoding, Content-Language, Expires, x-amz-storage-class; ETag = MD5;
 * Range), copy (x-amz-copy-source, x-amz-metadata-directive COPY/REPLACE); multipart: POST ?uploads, PUT
 * ?partNumber&uploadId, GET ?uploadId (list parts), POST ?uploadId (complete: parts and ETags checked, 5 MiB minimum but
 * for the last part), DELETE ?uploadId (abort). Other sub-resources (logging, cors, policy, ...) answer 501.
 * Errors are S3's XML <Error><Code/><Message/><Resource/><RequestId/></Error> with S3's HTTP status (HEAD: status only).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class S3Server {
    static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    static final String USER = "<ID>75aa57f09aa0c8caeab4f8c24e99d10f8e7faeebf76c078efc7c6caea54ba06a</ID><DisplayName>dalrinex</DisplayName>";
    static final String OWNER = "<Owner>" + USER + "</Owner>";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter HTTP = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final List<String> STD_HEADERS = List.of("Cache-Control", "Content-Disposition", "Content-Encoding", "Content-Language", "Expires");
    static final Set<String> STORAGE = Set.of("STANDARD", "REDUCED_REDUNDANCY", "STANDARD_IA", "ONEZONE_IA", "INTELLIGENT_TIERING",
            "GLACIER", "GLACIER_IR", "DEEP_ARCHIVE");
    static final Set<String> NOT_DONE = Set.of("logging", "cors", "lifecycle", "policy", "tagging", "versioning", "versions",
            "notification", "requestPayment", "replication", "encryption", "accelerate", "object-lock", "restore", "torrent");
    static final int MIN_PART = 5 * 1024 * 1024;
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, Bucket> buckets = new TreeMap<>();
    static boolean verbose;

    static class Bucket { String name, created, location, acl = "private"; byte[] website;
        TreeMap<String, Obj> objects = new TreeMap<>(); TreeMap<String, Upload> uploads = new TreeMap<>(); }
    static class Obj { byte[] data; String etag, contentType, storageClass = "STANDARD", acl = "private"; long modified;
        Map<String, String> meta = new TreeMap<>(), headers = new TreeMap<>(); }
    static class Upload { String id, key, initiated; Obj template; TreeMap<Integer, Obj> parts = new TreeMap<>(); }

    static class Fail extends RuntimeException { final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; } }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java stubs/S3Server.java PORT [-v]"); System.exit(2); }
        verbose = args.length > 1 && args[1].equals("-v");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", S3Server::handle); server.setExecutor(Executors.newCachedThreadPool()); server.start();
        System.out.println("S3Server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String requestId = hex(random(8)).toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().set("x-amz-request-id", requestId);
        try {
            Call c = new Call(ex);
            synchronized (LOCK) { route(c); }
        } catch (Fail f) {
            send(ex, f.status, error(ex, f.code, f.getMessage(), requestId));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error(ex, "InternalError", String.valueOf(e), requestId));
        } finally {
            if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    static class Call {
        final HttpExchange ex; final String method, bucket, key; final Map<String, String> q; final byte[] body;
        Call(HttpExchange ex) throws IOException {
            this.ex = ex; method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
            int i = raw.indexOf('/');
            bucket = decode(i < 0 ? raw : raw.substring(0, i));
            key = i < 0 ? "" : decode(raw.substring(i + 1));
            q = query(ex.getRequestURI().getRawQuery());
            body = body(this, ex.getRequestBody().readAllBytes());
        }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        boolean has(String param) { return q.containsKey(param); }
        int number(String param, int dflt, int max) {
            try { int n = q.get(param) == null ? dflt : Integer.parseInt(q.get(param)); if (n >= 0) return Math.min(n, max); }
            catch (NumberFormatException e) { /* answered below */ }
            throw new Fail(400, "InvalidArgument", "Provided " + param + " not an integer or within integer range: " + q.get(param));
        }
    }

    /** The request body: aws-chunked decoded, Content-MD5 checked. */
    static byte[] body(Call c, byte[] b) {
        String sha = c.header("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                for (int p = 0, size = -1, eol; size != 0; p = eol + 4 + size) {
                    for (eol = p; eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n'); ) eol++;
                    size = Integer.parseInt(new String(b, p, eol - p, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
                    out.write(b, eol + 2, size);
                }
            } catch (RuntimeException e) {
                throw new Fail(400, "IncompleteBody", "The aws-chunked request body is malformed or incomplete");
            }
            b = out.toByteArray();
            String decoded = c.header("x-amz-decoded-content-length");
            if (decoded != null && !decoded.equals(String.valueOf(b.length)))
                throw new Fail(400, "IncompleteBody", "You did not provide the number of bytes specified by x-amz-decoded-content-length");
        }
        String md5 = c.header("Content-MD5");
        if (md5 != null && !md5.trim().equals(Base64.getEncoder().encodeToString(md5(b))))
            throw new Fail(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
        return b;
    }

    static void route(Call c) throws IOException {
        String m = c.method;
        for (String k : c.q.keySet()) if (NOT_DONE.contains(k))
            throw new Fail(501, "NotImplemented", "A header or query you provided implies functionality that is not implemented: " + k);
        if (c.bucket.isEmpty() && m.equals("GET")) { listBuckets(c); return; }
        if (c.bucket.isEmpty()) throw notAllowed();
        if (c.key.isEmpty() && m.equals("PUT") && c.q.isEmpty()) { createBucket(c); return; }
        Bucket b = bucket(c.bucket);
        if (c.key.isEmpty()) {
            if (c.has("website")) { website(c, b); return; }
            if (c.has("acl")) { b.acl = acl(c, b.acl); return; }
            if (c.has("location") && m.equals("GET")) { send(c, 200, xml("LocationConstraint", b.location == null ? "" : esc(b.location))); return; }
            if (c.has("uploads") && m.equals("GET")) { listUploads(c, b); return; }
            if (c.has("delete") && m.equals("POST")) { deleteObjects(c, b); return; }
            switch (m) {
                case "HEAD": c.ex.getResponseHeaders().set("x-amz-bucket-region", b.location == null ? "us-east-1" : b.location);
                    send(c, 200, null); return;
                case "GET": listObjects(c, b); return;
                case "DELETE":
                    if (!b.objects.isEmpty()) throw new Fail(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
                    buckets.remove(b.name); send(c, 204, null); return;
            }
            throw notAllowed();
        }
        if (c.has("uploads") && m.equals("POST")) { initiate(c, b); return; }
        if (c.has("uploadId")) {
            Upload u = b.uploads.get(c.q.get("uploadId"));
            if (u == null || !u.key.equals(c.key)) throw new Fail(404, "NoSuchUpload",
                    "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.");
            switch (m) {
                case "PUT": uploadPart(c, u); return;
                case "GET": listParts(c, b, u); return;
                case "POST": complete(c, b, u); return;
                case "DELETE": b.uploads.remove(u.id); send(c, 204, null); return;
            }
            throw notAllowed();
        }
        if (c.has("acl")) { Obj o = object(b, c.key); o.acl = acl(c, o.acl); return; }
        switch (m) {
            case "PUT":
                if (c.header("x-amz-copy-source") != null) { copy(c, b); return; }
                Obj o = fromRequest(c, null);
                o.data = c.body; o.etag = hex(md5(c.body));
                b.objects.put(c.key, o);
                c.ex.getResponseHeaders().set("ETag", quote(o.etag));
                send(c, 200, null); return;
            case "GET": case "HEAD": getObject(c, object(b, c.key)); return;
            case "DELETE": b.objects.remove(c.key); send(c, 204, null); return;
        }
        throw notAllowed();
    }

    static Fail notAllowed() { return new Fail(405, "MethodNotAllowed", "The specified method is not allowed against this resource."); }

    static Bucket bucket(String name) {
        if (!buckets.containsKey(name)) throw new Fail(404, "NoSuchBucket", "The specified bucket does not exist");
        return buckets.get(name);
    }
    static Obj object(Bucket b, String key) {
        if (!b.objects.containsKey(key)) throw new Fail(404, "NoSuchKey", "The specified key does not exist.");
        return b.objects.get(key);
    }

    // ---- buckets

    static void listBuckets(Call c) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Bucket b : buckets.values()) sb.append(el("Bucket", el("Name", esc(b.name)) + el("CreationDate", b.created)));
        send(c, 200, xml("ListAllMyBucketsResult", OWNER + el("Buckets", sb)));
    }

    static void createBucket(Call c) throws IOException {
        String name = c.bucket;
        if (!name.matches("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]") || name.contains("..") || name.matches("[0-9.]+"))
            throw new Fail(400, "InvalidBucketName", "The specified bucket is not valid.");
        String location = c.body.length == 0 ? null : first(parse(c.body), "LocationConstraint");
        if (buckets.containsKey(name))
            throw new Fail(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
        Bucket b = new Bucket(); b.name = name; b.created = iso(now()); b.location = location == null || location.isEmpty() ? null : location;
        if (c.header("x-amz-acl") != null) b.acl = c.header("x-amz-acl");
        buckets.put(name, b);
        c.ex.getResponseHeaders().set("Location", "/" + name);
        send(c, 200, null);
    }

    static void website(Call c, Bucket b) throws IOException {
        switch (c.method) {
            case "GET":
                if (b.website == null) throw new Fail(404, "NoSuchWebsiteConfiguration", "The bucket does not have a website configuration");
                send(c, 200, new String(b.website, StandardCharsets.UTF_8)); return;
            case "PUT":
                Document d = parse(c.body);
                if (!"WebsiteConfiguration".equals(d.getDocumentElement().getLocalName())) throw malformed();
                String index = first(d, "Suffix");
                if (index == null && d.getElementsByTagNameNS("*", "RedirectAllRequestsTo").getLength() == 0)
                    throw new Fail(400, "InvalidArgument", "A value for IndexDocument Suffix must be provided if RedirectAllRequestsTo is empty");
                if (index != null && (index.isEmpty() || index.contains("/")))
                    throw new Fail(400, "InvalidArgument", "The IndexDocument Suffix is not well formed");
                b.website = c.body; send(c, 200, null); return;
            case "DELETE": b.website = null; send(c, 204, null); return;
        }
        throw notAllowed();
    }

    /** GET answers the access control policy of a canned ACL; PUT takes x-amz-acl or a policy body. Returns the ACL to keep. */
    static String acl(Call c, String acl) throws IOException {
        if (c.method.equals("GET")) {
            String all = "<URI>http://acs.amazonaws.com/groups/global/AllUsers</URI>";
            send(c, 200, xml("AccessControlPolicy", OWNER + el("AccessControlList", grant("CanonicalUser", USER, "FULL_CONTROL")
                    + (acl.startsWith("public-read") ? grant("Group", all, "READ") : "")
                    + (acl.equals("public-read-write") ? grant("Group", all, "WRITE") : ""))));
            return acl;
        }
        if (!c.method.equals("PUT")) throw notAllowed();
        String canned = c.header("x-amz-acl"), s = new String(c.body, StandardCharsets.UTF_8);
        if (canned == null) canned = !s.contains("/global/AllUsers<") ? "private"
                : s.matches("(?s).*AllUsers</URI>\\s*</Grantee>\\s*<Permission>WRITE.*") ? "public-read-write" : "public-read";
        send(c, 200, null);
        return canned;
    }

    static String grant(String type, String grantee, String permission) {
        return "<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"" + type + "\">" + grantee
                + "</Grantee>" + el("Permission", permission) + "</Grant>";
    }

    static void listObjects(Call c, Bucket b) throws IOException {
        boolean v2 = "2".equals(c.q.get("list-type")), url = "url".equals(c.q.get("encoding-type"));
        String prefix = c.q.getOrDefault("prefix", ""), delim = c.q.get("delimiter"), token = c.q.get("continuation-token");
        String startAfter = c.q.get("start-after"), marker = !v2 ? c.q.get("marker") : token == null ? startAfter : decodeToken(token);
        if ("".equals(delim)) delim = null;
        int max = c.number("max-keys", 1000, 1000), count = 0;
        StringBuilder items = new StringBuilder(), prefixes = new StringBuilder();
        String last = null, lastPrefix = null;
        boolean truncated = false, owner = !v2 || "true".equals(c.q.get("fetch-owner"));
        for (Map.Entry<String, Obj> e : (marker == null ? b.objects : b.objects.tailMap(marker, false)).entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix)) { if (k.compareTo(prefix) > 0) break; continue; }
            int d = delim == null ? -1 : k.indexOf(delim, prefix.length());
            String cp = d < 0 ? null : k.substring(0, d + delim.length());
            if (cp != null && (cp.equals(lastPrefix) || (marker != null && cp.compareTo(marker) <= 0))) continue;
            if (count++ == max) { truncated = true; count--; break; }
            Obj o = e.getValue();
            if (cp != null) prefixes.append(el("CommonPrefixes", el("Prefix", enc(last = lastPrefix = cp, url))));
            else items.append(el("Contents", el("Key", enc(last = k, url)) + el("LastModified", iso(o.modified)) + el("ETag", esc(quote(o.etag)))
                    + el("Size", o.data.length) + (owner ? OWNER : "") + el("StorageClass", o.storageClass)));
        }
        send(c, 200, xml("ListBucketResult", el("Name", esc(b.name)) + el("Prefix", enc(prefix, url))
                + (!v2 ? el("Marker", enc(marker == null ? "" : marker, url)) : el("KeyCount", count))
                + (v2 && token != null ? el("ContinuationToken", esc(token)) : "")
                + (v2 && startAfter != null ? el("StartAfter", enc(startAfter, url)) : "") + el("MaxKeys", max)
                + (delim != null ? el("Delimiter", enc(delim, url)) : "") + el("IsTruncated", truncated)
                + (truncated && !v2 ? el("NextMarker", enc(last, url)) : "")
                + (truncated && v2 ? el("NextContinuationToken", Base64.getUrlEncoder().encodeToString(last.getBytes(StandardCharsets.UTF_8))) : "")
                + (url ? el("EncodingType", "url") : "") + items + prefixes));
    }

    static String decodeToken(String token) {
        try { return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { throw new Fail(400, "InvalidArgument", "The continuation token provided is incorrect"); }
    }

    static void deleteObjects(Call c, Bucket b) throws IOException {
        Document d = parse(c.body);
        NodeList keys = d.getElementsByTagNameNS("*", "Key");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.getLength(); i++) {
            String k = keys.item(i).getTextContent();
            b.objects.remove(k);
            if (!"true".equals(first(d, "Quiet"))) sb.append(el("Deleted", el("Key", esc(k))));
        }
        send(c, 200, xml("DeleteResult", sb));
    }

    // ---- objects

    /** A new object with the metadata of the request, or (copyFrom given) of copyFrom. */
    static Obj fromRequest(Call c, Obj copyFrom) {
        Obj o = new Obj(); o.modified = now();
        if (copyFrom != null) {
            o.contentType = copyFrom.contentType; o.meta.putAll(copyFrom.meta); o.headers.putAll(copyFrom.headers);
        } else {
            o.contentType = c.header("Content-Type") == null ? "binary/octet-stream" : c.header("Content-Type");
            for (Map.Entry<String, List<String>> h : c.ex.getRequestHeaders().entrySet()) {
                String n = h.getKey().toLowerCase(Locale.ROOT);
                if (n.startsWith("x-amz-meta-")) o.meta.put(n, String.join(",", h.getValue()));
            }
            for (String h : STD_HEADERS) if (c.header(h) != null) o.headers.put(h, c.header(h));
            String enc = o.headers.getOrDefault("Content-Encoding", "").replaceAll("\\s*aws-chunked\\s*,?\\s*", "");
            if (enc.isEmpty()) o.headers.remove("Content-Encoding"); else o.headers.put("Content-Encoding", enc);
        }
        String sc = c.header("x-amz-storage-class");
        if (sc != null && !STORAGE.contains(sc)) throw new Fail(400, "InvalidStorageClass", "The storage class you specified is not valid");
        o.storageClass = sc == null ? o.storageClass : sc;
        if (c.header("x-amz-acl") != null) o.acl = c.header("x-amz-acl");
        return o;
    }

    static void getObject(Call c, Obj o) throws IOException {
        int n = o.data.length, from = 0, to = n - 1, status = 200;
        var h = c.ex.getResponseHeaders();
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(c.header("Range")).trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = (int) Math.max(0, n - Long.parseLong(m.group(2)));
            else {
                from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), n - 1);
            }
            if (from >= n || to < from) throw new Fail(416, "InvalidRange", "The requested range is not satisfiable");
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + n);
        }
        h.set("Content-Type", o.contentType); h.set("ETag", quote(o.etag)); h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", HTTP.format(Instant.ofEpochMilli(o.modified)));
        o.meta.forEach(h::set); o.headers.forEach(h::set);
        if (!o.storageClass.equals("STANDARD")) h.set("x-amz-storage-class", o.storageClass);
        int len = to - from + 1;
        if (c.method.equals("HEAD")) { h.set("Content-Length", String.valueOf(len)); c.ex.sendResponseHeaders(status, -1); return; }
        c.ex.sendResponseHeaders(status, len > 0 ? len : -1);
        try (OutputStream os = c.ex.getResponseBody()) { os.write(o.data, from, len); }
    }

    static void copy(Call c, Bucket b) throws IOException {
        String s = decode(c.header("x-amz-copy-source").replaceFirst("\\?.*", "")).replaceFirst("^/", "");
        int i = s.indexOf('/');
        if (i < 1 || i == s.length() - 1) throw new Fail(400, "InvalidArgument", "Copy Source must mention the source bucket and key");
        Obj src = object(bucket(s.substring(0, i)), s.substring(i + 1));
        String directive = c.header("x-amz-metadata-directive") == null ? "COPY" : c.header("x-amz-metadata-directive");
        if (!directive.matches("COPY|REPLACE")) throw new Fail(400, "InvalidArgument", "Unknown metadata directive.");
        if (src == b.objects.get(c.key) && directive.equals("COPY") && c.header("x-amz-storage-class") == null)
            throw new Fail(400, "InvalidRequest", "This copy request is illegal because it is trying to copy an object to itself without "
                    + "changing the object's metadata, storage class, website redirect location or encryption attributes.");
        Obj o = fromRequest(c, directive.equals("COPY") ? src : null);
        o.data = src.data; o.etag = hex(md5(src.data)); b.objects.put(c.key, o);
        send(c, 200, xml("CopyObjectResult", el("LastModified", iso(o.modified)) + el("ETag", esc(quote(o.etag)))));
    }

    // ---- multipart uploads

    static void initiate(Call c, Bucket b) throws IOException {
        Upload u = new Upload();
        u.id = hex(random(24)); u.key = c.key; u.template = fromRequest(c, null); u.initiated = iso(now());
        b.uploads.put(u.id, u);
        send(c, 200, xml("InitiateMultipartUploadResult", el("Bucket", esc(b.name)) + el("Key", esc(u.key)) + el("UploadId", u.id)));
    }

    static void uploadPart(Call c, Upload u) throws IOException {
        int number = c.number("partNumber", 0, Integer.MAX_VALUE);
        if (number < 1 || number > 10000) throw new Fail(400, "InvalidArgument", "Part number must be an integer between 1 and 10000, inclusive");
        Obj p = new Obj(); p.modified = now(); p.data = c.body; p.etag = hex(md5(p.data));
        u.parts.put(number, p);
        c.ex.getResponseHeaders().set("ETag", quote(p.etag));
        send(c, 200, null);
    }

    static void listParts(Call c, Bucket b, Upload u) throws IOException {
        int marker = c.number("part-number-marker", 0, Integer.MAX_VALUE), max = c.number("max-parts", 1000, 1000), next = marker, count = 0;
        boolean truncated = false;
        StringBuilder parts = new StringBuilder();
        for (Map.Entry<Integer, Obj> e : u.parts.tailMap(marker, false).entrySet()) {
            if (count++ == max) { truncated = true; break; }
            Obj p = e.getValue();
            parts.append(el("Part", el("PartNumber", next = e.getKey()) + el("LastModified", iso(p.modified)) + el("ETag", esc(quote(p.etag)))
                    + el("Size", p.data.length)));
        }
        send(c, 200, xml("ListPartsResult", el("Bucket", esc(b.name)) + el("Key", esc(u.key)) + el("UploadId", u.id) + el("Initiator", USER)
                + OWNER + el("StorageClass", u.template.storageClass) + el("PartNumberMarker", marker) + el("NextPartNumberMarker", next)
                + el("MaxParts", max) + el("IsTruncated", truncated) + parts));
    }

    static void complete(Call c, Bucket b, Upload u) throws IOException {
        Document d = parse(c.body);
        NodeList numbers = d.getElementsByTagNameNS("*", "PartNumber"), etags = d.getElementsByTagNameNS("*", "ETag");
        if (numbers.getLength() == 0 || numbers.getLength() != etags.getLength()) throw malformed();
        ByteArrayOutputStream all = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
        for (int i = 0, previous = 0; i < numbers.getLength(); i++) {
            int n;
            try { n = Integer.parseInt(numbers.item(i).getTextContent().trim()); } catch (NumberFormatException e) { throw malformed(); }
            if (n <= previous) throw new Fail(400, "InvalidPartOrder", "The list of parts was not in ascending order.");
            Obj p = u.parts.get(previous = n);
            if (p == null || !etags.item(i).getTextContent().trim().replace("\"", "").equals(p.etag))
                throw new Fail(400, "InvalidPart", "One or more of the specified parts could not be found (or its ETag did not match).");
            if (i < numbers.getLength() - 1 && p.data.length < MIN_PART)
                throw new Fail(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed object size.");
            all.writeBytes(p.data); md5s.writeBytes(md5(p.data));
        }
        Obj o = u.template;
        o.data = all.toByteArray(); o.etag = hex(md5(md5s.toByteArray())) + "-" + numbers.getLength(); o.modified = now();
        b.objects.put(u.key, o); b.uploads.remove(u.id);
        send(c, 200, xml("CompleteMultipartUploadResult", el("Location", "http://" + esc(c.header("Host") + c.ex.getRequestURI().getRawPath()))
                + el("Bucket", esc(b.name)) + el("Key", esc(u.key)) + el("ETag", esc(quote(o.etag)))));
    }

    /** All uploads of the bucket under prefix (S3 gives up to 1000 a page; one page here, never truncated). */
    static void listUploads(Call c, Bucket b) throws IOException {
        String prefix = c.q.getOrDefault("prefix", "");
        List<Upload> list = new ArrayList<>(b.uploads.values());
        list.sort(Comparator.comparing((Upload u) -> u.key).thenComparing(u -> u.initiated));
        StringBuilder sb = new StringBuilder();
        for (Upload u : list) if (u.key.startsWith(prefix)) sb.append(el("Upload", el("Key", esc(u.key)) + el("UploadId", u.id)
                + el("Initiator", USER) + OWNER + el("StorageClass", u.template.storageClass) + el("Initiated", u.initiated)));
        send(c, 200, xml("ListMultipartUploadsResult", el("Bucket", esc(b.name)) + el("KeyMarker", "") + el("UploadIdMarker", "")
                + el("Prefix", esc(prefix)) + el("MaxUploads", 1000) + el("IsTruncated", false) + sb));
    }

    // ---- helpers

    static void send(Call c, int status, CharSequence body) throws IOException { send(c.ex, status, body); }

    static void send(HttpExchange ex, int status, CharSequence body) throws IOException {
        if (body == null || ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(status, -1); return; }
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static String error(HttpExchange ex, String code, String message, String requestId) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>" + el("Code", code) + el("Message", esc(message))
                + el("Resource", esc(ex.getRequestURI().getRawPath())) + el("RequestId", requestId) + "</Error>";
    }

    static String xml(String root, CharSequence content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + NS + "\">" + content + "</" + root + ">";
    }

    static String el(String name, Object value) { return "<" + name + ">" + value + "</" + name + ">"; }
    static Fail malformed() { return new Fail(400, "MalformedXML", "The XML you provided was not well-formed or did not validate"); }

    static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) { throw malformed(); }
    }

    /** Text of the first element with this local name, or null. */
    static String first(Document d, String name) {
        NodeList l = d.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String enc(String s, boolean url) { return url ? URLEncoder.encode(s, StandardCharsets.UTF_8) : esc(s); }
    static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }
    static String quote(String etag) { return "\"" + etag + "\""; }
    static long now() { return System.currentTimeMillis() / 1000 * 1000; }
    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static byte[] md5(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
}
