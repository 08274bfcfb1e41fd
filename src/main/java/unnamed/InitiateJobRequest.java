package unnamed;

/**
 * Glacier: initiateJob request: a retrieval job on a vault. Sent and read by GlacierRequestClient.
 */
public class InitiateJobRequest {
    public String accountId;
    public String vaultName;
    public com.amazonaws.services.glacier.model.JobParameters jobParameters;
}
