package unnamed;

/** Result of a finished item that goes into its transfer log line (e.g. the archive id of an upload). */
public class LogEntry {
    public String archiveId;

    public LogEntry(String archiveId) {
        this.archiveId = archiveId;
    }
}
