package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the deferred items of a queue (archive retrievals, secure site-to-site copies through a local file),
 * which are prepared outside the normal queue order. The queue engine (issue E) processes them.
 */
public final class Dispatcher {
    private static final Map<QueueTableModel, Dispatcher> dispatchers = new WeakHashMap<QueueTableModel, Dispatcher>();

    final QueueTableModel queue;
    private final List<TransferJob> pending = new ArrayList<TransferJob>();

    private Dispatcher(QueueTableModel queue) {
        this.queue = queue;
    }

    public static synchronized Dispatcher forQueue(QueueTableModel queue) {
        Dispatcher d = dispatchers.get(queue);
        if (d == null) {
            d = new Dispatcher(queue);
            dispatchers.put(queue, d);
        }
        return d;
    }

    public synchronized void submit(TransferJob job) {
        if (job != null && !pending.contains(job)) pending.add(job);
    }

    /** The deferred items not yet done, in submission order. */
    public synchronized List<TransferJob> getPending() {
        return new ArrayList<TransferJob>(pending);
    }

    public synchronized void remove(TransferJob job) {
        pending.remove(job);
    }
}
