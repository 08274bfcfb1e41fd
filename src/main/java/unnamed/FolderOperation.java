/*
 * Creates one item: a directory through the client's makeDirectory, given a null second argument,
 * or otherwise an empty local file through createNewFile. The handler never matches, is neither
 * recursive nor parallel, and its batch step does nothing.
 */
package unnamed;

import java.io.IOException;

public final class FolderOperation implements QueueHandler {
	
	@Override
	public boolean matches(TransferJob job) {
		return false;
	}

	@Override
	public boolean isParallel() {
		return false;
	}

	@Override
	public void validate(TransferJob job) {
		// OK
	}

	@Override
	public boolean isRecursive(TransferJob job) {
		return false;
	}

	@Override
	public void execute(TransferJob job, CopyTarget client)
			throws RemoteException, IOException {
		if (job.source.isDirectory()) {
			client.makeDirectory(job.source.getPath(), null);
		} else {
			job.source.createNewFile();
		}
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source,
			CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		// Batch operations are not supported.
	}

}
