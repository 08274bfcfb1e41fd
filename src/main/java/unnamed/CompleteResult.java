package unnamed;

/**
 * Result of a completed multipart upload.
 */
public class CompleteResult {
    public final String archiveId;

    public CompleteResult(String location, String container, String key, String etag) {
        this(location, container, key, etag, null);
    }

    public CompleteResult(String location, String container, String key, String etag, String archiveId) {
        this.archiveId = archiveId;
    }
}
