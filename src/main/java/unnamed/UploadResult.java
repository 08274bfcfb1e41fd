package unnamed;

/**
 * Result of an upload: the archive id given by the service, if any.
 */
public class UploadResult {
    public final String archiveId;

    public UploadResult(String archiveId) {
        this.archiveId = archiveId;
    }
}
