package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;

/**
 * Download handlers of the storage clients, and the archive descriptions of Glacier uploads.
 */
public final class DownloadHandlers {
    private DownloadHandlers() {
    }

    /** A downloaded blob is written as it is (decryption of *.aes files is decided by the queue item). */
    public static DownloadHandler createHandler(Blob blob, File target, SiteInfo site) {
        return blob == null ? null : new DownloadHandler(false, null);
    }

    public static DownloadHandler createHandler(StorageMetadata metadata, File target, SiteInfo site) {
        return metadata == null ? null : new DownloadHandler(false, null);
    }

    /**
     * The archive description of an upload to path (/vault/key): "key=KEY;lastModified=DATE", KEY in Base64 (UTF-8)
     * when encode is set, else as "/key". GlacierInventory reads it back.
     */
    public static String buildUploadDescription(String path, QueueFile source, SiteInfo site, boolean encode) {
        String key = AbstractStorageProvider.getObjectKey(AbstractStorageProvider.normalizePath(path));
        Date modified = source != null ? source.getModified() : null;
        return buildDescription(key, modified != null ? modified : new Date(), encode);
    }

    public static String buildDescription(String key, Date modified, boolean encode) {
        String k = encode ? Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)) : "/" + key;
        return "key=" + k + ";lastModified=" + DateFormats.formatDate(modified);
    }

    /** The metadata column of a transfer log line: the archive id of an upload, if there is one. */
    public static String buildMetadata(TransferJob job, LogEntry entry) {
        return (entry == null || entry.archiveId == null) ? "" : "archiveid=" + entry.archiveId;
    }
}
