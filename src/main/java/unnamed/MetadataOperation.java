/*
 * Applies stored metadata and custom headers to a queued item by walking it with a visitor that
 * reports through a callback bound to the given client. validate fails any job that is not a
 * MetadataJob, since isRecursive, execute and executeBatch all cast to that type. executeBatch
 * copies the parent's settings into one job per batch entry and puts them in the table model in
 * place of the parent.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MetadataOperation implements QueueHandler {

	@Override
	public void validate(TransferJob job) {
		if (!(job instanceof MetadataJob)) {
			job.errorMessage = "The queue item is not a metadata item";
			job.status = TransferJob.STATUS_FAIL;
		}
	}

	@Override
	public boolean matches(TransferJob job) {
		return false;
	}

	@Override
	public boolean isParallel() {
		return true;
	}

	@Override
	public boolean isRecursive(TransferJob job) {
		MetadataJob metadataJob = (MetadataJob)job;
		return metadataJob.recursive;
	}

	@Override
	public void execute(TransferJob job, CopyTarget client)
			throws RemoteException, IOException {
		MetadataJob metaTask = (MetadataJob)job;
		// A new MetadataStore is built on every call, so nothing is kept between executions.
		MetadataVisitor visitor = new MetadataVisitor(metaTask.metadata, metaTask.customHeaders, new MetadataStore(), false, false);
		MetadataCallback callback = new MetadataCallback(null);
		// The callback is built with null, and its client is set afterwards, before traverse runs.
		callback.client = client;
		visitor.traverse(metaTask.source, callback);
	}

	@Override
	public void executeBatch(TransferJob job, CopyTarget source,
			CopyTarget target, QueueFile[] batch, QueueTableModel tableModel)
			throws RemoteException, IOException {
		MetadataJob metaTask = (MetadataJob)job;
		List<TransferJob> subTasks = new ArrayList<TransferJob>(batch.length);
		// Create a separate job for every source file
		for (int i=0; i<batch.length; i++) {
			MetadataJob task = new MetadataJob();
			task.source = batch[i];
			task.sourceConfig = job.sourceConfig;
			task.type = TransferJob.EXTENSION_METADATA;
			// Entries are copied with putAll into the maps the new job already holds, rather than
			// sharing the parent's map references.
			task.customHeaders.putAll(metaTask.customHeaders);
			task.metadata.putAll(metaTask.metadata);
			task.recursive = metaTask.recursive;
			task.overwriteMode = metaTask.overwriteMode;
			subTasks.add(task);
		}
		
		tableModel.replaceItem(job, subTasks.toArray());
	}

}
