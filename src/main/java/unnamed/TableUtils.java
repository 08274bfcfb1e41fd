package unnamed;

import java.awt.Desktop;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Small helpers for tables, buttons, sizes and durations.
 */
public final class TableUtils {

    private static final Log log = LogFactory.getLog(TableUtils.class);

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    private TableUtils() {
    }

    /** Opens the file with the program the system associates with it; failures are logged. */
    public static void openFile(String path) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(new File(path));
            } else {
                log.warn("Cannot open files on this system: " + path);
            }
        } catch (Exception e) {
            log.error("Cannot open " + path, e);
        }
    }

    /** A byte count for people: 999 B, 1.5 KB, 2.0 MB... */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, SIZE_UNITS[unit]);
    }

    /** A duration in seconds as h:mm:ss (or m:ss under an hour). */
    public static String formatDuration(double seconds) {
        long s = Math.max(0, Math.round(seconds));
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** Scrolls the row into view. */
    public static void scrollToRow(JTable table, int row) {
        if (row >= 0 && row < table.getRowCount()) {
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    /** Selects the row and scrolls it into view. */
    public static void selectItem(JTable table, int row) {
        if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
            scrollToRow(table, row);
        }
    }

    /** Makes a small flat tool button. */
    public static void applyStyle(JButton button) {
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusable(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(true);
    }

    /** True when both ends are the same site (same protocol, host, port and user), so a copy stays on the server. */
    public static boolean sameSite(SiteInfo a, SiteInfo b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.protocol == b.protocol && a.getPort() == b.getPort()
                && String.valueOf(a.getHost()).equalsIgnoreCase(String.valueOf(b.getHost()))
                && String.valueOf(a.getUser()).equals(String.valueOf(b.getUser()));
    }

    /**
     * The name of the copy of src in the folder targetDir; null when the file would be copied onto itself
     * (same site, or both local, and the same folder).
     */
    public static String resolveName(String name, QueueFile src, QueueFile targetDir, boolean sameSite) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        QueueFile parent = src.getParent();
        boolean sameEnds = sameSite || (!src.isRemote() && !targetDir.isRemote());
        if (sameEnds && parent != null && parent.getPath().equals(targetDir.getPath())) {
            return null;
        }
        return name;
    }
}
