/*
 * Declares queueing, start, stop, running-state and position-based transfer calls; the resume
 * check may throw TransferCanceledException.
 */
package unnamed;

public interface TransferController {
	void enqueue(TransferItem item, long modifiers);

	void start();

	long transferChunk(long trans_position, long n);

	boolean isRunning();

	boolean canResumeAt(long trans_position) throws TransferCanceledException;

	void stop();
}
