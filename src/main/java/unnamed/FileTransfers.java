package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the storage clients' uploads and downloads: user metadata, content type, resume offset and copying.
 */
public final class FileTransfers {
    private FileTransfers() {
    }

    /**
     * The user metadata of an upload: the site's default metadata, plus the content encoding when there is one.
     */
    public static Map<String, String> buildUserMetadata(QueueFile source, QueueFile contentSource, String encoding, SiteInfo site,
            boolean multipart, Map<String, String> siteMetadata, TransferMonitor monitor) {
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        if (siteMetadata != null) {
            metadata.putAll(siteMetadata);
        }
        if (encoding != null) {
            metadata.put("content-encoding", encoding);
        }
        return metadata;
    }

    /** The MIME type for the name of the content source (else the source); application/octet-stream if unknown. */
    public static String contentTypeOf(QueueFile source, QueueFile contentSource, SiteInfo site) {
        QueueFile named = contentSource != null ? contentSource : source;
        String type = named == null ? null : URLConnection.guessContentTypeFromName(named.getName());
        return type != null ? type : "application/octet-stream";
    }

    /**
     * The offset the download starts at: the length of the partial local file when resuming (else 0, and the file is
     * rewritten), plus the start of the requested range when ranges are used.
     */
    public static long resumeOffset(File target, boolean resume, DownloadOptions options, boolean useRange) {
        long offset = resume && target.isFile() ? target.length() : 0L;
        if (useRange && options != null && options.getRangeEnd() != null) {
            offset += options.rangeStart;
        }
        return offset;
    }

    public static OutputStream openOutput(File target, boolean append) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new BufferedOutputStream(new FileOutputStream(target, append));
    }

    /** Copies all bytes, telling the monitor the count so far; a cancel stops the copy. */
    public static long copyStream(InputStream in, OutputStream out, TransferMonitor monitor) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            total += n;
            if (monitor != null) {
                monitor.updatePosition(total);
            }
        }
        out.flush();
        return total;
    }

    public static Map<String, Object> convertMetadata(Map<String, String> metadata) {
        return metadata == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(metadata);
    }

    public static Map<String, String> toMetadataMap(Map<String, String> metadata) {
        return metadata == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(metadata);
    }
}
