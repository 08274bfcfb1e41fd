package unnamed;

/**
 * Glacier: deleteVault request. Sent and read by GlacierRequestClient.
 */
public class DeleteVaultRequest {
    public String accountId;
    public String vaultName;
}
