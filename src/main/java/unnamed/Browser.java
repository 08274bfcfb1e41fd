package unnamed;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens web pages in the system browser.
 */
public final class Browser {

    private static final Log log = LogFactory.getLog(Browser.class);

    private Browser() {
    }

    /** True when running on macOS, where the program joins the application menu. */
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** Opens the address in the system browser; failures are logged. */
    public static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                log.warn("No browser to open " + url);
            }
        } catch (Exception e) {
            log.error("Cannot open " + url, e);
        }
    }
}
