/*
 * Declares two boolean status checks and one call that clears status.
 */
package unnamed;

public interface TaskStatus {
	boolean isActive();

	boolean isDone();

	void clearStatus();
}
