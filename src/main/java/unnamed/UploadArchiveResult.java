package unnamed;

/**
 * Glacier: archive id of an uploaded archive. Sent and read by GlacierRequestClient.
 */
public class UploadArchiveResult {
    public String archiveId;
}
