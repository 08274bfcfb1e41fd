/*
 * Holds the state of one queued operation between a source and a target QueueFile: its status,
 * attempt count, byte counters and error text, plus rarely set attributes kept in a lazily created
 * JobAttributes object. createJob splits a comma-separated name=value option string into a map,
 * picks a TaskGroup, a subclass from createJobOfType or the base class, and then calls
 * applyOptions. getOptionsString writes the same keys back in the same quoting, so the writer and
 * the parser must stay in step. getDirection derives the kind of work from type, or else from
 * whether source and target are remote, and isReady, countAttempt, toLogLine and getDescription
 * branch on its result. tryLock, unlock, canStart and resetState are synchronized on the job and
 * share the locked flag.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for transfer status and information
 **/
public class TransferJob {
    /**
     * One static logger shared by the static factory methods and by every instance.
     */
    static Log log = LogFactory.getLog(TransferJob.class);
    public static final String INNER_DELIM = ";";
    /**
     * Values of the status field. A new job starts at STATUS_QUEUING; getStatusText has texts only
     * for queuing, transferring and failed, so STATUS_SUCCESS falls to its default and shows as an
     * empty string.
     */
    public static final short STATUS_TRANSFERING = 1;
    public static final short STATUS_QUEUING = 2;
    public static final short STATUS_FAIL = 4;
    public static final short STATUS_SUCCESS = 6;

    /**
     * Values returned by getDirection. Download, upload, local and FXP come from whether source
     * and target are remote; the others come straight from the type field. DIRECTION_ERROR is
     * returned when either file is null or a remote file is bound for an archive.
     */
    public static final short DIRECTION_DOWNLOAD = 0;
    public static final short DIRECTION_UPLOAD = 1;
    public static final short DIRECTION_LOCAL = 2;
    public static final short DIRECTION_FXP = 3;
    public static final short DIRECTION_SYNC = 4;
    public static final short DIRECTION_DELETE = 5;
    public static final short DIRECTION_CHMOD = 6;
    public static final short DIRECTION_METADATA = 8;
    public static final short DIRECTION_SEND_COMMAND = 9;
    public static final short DIRECTION_COMPUTE_CHECKSUM = 10;
    public static final short DIRECTION_MAKE_DIR = 11;
    public static final short DIRECTION_MFMT = 12;
    public static final short DIRECTION_ERROR = -1;
    /**
     * Keys of the option string. applyOptions in this class reads ov, et, ln, tf, tid, omd, tmv,
     * the se/st/si/sre/sit schedule group and ri; createJob itself also reads et and to to choose
     * the class it builds.
     */
    public static final String OPTION_OVERWRITE = "ov";
    public static final String OPTION_CAT = "cat";
    public static final String OPTION_LINK_NAME = "ln";
    public static final String OPTION_TEMP_FILE = "tf";
    public static final String OPTION_EXTENSION_TYPE = "et";
    public static final String OPTION_ORIGIN_FILE_MD5 = "omd";
    public static final String OPTION_TO_MOVE = "tmv";
    public static final String OPTION_SCHEDULE_ENABLE = "se";
    public static final String OPTION_SCHEDULE_TIME = "st";
    public static final String OPTION_SCHEDULE_INTERVAL = "si";
    public static final String OPTION_SCHEDULE_REPEAT_ENABLE = "sre";
    public static final String OPTION_SCHEDULE_INTERVAL_TYPE = "sit";

    public static final String OPTION_INCLUDE_SUB_DIR = "isd";
    public static final String OPTION_FOLLOW_SYM_LINKS = "fsl";
    public static final String OPTION_IS_CASE_SENSITIVE = "ics";
    public static final String OPTION_ASYMMETRIC_MIRROR = "am";
    public static final String OPTION_MIRROR_DIR = "md";
    public static final String OPTION_DELETE_UNNECESSARY = "du";
    public static final String OPTION_COMPARE_CONTENT = "cc";
    public static final String OPTION_IGNORE_DATE = "id";
    public static final String OPTION_OVERWRITE_WHEN_MIRROR = "owm";
    
    public static final String OPTION_INCLUDE_MASK = "im";
    public static final String OPTION_EXCLUDE_MASK = "em";
    public static final String OPTION_IS_FILTER_LAST_MODIFIED = "ifl";
    public static final String OPTION_LAST_MODIFIED_INTERVAL_COUNT = "lic";
    public static final String OPTION_LAST_MODIFIED_INTERVAL_TYPE = "lit";
    public static final String OPTION_SYNC_LOCAL_FXP = "lfxp";

    public static final String OPTION_CHMOD_PERMISSION = "chp";
    public static final String OPTION_S3_PERMISSION = "s3p";
    public static final String OPTION_GS_PERMISSION = "gsp";
    public static final String OPTION_JCLOUD_PERMISSION = "jcp";
    public static final String OPTION_PERMISSION_OWNERID = "poi";
    public static final String OPTION_PERMISSION_OWNERDISP = "pod";
    public static final String OPTION_PERMISSION_INHERITANCE ="pi";
    public static final String OPTION_RECURSIVE = "rec";

    public static final String OPTION_COMMAND = "cmd";

    public static final String OPTION_MFMT = "mfmt";

    public static final String OPTION_MULTI_UPLOAD_PART_INDEX = "mupi";
    public static final String OPTION_MULTI_UPLOAD_PART_SIZE = "mups";
    public static final String OPTION_MULTI_UPLOAD_FILE_LENGTH = "mul";
    public static final String OPTION_MULTI_UPLOAD_STEP = "mus";
    public static final String OPTION_MULTI_UPLOAD_ID = "mui";
    public static final String OPTION_MULTI_UPLOAD_CHECKSUM = "muc";

    public static final String OPTION_METADATA_KEY = "mk";
    public static final String OPTION_METADATA_VALUE = "mv";
    public static final String OPTION_METADATA_REMOVE_KEY = "mrk";
    public static final String OPTION_METADATA_REMOVE_VALUE = "mrv";

    public static final String OPTION_GLACIER_JOB_ID = "gjid";
    public static final String OPTION_GLACIER_JOB_STATUS_CODE = "gjsc";
    public static final String OPTION_GLACIER_JOB_CREATION_DATE = "gjcd";
    
    public static final String OPTION_GLACIER_INVENTORY_RETRIEVAL = "gir";
    public static final String OPTION_GLACIER_LAST_CHECK_DATE = "glcd";
    public static final String OPTION_GLACIER_RETRIEVAL_TIER = "grt";

    public static final String OPTION_MULTI_DOWNLOAD_PART_SIZE = "mdps";
    public static final String OPTION_MULTI_DOWNLOAD_FILE_LENGTH = "mdl";
    public static final String OPTION_RANGE_INFO = "ri";

    /**
     * Stored in taskId to tie this job to a TaskGroup; applyOptions ignores negative or unparsable
     * values, so such a job keeps a null taskId.
     */
    public static final String OPTION_TASK_ID = "tid";

    /**
     * createJob checks this key before any other, so when it parses as true the result is a
     * TaskGroup even if an et key is also present.
     */
    public static final String OPTION_TASK_OPERATION = "to";
    public static final String OPTION_TASK_TOTAL_ITEM_NUMBER = "ttn";
    public static final String OPTION_TASK_TOTAL_CHILD_ITEM_NUMBER = "tcn";
    public static final String OPTION_TASK_STRONG_DEPENDENCY = "tsd";
    public static final String OPTION_TASK_OPERATION_DEPENDENCY = "tod";


