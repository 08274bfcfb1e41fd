package unnamed;

/**
 * Options of one download: an optional byte range, the progress listener and, for Glacier, the retrieval job.
 */
public class DownloadOptions {
    public ProgressListener listener;
    /** Glacier: the finished retrieval job whose output is downloaded. */
    public String jobId;
    /** First byte of the range to download. */
    public long rangeStart = 0;
    /** Last byte (inclusive) of the range to download, or null for the rest of the object. */
    public Long rangeEnd = null;

    public Long getRangeEnd() {
        return rangeEnd;
    }
}
