package unnamed;

/**
 * Follows the bytes of one running transfer: reports them to its listener and carries the cancel flag.
 */
public class TransferMonitor {
    public ProgressListener listener;
    /** The most bytes one stream may report; positions beyond it are not counted. */
    public long total = Long.MAX_VALUE;
    private volatile boolean cancelled = false;
    private long startPosition = 0;

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void reset() {
        cancelled = false;
        startPosition = 0;
    }

    public void start(ProgressListener listener, long startPosition) {
        if (listener != null) {
            this.listener = listener;
        }
        this.startPosition = startPosition;
    }

    /** Reports the position reached by the stream (bytes since its start); throws once cancelled. */
    public void updatePosition(long position) throws TransferCanceledException {
        if (cancelled) {
            throw new TransferCanceledException("User canceled");
        }
        if (listener != null) {
            listener.onProgress(startPosition + Math.min(position, total));
        }
    }
}