    /**
     * Values of the type field. createJobOfType maps some of them to subclasses and gives the rest
     * a plain TransferJob; getDirection maps several of them to fixed directions. getOptionsString
     * writes et only when type is above zero, so EXTENSION_TYPE_UNKNOWN is left out and reloads as
     * the field's default.
     */
    public static final short EXTENSION_TYPE_UNKNOWN = 0;
    public static final short EXTENSION_SYNC = 1;
    public static final short EXTENSION_TYPE_DELETE = 2;
    public static final short EXTENSION_TYPE_VIEW = 3;
    public static final short EXTENSION_TYPE_EDIT = 4;
    public static final short EXTENSION_SITES_BACKUP = 5;
    public static final short EXTENSION_TYPE_DIFF = 6;
    public static final short EXTENSION_TYPE_CHMOD = 7;
    public static final short EXTENSION_TYPE_MOVE_TO = 8;
    public static final short EXTENSION_METADATA = 9;
    public static final short EXTENSION_SEND_COMMAND = 10;
    public static final short EXTENSION_MFMT = 11;

    public static final short EXTENSION_MULTI_UPLOAD_CHILD = 12;
    public static final short EXTENSION_MULTI_UPLOAD_PARENT = 13;

    public static final short EXTENSION_GLACIER_DOWNLOAD = 14;
    public static final short EXTENSION_COMPUTE_CHECKSUM = 15;
    public static final short EXTENSION_LOCAL_FXP = 16;
    public static final short EXTENSION_MULTI_DOWNLOAD_PARENT = 17;

    public static final short EXTENSION_TYPE_MKDIR = 18;

    /**
     * Glacier job states. getDescription prints them as names, and createJob turns a stored
     * GLACIER_STATUS_POOLING back into GLACIER_STATUS_NOT_STARTED when it rebuilds a job.
     */
    public static final short GLACIER_STATUS_UNKNOWN = 0;
    public static final short GLACIER_STATUS_NOT_STARTED = 1;
    public static final short GLACIER_STATUS_INPROGRESS = 2;
    public static final short GLACIER_STATUS_SUCCEEDED = 3;
    public static final short GLACIER_STATUS_FAILED = 4;
    public static final short GLACIER_STATUS_POOLING = 5;

    /**
     * Indices into the String array that getCsvHeader and toLogLine fill; LOG_COL_MAX is the array
     * length, so it must stay one above the highest index, or a new column will overflow the
     * array.
     */
    public static final short LOG_COL_DIRECTION = 0;
    public static final short LOG_COL_TIMESTAMP = 1;
    public static final short LOG_COL_SRC_SITE = 2;
    public static final short LOG_COL_SRC_PATH = 3;
    public static final short LOG_COL_TGT_SITE = 4;
    public static final short LOG_COL_TGT_PATH = 5;
    public static final short LOG_COL_LENGTH = 6;
    public static final short LOG_COL_METADATA = 7;
    public static final short LOG_COL_MAX = 8;
    public static final String LOG_COL_HEADER_DIRECTION = "Direction";
    public static final String LOG_COL_HEADER_TIMESTAMP = "Timestamp";
    public static final String LOG_COL_HEADER_SRC_SITE = "Source Site";
    public static final String LOG_COL_HEADER_SRC_PATH = "Source Path";
    public static final String LOG_COL_HEADER_TGT_SITE = "Target Site";
    public static final String LOG_COL_HEADER_TGT_PATH = "Target Path";
    public static final String LOG_COL_HEADER_LENGTH = "File Length";
    public static final String LOG_COL_HEADER_METADATA = "Metadata";
    /**
     * First character of the direction cell in toLogLine. It is followed by the site code, or by
     * LOG_SITE_UNKNOWN when no SiteInfo is at hand, so a download from a site with code C is
     * written as "v" followed by C.
     */
    public static final String LOG_DIRECTION_UPLOAD = "^";
    public static final String LOG_DIRECTION_DOWNLOAD = "v";
    public static final String LOG_DIRECTION_DELETE = "d";
    public static final String LOG_DIRECTION_MKDIR = "m";
    public static final String LOG_DIRECTION_FXP = "x";
    public static final String LOG_DIRECTION_MOVE_TO = "r";
    public static final String LOG_DIRECTION_LOCAL_TRANSFER = "l";
    public static final String LOG_DIRECTION_SYNC = "s";
    public static final String LOG_SITE_UNKNOWN = "?";
    /**
     * createCipher compares the lower-cased file name with this suffix, so names ending in ".AES"
     * match as well.
     */
    public static final String LOCAL_ENCRYPTION_FILENAME_EXTENSION = ".aes";

    /**
     * createTempFile uses this suffix both for the temp-folder file and for the fallback file
     * beside the source.
     */
    public static final String LOCAL_TMP_FILENAME_EXTENSION = ".tmp";

    /**
     * One CsvWriter shared by the header and by every job's log line.
     */
    public static CsvWriter csvLineBuilder = new CsvWriter();

    /**
     * Many methods cast getSite() to SiteInfo, and a remote source to RemoteEntry, without further
     * checks, so the files set here must have those runtime types.
     */
    public QueueFile source = null;
    public QueueFile target = null;

    /**
     * Status id of this file, which may be one of {STATUS_SUCCESS, STATUS_FAIL, STATUS_TRANSFERING, STATUS_QUEUING}.
     **/
    public short status = STATUS_QUEUING;

    /**
     * Number of attempts made on this file.
     **/
    int attempts = 0;

    // index of the processing thread, see getThreadName
    short threadIndex = Short.MIN_VALUE;

    /**
     * Added to each session count in updateBytes, so that bytesTransferred counts from the start
     * of the file and not only from the start of the current session.
     */
    long startOffset = 0;

    /**
     * Current number of bytes transferred.
     **/
    long bytesTransferred = 0;

    /**
     * The value passed to the last updateBytes call; the next call subtracts it to find how many
     * new bytes to add to accumulatedBytes.
     */
    long sessionBytes = 0;

    /**
     * Progress ratio used when it cannot be computed from the file sizes.
     **/
    double progress = 0;

    long startMillis = 0;

    long lastProgressMillis = 0;

    /**
     * Last error message of this job.
     **/
    public String errorMessage = "";

    String remoteDir = "";

    String remotePath = "";

    String fileName = "";

    String label = "";

    String notes = "";

    int position = -1;

    /**
     * Running sum of the increases between updateBytes calls; for example, calls with 100 and then
     * 300 add 100 and then 200, for a total of 300.
     */
    private long accumulatedBytes = 0;

    /**
     * Set from either the "ov" or the "overwrite" key; getOptionsString writes it back only when
     * it is 1, 2, 3 or 5.
     */
    public short overwriteMode = 0;
    /**
     * Created on demand by ensureAttributes. While it is null, every getter returns its default
     * (null or false), and the setters that store a default return early so that clearing a value
     * does not allocate the object; setRange always creates it.
     */
    private JobAttributes attributes = null;
    public short type = EXTENSION_TYPE_UNKNOWN;
    public TaskStatus sourceConfig = null;
    public TaskStatus targetConfig = null;

    /**
     * ID of related queue item
     */
    public Integer taskId = null;

    /**
     * Guarded by the job's own monitor: tryLock sets it, and unlock and resetState clear it.
     */
    boolean locked = false;

    boolean marked = false;

    /**
     * Clearing the temp file on a job that has no attributes is a no-op, because getTempFile
     * already returns null.
     */
    public final void setTempFile(QueueFile tempFile) {
        if ((tempFile == null) && (attributes == null)) return;
        ensureAttributes().tempFile = tempFile;
    }

    public final QueueFile getTempFile() {
        return attributes == null ? null : attributes.tempFile;
    }

