package unnamed;

import java.awt.dnd.DnDConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Debug trace of the Site Manager's drag and drop (written at debug level).
 */
final class DndLog {

    private static final Log log = LogFactory.getLog(DndLog.class);

    private DndLog() {
    }

    static void log(String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    /** The name of a drag-and-drop action, e.g. "MOVE" or "COPY_OR_MOVE". */
    static String actionName(int action) {
        switch (action) {
            case DnDConstants.ACTION_NONE: return "NONE";
            case DnDConstants.ACTION_COPY: return "COPY";
            case DnDConstants.ACTION_MOVE: return "MOVE";
            case DnDConstants.ACTION_COPY_OR_MOVE: return "COPY_OR_MOVE";
            case DnDConstants.ACTION_LINK: return "LINK";
            default: return "0x" + Integer.toHexString(action);
        }
    }
}
