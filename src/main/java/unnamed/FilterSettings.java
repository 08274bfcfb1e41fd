package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The lists FiltersDialog edits, kept in filters.properties in the configuration folder:
 * ASCII extensions (auto transfer mode), priority extensions, extensions, file names and
 * folder names (regular expressions) to skip, and extra host names accepted although they
 * do not match the server certificate.
 */
public class FilterSettings {

    private static final Log log = LogFactory.getLog(FilterSettings.class);

    public static final String FILE_NAME = "filters.properties";

    /** Entries of one list are separated by this character in the file. */
    private static final String SEPARATOR = "\n";

    private static FilterSettings instance;

    private List asciiFilter = new ArrayList(Arrays.asList("asp", "bat", "c", "cfm", "cgi", "conf", "cpp",
            "css", "csv", "h", "htm", "html", "ini", "java", "js", "jsp", "log", "php", "pl", "py", "sh",
            "shtml", "sql", "txt", "xml"));
    private List priorityFilter = new ArrayList();
    private List skipExtensionFilter = new ArrayList();
    private List skipFilesFilter = new ArrayList();
    private List skipDirectoriesFilter = new ArrayList();
    private List extraHostnamesFilter = new ArrayList();

    /** The settings in use; read from the file on first use. */
    public static synchronized FilterSettings getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    public static File file() {
        return new File(AppPaths.getConfigDir(), FILE_NAME);
    }

    /** Reads the file again; a missing file leaves the defaults. */
    public static synchronized void load() {
        FilterSettings settings = new FilterSettings();
        File f = file();
        if (f.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
                settings.asciiFilter = read(props, "ascii", settings.asciiFilter);
                settings.priorityFilter = read(props, "priority", settings.priorityFilter);
                settings.skipExtensionFilter = read(props, "skipExtension", settings.skipExtensionFilter);
                settings.skipFilesFilter = read(props, "skipFiles", settings.skipFilesFilter);
                settings.skipDirectoriesFilter = read(props, "skipDirectories", settings.skipDirectoriesFilter);
                settings.extraHostnamesFilter = read(props, "extraHostnames", settings.extraHostnamesFilter);
            } catch (IOException e) {
                log.error("Cannot read " + f, e);
            }
        }
        instance = settings;
    }

    private static List read(Properties props, String key, List def) {
        String text = props.getProperty(key);
        if (text == null) {
            return def;
        }
        List list = new ArrayList();
        for (String s : text.split(SEPARATOR)) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static String join(List list) {
        StringBuilder b = new StringBuilder();
        for (Object o : list) {
            b.append(b.length() > 0 ? SEPARATOR : "").append(o);
        }
        return b.toString();
    }

    public synchronized void save() {
        Properties props = new Properties();
        props.setProperty("ascii", join(asciiFilter));
        props.setProperty("priority", join(priorityFilter));
        props.setProperty("skipExtension", join(skipExtensionFilter));
        props.setProperty("skipFiles", join(skipFilesFilter));
        props.setProperty("skipDirectories", join(skipDirectoriesFilter));
        props.setProperty("extraHostnames", join(extraHostnamesFilter));
        File f = file();
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "DalriNex filters");
        } catch (IOException e) {
            log.error("Cannot write " + f, e);
        }
    }

    public List getAsciiFilter() {
        return asciiFilter;
    }

    public void setAsciiFilter(List list) {
        asciiFilter = new ArrayList(list);
    }

    public List getPriorityFilter() {
        return priorityFilter;
    }

    public void setPriorityFilter(List list) {
        priorityFilter = new ArrayList(list);
    }

    public List getSkipExtensionFilter() {
        return skipExtensionFilter;
    }

    public void setSkipExtensionFilter(List list) {
        skipExtensionFilter = new ArrayList(list);
    }

    public List getSkipFilesFilter() {
        return skipFilesFilter;
    }

    public void setSkipFilesFilter(List list) {
        skipFilesFilter = new ArrayList(list);
    }

    public List getSkipDirectoriesFilter() {
        return skipDirectoriesFilter;
    }

    public void setSkipDirectoriesFilter(List list) {
        skipDirectoriesFilter = new ArrayList(list);
    }

    public List getExtraHostnamesFilter() {
        return extraHostnamesFilter;
    }

    public void setExtraHostnamesFilter(List list) {
        extraHostnamesFilter = new ArrayList(list);
    }
}