    /**
     * Creates an empty file for intermediate data and records it as this job's temp file. It first
     * asks File.createTempFile for a unique "transferjob…tmp" name in the configured or default
     * temp folder; on any exception it falls back to the source path plus ".tmp". It returns null
     * if both fail, and in that case any temp file set earlier is left as it was.
     */
    public final QueueFile createTempFile() {
        QueueFile f = null;
        String suffix = LOCAL_TMP_FILENAME_EXTENSION;
        //create temp file for afterward
        try {
            // A null configured folder falls back to the default one; an unusable folder throws,
            // which sends control to the fallback path below.
            String tmpDir = AppSettings.getInstance().getTempFolder();
            if (tmpDir == null) {
                tmpDir = AppSettings.getInstance().getDefaultTempFolder();
            }
            f = QueueFile.fromFile(File.createTempFile("transferjob", suffix, new File(tmpDir)));
        }
        catch (Exception ioError) {
            //fail to create temp file in default tmp folder, use the same folder
            log.error("Failed to create file in tmp folder, try to use the same folder. " + ioError.getMessage());
            // The fallback needs a non-null source, since the name comes from the source path; for
            // example, "/data/a.txt" becomes "/data/a.txt.tmp".
            f = QueueFile.fromPath(this.source.getPath() + suffix);
            boolean res = false;
            try {
                res = f.createNewFile();
            } catch (IOException e) {
                log.error(e);
            }
            // createNewFile returns false when the file already exists, so an existing file at
            // that path is not reused and the method yields null.
            if (!res) {
                f = null;
            }
        }
        if (f != null) {
            this.setTempFile(f);
        }
        return f;
    }

    /**
     * Only upload and download jobs can be ready. The remote site must either be connected
     * already, or support ranges and report itself available. A download with a range set, or a
     * Glacier inventory retrieval, is reported as not ready, and every other direction returns
     * false.
     */
    public final boolean isReady() {
        short direction = getDirection();
        if (direction == DIRECTION_UPLOAD) {
            // For uploads the site of interest is the target's; a null site gives false through
            // the null check below.
            SiteInfo targetSite = (SiteInfo) this.target.getSite();
            return (
                    (targetSite != null) &&
                            (   //site is already connected
                                    targetSite.isConnected() ||
                                            //site is not directly accessible, check if it is available
                                            targetSite.supportsRange() && targetSite.isAvailable()
                            )
            );
        } else if (direction == DIRECTION_DOWNLOAD) {
            //condition range is set, skip
            if (this.getRange() != null) return false;
            SiteInfo sourceSite = (SiteInfo) this.source.getSite();
            boolean sourceSiteReady = (
                    (sourceSite != null) &&
                            (   //site is already connected
                                    sourceSite.isConnected() ||
                                            //site is not directly accessible, check if it is available
                                            sourceSite.supportsRange() && sourceSite.isAvailable()
                            ));
            // a glacier inventory retrieval is never ready here
            if (this instanceof GlacierJob && ((GlacierJob) this).inventoryRetrieval) {
                // Checked after the site test, so the inventory case returns false whatever the
                // site's state.
                return false;
            }

            return sourceSiteReady;
        }
        return false;
    }

    /**
     * Picks the handler for an incoming file by its name: a name ending in the encryption
     * extension gets an EncryptHandler built from the site's password, the shared salt and IV, and
     * a key size of 256. Any failure in building it is logged, and the method falls through to a
     * handler without a cipher, which is also what every other name gets.
     */
    public static DownloadHandler createCipher(SiteInfo siteInfo, String fileName) {
        if (fileName.toLowerCase().endsWith(LOCAL_ENCRYPTION_FILENAME_EXTENSION)) {
            try {
                EncryptHandler handler = new EncryptHandler(siteInfo.getEncryptionPassword(),
                        SiteInfo.getKeySalt(),
                        SiteInfo.getIv(),
                        256);
                return new DownloadHandler(false, handler);
            }
            catch (Exception ce) {
                log.error(ce, ce);
            }
        }
        return new DownloadHandler(false, null);
    }

    /**
     * When isReady is true the temp file stands in for the source, and that may be null if no temp
     * file was set. isReady looks at live site state, so two calls can return different files.
     */
    public final QueueFile getSourceFile() {
        if (isReady()) return getTempFile();
        else return source;
    }

    /**
     * Mirrors getSourceFile for the target side, with the same dependence on isReady at the moment
     * of the call.
     */
    public final QueueFile getTargetFile() {
        if (isReady()) return getTempFile();
        else return target;
    }

    /**
     * Returns null when no taskId is set or when the queue's group map has no entry for it.
     */
    public final TaskGroup getQueueItem(QueueTableModel queue) {
        if ((this.taskId == null)) return null;
        return queue.taskModel.groupsById.get(this.taskId);
    }

    /**
     * The single place where attributes is created, so that every setter shares one holder.
     */
    private JobAttributes ensureAttributes() {
        if (this.attributes == null) {
            this.attributes = new JobAttributes();
        }
        return this.attributes;
    }

    /**
     * Storing false needs no holder, since isMove already returns false without one.
     */
    public final void setMove(boolean move) {
        if (!move && (this.attributes == null)) return;
        ensureAttributes().move = move;
    }

    public final boolean isMove() {
        return (this.attributes == null) ? false : this.attributes.move;
    }

    /**
     * Clearing the schedule of a job that has no attributes does nothing, as getSchedule already
     * returns null.
     */
    public final void setSchedule(Schedule schedule) {
        if ((schedule == null) && (this.attributes == null)) return;
        ensureAttributes().schedule = schedule;

    }

    public final Schedule getSchedule() {
        return this.attributes == null ? null : this.attributes.schedule;
    }

    /**
     * Unlike the other setters this one creates the holder even for null, then stores the value.
     */
    public final void setRange(FileRange range) {
        ensureAttributes().range = range;
    }

    public final FileRange getRange() {
        return this.attributes == null ? null : this.attributes.range;
    }

    /**
     * A null hash on a job with no attributes is skipped; getOriginMd5 returns null either way.
     */
    public final void setOriginMd5(String md5) {
        if ((md5 == null) && (this.attributes == null)) return;
        ensureAttributes().originMd5 = md5;
    }

    public final String getOriginMd5() {
        return this.attributes == null ? null : this.attributes.originMd5;
    }

    public final boolean isSync() {
        return this.type == EXTENSION_SYNC;
    }

    /**
     * Glacier downloads always count as deferred. A local FXP job counts only when its source is
     * remote and the source's SiteInfo reports it is secure; the cast assumes that site is a
     * SiteInfo.
     */
    public final boolean isDeferredTransfer() {
        return this.type == EXTENSION_GLACIER_DOWNLOAD ||
                ((this.type == TransferJob.EXTENSION_LOCAL_FXP) &&
                        (source != null) && (source.isRemote()) && ((SiteInfo) source.getSite()).isSecure());
    }

    /**
     * True only for the view, edit, diff and sites-backup types, whatever the source and target
     * are.
     */
    public final boolean isSiteOperation() {
        return (
                this.type == EXTENSION_TYPE_VIEW ||
                        this.type == EXTENSION_TYPE_EDIT ||
                        this.type == EXTENSION_TYPE_DIFF ||
                        this.type == EXTENSION_SITES_BACKUP
        );
    }

    /**
     * Looks only at type; a job that has a delete direction through some other path would not be
     * matched here.
     */
    public final boolean isDelete() {
        if (this.type == EXTENSION_TYPE_DELETE) return true;
        return false;
    }

    /**
     * Maps a thread index to display text: an index of 0 or more gives the localized word for
     * thread plus a one-based number, so index 0 reads as thread 1. -1 and -2 select two named
     * strings from the resource bundle, and any other value, including the Short.MIN_VALUE that
     * resetState stores, gives the unknown-thread string.
     */
    public static String getThreadName(int threadIndex) {
        String text = "";
        if (threadIndex >= 0) {
            text += Messages.get("thread") + " " + (threadIndex + 1);
        } else if (threadIndex == -1) {
            text += ResourceBundle.getBundle("resources/bundle/strings").getString("local_transfer_thread");
        } else if (threadIndex == -2) {
            text += ResourceBundle.getBundle("resources/bundle/strings").getString("assistent_transfer_thread");
        } else {
            text += ResourceBundle.getBundle("resources/bundle/strings").getString("unknown_transfer_thread");
        }
        return text;
    }

