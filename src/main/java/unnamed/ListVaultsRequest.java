package unnamed;

/**
 * Glacier: listVaults request (account and page marker). Sent and read by GlacierRequestClient.
 */
public class ListVaultsRequest {
    public String accountId;
    public String marker;
}
