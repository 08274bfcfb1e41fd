/*
 * Contract for each queue operation: validate may fail a job before it runs, execute acts on one
 * item through a client, and executeBatch expands a job over child entries.
 */
package unnamed;

import java.io.IOException;

public interface QueueHandler {
	
	public abstract void validate(TransferJob job);
	
	public abstract boolean matches(TransferJob job);

	public abstract boolean isParallel();
	
	public abstract boolean isRecursive(TransferJob job);
	
	public abstract void execute(TransferJob job, CopyTarget client) throws RemoteException, IOException;
	
	public abstract void executeBatch(
			TransferJob job, CopyTarget source, CopyTarget target, QueueFile[] batch, QueueTableModel tableModel) throws RemoteException, IOException;

}
