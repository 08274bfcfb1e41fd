package unnamed;

/** An item handed to a TransferController. */
public class TransferItem {
}
