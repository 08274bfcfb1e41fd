package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * View settings kept in the configuration folder (columns.properties): the remote-path
 * bookmarks of each site, the number of file-table columns and the thread panel divider.
 */
public class ColumnSettings {

    private static final Log log = LogFactory.getLog(ColumnSettings.class);

    public static final String FILE_NAME = "columns.properties";

    private static ColumnSettings instance;

    /** Site key -> bookmarked remote paths. */
    private final Map<String, List<String>> bookmarks = new HashMap<String, List<String>>();

    /** Columns shown in the local and the remote file table (at most AppContext.columnNames). */
    public int localColumns = 4, remoteColumns = 8;

    /** Divider of the thread panel; 0 = the middle. */
    public int dividerLocation = 0;

    public static synchronized ColumnSettings getInstance() {
        if (instance == null) {
            instance = new ColumnSettings();
            instance.load();
        }
        return instance;
    }

    public static File file() {
        return new File(AppPaths.getConfigDir(), FILE_NAME);
    }

    /** The bookmarks of a site; the list itself, so that changes are kept by {@link #save()}. */
    public synchronized List getBookmarks(String siteKey) {
        List<String> list = bookmarks.get(siteKey);
        if (list == null) {
            list = new ArrayList<String>();
            bookmarks.put(siteKey, list);
        }
        return list;
    }

    public int getColumnCount(boolean local) {
        int n = local ? localColumns : remoteColumns;
        return Math.max(1, Math.min(n, AppContext.columnNames.length));
    }

    private synchronized void load() {
        File f = file();
        if (!f.exists()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            props.load(in);
        } catch (IOException e) {
            log.error("Cannot read " + f, e);
            return;
        }
        localColumns = ArgUtil.parseInt(props.getProperty("localColumns"), localColumns);
        remoteColumns = ArgUtil.parseInt(props.getProperty("remoteColumns"), remoteColumns);
        dividerLocation = ArgUtil.parseInt(props.getProperty("dividerLocation"), dividerLocation);
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("bookmark.")) {
                // bookmark.<site key>.<n>
                String rest = key.substring("bookmark.".length());
                int dot = rest.lastIndexOf('.');
                if (dot > 0) {
                    getBookmarks(rest.substring(0, dot));
                }
            }
        }
        for (Map.Entry<String, List<String>> e : bookmarks.entrySet()) {
            for (int i = 0; props.getProperty("bookmark." + e.getKey() + "." + i) != null; i++) {
                e.getValue().add(props.getProperty("bookmark." + e.getKey() + "." + i));
            }
        }
    }

    public synchronized void save() {
        Properties props = new Properties();
        props.setProperty("localColumns", String.valueOf(localColumns));
        props.setProperty("remoteColumns", String.valueOf(remoteColumns));
        props.setProperty("dividerLocation", String.valueOf(dividerLocation));
        for (Map.Entry<String, List<String>> e : bookmarks.entrySet()) {
            List<String> list = e.getValue();
            for (int i = 0; i < list.size(); i++) {
                props.setProperty("bookmark." + e.getKey() + "." + i, String.valueOf(list.get(i)));
            }
        }
        File f = file();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "DalriNex view settings");
        } catch (IOException e) {
            log.error("Cannot write " + f, e);
        }
    }
}
