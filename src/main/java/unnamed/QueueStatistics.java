package unnamed;

/**
 * Figures of the queue: wait time, items counted, current and smoothed speed (bytes per second) and bytes
 * transferred. QueueTableModel fills them about once a second; readers take them from the fields.
 */
public class QueueStatistics {
    public long waitTime;
    public long calcCount;
    public long bytes;
    public double rate;
    public double speed;

    /** Called by QueueTableModel after each update; nothing needs telling, as readers poll the fields. */
    public void publish() {
    }
}
