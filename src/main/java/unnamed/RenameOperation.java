package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RenameOperation implements QueueHandler {

	@Override
	public boolean matches(TransferJob job) {
		// Only S3 sites match; the cast assumes the site is a SiteInfo.
		if (((SiteInfo)job.source.getSite()).isS3Site()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isParallel() {
		return false;
	}

	@Override
	public boolean isRecursive(TransferJob job) {
		return true;
	}
	
	@Override
	public void execute(TransferJob job, CopyTarget client) throws RemoteException, IOException {
		RemoteEntry entry = (RemoteEntry)job.source;
		// A false return from rename becomes a RemoteException.
		if (!entry.rename(job.target, client)) {
			throw new RemoteException("Failed to rename "+entry.getPath());
		}
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source, CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {

		RemoteEntry sourceFolder = (RemoteEntry)job.source;
		sourceFolder.getSite();
		RemoteEntry targetFolder = (RemoteEntry)job.target;
		// One extra slot leaves room for the parent job appended after the children.
		List<TransferJob> subTasks = new ArrayList<TransferJob>(batch.length+1);

		// Create a separate job for every source file
		synchronized (batch) {
			// Runs under the batch array's lock, so other code locking the same array cannot
			// interleave.
			for (int i=0; i<batch.length; i++) {
				RemoteEntry sourceFile = (RemoteEntry)batch[i];

				TransferJob task = new TransferJob();
				task.source = sourceFile;
				task.sourceConfig = job.sourceConfig;
				task.type = TransferJob.EXTENSION_TYPE_MOVE_TO;
				// Each target is the source's name under the target folder, with the source's
				// length, modified time and attributes; a/x.txt into b gives b/x.txt.
				RemoteEntry targetFile = RemoteEntry.resolve(targetFolder, batch[i].getName());
				targetFile.setLength(sourceFile.getLength());
				targetFile.setModified(sourceFile.getModified());
				targetFile.setAttributes(sourceFile.getAttributes());
				task.target = targetFile;
				subTasks.add(task);
			}
		}
		
		// Don't process an empty folder
		if (subTasks.size() == 0) {
			// An empty folder is renamed directly and dropped from the table.
			this.execute(job, source);
			tableModel.deleteItem(job, false, null);
			return;
		}
		
		// Schedule child tasks
		List<TransferJob> parallelTasks = new ArrayList<TransferJob>(subTasks.size());
		for (int i=0; i<subTasks.size(); i++) {
			TransferJob t = subTasks.get(i);
			// Batchable entries share one group below; each other entry gets a group of its own.
			if (t.source.isBatchable()) {
				parallelTasks.add(t);
				continue;
			}

			// Schedule this RENAME in a separate group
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
		
		// Schedule the batchable RENAMEs together in a separate group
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
					
		// Mark the RENAME directory itself as completed
		job.status = TransferJob.STATUS_QUEUING;
		// Appended last, so the parent follows its children in the replacement list.
		subTasks.add(job);
		tableModel.replaceItem(job, subTasks.toArray());
	}
	
	@Override
	public void validate(TransferJob task) {
        // Rename of directories is not supported on Glacier
		if (task.source.isDirectory()) {
			SiteInfo bucket = (SiteInfo)task.source.getSite();
			if (bucket.isGlacierSite()) {
				task.errorMessage = "Amazon Glacier site does not allow the rename operation";
				task.status = TransferJob.STATUS_FAIL;
			}
		}
	}
}
