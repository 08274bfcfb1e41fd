package unnamed;

/**
 * Glacier: id of a started multipart upload. Sent and read by GlacierRequestClient.
 */
public class InitiateMultipartResult {
    public String uploadId;
}
