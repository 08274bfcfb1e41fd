package unnamed;

/**
 * Glacier: getJobOutput request: the output of a finished job, optionally from a byte range. Sent and read by GlacierRequestClient.
 */
public class GetJobOutputRequest {
    public String vaultName;
    public String jobId;
    public String range;
}
