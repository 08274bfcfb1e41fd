package unnamed;

/**
 * Glacier: archive id and location of a completed multipart upload. Sent and read by GlacierRequestClient.
 */
public class CompleteMultipartResult {
    public String archiveId;
    public String location;
}
