/*
 * Sets a job's modification time from its timestamp, through the client for remote sources or on
 * the local entry otherwise. execute casts every job to MfmtJob, while validate accepts all jobs,
 * so another job type fails there with ClassCastException.
 */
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
	public void execute(TransferJob job, CopyTarget client) throws RemoteException, IOException {
		MfmtJob mfmtJob = (MfmtJob)job;
		if (job.source.isRemote()) {
			// new Date(long) reads the timestamp as milliseconds since the epoch, so 1000 means
			// one second after it.
			client.setModifiedTime(mfmtJob.source.getPath(), new java.util.Date(mfmtJob.timestamp));
		} else {
			mfmtJob.source.setModified(new java.util.Date(mfmtJob.timestamp));
		}
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source, CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		// Batch operations are not supported.
	}

}
