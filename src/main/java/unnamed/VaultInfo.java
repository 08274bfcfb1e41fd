package unnamed;

/**
 * A Glacier vault as ListVaults describes it.
 */
public class VaultInfo {
    public String vaultName;
    public String vaultARN;
    /** ISO 8601, e.g. "2012-03-16T22:22:47.214Z". */
    public String creationDate;
    /** ISO 8601, null when the vault was never inventoried. */
    public String lastInventoryDate;
    public Long numberOfArchives;
    public Long sizeInBytes;

    @Override
    public String toString() {
        return "{VaultName: " + vaultName + ", VaultARN: " + vaultARN + ", CreationDate: " + creationDate
                + ", LastInventoryDate: " + lastInventoryDate + ", NumberOfArchives: " + numberOfArchives
                + ", SizeInBytes: " + sizeInBytes + "}";
    }
}
