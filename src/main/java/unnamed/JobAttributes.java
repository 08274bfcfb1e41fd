package unnamed;

/**
 * Rarely used attributes of a queue item, created on first use.
 */
final class JobAttributes {
    QueueFile tempFile;
    boolean move;
    Schedule schedule;
    FileRange range;
    String originMd5;

    /** Wraps an option value in quotes, doubling the quotes inside (read back by TransferJob.createJob). */
    static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
    }
}
