package unnamed;

/**
 * Glacier: completeMultipartUpload request: archive size and tree hash of the whole archive. Sent and read by GlacierRequestClient.
 */
public class CompleteMultipartRequest {
    public String accountId;
    public String archiveSize;
    public String vaultName;
    public String checksum;
    public String uploadId;
}
