package unnamed;

import java.io.IOException;

public final class TransferOperation implements QueueHandler {

	@Override
	public void validate(TransferJob job) {
		// OK
	}

	@Override
	public boolean matches(TransferJob job) {
		return false;
	}

	@Override
	public boolean isParallel() {
		return false;
	}

	@Override
	public boolean isRecursive(TransferJob job) {
		return false;
	}

	@Override
	public void execute(TransferJob job, BlobStoreClient client) throws RemoteException, IOException {
		MfmtJob mfmtJob = (MfmtJob)job;
		if (job.source.isDirectory()) {
			client.setMetadata((RemoteEntry)mfmtJob.source, mfmtJob.timestamp);
		} else {
			mfmtJob.source.setLastModified(mfmtJob.timestamp);
		}
	}

	@Override
	public void executeBatch(TransferJob job, BlobStoreClient source, BlobStoreClient target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		// Batch operations are not supported.
	}

}