    /**
     * Get the Status detail information.
     **/
    public final String getStatusText() {
        // A queued job with a schedule shows its start time in the application's date format
        // instead of the plain queued text.
        switch (status) {
            case TransferJob.STATUS_QUEUING:
                if (this.getSchedule() != null) {
                    return Messages.get("Start on") + " " + AppSettings.getInstance().getDateFormat().format(new Date(this.getSchedule().startTime));
                } else {
                    return Messages.get("Queuing");
                }
            case TransferJob.STATUS_TRANSFERING:
                return Messages.get("Processing by") + " " + TransferJob.getThreadName(this.threadIndex);
            case TransferJob.STATUS_FAIL:
                return Messages.get("Failed");
            default:
                return "";
        }
    }

    /**
     * Called once per attempt: it bumps attempts, records activity time on the sites involved, and
     * sets STATUS_FAIL once attempts reach a site's maximum. For example, with a maximum of 3 the
     * third call marks the job failed. Local jobs and any other direction only count the attempt.
     */
    public final void countAttempt(int bytesRead) {
        this.attempts++;
        long currentTime = System.currentTimeMillis();
        SiteInfo siteInfo = null;
        switch (this.getDirection()) {
            case TransferJob.DIRECTION_UPLOAD:
                // A multipart child uses the target site of its group's representative job and
                // records no activity; if the group or the site cannot be found, the attempt is
                // counted but the status is left as it was.
                if (this.type == EXTENSION_MULTI_UPLOAD_CHILD) {
                    AppContext appContext = AppContext.getInstance();
                    TaskTableModel model = appContext.queue.taskModel;
                    TaskGroup queueItem = model.findById(this.taskId);
                    if (queueItem != null) {
                        // Assigns siteInfo inside the condition, so the maximum check below runs
                        // only when the representative's target has a site.
                        if ((queueItem.representative != null) && (siteInfo = (SiteInfo) queueItem.representative.target.getSite()) != null) {
                            if (this.attempts >= siteInfo.getMaxAttempts()) {
                                this.status = TransferJob.STATUS_FAIL;
                            }
                        }
                    }
                } else {
                    siteInfo = (SiteInfo) this.target.getSite();
                    siteInfo.recordActivity(currentTime);
                    if (this.attempts >= siteInfo.getMaxAttempts()) {
                        this.status = TransferJob.STATUS_FAIL;
                    }
                }
                break;
            case TransferJob.DIRECTION_DOWNLOAD:
                siteInfo = (SiteInfo) this.source.getSite();
                siteInfo.recordActivity(currentTime);
                if (this.attempts >= siteInfo.getMaxAttempts()) {
                    this.status = TransferJob.STATUS_FAIL;
                }
                break;
            // FXP involves two sites; reaching either site's maximum fails the job, and both sites
            // get the activity time.
            case TransferJob.DIRECTION_FXP:
                siteInfo = (SiteInfo) this.source.getSite();
                siteInfo.recordActivity(currentTime);
                if (this.attempts >= siteInfo.getMaxAttempts()) {
                    this.status = TransferJob.STATUS_FAIL;
                }
                siteInfo = (SiteInfo) this.target.getSite();
                siteInfo.recordActivity(currentTime);
                if (this.attempts >= siteInfo.getMaxAttempts()) {
                    this.status = TransferJob.STATUS_FAIL;
                }
                break;
            case TransferJob.DIRECTION_LOCAL:
                break;
        }
    }

    /**
     * Builds the CSV header row in LOG_COL_* order, so its columns line up with those that
     * toLogLine writes.
     */
    public static String getCsvHeader() {
        String[] values = new String[LOG_COL_MAX];
        values[LOG_COL_DIRECTION] = LOG_COL_HEADER_DIRECTION;
        values[LOG_COL_TIMESTAMP] = LOG_COL_HEADER_TIMESTAMP;
        values[LOG_COL_SRC_SITE] = LOG_COL_HEADER_SRC_SITE;
        values[LOG_COL_SRC_PATH] = LOG_COL_HEADER_SRC_PATH;
        values[LOG_COL_TGT_SITE] = LOG_COL_HEADER_TGT_SITE;
        values[LOG_COL_TGT_PATH] = LOG_COL_HEADER_TGT_PATH;
        values[LOG_COL_LENGTH] = LOG_COL_HEADER_LENGTH;
        values[LOG_COL_METADATA] = LOG_COL_HEADER_METADATA;
        return csvLineBuilder.toCsv(values);
    }

