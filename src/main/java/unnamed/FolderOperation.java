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
	public void execute(TransferJob job, BlobStoreClient client)
			throws RemoteException, IOException {
		if (job.source.isDirectory()) {
			client.createDirectory((RemoteEntry)job.source, null);
		} else {
			job.source.createFile();
		}
	}

	@Override
	public void executeBatch(TransferJob job, BlobStoreClient source,
			BlobStoreClient target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		// Batch operations are not supported.
	}

}
