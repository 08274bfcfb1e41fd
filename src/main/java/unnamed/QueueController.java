package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the queue. State codes as the queue panel reads them: 1 = paused, 2 = stopped, 3 = running.
 * Each worker thread takes the first item that is queued, due and free, runs it through the storage clients,
 * FileTransfer or the QueueHandler operations, and records the outcome in the queue model.
 */
public class QueueController {
    static Log log = LogFactory.getLog(QueueController.class);
    public static final int STATE_PAUSED = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_RUNNING = 3;
    /** Uploads larger than this become multipart uploads of parts this large (a Glacier and S3 valid size). */
    static long partSize = 8L << 20;
    private static final Object ASKING = new Object();

    /** State of the active run, read by the Pause action. */
    public static final class RunState {
        public volatile int state = STATE_STOPPED;
    }

    public QueueTableModel queueModel;
    public volatile int state = STATE_STOPPED;
    private final RunState currentState = new RunState();
    /** Log panes: 0 is the main log, i is the log of thread i-1. */
    final List<JTextPane> panes = new ArrayList<JTextPane>();
    int threadCount = 1;
    /** Per thread: the code of a status change requested for its current item (0 = none). */
    int[] requestedStatus = new int[1];
    private Worker[] workers = new Worker[0];
    private javax.swing.Timer timer;

    public QueueController(QueueTableModel model) {
        this.queueModel = model;
    }

    public RunState getCurrentState() {
        return currentState;
    }

    public synchronized void start() {
        if (panes.isEmpty()) updateThreads(AppSettings.getInstance().getThreadCount(), null);
        java.util.Arrays.fill(requestedStatus, 0);
        state = STATE_RUNNING;
        currentState.state = STATE_RUNNING;
        for (int i = 0; i < threadCount; i++) {
            if (workers[i] == null) workers[i] = new Worker(i);
        }
        if (timer == null) {
            timer = new javax.swing.Timer(1000, e -> {
                if (queueModel != null) queueModel.tick();
            });
            timer.start();
        }
        notifyAll();
    }

    /** Stops after the items being processed. */
    public synchronized void pause() {
        if (state == STATE_RUNNING) state = STATE_PAUSED;
        currentState.state = STATE_PAUSED;
    }

    /** Stops now; the items being processed go back to the queue. */
    public synchronized void abort(boolean byUser) {
        state = STATE_STOPPED;
        currentState.state = STATE_STOPPED;
        for (int i = 0; i < workers.length; i++) {
            if (workers[i] != null && workers[i].job != null) {
                TransferJob job = workers[i].job;
                retire(i);
                logLine(i, "Aborted: " + job.getDescription());
                job.status = TransferJob.STATUS_QUEUING;
                job.threadIndex = Short.MIN_VALUE;
                job.unlock();
            }
        }
        notifyAll();
    }

    /** Asks worker threadIndex to stop its current item (code 6 = drop it now; the item keeps its status). */
    public synchronized void changeItemStatus(int threadIndex, int code, boolean now) {
        if (threadIndex >= 0 && threadIndex < requestedStatus.length) requestedStatus[threadIndex] = code;
        if (code == TransferJob.STATUS_SUCCESS && threadIndex >= 0 && threadIndex < workers.length
                && workers[threadIndex] != null && workers[threadIndex].job != null) {
            TransferJob job = workers[threadIndex].job;
            retire(threadIndex);
            logLine(threadIndex, "Aborted: " + job.getDescription());
            job.errorMessage = "Aborted";
            if (job.status == TransferJob.STATUS_TRANSFERING) job.status = TransferJob.STATUS_QUEUING;
            job.unlock();
            requestedStatus[threadIndex] = 0;
            if (state == STATE_RUNNING) workers[threadIndex] = new Worker(threadIndex);
        }
    }

    /** Sets the number of workers and their log panes. */
    public synchronized void updateThreads(int count, List<JTextPane> logPanes) {
        threadCount = Math.max(1, count);
        panes.clear();
        if (logPanes != null) panes.addAll(logPanes);
        int[] codes = new int[threadCount];
        System.arraycopy(requestedStatus, 0, codes, 0, Math.min(codes.length, requestedStatus.length));
        requestedStatus = codes;
        if (workers.length < threadCount) workers = Arrays.copyOf(workers, threadCount);
        for (int i = 0; state == STATE_RUNNING && i < threadCount; i++) {
            if (workers[i] == null) workers[i] = new Worker(i);
        }
        notifyAll();
    }

