package unnamed;

/**
 * Result of a completed multipart upload.
 */
public class CompleteResult {
    public final String location;
    public final String container;
    public final String key;
    public final String etag;
    public final String archiveId;

    public CompleteResult(String location, String container, String key, String etag) {
        this(location, container, key, etag, null);
    }

    public CompleteResult(String location, String container, String key, String etag, String archiveId) {
        this.location = location;
        this.container = container;
        this.key = key;
        this.etag = etag;
        this.archiveId = archiveId;
    }
}
