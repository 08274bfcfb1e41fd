package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records server operations done outside the queue (e.g. Glacier folder placeholders) in the log.
 */
public final class TransferHistory {
    private static final Log log = LogFactory.getLog(TransferHistory.class);

    private TransferHistory() {
    }

    public static void record(String operation, SiteInfo site, String key, boolean success, long size, String info) {
        log.info(operation + "," + (site == null ? "" : site.getName()) + "," + key + "," + (success ? "ok" : "failed") + "," + size + "," + info);
    }
}