    /** The worker stops caring for its item; a running call is cancelled and its outcome ignored. */
    private void retire(int i) {
        Worker w = workers[i];
        workers[i] = null;
        w.retired = true;
        w.cancel();
    }

    /** Writes a line to the log pane of thread index (or the main log). */
    void logLine(int index, String text) {
        JTextPane pane;
        synchronized (this) {
            pane = index + 1 < panes.size() ? panes.get(index + 1) : (panes.isEmpty() ? null : panes.get(0));
        }
        log.info(TransferJob.getThreadName(index) + ": " + text);
        if (pane == null) return;
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text + "\n";
        SwingUtilities.invokeLater(() -> {
            try {
                Document d = pane.getDocument();
                d.insertString(d.getLength(), line, null);
            } catch (Exception e) {
                log.debug(e);
            }
        });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<Object> r = new AtomicReference<Object>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                r.set(new Thrown(e));
            }
        });
        if (r.get() instanceof Thrown) throw ((Thrown) r.get()).e;
        @SuppressWarnings("unchecked") T t = (T) r.get();
        return t;
    }

    private static final class Thrown {
        final Exception e;

        Thrown(Exception e) {
            this.e = e;
        }
    }

    /** An item that cannot run in this version; it fails without retries. */
    static final class CannotRun extends RemoteException {
        CannotRun(String message) {
            super(message);
        }
    }

    /** The site of the item whose attempts are counted. */
    static SiteInfo siteOf(TransferJob job) {
        QueueFile f = (job.source != null && job.source.isRemote()) ? job.source : job.target;
        return (f != null && f.isRemote()) ? (SiteInfo) f.getSite() : null;
    }

    /** Picks the first queued, due and free item for the worker. */
    TransferJob pick(int index) {
        QueueTableModel q = queueModel;
        if (q == null) return null;
        synchronized (q) {
            for (TransferJob job : q.items) {
                if (job == null || job instanceof TaskGroup || job.status != TransferJob.STATUS_QUEUING) continue;
                Schedule s = job.getSchedule();
                if (s != null && s.startTime > QueueTableModel.now()) continue;
                if (job instanceof GlacierJob && !Dispatcher.forQueue(q).isDue((GlacierJob) job)) continue;
                SiteInfo site = siteOf(job);
                if (job.attempts > 0 && site != null && !site.isAvailable()) continue;
                try {
                    if (!job.tryLock(true)) continue;
                } catch (RuntimeException e) {
                    continue;
                }
                job.status = TransferJob.STATUS_TRANSFERING;
                job.threadIndex = (short) index;
                return job;
            }
        }
        return null;
    }

    /** One worker thread. */
    final class Worker extends Thread implements ProgressListener {
        final int index;
        volatile TransferJob job;
        volatile boolean retired;
        volatile boolean cancelled;
        final Map<SiteInfo, CopyTarget> clients = new HashMap<SiteInfo, CopyTarget>();
        volatile FileTransfer copier;
        private long reported;

        Worker(int index) {
            super("Queue thread " + (index + 1));
            this.index = index;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (!retired) {
                synchronized (QueueController.this) {
                    if (retired) break;
                    if (state != STATE_RUNNING || index >= threadCount) {
                        try {
                            QueueController.this.wait(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                }
                Dispatcher.forQueue(queueModel).abortDeletedPlans(this);
                TransferJob next = pick(index);
                if (next == null) {
                    synchronized (QueueController.this) {
                        try {
                            QueueController.this.wait(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    continue;
                }
                process(next);
            }
            closeClients();
        }

        void cancel() {
            cancelled = true;
            FileTransfer c = copier;
            if (c != null) c.cancelled = true;
            synchronized (clients) {
                for (CopyTarget client : clients.values()) client.cancelTransfer();
            }
        }

        public void onProgress(long total) {
            TransferJob j = job;
            if (j == null || retired) return;
            long n = Math.max(0, total - j.startOffset);
            j.updateBytes(n);
            j.lastProgressMillis = System.currentTimeMillis();
            if (queueModel != null) queueModel.addBytes(Math.max(0, n - reported));
            reported = n;
        }

        /** A connected client for the site, kept for the next items of this thread. */
        CopyTarget client(SiteInfo site) throws Exception {
            if (site == null) throw new RemoteException("The site of the item is not defined");
            synchronized (clients) {
                CopyTarget c = clients.get(site);
                if (c != null) return c;
            }
            String kind = null;
            switch (site.protocol) {
            case SiteInfo.FTP: case SiteInfo.FTPS_IMPLICIT: case SiteInfo.FTPS_SSL: case SiteInfo.FTPS_TLS:
                kind = "FTP";
                break;
            case SiteInfo.SFTP:
                kind = "SFTP";
                break;
            case SiteInfo.WEBDAV: case SiteInfo.WEBDAV_HTTPS:
                kind = "WebDAV";
                break;
            case SiteInfo.GCS: case SiteInfo.GCS_HTTPS:
                kind = "Google Cloud Storage";
                break;
            }
            if (kind != null) {
                throw new CannotRun("There is no " + kind + " client in this version: the item cannot run on site " + site.getName());
            }
            CopyTarget c = AbstractStorageProvider.openConnection(site, null);
            c.setTransferListener(this);
            synchronized (clients) {
                clients.put(site, c);
            }
            return c;
        }

        void log(String text) {
            logLine(index, text);
        }

        void closeClients() {
            List<CopyTarget> all;
            synchronized (clients) {
                all = new ArrayList<CopyTarget>(clients.values());
                clients.clear();
            }
            for (CopyTarget c : all) {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    log.debug(e);
                }
            }
        }

        void process(TransferJob item) {
            job = item;
            cancelled = false;
            reported = 0;
            item.startMillis = System.currentTimeMillis();
            item.sessionBytes = 0;
            item.lastProgressMillis = 0;
            Exception error = null;
            int outcome;
            LogEntry[] result = new LogEntry[1];
            try {
                logLine(index, item.getDescription() + ": " + (item.source != null ? item.source.getPath() : "") + " -> " + (item.target != null ? item.target.getPath() : ""));
                outcome = new JobRunner(this, item, result).run();
            } catch (Exception e) {
                error = e;
                outcome = -1;
            }
            synchronized (QueueController.this) {
                if (retired) return;
                job = null;
            }
            copier = null;
            try {
                record(item, outcome, error, result[0]);
            } catch (Exception e) {
                log.error(e, e);
                item.unlock();
            }
        }

        /** outcome: 1 done, 0 the item stays queued (waiting or replaced by its parts), -1 failed. */
        private void record(TransferJob item, int outcome, Exception error, LogEntry result) throws Exception {
            if (outcome == 1) {
                item.status = TransferJob.STATUS_SUCCESS;
                onEdt(() -> {
                    queueModel.deleteItem(item, false, result);
                    return null;
                });
                logLine(index, "Done: " + item.getDescription());
                Schedule s = item.getSchedule();
                if (s != null && s.repeatEnabled) {
                    TransferJob next = Schedule.scheduleNextRun(item, QueueTableModel.now());
                    if (next != null) {
                        onEdt(() -> {
                            queueModel.insertItems(new Object[] {next});
                            return null;
                        });
                    }
                }
                item.closeTempFile();
                queueModel.flushLog();
            } else if (outcome == 0) {
                if (item.status == TransferJob.STATUS_TRANSFERING) item.status = TransferJob.STATUS_QUEUING;
                item.threadIndex = Short.MIN_VALUE;
                item.unlock();
            } else {
                String message = error.getMessage() != null ? error.getMessage() : error.toString();
                item.errorMessage = message;
                logLine(index, "Failed: " + message);
                log.debug(message, error);
                closeClients();
                if (error instanceof CannotRun) {
                    item.status = TransferJob.STATUS_FAIL;
                } else {
                    item.status = TransferJob.STATUS_QUEUING;
                    item.countAttempt(0);
                    short d = item.getDirection();
                    if (item.status != TransferJob.STATUS_FAIL && d != TransferJob.DIRECTION_UPLOAD
                            && d != TransferJob.DIRECTION_DOWNLOAD && d != TransferJob.DIRECTION_FXP) {
                        SiteInfo site = siteOf(item);
                        int max = site != null ? site.getMaxAttempts() : Math.max(1, AppSettings.getInstance().retryCount + 1);
                        if (site != null) site.recordActivity(System.currentTimeMillis());
                        if (item.attempts >= max) item.status = TransferJob.STATUS_FAIL;
                    }
                }
                item.threadIndex = Short.MIN_VALUE;
                item.unlock();
            }
            if (queueModel != null) SwingUtilities.invokeLater(queueModel::repaintVisible);
        }
    }

    /** Runs one item through the code of its type. */
    final class JobRunner {
        final Worker w;
        final TransferJob job;
        final LogEntry[] result;

        JobRunner(Worker w, TransferJob job, LogEntry[] result) {
            this.w = w;
            this.job = job;
            this.result = result;
        }

        int run() throws Exception {
            if (job.isSync() || job.isSiteOperation()) {
                String[] names = {"", "Synchronization", "", "View", "Edit", "Sites backup", "Diff"};
                throw new CannotRun(names[job.type] + " items cannot run: this version has no code for them");
            }
            switch (job.getDirection()) {
            case TransferJob.DIRECTION_UPLOAD:
                return job.source != null && job.source.isDirectory() ? folder() : upload();
            case TransferJob.DIRECTION_DOWNLOAD:
                return job.source.isDirectory() && !(job instanceof GlacierJob && ((GlacierJob) job).inventoryRetrieval) ? folder() : download();
            case TransferJob.DIRECTION_LOCAL:
                if (job.type != TransferJob.EXTENSION_TYPE_MOVE_TO) return localCopy();
                if (!job.source.getFile().renameTo(job.target.getFile())) throw new RemoteException("Failed to rename " + job.source.getPath());
                return 1;
            case TransferJob.DIRECTION_FXP:
                return job.type == TransferJob.EXTENSION_TYPE_MOVE_TO ? operation(new RenameOperation()) : siteCopy();
            case TransferJob.DIRECTION_DELETE:
                return operation(new DeleteOperation());
            case TransferJob.DIRECTION_CHMOD:
                return operation(new ChmodOperation());
            case TransferJob.DIRECTION_METADATA:
                return operation(new MetadataOperation());
            case TransferJob.DIRECTION_MAKE_DIR:
                return operation(new FolderOperation());
            case TransferJob.DIRECTION_MFMT:
                return operation(new TransferOperation());
            case TransferJob.DIRECTION_SEND_COMMAND: {
                String answer = w.client(siteOf(job)).executeCommand(((SendCommandJob) job).command);
                logLine(w.index, String.valueOf(answer));
                return 1;
            }
            case TransferJob.DIRECTION_COMPUTE_CHECKSUM: {
                FileTransfer ft = copier();
                ft.computeChecksums(job, queueModel.taskModel, 0);
                return 1;
            }
            default:
                throw new CannotRun("The item has no source or target");
            }
        }

        FileTransfer copier() {
            FileTransfer ft = new FileTransfer();
            ft.progressListener = w;
            ft.listener = new TransferCallback() {
                public void onFile(QueueFile file) throws TransferCanceledException {
                    if (w.cancelled) throw new TransferCanceledException("User canceled");
                }

                public void onFileDone(QueueFile file) {
                }

                public void onMessage(String message) {
                    logLine(w.index, message);
                }

                public void onStatus(boolean success) {
                }

                public void onError(QueueFile file, Exception e) {
                    logLine(w.index, e.getMessage());
                }
            };
            w.copier = ft;
            return ft;
        }

        /** A QueueHandler operation; a folder is expanded into items for what it holds. */
        int operation(QueueHandler handler) throws Exception {
            handler.validate(job);
            if (job.status == TransferJob.STATUS_FAIL) throw new CannotRun(job.errorMessage);
            QueueFile src = job.source;
            CopyTarget client = src.isRemote() ? w.client((SiteInfo) src.getSite()) : null;
            if (src.isRemote()) src.setRemoteClient(client);
            boolean expand = src.isDirectory() && handler.isRecursive(job)
                    && (!(handler instanceof DeleteOperation || handler instanceof RenameOperation) || !src.isRemote() || handler.matches(job));
            if (expand) {
                QueueFile[] children = handler instanceof DeleteOperation && !src.isRemote() && Files.isSymbolicLink(src.getFile().toPath())
                        ? new QueueFile[0] : children(src, client); // a link to a folder is deleted as the link
                if (children.length == 0 && !src.isRemote()) {
                    if (!(handler instanceof DeleteOperation)) handler.execute(job, client); // an empty folder gets the operation itself
                    else if (!src.delete()) throw new RemoteException("Failed to delete " + src.getPath());
                    return 1;
                }
                if (handler instanceof ChmodOperation) handler.execute(job, client); // the folder itself, then what it holds
                onEdt(() -> {
                    handler.executeBatch(job, client, client, children, queueModel);
                    return null;
                });
                return 0;
            }
            handler.execute(job, client);
            return 1;
        }

        /** What the folder src holds; client is the connection of a remote folder. */
        QueueFile[] children(QueueFile src, CopyTarget client) throws Exception {
            if (src.isRemote()) {
                RemoteEntry[] list = client.listFiles(src.getPath());
                for (RemoteEntry e : list) {
                    if (e.getSite() == null) e.setSite((SiteInfo) src.getSite());
                    e.setRemoteClient(client);
                }
                return list;
            }
            File[] files = src.getFile().listFiles();
            QueueFile[] children = new QueueFile[files == null ? 0 : files.length];
            for (int i = 0; i < children.length; i++) children[i] = QueueFile.fromFile(files[i]);
            return children;
        }

        /** Upload or download of a folder: makes the target folder and replaces the item by one for each entry it holds. */
        int folder() throws Exception {
            QueueFile[] children = children(job.source, job.source.isRemote() ? w.client((SiteInfo) job.source.getSite()) : null);
            if (job.target.isRemote()) w.client((SiteInfo) job.target.getSite()).makeDirectory(job.target.getPath(), null);
            else job.target.getFile().mkdirs();
            List<TransferJob> items = new ArrayList<TransferJob>();
            for (QueueFile child : children) {
                TransferJob item = TransferJob.createJobOfType(job.type);
                if (job instanceof GlacierJob) ((GlacierJob) item).retrievalTier = ((GlacierJob) job).retrievalTier;
                item.source = child;
                item.target = QueueFile.child(job.target, child.getName());
                item.sourceConfig = job.sourceConfig;
                item.targetConfig = job.targetConfig;
                item.overwriteMode = job.overwriteMode;
                item.setMove(job.isMove());
                items.add(item);
            }
            if (job instanceof GlacierJob) Dispatcher.forQueue(queueModel).remove(job);
            if (items.isEmpty()) return 1;
            onEdt(() -> {
                queueModel.replaceItem(job, items.toArray());
                return null;
            });
            return 0;
        }

        int upload() throws Exception {
            CopyTarget client = w.client((SiteInfo) (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD ? plan().target : job.target).getSite());
            if (job instanceof MultipartPlan) return completePlan((MultipartPlan) job, (TransferControl) client);
            if (job instanceof MultiPartChildJob) {
                MultipartPlan plan = plan();
                if (plan.state == 3) return 0;
                TransferControl tc = (TransferControl) client;
                PartResult part = tc.uploadPart(handle(plan, tc), plan.source, ((MultiPartChildJob) job).partIndex, plan.partSize);
                if (part == null) throw new RemoteException("The part was not uploaded");
                ((MultiPartChildJob) job).checksum = part.etag;
                return 1;
            }
            if (existing(client, 1) == 2) return 1; // skipped; Resume writes the whole object, a storage site cannot append
            long length = job.source.getLength();
            if (length > partSize && client instanceof TransferControl) {
                return split((TransferControl) client, length);
            }
            TransferOptions options = new TransferOptions();
            options.file = job.source;
            UploadResult r = client.upload(job.source, job.target.getPath(), false, options);
            uploaded(r);
            return 1;
        }

        private void uploaded(UploadResult r) throws Exception {
            if (job.target instanceof RemoteEntry) ((RemoteEntry) job.target).setLength(job.source.getLength());
            if (r != null) result[0] = new LogEntry(r.archiveId);
            if (job.isMove() && !job.source.delete()) logLine(w.index, "Failed to delete " + job.source.getPath());
        }

        MultipartPlan plan() throws RemoteException {
            TaskGroup group = queueModel.taskModel.findById(job.taskId);
            if (group == null || !(group.representative instanceof MultipartPlan)) throw new CannotRun("The multipart upload of the part is gone");
            return (MultipartPlan) group.representative;
        }

        MultipartHandle handle(MultipartPlan plan, TransferControl tc) {
            MultipartHandle h = tc.prepareUploadHandle(plan.uploadId, plan.target);
            h.plan = plan;
            h.partReader = (n, again, callback) -> plan.checksumPart(n, plan.partSize, again, callback);
            return h;
        }

        /** Replaces the upload by a multipart plan, its parts and a checksum item, and starts the upload. */
        int split(TransferControl tc, long length) throws Exception {
            MultipartPlan plan = new MultipartPlan();
            plan.source = job.source;
            plan.target = job.target;
            plan.sourceConfig = job.sourceConfig;
            plan.targetConfig = job.targetConfig;
            plan.overwriteMode = job.overwriteMode;
            plan.setMove(job.isMove());
            plan.fileLength = plan.totalLength = length;
            plan.partSize = plan.minPartSize = partSize;
            TransferOptions options = new TransferOptions();
            options.file = job.source;
            MultipartHandle h = tc.startMultipartUpload(job.source, job.target.getPath(), options, partSize);
            if (h == null) throw new RemoteException("The multipart upload did not start");
            plan.uploadId = h.id;
            plan.state = 1;
            List<TransferJob> parts = new ArrayList<TransferJob>();
            TransferJob checksum = new TransferJob();
            checksum.type = TransferJob.EXTENSION_COMPUTE_CHECKSUM;
            parts.add(checksum);
            for (int i = 0; i < AbstractStorageProvider.getPartCount(length, partSize); i++) {
                MultiPartChildJob part = new MultiPartChildJob();
                part.partIndex = i;
                parts.add(part);
            }
            onEdt(() -> {
                TaskGroup partsGroup = queueModel.createGroup(parts, null);
                partsGroup.representative = plan;
                List<TransferJob> planList = new ArrayList<TransferJob>();
                planList.add(plan);
                queueModel.createGroup(planList, partsGroup.taskId);
                queueModel.replaceItem(job, new Object[] {plan});
                queueModel.insertAfter(plan, false, parts.toArray());
                return null;
            });
            Dispatcher.forQueue(queueModel).submit(plan);
            return 0;
        }

        int completePlan(MultipartPlan plan, TransferControl tc) throws Exception {
            MultipartHandle h = handle(plan, tc);
            String hash = null;
            if (tc instanceof GlacierBlobStore) {
                try (InputStream in = plan.source.openStream()) {
                    hash = CsvParser.treeHash(in, null);
                }
            }
            CompleteResult r = tc.completeMultipartUpload(h, plan.totalLength, hash);
            if (r == null) throw new RemoteException("The multipart upload was not completed");
            Dispatcher.forQueue(queueModel).remove(plan);
            uploaded(new UploadResult(r.archiveId));
            return 1;
        }

        int download() throws Exception {
            SiteInfo site = (SiteInfo) job.source.getSite();
            CopyTarget client = w.client(site);
            if (job instanceof MultiDownloadParentJob) {
                MultiDownloadParentJob parent = (MultiDownloadParentJob) job;
                List<QueueFile> parts = new ArrayList<QueueFile>();
                for (long start = 0; start < parent.fileLength; start += parent.partSize) {
                    parts.add(QueueFile.fromPath(job.target.getPath() + "." + start + ".part"));
                }
                job.target.delete();
                copier().copyFiles(parts, job.target, false, true);
                return 1;
            }
            FileRange range = job.getRange();
            long length = job.source.getLength();
            int rule = range == null && !(job instanceof GlacierJob && ((GlacierJob) job).inventoryRetrieval) ? existing(null, 0) : -1;
            if (rule == 2) {
                Dispatcher.forQueue(queueModel).remove(job);
                return 1;
            }
            if (range == null && rule != AppContext.FILE_EXIST_RESUME && site.multipartDownload == 1 && site.supportsRange() && !(job instanceof GlacierJob)
                    && length > partSize && job.type == TransferJob.EXTENSION_TYPE_UNKNOWN) {
                return splitDownload(AppSettings.getInstance().getThreadCount(), length);
            }
            DownloadOptions options = new DownloadOptions();
            options.listener = w;
            if (job instanceof GlacierJob) {
                GlacierJob g = (GlacierJob) job;
                if (!Dispatcher.forQueue(queueModel).prepare(g, (GlacierBlobStore) client)) return 0;
                options.jobId = g.jobId;
            }
            QueueFile temp = range != null ? QueueFile.fromPath(job.target.getPath() + "." + range.start + ".part") : job.getTempFile();
            if (temp == null && (temp = job.createTempFile()) == null) throw new RemoteException("Cannot create a temporary file");
            if (rule == AppContext.FILE_EXIST_RESUME && !job.target.getFile().renameTo(temp.getFile())) copier().copyFile(temp, job.target, false);
            if (range != null) {
                options.rangeStart = range.start;
                options.rangeEnd = range.end;
            }
            boolean resume = temp.exists() && temp.getLength() > 0 && site.supportsRange();
            if (!resume) temp.delete();
            job.startOffset = resume ? temp.getLength() : 0;
            if (resume) logLine(w.index, "Resuming at byte " + job.startOffset);
            if (client instanceof AbstractStorageProvider) ((AbstractStorageProvider) client).inProgress = resume;
            try {
                client.download(temp.getPath(), job.source.getPath(), options);
            } finally {
                if (client instanceof AbstractStorageProvider) ((AbstractStorageProvider) client).inProgress = false;
            }
            if (w.cancelled) throw new TransferCanceledException("User canceled");
            if (job instanceof GlacierJob && ((GlacierJob) job).inventoryRetrieval) {
                String vault = AbstractStorageProvider.getContainerName(job.source.getPath());
                if (!ArchiveLister.getInstance().loadSnapshot(site, site.getEndpoint(), vault, temp.getFile())) {
                    throw new RemoteException("The inventory of " + vault + " could not be read");
                }
                CacheManager.getInstance().clearSite(site.getKey()); // the vault lists its archives when opened again
                Dispatcher.forQueue(queueModel).remove(job);
                return 1;
            }
            if (range != null) return 1;
            DownloadHandler handler = TransferJob.createCipher(site, job.source.getName());
            job.target.delete();
            if (handler.cipher != null) {
                try (InputStream in = handler.cipher.decrypt(temp.openStream()); OutputStream out = job.target.openOutputStream()) {
                    in.transferTo(out);
                }
            } else if (!temp.getFile().renameTo(job.target.getFile())) {
                copier().copyFile(job.target, temp, false);
            }
            if (job instanceof GlacierJob) Dispatcher.forQueue(queueModel).remove(job);
            if (job.isMove()) client.deleteFile(job.source.getPath());
            return 1;
        }

        /** Replaces the download by ranged part downloads and a parent item that merges them. */
        int splitDownload(int count, long length) throws Exception {
            MultiDownloadParentJob parent = new MultiDownloadParentJob();
            parent.source = job.source;
            parent.target = job.target;
            parent.sourceConfig = job.sourceConfig;
            parent.targetConfig = job.targetConfig;
            parent.fileLength = length;
            parent.partSize = (length + count - 1) / count;
            List<TransferJob> parts = new ArrayList<TransferJob>();
            for (long start = 0; start < length; start += parent.partSize) {
                TransferJob part = new TransferJob();
                part.source = job.source;
                part.target = job.target;
                part.setRange(new FileRange(start, Math.min(length, start + parent.partSize) - 1));
                parts.add(part);
            }
            onEdt(() -> {
                TaskGroup partsGroup = queueModel.createGroup(parts, null);
                partsGroup.representative = parent;
                List<TransferJob> parentList = new ArrayList<TransferJob>();
                parentList.add(parent);
                queueModel.createGroup(parentList, partsGroup.taskId);
                parts.add(parent);
                queueModel.replaceItem(job, parts.toArray());
                return null;
            });
            return 0;
        }

        int localCopy() throws Exception {
            FileTransfer ft = copier();
            if (job.source.isArchive() || job.target.isArchive()) {
                ft.copyStream(job.target.openOutputStream(), job.source.openStream(), 0);
            } else {
                int rule = existing(null, 2);
                if (rule == 2) return 1;
                if (rule != AppContext.FILE_EXIST_RESUME) {
                    job.target.delete();
                    job.target.createNewFile();
                }
                ft.copyFile(job.target, job.source, rule == AppContext.FILE_EXIST_RESUME);
            }
            if (w.cancelled) throw new TransferCanceledException("User canceled");
            if (job.isMove() && !job.source.delete()) logLine(w.index, "Failed to delete " + job.source.getPath());
            return 1;
        }

        /** Copy between two site paths: on the server for the same site, else through a temporary file. */
        int siteCopy() throws Exception {
            SiteInfo from = (SiteInfo) job.source.getSite(), to = (SiteInfo) job.target.getSite();
            CopyTarget src = w.client(from);
            if (existing(w.client(to), 3) == 2) return 1;
            if (TableUtils.sameSite(from, to)) {
                src.copyFile(job.source.getPath(), src, job.target.getPath(), false, job.source.getLength(), null);
            } else {
                CopyTarget dst = w.client(to);
                QueueFile temp = job.getTempFile() != null ? job.getTempFile() : job.createTempFile();
                if (temp == null) throw new RemoteException("Cannot create a temporary file");
                temp.delete();
                DownloadOptions options = new DownloadOptions();
                options.listener = w;
                src.download(temp.getPath(), job.source.getPath(), options);
                TransferOptions upload = new TransferOptions();
                upload.file = temp;
                upload.contentSource = job.source;
                UploadResult r = dst.upload(temp, job.target.getPath(), false, upload);
                if (r != null) result[0] = new LogEntry(r.archiveId);
            }
            if (job.isMove()) src.deleteFile(job.source.getPath());
            return 1;
        }

        /**
         * The rule for a destination that is there, as an index of AppContext.FILE_EXIST_STRINGS, or -1 when it is not
         * (client: the destination's, null for a local one; column: 0 download, 1 upload, 2 local copy, 3 site to site).
         * The item's own mode comes first, then the site's rules or the global ones; Rename points the item at a free name.
         */
        int existing(CopyTarget client, int column) throws Exception {
            QueueFile dir = job.target.getParent();
            Map<String, Long> there = new HashMap<String, Long>();
            for (QueueFile f : children(dir, client)) {
                if (!f.isDirectory() || !there.containsKey(f.getName())) there.put(f.getName(), f.getLength()); // a file wins over a folder of its name
            }
            Long have = there.get(job.target.getName());
            if (have == null) return -1;
            long size = job.source.getLength();
            int row = have < size ? 0 : have == size ? 1 : 2;
            SiteInfo site = (SiteInfo) (job.target.isRemote() ? job.target : job.source).getSite();
            SiteInfo saved = site == null ? null : AppContext.getInstance().findSite(site.getName());
            SiteInfo rules = saved != null && saved.getKey().equals(site.getKey()) ? saved : site; // the Site Manager's edits count at once
            // the item's modes (TransferJobDialog.MODES): 1 Overwrite, 2 Resume, 3 Skip, 5 Rename
            int rule = job.overwriteMode > 0 ? Math.min(job.overwriteMode - 1, AppContext.FILE_EXIST_RENAME)
                    : (rules != null && !rules.useGlobal ? rules.fileExistMatrix : AppSettings.getInstance().fileExistMatrix)[row][column];
            if (rule == 4) {
                synchronized (ASKING) { // one question at a time: a worker that waits finds the answer kept meanwhile
                    rule = onEdt(() -> ask(site, row, column));
                }
            }
            if (!AppContext.isAllowed(1, column, row, rule)) rule = 2; // nothing to resume
            logLine(w.index, "The destination exists (" + AppContext.FILE_EXIST_STRINGS[rule] + "): " + job.target.getPath());
            if (rule == AppContext.FILE_EXIST_RENAME) {
                String name = job.target.getName(), free = name;
                String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
                for (int i = 2; there.containsKey(free); i++) free = base + " (" + i + ")" + name.substring(base.length());
                job.target = QueueFile.child(dir, free);
            }
            return rule;
        }

        /** Asks what to do with the destination; the answer can be kept for the session, for the site or for all sites. */
        int ask(SiteInfo site, int row, int column) {
            Map<Integer, Integer> kept = site != null && site.sessionAnswers.containsKey(0) ? site.sessionAnswers : SessionCache.getInstance().sessionAnswers;
            if (kept.containsKey(0)) return kept.get(0);
            List<String> choices = new ArrayList<String>();
            for (int k = 0; k < 4; k++) {
                if (AppContext.isAllowed(1, column, row, k)) choices.add(AppContext.FILE_EXIST_STRINGS[k]);
            }
            JComboBox<String> scope = new JComboBox<String>(new String[] {Messages.get("This file only"),
                Messages.get("This site, for the session"), Messages.get("All sites, for the session")});
            int i = JOptionPane.showOptionDialog(AppContext.getInstance().mainFrame, new Object[] {Messages.get("The destination exists") + ": " + job.target.getPath(), scope},
                    Messages.get("Overwrite Confirm"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
            int answer = i < 0 ? 2 : Arrays.asList(AppContext.FILE_EXIST_STRINGS).indexOf(choices.get(i));
            if (scope.getSelectedIndex() == 0) job.overwriteMode = (short) (answer == AppContext.FILE_EXIST_RENAME ? 5 : answer + 1);
            else (scope.getSelectedIndex() == 1 && site != null ? site : SessionCache.getInstance()).sessionAnswers.put(0, answer);
            return answer;
        }
    }
}
