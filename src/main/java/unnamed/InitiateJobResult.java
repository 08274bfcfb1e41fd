package unnamed;

/**
 * Glacier: id of a started job. Sent and read by GlacierRequestClient.
 */
public class InitiateJobResult {
    public String jobId;
}
