/*
 * GlacierServer: stand-in for the Amazon Glacier REST API (version 2012-06-01) as the AWS SDK for Java v1
 * (com.amazonaws:aws-java-sdk-glacier 1.12.x, AmazonGlacierClient) calls it for GlacierBlobStore. JDK only; keeps
 * vaults, archives, multipart uploads and jobs in memory and answers from them.
 *
 * Start:   java stubs/GlacierServer.java PORT [JOB_DELAY_MS]   (PORT 0 picks a free port; the port is printed)
 * Point a site at it with protocol 12 (HTTP) and endpoint 127.0.0.1:PORT, or the SDK client with
 * setEndpoint("http://127.0.0.1:PORT"). Any access key / secret works: signatures are NOT verified (the signing region
 * of the Authorization header is only used for the ARNs). Account id "-" or any other id; one store for all.
 *
 * Routes (/{account}/vaults...): list vaults (marker = vault ARN, limit, default 10), PUT/GET/DELETE vault (DELETE
 * refuses a vault that holds archives); POST archives (x-amz-sha256-tree-hash and x-amz-content-sha256 checked;
 * answers x-amz-archive-id, Location, x-amz-sha256-tree-hash), DELETE archives/{id}; multipart-uploads: POST (initiate,
 * x-amz-part-size = 1 MiB * 2^n), GET (list uploads), PUT /{id} (part: Content-Range "bytes a-b/*", tree hash and
 * content hash checked), GET /{id} (list parts), POST /{id} (complete: x-amz-archive-size and the archive's tree hash
 * checked), DELETE /{id} (abort); jobs: POST (archive-retrieval with ArchiveId, Tier, RetrievalByteRange;
 * inventory-retrieval with Format JSON (default) or CSV), GET (list, completed/statuscode/marker/limit), GET /{id}
 * (describe), GET /{id}/output (Range; x-amz-sha256-tree-hash for archive output when the range is 1 MiB aligned).
 * A job is InProgress until JOB_DELAY_MS (default 1000) have passed or it has once been reported InProgress by
 * describe/list; so a polling client sees InProgress and then Succeeded. The inventory is taken when the job completes.
 * Errors are Glacier's JSON {"code":..,"message":..,"type":"Client"} with the HTTP status Glacier uses.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlacierServer {
    static final String ACCOUNT = "012345678901";
    static final int MB = 1024 * 1024;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter ISO_S = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final Pattern REGION = Pattern.compile("Credential=[^/,]+/[^/,]+/([^/,]+)/");
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, Vault> vaults = new TreeMap<>();
    static long jobDelay = 1000;

    static class Vault { String name, created, lastInventory; Map<String, Archive> archives = new LinkedHashMap<>();
        Map<String, Upload> uploads = new LinkedHashMap<>(); Map<String, Job> jobs = new LinkedHashMap<>(); }
    static class Archive { String id, desc, created, hash; byte[] data; }
    static class Upload { String id, desc, created; long partSize; TreeMap<Long, byte[]> parts = new TreeMap<>(); }
    static class Job { String id, action, archiveId, desc, sns, tier, format, created, completed, range, archiveHash,
        hash, contentType; long archiveSize, readyAt; boolean reported; byte[] output; String archiveDesc; }

    static class Fail extends RuntimeException { final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; } }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: java stubs/GlacierServer.java PORT [JOB_DELAY_MS]"); System.exit(2); }
        if (args.length > 1) jobDelay = Long.parseLong(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", GlacierServer::handle); server.setExecutor(Executors.newCachedThreadPool()); server.start();
        System.out.println("GlacierServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("x-amzn-RequestId", randomId(24));
        try {
            Call c = new Call(ex);
            if (c.p.length < 2 || !c.p[1].equals("vaults")) throw notAllowed(c);
            synchronized (LOCK) { route(c); }
        } catch (Fail f) {
            error(ex, f.status, f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, "ServiceUnavailableException", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static class Call {
        final HttpExchange ex; final byte[] body; final String region, account, method; final String[] p; final Map<String, String> q;
        Call(HttpExchange ex) throws IOException {
            this.ex = ex; body = ex.getRequestBody().readAllBytes(); method = ex.getRequestMethod();
            Matcher m = REGION.matcher(String.valueOf(header("Authorization")));
            region = m.find() ? m.group(1) : "us-east-1";
            p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            account = "-".equals(p[0]) ? ACCOUNT : p[0];
            q = query(ex.getRequestURI().getRawQuery());
        }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        String required(String name) {
            if (header(name) == null) throw new Fail(400, "MissingParameterValueException", "Required parameter missing: " + name);
            return header(name);
        }
        String arn(String vault) { return "arn:aws:glacier:" + region + ":" + account + ":vaults/" + vault; }
        String path(String... more) { return "/" + account + "/vaults/" + String.join("/", more); }
        boolean is(String m, int len, String seg3) { return method.equals(m) && p.length == len && (seg3 == null || p[3].equals(seg3)); }
    }

    static void route(Call c) throws IOException {
        String[] p = c.p;
        if (p.length == 2 && c.method.equals("GET")) { listVaults(c); return; }
        if (p.length < 3) throw notAllowed(c);
        String name = p[2];
        if (p.length == 3 && c.method.equals("PUT")) { createVault(c, name); return; }
        Vault v = vaults.get(name);
        if (v == null) throw notFound("Vault not found for ARN: " + c.arn(name));
        if (p.length == 3 && c.method.equals("GET")) { send(c, 200, vaultJson(c, v)); return; }
        if (p.length == 3 && c.method.equals("DELETE")) {
            if (!v.archives.isEmpty()) throw bad("Vault not empty or recently written to: " + c.arn(name));
            vaults.remove(name); send(c, 204, null); return;
        }
        if (c.is("POST", 4, "archives")) { storeArchive(c, v, description(c), c.body, checkHashes(c, c.body)); return; }
        if (c.is("DELETE", 5, "archives")) {
            if (v.archives.remove(p[4]) == null) throw notFound("Archive not found for ArchiveId: " + p[4]);
            send(c, 204, null); return;
        }
        if (c.is("POST", 4, "multipart-uploads")) { initiateUpload(c, v); return; }
        if (c.is("GET", 4, "multipart-uploads")) {
            List<Object> all = new ArrayList<>();
            for (Upload u : v.uploads.values()) all.add(uploadJson(c, v, u, false));
            send(c, 200, page(all, "MultipartUploadId", c.q, 50, "UploadsList")); return;
        }
        if (p.length == 5 && p[3].equals("multipart-uploads")) {
            Upload u = v.uploads.get(p[4]);
            if (u == null) throw notFound("Multipart upload not found for upload ID: " + p[4]);
            switch (c.method) {
                case "PUT": uploadPart(c, u); return;
                case "GET": send(c, 200, uploadJson(c, v, u, true)); return;
                case "POST": completeUpload(c, v, u); return;
                case "DELETE": v.uploads.remove(u.id); send(c, 204, null); return;
            }
        }
        if (c.is("POST", 4, "jobs")) { initiateJob(c, v); return; }
        if (c.is("GET", 4, "jobs")) {
            List<Object> all = new ArrayList<>();
            String completed = c.q.get("completed"), status = c.q.get("statuscode");
            for (Job j : v.jobs.values()) {
                Map<String, Object> d = jobJson(c, v, j);
                if ((completed == null || completed.equals(String.valueOf(d.get("Completed"))))
                        && (status == null || status.equals(d.get("StatusCode")))) all.add(d);
            }
            send(c, 200, page(all, "JobId", c.q, 50, "JobList")); return;
        }
        if (p.length >= 5 && p[3].equals("jobs") && c.method.equals("GET")) {
            Job j = v.jobs.get(p[4]);
            if (j == null) throw notFound("Job not found for job ID: " + p[4]);
            if (p.length == 5) { send(c, 200, jobJson(c, v, j)); return; }
            if (p.length == 6 && p[5].equals("output")) { jobOutput(c, v, j); return; }
        }
        throw notAllowed(c);
    }

    static Fail bad(String message) { return new Fail(400, "InvalidParameterValueException", message); }
    static Fail notFound(String message) { return new Fail(404, "ResourceNotFoundException", message); }

    static Fail notAllowed(Call c) {
        return new Fail(405, "InvalidParameterValueException", "Unsupported request: " + c.method + " " + c.ex.getRequestURI().getPath());
    }

    // ---- vaults

    static void listVaults(Call c) throws IOException {
        List<Object> all = new ArrayList<>();
        for (Vault v : vaults.values()) all.add(vaultJson(c, v));
        send(c, 200, page(all, "VaultARN", c.q, 10, "VaultList"));
    }

    static void createVault(Call c, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]{1,255}")) throw bad("Invalid vault name: " + name);
        if (!vaults.containsKey(name)) {
            Vault v = new Vault(); v.name = name; v.created = now(); vaults.put(name, v);
        }
        c.ex.getResponseHeaders().set("Location", c.path(name));
        send(c, 201, null);
    }

    static Map<String, Object> vaultJson(Call c, Vault v) {
        long size = 0;
        for (Archive a : v.archives.values()) size += a.data.length;
        return obj("CreationDate", v.created, "LastInventoryDate", v.lastInventory, "NumberOfArchives", v.archives.size(),
                "SizeInBytes", size, "VaultARN", c.arn(v.name), "VaultName", v.name);
    }

    // ---- archives and multipart uploads

    static void storeArchive(Call c, Vault v, String desc, byte[] data, String hash) throws IOException {
        Archive a = new Archive();
        a.id = randomId(138); a.desc = desc; a.created = now(); a.hash = hash; a.data = data;
        v.archives.put(a.id, a);
        c.ex.getResponseHeaders().set("Location", c.path(v.name, "archives", a.id));
        c.ex.getResponseHeaders().set("x-amz-archive-id", a.id);
        c.ex.getResponseHeaders().set("x-amz-sha256-tree-hash", hash);
        send(c, 201, null);
    }

    static String description(Call c) {
        String d = c.header("x-amz-archive-description");
        if (d != null && (d.length() > 1024 || !d.matches("[\\x20-\\x7e]*")))
            throw bad("Invalid archive description: only 1024 printable ASCII characters are allowed");
        return d;
    }

    /** Checks x-amz-content-sha256 (linear hash) and x-amz-sha256-tree-hash against the body; returns the tree hash. */
    static String checkHashes(Call c, byte[] data) {
        String content = c.required("x-amz-content-sha256"), tree = c.required("x-amz-sha256-tree-hash");
        String linear = hex(sha(data, 0, data.length));
        if (!content.equalsIgnoreCase(linear)) throw bad("Content SHA256 mismatch: expected " + linear + ", but was " + content);
        String computed = treeHash(data, 0, data.length);
        if (!tree.equalsIgnoreCase(computed)) throw bad("Checksum mismatch: expected " + computed + ", but was " + tree);
        return computed;
    }

    static void initiateUpload(Call c, Vault v) throws IOException {
        String ps = c.required("x-amz-part-size");
        long partSize;
        try { partSize = Long.parseLong(ps); } catch (NumberFormatException e) { partSize = -1; }
        if (partSize < MB || partSize > 4L * 1024 * MB || Long.bitCount(partSize) != 1)
            throw bad("Invalid part size: " + ps + ". Part size must be a megabyte (1024 KB) multiplied by a power of 2, from 1 MB to 4 GB.");
        Upload u = new Upload();
        u.id = randomId(92); u.desc = description(c); u.created = now(); u.partSize = partSize;
        v.uploads.put(u.id, u);
        c.ex.getResponseHeaders().set("Location", c.path(v.name, "multipart-uploads", u.id));
        c.ex.getResponseHeaders().set("x-amz-multipart-upload-id", u.id);
        send(c, 201, null);
    }

    static void uploadPart(Call c, Upload u) throws IOException {
        String range = c.required("Content-Range");
        Matcher m = Pattern.compile("bytes[ =](\\d+)-(\\d+)/\\*").matcher(range.trim());
        if (!m.matches()) throw bad("Invalid Content-Range: " + range);
        long from = Long.parseLong(m.group(1)), to = Long.parseLong(m.group(2)), len = to - from + 1;
        if (from % u.partSize != 0 || len > u.partSize || len < 1)
            throw bad("Content-Range: " + range + " is incompatible with partsize " + u.partSize);
        if (len != c.body.length) throw bad("Content-Range " + range + " does not match the content length " + c.body.length);
        String hash = checkHashes(c, c.body);
        u.parts.put(from, c.body);
        c.ex.getResponseHeaders().set("x-amz-sha256-tree-hash", hash);
        send(c, 204, null);
    }

    static void completeUpload(Call c, Vault v, Upload u) throws IOException {
        String size = c.required("x-amz-archive-size"), tree = c.required("x-amz-sha256-tree-hash");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Map.Entry<Long, byte[]> e : u.parts.entrySet()) {
            if (e.getKey() != all.size() || (all.size() > 0 && all.size() % u.partSize != 0))
                throw bad("Multipart upload " + u.id + " has missing or short parts before offset " + e.getKey());
            all.write(e.getValue());
        }
        if (!size.equals(Long.toString(all.size())))
            throw bad("Archive size mismatch: the uploaded parts hold " + all.size() + " bytes, but x-amz-archive-size is " + size);
        byte[] data = all.toByteArray();
        String computed = treeHash(data, 0, data.length);
        if (!tree.equalsIgnoreCase(computed)) throw bad("Checksum mismatch: expected " + computed + ", but was " + tree);
        v.uploads.remove(u.id);
        storeArchive(c, v, u.desc, data, computed);
    }

    static Map<String, Object> uploadJson(Call c, Vault v, Upload u, boolean withParts) {
        Map<String, Object> m = obj("ArchiveDescription", u.desc, "CreationDate", u.created, "MultipartUploadId", u.id,
                "PartSizeInBytes", u.partSize, "VaultARN", c.arn(v.name));
        if (withParts) {
            List<Object> parts = new ArrayList<>();
            for (Map.Entry<Long, byte[]> e : u.parts.entrySet()) parts.add(obj("RangeInBytes", e.getKey() + "-" + (e.getKey() + e.getValue().length - 1),
                    "SHA256TreeHash", treeHash(e.getValue(), 0, e.getValue().length)));
            m.putAll(page(parts, "RangeInBytes", c.q, 50, "Parts"));
        }
        return m;
    }

    // ---- jobs

    static void initiateJob(Call c, Vault v) throws IOException {
        String jp = new String(c.body, StandardCharsets.UTF_8).trim();
        if (!jp.startsWith("{") || !jp.endsWith("}")) throw bad("Invalid JSON in the job parameters");
        String type = field(jp, "Type");
        Job j = new Job();
        j.id = randomId(92); j.created = now(); j.readyAt = System.currentTimeMillis() + jobDelay;
        j.desc = field(jp, "Description"); j.sns = field(jp, "SNSTopic"); j.tier = field(jp, "Tier");
        if (j.tier != null && !j.tier.matches("Expedited|Standard|Bulk")) throw bad("Invalid tier: " + j.tier);
        if ("archive-retrieval".equalsIgnoreCase(type)) {
            j.action = "ArchiveRetrieval";
            j.archiveId = field(jp, "ArchiveId");
            if (j.archiveId == null) throw new Fail(400, "MissingParameterValueException", "Required parameter missing: ArchiveId");
            Archive a = v.archives.get(j.archiveId);
            if (a == null) throw notFound("Archive not found for ArchiveId: " + j.archiveId);
            long from = 0, to = a.data.length - 1;
            String r = field(jp, "RetrievalByteRange");
            if (r != null) {
                Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(r);
                if (!m.matches() || (from = Long.parseLong(m.group(1))) % MB != 0 || (to = Long.parseLong(m.group(2))) >= a.data.length
                        || to < from || ((to + 1) % MB != 0 && to != a.data.length - 1))
                    throw bad("Invalid RetrievalByteRange: " + r);
            }
            j.range = from + "-" + to;
            j.output = Arrays.copyOfRange(a.data, (int) from, (int) to + 1);
            j.archiveHash = a.hash; j.archiveSize = a.data.length; j.archiveDesc = a.desc;
            j.hash = treeHash(j.output, 0, j.output.length);
            j.contentType = "application/octet-stream";
            if (j.tier == null) j.tier = "Standard";
        } else if ("inventory-retrieval".equalsIgnoreCase(type)) {
            j.action = "InventoryRetrieval";
            j.format = field(jp, "Format") == null ? "JSON" : field(jp, "Format");
            if (!j.format.matches("JSON|CSV")) throw bad("Invalid inventory format: " + j.format);
        } else {
            throw bad("Invalid job type: " + type + ". Valid values are archive-retrieval and inventory-retrieval");
        }
        v.jobs.put(j.id, j);
        c.ex.getResponseHeaders().set("Location", c.path(v.name, "jobs", j.id));
        c.ex.getResponseHeaders().set("x-amz-job-id", j.id);
        send(c, 202, null);
    }

    /** Completes the job when due (delay passed, or already reported once as InProgress). */
    static boolean done(Call c, Vault v, Job j) {
        if (j.completed == null && (j.reported || System.currentTimeMillis() >= j.readyAt)) {
            j.completed = now();
            if (j.action.equals("InventoryRetrieval")) {
                v.lastInventory = ISO_S.format(Instant.now());
                StringBuilder sb = new StringBuilder();
                if (j.format.equals("CSV")) {
                    sb.append("ArchiveId,ArchiveDescription,CreationDate,Size,SHA256TreeHash\n");
                    for (Archive a : v.archives.values())
                        sb.append(a.id).append(',').append(csv(a.desc)).append(',').append(a.created).append(',')
                                .append(a.data.length).append(',').append(a.hash).append('\n');
                    j.contentType = "text/csv";
                } else {
                    List<Object> list = new ArrayList<>();
                    for (Archive a : v.archives.values())
                        list.add(obj("ArchiveId", a.id, "ArchiveDescription", a.desc == null ? "" : a.desc, "CreationDate", a.created,
                                "Size", a.data.length, "SHA256TreeHash", a.hash));
                    sb.append(json(obj("VaultARN", c.arn(v.name), "InventoryDate", v.lastInventory, "ArchiveList", list)));
                    j.contentType = "application/json";
                }
                j.output = sb.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        return j.completed != null;
    }

    static Map<String, Object> jobJson(Call c, Vault v, Job j) {
        boolean done = done(c, v, j);
        if (!done) j.reported = true;
        Map<String, Object> m = obj("JobId", j.id, "JobDescription", j.desc, "Action", j.action, "ArchiveId", j.archiveId,
                "VaultARN", c.arn(v.name), "CreationDate", j.created, "Completed", done,
                "StatusCode", done ? "Succeeded" : "InProgress", "StatusMessage", done ? "Succeeded" : null,
                "SNSTopic", j.sns, "CompletionDate", j.completed, "Tier", j.tier);
        if (j.action.equals("ArchiveRetrieval")) m.putAll(obj("ArchiveSizeInBytes", j.archiveSize, "ArchiveSHA256TreeHash", j.archiveHash,
                "RetrievalByteRange", j.range, "SHA256TreeHash", j.hash));
        else m.putAll(obj("InventorySizeInBytes", done ? (Object) j.output.length : null, "InventoryRetrievalParameters", obj("Format", j.format)));
        return m;
    }

    static void jobOutput(Call c, Vault v, Job j) throws IOException {
        if (!done(c, v, j)) throw bad("The job is not currently available for download: " + j.id);
        byte[] out = j.output;
        int from = 0, to = out.length - 1, status = 200;
        String range = c.header("Range");
        if (range != null && out.length > 0) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
            if (!m.matches() || (from = Integer.parseInt(m.group(1))) >= out.length
                    || (!m.group(2).isEmpty() && (to = (int) Math.min(Long.parseLong(m.group(2)), out.length - 1)) < from))
                throw new Fail(416, "InvalidParameterValueException", "Invalid range: " + range + " (output size " + out.length + ")");
            status = 206;
            c.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + out.length);
        }
        if (j.action.equals("ArchiveRetrieval")) {
            if (from % MB == 0 && ((to + 1) % MB == 0 || to == out.length - 1))
                c.ex.getResponseHeaders().set("x-amz-sha256-tree-hash", treeHash(out, from, to - from + 1));
            if (j.archiveDesc != null) c.ex.getResponseHeaders().set("x-amz-archive-description", j.archiveDesc);
        }
        c.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        c.ex.getResponseHeaders().set("Content-Type", j.contentType);
        c.ex.sendResponseHeaders(status, to - from + 1 > 0 ? to - from + 1 : -1);
        try (OutputStream os = c.ex.getResponseBody()) { os.write(out, from, to - from + 1); }
    }

    // ---- helpers

    /** One page of a listing: marker = key value of the first item to give; answers Marker of the next page or none. */
    static Map<String, Object> page(List<Object> all, String key, Map<String, String> q, int defaultLimit, String listName) {
        int limit = defaultLimit, start = 0;
        if (q.get("limit") != null) {
            try { limit = Integer.parseInt(q.get("limit")); } catch (NumberFormatException e) { limit = 0; }
            if (limit < 1) throw bad("Invalid limit: " + q.get("limit"));
        }
        String marker = q.get("marker");
        if (marker != null) {
            while (start < all.size() && !marker.equals(((Map<?, ?>) all.get(start)).get(key))) start++;
            if (start == all.size()) throw bad("Invalid marker: " + marker);
        }
        int end = Math.min(all.size(), start + limit);
        return obj(listName, new ArrayList<>(all.subList(start, end)), "Marker", end < all.size() ? ((Map<?, ?>) all.get(end)).get(key) : null);
    }

    static void send(Call c, int status, Map<String, Object> body) throws IOException {
        if (body == null) c.ex.sendResponseHeaders(status, -1);
        else reply(c.ex, status, body);
    }

    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        reply(ex, status, obj("code", code, "message", message, "type", status >= 500 ? "Server" : "Client"));
    }

    static void reply(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        byte[] b = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String treeHash(byte[] data, int off, int len) {
        List<byte[]> level = new ArrayList<>();
        for (int p = off; p < off + len || level.isEmpty(); p += MB) level.add(sha(data, p, Math.min(MB, off + len - p)));
        while (level.size() > 1) {
            List<byte[]> next = new ArrayList<>();
            for (int i = 0; i < level.size(); i += 2) {
                if (i + 1 == level.size()) { next.add(level.get(i)); continue; }
                byte[] pair = Arrays.copyOf(level.get(i), 64);
                System.arraycopy(level.get(i + 1), 0, pair, 32, 32);
                next.add(sha(pair, 0, 64));
            }
            level = next;
        }
        return hex(level.get(0));
    }

    static byte[] sha(byte[] b, int off, int len) {
        try { MessageDigest md = MessageDigest.getInstance("SHA-256"); md.update(b, off, len); return md.digest(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { return String.format("%064x", new java.math.BigInteger(1, b)); }

    static String randomId(int len) {
        byte[] b = new byte[len]; RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).substring(0, len);
    }

    static String now() { return ISO.format(Instant.now()); }

    static String csv(String s) {
        return s == null ? "" : s.matches("[^,\"\\r\\n]*") ? s : "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** A map of the pairs whose value is not null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
        if (o instanceof List) for (Object x : (List<?>) o) j.add(json(x));
        if (o instanceof Map || o instanceof List) return j.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** A string (or number/boolean) member of the job-parameter JSON; member names are unique in it, nested or not. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find() || m.group(1).equals("null")) return null;
        if (m.group(2) == null) return m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.group(2).length(); i++) {
            char ch = m.group(2).charAt(i);
            if (ch == '\\' && m.group(2).charAt(++i) == 'u') { sb.append((char) Integer.parseInt(m.group(2).substring(i + 1, i + 5), 16)); i += 4; }
            else sb.append(ch == '\\' ? m.group(2).charAt(i) : ch);
        }
        return sb.toString();
    }
}
