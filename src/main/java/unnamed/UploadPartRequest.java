package unnamed;

/**
 * Glacier: uploadMultipartPart request: one part with its tree hash and content range. Sent and read by GlacierRequestClient.
 */
public class UploadPartRequest {
    public String accountId;
    public String checksum;
    public java.io.InputStream body;
    public String range;
    public String uploadId;
    public String vaultName;
}
