package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Figures of the queue that the main window shows: bytes still to transfer, items counted, current and smoothed
 * speed (bytes per second) and bytes transferred. QueueTableModel fills them about once a second and publishes them.
 */
public class QueueStatistics {
    public long waitTime;
    public long calcCount;
    public long bytes;
    public double rate;
    public double speed;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    /** Tells the listeners that the figures changed. */
    public void publish() {
        for (Runnable r : listeners) r.run();
    }
}
