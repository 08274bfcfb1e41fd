package unnamed;

/**
 * Glacier: initiateMultipartUpload request. Sent and read by GlacierRequestClient.
 */
public class InitiateMultipartRequest {
    public String accountId;
    public String archiveDescription;
    public String vaultName;
    public String partSize;
}
