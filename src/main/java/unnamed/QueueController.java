package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;

/**
 * Runs the queue. State codes as the queue panel reads them: 1 = paused, 2 = stopped, 3 = running.
 * The worker threads that run the items are added by the queue engine (issue E).
 */
public class QueueController {
    public static final int STATE_PAUSED = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_RUNNING = 3;

    /** State of the active run, read by the Pause action. */
    public static final class RunState {
        public volatile int state = STATE_STOPPED;
    }

    public QueueTableModel queueModel;
    public volatile int state = STATE_STOPPED;
    private final RunState currentState = new RunState();
    /** Log panes: 0 is the main log, i is the log of thread i-1. */
    final List<JTextPane> panes = new ArrayList<JTextPane>();
    int threadCount = 1;
    /** Per thread: the code of a status change requested for its current item (0 = none). */
    int[] requestedStatus = new int[1];

    public QueueController(QueueTableModel model) {
        this.queueModel = model;
    }

    public RunState getCurrentState() {
        return currentState;
    }

    public synchronized void start() {
        state = STATE_RUNNING;
        currentState.state = STATE_RUNNING;
    }

    /** Stops after the items being processed. */
    public synchronized void pause() {
        if (state == STATE_RUNNING) state = STATE_PAUSED;
        currentState.state = STATE_PAUSED;
    }

    /** Stops now; the items being processed are dropped. */
    public synchronized void abort(boolean byUser) {
        state = STATE_STOPPED;
        currentState.state = STATE_STOPPED;
        for (int i = 0; i < requestedStatus.length; i++) requestedStatus[i] = TransferJob.STATUS_SUCCESS;
    }

    /** Asks worker threadIndex to stop its current item (code 6 = drop it now). */
    public synchronized void changeItemStatus(int threadIndex, int code, boolean now) {
        if (threadIndex >= 0 && threadIndex < requestedStatus.length) requestedStatus[threadIndex] = code;
    }

    /** Sets the number of workers and their log panes. */
    public synchronized void updateThreads(int count, List<JTextPane> logPanes) {
        threadCount = Math.max(1, count);
        panes.clear();
        if (logPanes != null) panes.addAll(logPanes);
        int[] codes = new int[threadCount];
        System.arraycopy(requestedStatus, 0, codes, 0, Math.min(codes.length, requestedStatus.length));
        requestedStatus = codes;
    }
}
