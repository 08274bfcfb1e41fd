package unnamed;

/**
 * Told about each file of a running copy; onFile throws to cancel it.
 */
public interface TransferCallback {
    void onFile(QueueFile file) throws TransferCanceledException;

    void onFileDone(QueueFile file);

    void onMessage(String message);

    void onStatus(boolean success);

    void onError(QueueFile file, Exception e);
}
