/*
 * Sets permissions on a queued item, through the remote client for remote sources or on the local
 * file system otherwise, and accepts only chmod jobs whose inheritance type is 5. validate puts a
 * message and a fail status on any other job. executeBatch turns a directory job into one chmod
 * job per batch entry, each sharing the parent's settings, and hands them to the table model in
 * place of the parent.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

public final class ChmodOperation implements QueueHandler {

	@Override
	public void validate(TransferJob job) {
		// Jobs of any other class skip straight to the shared failure status below, carrying their
		// own message.
		if (job instanceof ChmodJob) {
			ChmodJob chmodJob = (ChmodJob)job;
			// Only inheritance type 5 is supported
			if (chmodJob.inheritanceType == 5) {
				// OK.
				return;
			} else {
				job.errorMessage = "Unsupported permission inheritance type: "+chmodJob.inheritanceType;
			}
		} else {
			job.errorMessage = "The item is not a CHMOD item";
		}
		
		// Failed validation leads to error
		job.status = TransferJob.STATUS_FAIL;
	}

	@Override
	public boolean matches(TransferJob job) {
		return false;
	}

	@Override
	public boolean isRecursive(TransferJob job) {
		// The cast throws ClassCastException for non-chmod jobs, so validate is the only place
		// that reports them gently.
		ChmodJob chmodJob = (ChmodJob)job;
		return chmodJob.recursive;
	}
	
	@Override
	public boolean isParallel() {
		return true;
	}

	@Override
	public void execute(TransferJob job, CopyTarget client)
			throws RemoteException, IOException {
		ChmodJob chmodJob = (ChmodJob)job;
		if (chmodJob.inheritanceType == 5) {
			FileAttributes attributes = chmodJob.permission;
			// A missing permission is reported as a RemoteException, like the other failures of
			// this method.
			if (attributes == null) {
				throw new RemoteException("Permission is null");
			}
			
			if (job.source.isRemote()) {
				client.setPermissions(job.source.getPath(), attributes);
			} else {
				// PosixFilePermissions.fromString needs a nine-character rwx string such as
				// "rwxr-x---"; any other text from toString throws IllegalArgumentException.
				Files.setPosixFilePermissions(job.source.getFile().toPath(), PosixFilePermissions.fromString(attributes.toString()));
			}
			
		} else {
			// Other inheritance types are rejected here even if validate was never called.
			throw new RemoteException("Unsupported permission inheritance type: "+chmodJob.inheritanceType);
		}
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source,
			CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		List<TransferJob> subTasks = new ArrayList<TransferJob>(batch.length);
		ChmodJob chmodJob = (ChmodJob)job;

		// Create a separate job for every source directory
		for (int i=0; i<batch.length; i++) {
			ChmodJob task = new ChmodJob();
			task.source = batch[i];
			task.sourceConfig = job.sourceConfig;
			task.type = TransferJob.EXTENSION_TYPE_CHMOD;
			// The permission object is passed by reference, so every child job holds the same
			// FileAttributes instance as the parent.
			task.permission = chmodJob.permission;
			task.inheritanceType = chmodJob.inheritanceType;
			task.recursive = chmodJob.recursive;
			task.overwriteMode = chmodJob.overwriteMode;
			subTasks.add(task);
		}
		
		// An empty batch still replaces the parent, with an empty array.
		tableModel.replaceItem(job, subTasks.toArray());
	}

}
