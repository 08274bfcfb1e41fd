package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Assertion helpers which log the failure and report bugs.
 */
public final class Assertions {
    private static Log log = LogFactory.getLog(Assertions.class);

    public final static void fail(boolean b) {
        log.error("Assertion failed!");
        final AssertionFailure ee = new AssertionFailure();
        log.error(ee);
        throw ee;
    }

    public static void reportBug(String text) {
        log.error("BUG! "+text);
        reportBugTrace();
    }

    public static void reportBugTrace() {
        log.error(new Exception("BUG!"));
    }

}
