package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.amazonaws.services.glacier.model.DescribeJobRequest;
import com.amazonaws.services.glacier.model.DescribeJobResult;
import com.amazonaws.services.glacier.model.JobParameters;

/**
 * Keeps the deferred items of a queue (archive retrievals, secure site-to-site copies through a local file),
 * which are prepared outside the normal queue order, and the started multipart uploads (aborted once deleted).
 * A Glacier item starts its retrieval job, is checked again every checkInterval and is downloaded once the job is done.
 */
public final class Dispatcher {
    private static final Map<QueueTableModel, Dispatcher> dispatchers = new WeakHashMap<QueueTableModel, Dispatcher>();

    private final List<TransferJob> pending = new ArrayList<TransferJob>();

    private Dispatcher() {
    }

    public static synchronized Dispatcher forQueue(QueueTableModel queue) {
        Dispatcher d = dispatchers.get(queue);
        if (d == null) {
            d = new Dispatcher();
            dispatchers.put(queue, d);
        }
        return d;
    }

    public synchronized void submit(TransferJob job) {
        if (job != null && !pending.contains(job)) pending.add(job);
    }

    /** The deferred items not yet done, in submission order. */
    public synchronized List<TransferJob> getPending() {
        return new ArrayList<TransferJob>(pending);
    }

    public synchronized void remove(TransferJob job) {
        pending.remove(job);
    }

    /** Time between two checks of a running retrieval job. */
    static long checkInterval = 15 * 60 * 1000L;

    /** The item may be taken: its retrieval is not running or is due for a check. */
    public boolean isDue(GlacierJob job) {
        return job.glacierStatus != TransferJob.GLACIER_STATUS_INPROGRESS || job.lastCheckDate == null
                || QueueTableModel.now() - job.lastCheckDate.getTime() >= checkInterval;
    }

    /**
     * Starts or checks the retrieval job of the item.
     * @return true when its output can be downloaded now, false when the item waits for the next check
     */
    public boolean prepare(GlacierJob job, GlacierBlobStore client) throws Exception {
        submit(job);
        SiteInfo site = (SiteInfo) job.source.getSite();
        String path = AbstractStorageProvider.normalizePath(job.source.getPath());
        String vault = AbstractStorageProvider.getContainerName(path);
        Date now = new Date(QueueTableModel.now());
        if (job.jobId == null || job.glacierStatus != TransferJob.GLACIER_STATUS_INPROGRESS && job.glacierStatus != TransferJob.GLACIER_STATUS_SUCCEEDED) {
            JobParameters parameters;
            if (job.inventoryRetrieval) {
                parameters = new JobParameters().withType("inventory-retrieval").withFormat("CSV");
            } else {
                ArchiveEntry entry = ArchiveLister.getInstance().findEntry(site, site.getEndpoint(), vault, AbstractStorageProvider.getObjectKey(path));
                if (entry == null || entry.archiveId == null) {
                    throw new RemoteException("The archive id of " + path + " is not in the local inventory");
                }
                parameters = new JobParameters().withType("archive-retrieval").withArchiveId(entry.archiveId).withTier(job.getTier());
            }
            job.jobId = client.initiateJob(vault, parameters);
            job.jobCreationDate = now;
            job.lastCheckDate = now;
            job.glacierStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
            return false;
        }
        if (job.glacierStatus == TransferJob.GLACIER_STATUS_INPROGRESS) {
            DescribeJobResult status = client.glacierClient.describeJob(new DescribeJobRequest("-", vault, job.jobId));
            job.lastCheckDate = now;
            if ("Succeeded".equals(status.getStatusCode())) {
                job.glacierStatus = TransferJob.GLACIER_STATUS_SUCCEEDED;
            } else if ("Failed".equals(status.getStatusCode())) {
                job.resetRetrieval();
                job.glacierStatus = TransferJob.GLACIER_STATUS_FAILED;
                throw new RemoteException("The retrieval job failed: " + status.getStatusMessage());
            } else {
                return false;
            }
        }
        return true;
    }

    /** Aborts the started multipart uploads whose plan was deleted from the queue (state 3). */
    void abortDeletedPlans(QueueController.Worker worker) {
        for (TransferJob job : getPending()) {
            if (!(job instanceof MultipartPlan) || ((MultipartPlan) job).state != 3) continue;
            MultipartPlan plan = (MultipartPlan) job;
            remove(plan);
            try {
                TransferControl client = (TransferControl) worker.client((SiteInfo) plan.target.getSite());
                client.abortMultipartUpload(client.prepareUploadHandle(plan.uploadId, plan.target));
                worker.log("Aborted the multipart upload of " + plan.target.getPath());
            } catch (Exception e) {
                worker.log("Failed to abort the multipart upload of " + plan.target.getPath() + ": " + e.getMessage());
            }
        }
    }
}
