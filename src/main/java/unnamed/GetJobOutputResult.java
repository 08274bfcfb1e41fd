package unnamed;

/**
 * Glacier: output of a job and its tree hash, when the service sends one. Sent and read by GlacierRequestClient.
 */
public class GetJobOutputResult {
    public java.io.InputStream body;
    public String checksum;
}
