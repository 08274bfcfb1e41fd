package unnamed;

import java.util.Date;

/** Records a finished queue item in the transfer history. */
public final class HistoryWriter {
    private HistoryWriter() {
    }

    public static void write(TransferJob job, StateBuffer buffer) {
        buffer.add(DateFormats.format(new Date()) + "; " + job.getDescription() + "; "
                + (job.source == null ? "" : job.source.getPath()) + " -> " + (job.target == null ? "" : job.target.getPath()));
    }
}
