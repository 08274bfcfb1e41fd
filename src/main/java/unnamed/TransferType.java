package unnamed;

/**
 * Transfer type of a connection (binary or ASCII); the storage clients ignore it.
 */
public class TransferType {
}
