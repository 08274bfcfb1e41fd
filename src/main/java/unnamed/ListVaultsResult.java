package unnamed;

/**
 * Glacier: one page of vaults and the marker of the next page. Sent and read by GlacierRequestClient.
 */
public class ListVaultsResult {
    public java.util.List<VaultInfo> vaultList;
    public String marker;
}
