package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DeleteOperation implements QueueHandler {
	
	@Override
	public boolean matches(TransferJob job) {
		// True for S3 sites, root sites or SFTP; all other sites are rejected.
		SiteInfo bucket = (SiteInfo)job.source.getSite();
		if (!bucket.isS3Site() && !bucket.isRoot() && bucket.protocol != SiteInfo.SFTP)
			return false;
		return true;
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
		return true;
	}

	@Override
	public void execute(TransferJob job, CopyTarget client) throws RemoteException, IOException {
		// Directories go through the client; other entries delete themselves, and a false return
		// becomes an IOException.
		if (job.source.isDirectory()) {
			client.removeDirectory(job.source.getPath());
		} else {
			if (!job.source.delete()) {
				throw new IOException("Failed to delete "+job.source.getPath());
			}
		}
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source,
			CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		// One extra slot leaves room for the parent job appended after the children.
		List<TransferJob> subTasks = new ArrayList<TransferJob>(batch.length+1);
		// Create a separate job for every source directory
		for (int i=0; i<batch.length; i++) {
			TransferJob task = new TransferJob();
			task.source = batch[i];
			task.sourceConfig = job.sourceConfig;
			task.type = TransferJob.EXTENSION_TYPE_DELETE;
			task.overwriteMode = job.overwriteMode;
			subTasks.add(task);
		}
		
		// Don't process empty folder
		if (subTasks.size() == 0) {
			// An empty folder is deleted at once and dropped from the table.
			this.execute(job, source);
			tableModel.deleteItem(job, false, null);
			return;
		}
		
		// Schedule subtasks
		List<TransferJob> parallelTasks = new ArrayList<TransferJob>(subTasks.size());
		for (int i=0; i<subTasks.size(); i++) {
			TransferJob t = subTasks.get(i);
			// Batchable entries share one group below; each other entry gets a group of its own.
			if (t.source.isBatchable()) {
				parallelTasks.add(t);
				continue;
			}

			// Schedule this DELETE in a separate group
			TaskGroup s3Group = tableModel.createGroup(subTasks.subList(i, i+1), null);
			if (job.taskId == null) {
				// Create a new parent group
				List<TransferJob> parent = new ArrayList<TransferJob>();
				parent.add(job);
				tableModel.createGroup(parent, s3Group.taskId);
			} else {
				// Attach to an existing parent group
				tableModel.linkItems(job.taskId, s3Group.taskId);
			}
		}
		
		// Schedule the batchable DELETEs together in a separate group
		if (parallelTasks.size() > 0) {
			TaskGroup s3Group = tableModel.createGroup(parallelTasks, null);
			if (job.taskId == null) {
				// Create a new parent group
				List<TransferJob> parent = new ArrayList<TransferJob>();
				parent.add(job);
				tableModel.createGroup(parent, s3Group.taskId);
			} else {
				// Attach to an existing parent group
				tableModel.linkItems(job.taskId, s3Group.taskId);
			}
		}
		
		// Mark the DELETE directory itself as completed
		job.status = TransferJob.STATUS_QUEUING;
		// Appended last, so the parent follows its children in the replacement list.
		subTasks.add(job);
		tableModel.replaceItem(job, subTasks.toArray());
	}

}
