package unnamed;

/**
 * Glacier: createVault request. Sent and read by GlacierRequestClient.
 */
public class CreateVaultRequest {
    public String accountId;
    public String vaultName;
}