    /**
     * Builds one CSV log row for a finished job. It returns null for multipart children, for
     * directions that have no case below (their direction cell stays empty), and when any
     * exception occurs, which is logged.
     */
    public final String toLogLine(LogEntry task) {
        String[] values = new String[LOG_COL_MAX];
        // Every cell starts as an empty string, so the += appends below begin from "" and unset
        // columns are written as empty fields.
        for (int i = 0; i < values.length; i++) {
            values[i] = "";
        }
        try {
            // The timestamp is the time of the call, not the time the transfer started.
            values[LOG_COL_TIMESTAMP] = DateFormats.format(new Date());
            switch (this.getDirection()) {
                case TransferJob.DIRECTION_DOWNLOAD:
                    values[LOG_COL_DIRECTION] += LOG_DIRECTION_DOWNLOAD;
                    if ((source == null) || (source.getSite() == null) || !(source.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                    } else {
                        values[LOG_COL_DIRECTION] += ((SiteInfo) source.getSite()).getCode();
                    }
                    values[LOG_COL_SRC_SITE] = ((source != null) && (source.getSite() != null)) ? source.getSite().getName() : "";
                    values[LOG_COL_SRC_PATH] = (source != null) ? source.getPath() : "";
                    values[LOG_COL_TGT_SITE] = "";
                    if (target != null) {
                        values[LOG_COL_TGT_PATH] = target.getPath();
                        values[LOG_COL_LENGTH] = Long.toString(target.getLength());
                    }
                    break;
                case TransferJob.DIRECTION_UPLOAD:
                    if (type == EXTENSION_MULTI_UPLOAD_CHILD) return null; //skip
                    values[LOG_COL_DIRECTION] += LOG_DIRECTION_UPLOAD;
                    if ((target == null) || (target.getSite() == null) || !(target.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                    } else {
                        values[LOG_COL_DIRECTION] += ((SiteInfo) target.getSite()).getCode();
                        // Metadata is added only when the target site is a SiteInfo, and the cell
                        // then holds whatever DownloadHandlers.buildMetadata returns for this job
                        // and log entry.
                        values[LOG_COL_METADATA] += DownloadHandlers.buildMetadata(this, task);
                    }
                    values[LOG_COL_SRC_SITE] = "";
                    values[LOG_COL_SRC_PATH] = this.source.getPath();
                    values[LOG_COL_TGT_SITE] = ((target != null) && (target.getSite() != null)) ? target.getSite().getName() : "";
                    if (target != null) {
                        values[LOG_COL_TGT_PATH] = target.getPath();
                        values[LOG_COL_LENGTH] = Long.toString(target.getLength());
                    }
                    break;
                case TransferJob.DIRECTION_LOCAL:
                    values[LOG_COL_DIRECTION] += LOG_DIRECTION_LOCAL_TRANSFER;
                    if (source != null) values[LOG_COL_SRC_PATH] = source.getPath();
                    if (target != null) {
                        values[LOG_COL_TGT_PATH] = target.getPath();
                        values[LOG_COL_LENGTH] = Long.toString(target.getLength());
                    }
                    break;
                case TransferJob.DIRECTION_FXP:
                    // A move-to job is marked "r" instead of "x"; both kinds go through the same
                    // FXP branch.
                    if (this.type == EXTENSION_TYPE_MOVE_TO)
                        values[LOG_COL_DIRECTION] += LOG_DIRECTION_MOVE_TO;
                    else values[LOG_COL_DIRECTION] += LOG_DIRECTION_FXP;
                    if ((source == null) || (source.getSite() == null) || !(source.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                    } else {
                        values[LOG_COL_DIRECTION] += ((SiteInfo) source.getSite()).getCode();
                    }
                    // The direction cell gets two codes, source first and target second, for
                    // example "x" followed by both site codes, each replaced by "?" when not
                    // known.
                    if ((target == null) || (target.getSite() == null) || !(target.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_DIRECTION] += LOG_SITE_UNKNOWN;
                    } else {
                        values[LOG_COL_DIRECTION] += ((SiteInfo) target.getSite()).getCode();
                        values[LOG_COL_METADATA] += DownloadHandlers.buildMetadata(this, task);
                    }
                    values[LOG_COL_SRC_SITE] = ((source != null) && (source.getSite() != null)) ? source.getSite().getName() : "";
                    values[LOG_COL_SRC_PATH] = (source != null) ? source.getPath() : "";
                    values[LOG_COL_TGT_SITE] = ((target != null) && (target.getSite() != null)) ? target.getSite().getName() : "";
                    if (target != null) {
                        values[LOG_COL_TGT_PATH] = target.getPath();
                        values[LOG_COL_LENGTH] = Long.toString(target.getLength());
                    }
                    break;
                // Sync rows carry no length. Site names are filled only when the site is a
                // SiteInfo; the earlier branches accept any site.
                case TransferJob.DIRECTION_SYNC:
                    values[LOG_COL_DIRECTION] += LOG_DIRECTION_SYNC;
                    values[LOG_COL_SRC_SITE] = "";
                    if ((source != null) && (source.getSite() != null) && (source.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_SRC_SITE] = source.getSite().getName();
                    }
                    values[LOG_COL_SRC_PATH] = (source != null) ? source.getPath() : "";
                    values[LOG_COL_TGT_SITE] = "";
                    if ((target != null) && (target.getSite() != null) && (target.getSite() instanceof SiteInfo)) {
                        values[LOG_COL_TGT_SITE] = target.getSite().getName();
                    }
                    values[LOG_COL_TGT_PATH] = (target != null) ? target.getPath() : "";
                    break;
            }
            // An empty direction cell means no case matched, and such jobs are not logged.
            if (values[LOG_COL_DIRECTION].equals("")) return null;
            return csvLineBuilder.toCsv(values);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Succeeds at most once until unlock or resetState is called, since the check and the set
     * happen under the job's monitor. With lockCheck set and a taskId present, the job must also
     * pass canStart, or the lock is refused.
     */
    public final synchronized boolean tryLock(boolean lockCheck) {
        if (locked) {
            log.debug("Already locked on queue item.");
            return false;
        }
        if (lockCheck && this.taskId != null) {
            if (!canStart()) {
                return false;
            }
        }
        locked = true;
        return true;
    }

    /**
     * Clears the lock without checking which caller took it.
     */
    public final synchronized void unlock() {
        locked = false;
        locked = false;
    }

    /**
     * A delete job whose source is itself locked may start at once; any other job may start only
     * when the global queue does not report its task group as blocked.
     */
    private synchronized boolean canStart() {
        if ((this.type == EXTENSION_TYPE_DELETE) && (this.source != null) && (this.source.isLocked())) {
            return true;
        }
        return !AppContext.getInstance().queue.isBlocked(this.taskId);
    }

    /**
     * Returns the number of bytes this job covers, or -1 when it cannot be told. A remote source
     * with no children or a virtual source gives -1, a range gives the range length, and otherwise
     * the source length is used. Jobs without a source use their group's plan or representative.
     */
    public final long getFileLength(QueueTableModel queue) {
        if (source != null) {
            if (source.isRemote() && (((RemoteEntry) source).getChildCount() == 0)) return -1;
            if (source.isVirtual()) {
                return -1;
            }
            if (getRange() != null) {
                return getRange().length();
            }
            return source.getLength();
        } else if (this.type == EXTENSION_MULTI_UPLOAD_CHILD) {
            if (taskId == null) return -1;
            MultipartPlan plan = null;
            TaskGroup group = queue.taskModel.findById(taskId);
            if ((group == null) || (group.representative == null) || !(group.representative instanceof MultipartPlan))
                return -1;
            plan = (MultipartPlan) group.representative;
            MultiPartChildJob child = (MultiPartChildJob) this;
            long fileLength = plan.fileLength;
            long partSize = plan.partSize;
            // Ceiling division of file length by part size; for example, a length of 10 with parts
            // of 4 gives 2 + 1 = 3 parts.
            long partCount = (fileLength / partSize) + ((fileLength % partSize > 0) ? 1 : 0);
            // Parts before the last get the full part size; with the numbers above, parts 0 and 1
            // are 4 bytes each, and an index outside 0 to 2 falls through to -1.
            if ((child.partIndex < partCount - 1) && (child.partIndex >= 0)) {
                // Every part except the last holds exactly partSize bytes.
                return partSize;
            } else if (child.partIndex == partCount - 1) {
                //last
                return fileLength - partSize * (partCount - 1);
            }
        } else if (this.type == EXTENSION_COMPUTE_CHECKSUM) {
            // A checksum job takes the length of its group's representative source, and returns -1
            // if any link in that chain is missing.
            if (taskId == null) return -1;
            TaskGroup group = queue.taskModel.findById(taskId);
            if ((group == null) || (group.representative == null) || (group.representative.source == null)) return -1;
            return group.representative.source.getLength();

        }
        return -1;
    }

    /**
     * Divides bytesTransferred by getFileLength, so 250 of 1000 bytes gives 0.25. It returns 0
     * when the length is unknown or the source gives no sizes, and falls back to the stored
     * progress field for jobs that have neither a source nor the multipart-child type.
     */
    public double getProgressRatio(QueueTableModel queue) {
        if (source != null) {
            if (source.isRemote()) {
                if (((RemoteEntry) source).getChildCount() == 0) return 0;
                // A Glacier inventory retrieval has no file size to measure against, so it reports
                // 0 until it is done.
                if ((this.type == EXTENSION_GLACIER_DOWNLOAD) && ((GlacierJob) this).inventoryRetrieval)
                    return 0;
            }
            if (source.isVirtual()) {
                return 0;
            }
            long fileLength = this.getFileLength(queue);
            // Zero and -1 lengths are both rejected here, so the division below never runs on
            // them.
            if (fileLength <= 0) {
                log.warn("Size is small or equal to zero!");
                return 0;
            }
            return (double) this.bytesTransferred / fileLength;
        } else if (this.type == EXTENSION_MULTI_UPLOAD_CHILD) {
            long fileLength = this.getFileLength(queue);
            if (fileLength < 0) {
                log.warn("Size is small than zero");
                return 0;
            }
            return (double) this.bytesTransferred / fileLength;
        }
        // Reached by jobs that have no source and are not multipart children; their progress must
        // be set into the field directly.
        return this.progress;
    }


    /**
     * Deletes the temp file and drops the reference. A TransferCanceledException from the delete
     * is swallowed, so the reference is cleared even then.
     */
    public final void closeTempFile() {
        QueueFile theTempFile = getTempFile();
        if (theTempFile != null) {
            try {
                theTempFile.delete();
            } catch (TransferCanceledException ex) {
            }
            setTempFile(null);
        }
    }

    /**
     * Builds a one-line, human-readable description according to getDirection. Cases with a
     * missing site produce fixed English text, and the others use localized strings from Messages;
     * a direction with no case, such as DIRECTION_ERROR, yields an empty string.
     */
    public final String getDescription() {
        String description = "";
        if ("false".equals("true")) {
            description += "taskId=" + taskId + "; ";
        }
        switch (this.getDirection()) {
            case TransferJob.DIRECTION_DOWNLOAD:
                if ((source == null) || (source.getSite() == null))
                    description += "Download site is not defined";
                else {
                    if (isMove())
                        description += Messages.get("Download/Move from") + " " + source.getSite().getDisplayName();
                    else
                        description += Messages.get("Download from") + " " + source.getSite().getDisplayName();
                    // A ranged download adds the range in its spec form, the same form that
                    // getOptionsString stores.
                    if (getRange() != null) {
                        description += "; range=" + getRange().toSpec();
                    }
                    // Glacier downloads also show the retrieval tier, the status code as a name
                    // (unknown values print as "N/A"), and the creation and last-check dates when
                    // they are set.
                    if (this.type == EXTENSION_GLACIER_DOWNLOAD) {
                        GlacierJob job = (GlacierJob) this;
                        description = description + "; tier=" + job.getTier();
                        description = description + "; statusCode=" + (switch (job.glacierStatus) {
                            case GLACIER_STATUS_UNKNOWN -> "Unknown";
                            case GLACIER_STATUS_NOT_STARTED -> "NotStarted";
                            case GLACIER_STATUS_INPROGRESS -> "InProgress";
                            case GLACIER_STATUS_SUCCEEDED -> "Succeeded";
                            case GLACIER_STATUS_FAILED -> "Failed";
                            case GLACIER_STATUS_POOLING -> "Pooling";
                            default -> "N/A";
                        });
                        if (job.jobCreationDate != null) {
                            description = description + "; jobCreation=" + job.jobCreationDate.toString();
                        }
                        if (job.lastCheckDate != null) {
                            description = description + "; lastCheckDate=" + job.lastCheckDate.toString();
                        }

                    }
                }
                break;
            case TransferJob.DIRECTION_UPLOAD:
                if (this.type == EXTENSION_MULTI_UPLOAD_CHILD) {
                    // The multipart-child type implies this cast, and the text shows only the part
                    // index, without any site.
                    MultiPartChildJob child = (MultiPartChildJob) this;
                    description += "Multipart upload part " + child.partIndex;

                } else if ((target == null) || (target.getSite() == null)) {
                    description += "Upload site is not defined";
                } else {
                    if (isMove())
                        description += Messages.get("Upload/Move to") + " " + target.getSite().getDisplayName();
                    else
                        description += Messages.get("Upload to") + " " + target.getSite().getDisplayName();
                }
                break;
            case TransferJob.DIRECTION_LOCAL:
                // The label follows the archive flags of both sides; for example, archive to plain
                // file reads as an extraction. The move suffix is added after it.
                if (source.isArchive() && target.isArchive()) {
                    description += Messages.get("Direct archive copy");
                } else if (source.isArchive() && !target.isArchive()) {
                    description += Messages.get("Extract from archive");
                } else if (!source.isArchive() && target.isArchive()) {
                    description += Messages.get("Compress to archive");
                } else {
                    description += Messages.get("Local copy");
                }
                if (isMove()) description += "/" + Messages.get("Move");
                break;
            case TransferJob.DIRECTION_FXP:
                if ((source == null) || (source.getSite() == null))
                    description += "Fxp source site is not defined";
                else if ((target == null) || (target.getSite() == null))
                    description += "Fxp target site is not defined";
                else if (this.type == EXTENSION_TYPE_MOVE_TO)
                    description += Messages.get("Move to") + target.getSite().getDisplayName();
                else if (this.type == EXTENSION_LOCAL_FXP) {
                    if (isMove()) description += Messages.get("Site-local-site/Move");
                    else description += Messages.get("Site-local-site");
                } else {
                    // Messages.get fills the two site display names into the localized template,
                    // source first and target second.
                    if (isMove()) description += Messages.get("FXP/Move from site1 to site2", source.getSite().getDisplayName(), target.getSite().getDisplayName());
                    else description += Messages.get("FXP from site1 to site2", source.getSite().getDisplayName(), target.getSite().getDisplayName());
                }
                break;
            case TransferJob.DIRECTION_SYNC:
                if ((source == null) || (source.getSite() == null))
                    description += "Synchronization source site is not defined";
                else if ((target == null) || (target.getSite() == null))
                    description += "Synchronization target site is not defined";
                else
                    description += Messages.get("Synchronize between") + " " + source.getSite().getDisplayName() + " and " + target.getSite().getDisplayName();
                break;
            case TransferJob.DIRECTION_DELETE:
                if ((source == null) || (source.getSite() == null))
                    description += "Delete file's site is not defined";
                else
                    description += Messages.get("Delete from") + " " + source.getSite().getDisplayName();
                break;
            case TransferJob.DIRECTION_CHMOD:
                if ((source == null) || (source.getSite() == null))
                    description += "CHMOD source site is not defined";
                else
                    description +=  Messages.get("CHMOD at") + " " + source.getSite().getDisplayName();
                break;
            case TransferJob.DIRECTION_METADATA:
                if ((source == null) || (source.getSite() == null))
                    description += "Change metadata's source site is not defined";
                else
                    description +=  Messages.get("Change metadata at") + " " + source.getSite().getDisplayName();
                break;
            case TransferJob.DIRECTION_SEND_COMMAND:
                if ((source == null) || (source.getSite() == null))
                    description += "Send command's source site is not defined";
                else
                    description +=  Messages.get("Send command") + " \"" + ((SendCommandJob) this).command + "\" " + Messages.get("at") + " " + source.getSite().getDisplayName();
                break;
            case TransferJob.DIRECTION_COMPUTE_CHECKSUM:
                description += Messages.get("Compute checksum");
                break;
            case TransferJob.DIRECTION_MAKE_DIR:
                if ((source == null) || (source.getSite() == null))
                    description += "MKDIR's source site is not defined";
                else
                    description +=  Messages.get("MKDIR_at", source.getSite().getDisplayName());
                break;
            case TransferJob.DIRECTION_MFMT:
                if ((source == null) || (source.getSite() == null))
                    description += "MFMT source site is not defined";
                else
                    description +=  Messages.get("MFMT at") + " " + source.getSite().getDisplayName();
                break;
        }
        return description;
    }

    /**
     * Creates a job from its status, files, start value and option string.
     */
    public static TransferJob createJob(short status, QueueFile source, QueueFile target, long bytesTransferred, String options) {
        //split options
        HashMap<String, String> optionMap = null;
        // The format is name=value pairs split on commas. A value that starts with a quote may
        // contain commas, and inside it a literal quote is doubled, which is the form
        // getOptionsString writes for link names and temp paths.
        if (options != null) {
            StringTokenizer tok = new StringTokenizer(options, ",");
            // A null or empty option string leaves optionMap null, which later selects the base
            // class and skips applyOptions.
            if (tok.hasMoreTokens()) {
                optionMap = new HashMap<String, String>();
                while (tok.hasMoreTokens()) {
                    String option = tok.nextToken();
                    int pos = option.indexOf('=');
                    // Tokens with no '=', or with '=' as their first character, are dropped
                    // without notice.
                    if (pos > 0) {
                        String optionName = option.substring(0, pos).trim();
                        // Only the name is trimmed; unquoted values keep surrounding spaces.
                        String optionValue = option.substring(pos + 1);
                        if (optionValue.startsWith("\"")) {
                            //Value may contain consecutive ","
                            while (tok.hasMoreTokens()) {
                                // Joins tokens back together until the value ends with a quote and
                                // holds an even number of quotes. For example, the tokens ln="a
                                // and ""b""" rejoin to "a,""b""", which the steps below turn into
                                // a,"b".
                                if (optionValue.trim().endsWith("\"")) {
                                    //check it is a leading or tail quotation char
                                    int quotationCount = 0;
                                    for (int i = 0; i < optionValue.length(); i++) {
                                        if (optionValue.charAt(i) == '"') quotationCount++;
                                    }
                                    if((quotationCount % 2) == 0) {
                                        // Even quotation char, it is a complete option value like "abcd"
                                        break;
                                    }
                                }
                                optionValue += "," + tok.nextToken();
                            }
                            // Removes the opening quote, the closing quote if present, and then
                            // turns each doubled quote back into one.
                            optionValue = optionValue.trim();
                            optionValue = optionValue.substring(1);
                            if (optionValue.endsWith("\"")) optionValue = optionValue.substring(0, optionValue.length() - 1);
                            optionValue = optionValue.replaceAll("\"\"", "\""); //revert ""
                        }
                        if ((optionValue != null) && (optionName != null)) {
                            // A key that appears twice keeps its later value, because put replaces
                            // the earlier entry.
                            optionMap.put(optionName, optionValue);
                        }
                    }
                }
            }
        }
        TransferJob result = null;
        if (optionMap != null) {
            if (ArgUtil.parseBoolean((String)optionMap.get(OPTION_TASK_OPERATION), false)) {
                //create "task group" as result
                result = new TaskGroup();
            } else if (optionMap.containsKey(OPTION_EXTENSION_TYPE)) { //not task operation
                // An unparsable et value becomes EXTENSION_TYPE_UNKNOWN, which createJobOfType
                // maps to a plain TransferJob.
                short extType = ArgUtil.toShort(((String) optionMap.get(OPTION_EXTENSION_TYPE)), TransferJob.EXTENSION_TYPE_UNKNOWN);
                result = TransferJob.createJobOfType(extType);
            } else {
                result = new TransferJob(); //use base type
            }
        } else {
            result = new TransferJob(); //use base type
        }
        // Source and target are assigned before applyOptions because the link-name option is
        // applied to the source. updateBytes runs while startOffset is still 0, so
        // bytesTransferred equals the argument.
        result.status = status;
        result.updateBytes(bytesTransferred);
        result.source = source;
        result.target = target;
        if (optionMap != null) {
            result.applyOptions(optionMap);
        }
        // A Glacier job stored while in the POOLING state comes back as NOT_STARTED.
        if ((result instanceof GlacierJob) && ((GlacierJob) result).glacierStatus == GLACIER_STATUS_POOLING) {
            ((GlacierJob) result).glacierStatus = GLACIER_STATUS_NOT_STARTED;
        }
        return result;

    }

    /**
     * Types without a subclass here, such as delete, view, edit, mkdir, compute checksum or
     * move-to, get a plain TransferJob. Setting type after construction overrides any value a
     * subclass constructor stored.
     */
    public static TransferJob createJobOfType(short extType) {
        TransferJob result = null;
        //init result by options
        switch (extType) {
            case TransferJob.EXTENSION_SYNC:
                result = new SyncJob();
                break;
            case TransferJob.EXTENSION_SITES_BACKUP:
                result = new SitesBackupJob();
                break;
            case TransferJob.EXTENSION_METADATA:
                result = new MetadataJob();
                break;
            case TransferJob.EXTENSION_SEND_COMMAND:
                result = new SendCommandJob();
                break;
            case TransferJob.EXTENSION_MFMT:
                result = new MfmtJob();
                break;
            case TransferJob.EXTENSION_MULTI_UPLOAD_CHILD:
                result = new MultiPartChildJob();
                break;
            case TransferJob.EXTENSION_MULTI_UPLOAD_PARENT:
                result = new MultipartPlan();
                break;
            case TransferJob.EXTENSION_TYPE_CHMOD:
                result = new ChmodJob();
                break;
            case TransferJob.EXTENSION_GLACIER_DOWNLOAD:
                result = new GlacierJob();
                break;
            case TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT:
                result = new MultiDownloadParentJob();
                break;
            case TransferJob.EXTENSION_LOCAL_FXP:
                result = new LocalFxpJob();
                break;
            default:
                result = new TransferJob();
                break;
        }
        result.type = extType;
        return result;
    }

    /**
     * Copies known keys from the parsed map onto the job. It is protected so that subclasses can
     * read their own keys. A bad range does not throw; it marks the job failed and keeps the parse
     * message as errorMessage.
     */
    protected void applyOptions(HashMap<?, ?> optionMap) {
        short optionShort = 0;
        if (optionMap.containsKey(OPTION_OVERWRITE)) {
            optionShort = ArgUtil.toShort((String) optionMap.get(OPTION_OVERWRITE), (short) 0);
            this.overwriteMode = optionShort;
        }
        // Read after "ov", so when both keys are present the value under "overwrite" wins.
        if (optionMap.containsKey("overwrite")) {
            optionShort = ArgUtil.toShort((String) optionMap.get("overwrite"), (short) 0);
            this.overwriteMode = optionShort;
        }
        if (optionMap.containsKey(OPTION_EXTENSION_TYPE)) {
            optionShort = ArgUtil.toShort((String) optionMap.get(OPTION_EXTENSION_TYPE), EXTENSION_TYPE_UNKNOWN);
            this.type = optionShort;
        }
        int optionInt = 0;
        if (optionMap.containsKey(OPTION_LINK_NAME)) {
            // The link name is kept only for a remote, linkable source, which is why createJob
            // sets source before calling here.
            if ((source != null) && source.isRemote() && source.isLinkable()) {
                RemoteEntry linkable = (RemoteEntry) source;
                linkable.setLinkName((String) optionMap.get(OPTION_LINK_NAME));
            }
        }
        if (optionMap.containsKey(OPTION_TEMP_FILE)) {
            QueueFile tmpFile = QueueFile.fromPath((String) optionMap.get(OPTION_TEMP_FILE));
            setTempFile(tmpFile);
        }
        if (optionMap.containsKey(OPTION_TASK_ID)) {
            optionInt = ArgUtil.parseInt(((String) optionMap.get(OPTION_TASK_ID)), -1);
            if (optionInt >= 0) this.taskId = new Integer(optionInt);
        }
        boolean optionBool = false;
        if (optionMap.containsKey(OPTION_ORIGIN_FILE_MD5)) {
            this.setOriginMd5((String) optionMap.get(OPTION_ORIGIN_FILE_MD5));
        }
        if (optionMap.containsKey(OPTION_TO_MOVE)) {
            this.setMove(ArgUtil.parseBoolean((String) optionMap.get(OPTION_TO_MOVE), false));
        }
        if (optionMap.containsKey(OPTION_SCHEDULE_ENABLE)) {
            // A schedule is built only when se parses as true; the other schedule keys are ignored
            // without it, and any that are missing keep the Schedule defaults.
            optionBool = ArgUtil.parseBoolean((String) optionMap.get(OPTION_SCHEDULE_ENABLE), false);
            if (optionBool == true) {
                //create schedule
                Schedule schedule = new Schedule();
                if (optionMap.containsKey(OPTION_SCHEDULE_INTERVAL)) {
                    // A missing or bad interval becomes -1, and a bad start time becomes -1L.
                    schedule.interval = ArgUtil.parseInt((String) optionMap.get(OPTION_SCHEDULE_INTERVAL), -1);
                }
                if (optionMap.containsKey(OPTION_SCHEDULE_TIME)) {
                    schedule.startTime = ArgUtil.parseLong((String) optionMap.get(OPTION_SCHEDULE_TIME), -1L);
                }
                if (optionMap.containsKey(OPTION_SCHEDULE_REPEAT_ENABLE)) {
                    schedule.repeatEnabled = ArgUtil.parseBoolean((String) optionMap.get(OPTION_SCHEDULE_REPEAT_ENABLE), false);
                }
                if (optionMap.containsKey(OPTION_SCHEDULE_INTERVAL_TYPE)) {
                    schedule.intervalType = ArgUtil.parseInt((String) optionMap.get(OPTION_SCHEDULE_INTERVAL_TYPE), 1);
                }
                this.setSchedule(schedule);
            }
        }
        if (optionMap.containsKey(OPTION_RANGE_INFO)) {
            String rangeStr = ArgUtil.toText(((String) optionMap.get(OPTION_RANGE_INFO)), null);
            try {
                // FileRange parses the spec text that getOptionsString wrote with toSpec.
                this.setRange(new FileRange(rangeStr));
            } catch (Exception parseRangeError) {
                this.status = TransferJob.STATUS_FAIL;
                this.errorMessage = parseRangeError.getMessage();
            }
        }
    }

    /**
     * Produces the option string that createJob parses; each key written here has a matching
     * branch in applyOptions. The link name and the temp path are wrapped in quotes, with inner
     * quotes doubled, because they may contain commas.
     */
    public String getOptionsString() {
        String options = "";
        if ((this.source != null) && this.source.isRemote() && this.source.isLinkable()) {
            RemoteEntry linkable = (RemoteEntry) source;
            String linkName = linkable.getLinkName();
            if (linkName != null) {
                if (options.length() > 0) options += ",";
                linkName = "\"" + linkName.replaceAll("\"", "\"\"") + "\""; //wrap to whole text as one option, escape applied for quotation marks
                options += OPTION_LINK_NAME + "=" + linkName;
            }
        }
        if (this.getTempFile() != null) {
            String tmpFilePath = this.getTempFile().getPath();
            if (options.length() > 0) options += ",";
            tmpFilePath = "\"" + tmpFilePath.replaceAll("\"", "\"\"") + "\""; //wrap to whole text as one option, escape applied for quotation marks
            options += OPTION_TEMP_FILE + "=" + tmpFilePath;
        }
        // By operator precedence this reads as (1 to 3) or 5; any other overwrite mode is left out
        // and reloads as 0.
        if ((overwriteMode > 0) && (overwriteMode <= 3) || (overwriteMode == 5)) {
            if (options.length() > 0) { options +=  ","; }
            options += TransferJob.OPTION_OVERWRITE + "=" + overwriteMode;
        }
        // Type 0 (unknown) is omitted, which reloads as the same default.
        if (type > 0) {
            if (options.length() > 0) {  options +=  ","; }
            options += TransferJob.OPTION_EXTENSION_TYPE + "=" + type;
        }
        if (this.getSchedule() != null) {
            if (options.length() > 0) { options +=  ","; }
        	Schedule schedule = this.getSchedule();
        	String schedOptions = "";
            // Only a schedule with a positive start time or interval is written, with se=T so that
            // applyOptions rebuilds it. Interval, repeat flag and interval type are written only
            // when repeating, so a one-shot schedule reloads with interval -1 and interval type 1.
            if ((schedule.startTime > 0) || (schedule.interval > 0)) {
            	schedOptions += (schedOptions.length() > 0 ? "," : "") + TransferJob.OPTION_SCHEDULE_ENABLE + "=" + "T";
            	schedOptions += "," + TransferJob.OPTION_SCHEDULE_TIME + "=" + schedule.startTime;
                if (schedule.repeatEnabled) {
                    schedOptions += "," + TransferJob.OPTION_SCHEDULE_INTERVAL + "=" + schedule.interval;
                    schedOptions += "," + TransferJob.OPTION_SCHEDULE_REPEAT_ENABLE + "=" + (schedule.repeatEnabled ? "T" : "F");
                    schedOptions += "," + TransferJob.OPTION_SCHEDULE_INTERVAL_TYPE + "=" + schedule.intervalType;
                }
            }
            options += schedOptions;
        }
        if (this.getOriginMd5() != null) {
            if (options.length() > 0) { options +=  ","; }
            options += TransferJob.OPTION_ORIGIN_FILE_MD5 + "=" + this.getOriginMd5();
        }
        if (this.isMove()) {
            if (options.length() > 0) { options +=  ","; }
            options += TransferJob.OPTION_TO_MOVE + "=" + "T";
        }
        if (this.taskId != null) {
            if (options.length() > 0) { options +=  ","; }
            options += TransferJob.OPTION_TASK_ID + "=" + this.taskId;
        }
        if (this.getRange() != null) {
            if (options.length() > 0) { options +=  ","; }
            options += TransferJob.OPTION_RANGE_INFO + "=" + this.getRange().toSpec();
        }
        return options;
    }
    //End of user options codes

    /**
     * Get the direction of this job.
     *
     * @return one of the DIRECTION_* values, DIRECTION_ERROR if it cannot be determined.
     **/
    public final short getDirection() {
        // These types have a fixed direction whatever the files are; all other types fall through
        // to the test on where the files live.
        switch (this.type) {
            case EXTENSION_MULTI_DOWNLOAD_PARENT:
                return DIRECTION_DOWNLOAD;
            case EXTENSION_MULTI_UPLOAD_CHILD:
            case EXTENSION_MULTI_UPLOAD_PARENT:
                return TransferJob.DIRECTION_UPLOAD;
            case EXTENSION_TYPE_DELETE:
                return TransferJob.DIRECTION_DELETE;
            case EXTENSION_SYNC:
                return TransferJob.DIRECTION_SYNC;
            case EXTENSION_METADATA:
                return TransferJob.DIRECTION_METADATA;
            case EXTENSION_TYPE_CHMOD:
                return TransferJob.DIRECTION_CHMOD;
            case EXTENSION_SEND_COMMAND:
                return TransferJob.DIRECTION_SEND_COMMAND;
            case EXTENSION_COMPUTE_CHECKSUM:
                return TransferJob.DIRECTION_COMPUTE_CHECKSUM;
            case EXTENSION_MFMT:
                return TransferJob.DIRECTION_MFMT;
            case EXTENSION_TYPE_MKDIR:
                return TransferJob.DIRECTION_MAKE_DIR;
            default:
                break;
        }
        // Past the switch both files are needed; without them the error is logged and
        // DIRECTION_ERROR is returned.
        if ((source == null) || (target == null)) {
            log.error("getJobDirection on type " + this.type + " failed: " + ((source == null) ? "source is null;" : "") + ((target == null) ? "target is null;" : ""));
            return TransferJob.DIRECTION_ERROR;
        }
        // Local to remote is an upload, remote to local is a download, remote to remote is FXP,
        // and local to local is a local transfer.
        if (!source.isRemote() && target.isRemote()) {
            return TransferJob.DIRECTION_UPLOAD;
        } else if (source.isRemote() && !target.isRemote()) {
            return target.isArchive() ? DIRECTION_ERROR : TransferJob.DIRECTION_DOWNLOAD;   //cannot download from a remote site to an archive
        } else if (source.isRemote() && target.isRemote()) {
            return TransferJob.DIRECTION_FXP;
        }
        return TransferJob.DIRECTION_LOCAL;
    }

    /** Puts an item that was being processed back in the queue. */
    public final synchronized void resetState() {
        // Only a job that is in progress goes back to queued; failed and succeeded jobs keep their
        // status.
        if (this.status == STATUS_TRANSFERING) this.status = STATUS_QUEUING;
        this.attempts = 0;
        // Short.MIN_VALUE makes getThreadName show the unknown-thread text.
        this.threadIndex = Short.MIN_VALUE;
        // Clears the lock directly, so a job reset while another thread holds it can be locked
        // again at once.
        this.locked = false;
    }

    /**
     * Takes the byte count of the current session. With startOffset 1000 and calls of 200 and then
     * 500, bytesTransferred becomes 1200 and then 1500, and accumulatedBytes grows by 200 and then
     * 300.
     */
    public final void updateBytes(long sessionBytes) {
        this.bytesTransferred = sessionBytes + this.startOffset;
        this.accumulatedBytes += (sessionBytes - this.sessionBytes);
        this.sessionBytes = sessionBytes;
    }

}
