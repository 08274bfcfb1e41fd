package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user's settings. They are kept in settings.properties in the configuration folder:
 * every public, non-transient instance field of type String, int, long, boolean, int[][] or
 * List of String is written by {@link #save()} and read back by {@link #load()}.
 */
public class AppSettings {

    private static final Log log = LogFactory.getLog(AppSettings.class);

    public static final String SETTINGS_FILE = "settings.properties";

    public static final String LOCK_FILE = ".lock";

    /** Colours of the thread labels in the queue and the thread tabs. */
    private static final Color[] LABEL_COLORS = {
        new Color(0xC6E2FF), new Color(0xC1FFC1), new Color(0xFFF8B0), new Color(0xFFD8B0),
        new Color(0xE8C8FF), new Color(0xB8F0F0), new Color(0xFFC8D8), new Color(0xDCDCDC) };

    private static AppSettings instance = new AppSettings();

    private static FileLock lock;

    /** The key store password; starts empty because start-up appends the default to it, so it is not saved. */
    public transient String keystorePass = "";

    /** Offer to restore the saved queue at start. */
    public boolean restoreQueue = true;

    /** The version for which the upgrade notice is not to be shown again. */
    public String lastVersion = "";

    /** Connect timeout in seconds. */
    public int connectTimeout = 30;

    /** What to do when a file exists: [destination smaller, same, larger][download, upload, local, FXP], index of AppContext.FILE_EXIST_STRINGS. */
    public int[][] fileExistMatrix = { { 1, 1, 1, 0 }, { 2, 2, 2, 2 }, { 0, 0, 0, 0 } };

    /** Rule for the metadata of existing files, index of AppContext.FILE_EXIST_STRINGS. */
    public int metadataIndex = 0;

    /** How new files get their permissions (4 = the site's default permission). */
    public int permissionInheritance = 0;

    /** The proxies (ProxyEntry); position 0 is the "no proxy" entry. Not saved as a plain field. */
    public transient List proxies = new ArrayList();

    /** 1 = start the queue after a drop. */
    public int queueOption = 0;

    public boolean sendListAlEnabled = true;

    public boolean customProtocols = false;

    public List<String> protocols = new ArrayList<String>();

    public boolean customCiphers = false;

    public List<String> ciphers = new ArrayList<String>();

    public boolean splitLayout = false;

    public int splitPosition = 300;

    /** 2 = strict host name verification. */
    public int hostnameVerification = 2;

    public int threadCount = 3;

    /** Folder for temporary files; empty means the system's. */
    public String tempFolder = "";

    public String dateFormat = "yyyy-MM-dd HH:mm:ss";

    public int backgroundRgb = 0xFFFFFF;

    public String tableFontName = "Dialog";

    public int tableFontStyle = Font.PLAIN;

    public int tableFontSize = 12;

    private AppSettings() {
        proxies.add(new ProxyEntry());
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static File settingsFile() {
        return new File(AppPaths.getConfigDir(), SETTINGS_FILE);
    }

    /**
     * Takes the single-instance lock in the configuration folder.
     * @return false when another instance holds it
     */
    public static synchronized boolean acquireLock() {
        if (lock != null) {
            return true;
        }
        try {
            FileChannel channel = new RandomAccessFile(new File(AppPaths.getConfigDir(), LOCK_FILE), "rw").getChannel();
            lock = channel.tryLock();
            if (lock == null) {
                channel.close();
            }
        } catch (Exception e) {
            log.warn("Cannot lock the configuration folder", e);
            return false;
        }
        return lock != null;
    }

    /** Reads the settings file; a missing file leaves the defaults. */
    public static synchronized void load() {
        AppSettings settings = new AppSettings();
        File file = settingsFile();
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
                settings.read(props);
            } catch (IOException e) {
                log.error("Cannot read " + file, e);
            }
        }
        ProxyEntry.loadAll(settings.proxies);
        instance = settings;
    }

    /** Applies the settings after start-up has read the command line. */
    public static void initialize() {
        AppSettings settings = getInstance();
        if (settings.proxies.isEmpty()) {
            settings.proxies.add(new ProxyEntry());
        }
        if (settings.threadCount < 1) {
            settings.threadCount = 1;
        }
    }

    public synchronized void save() {
        Properties props = new Properties();
        for (Field f : persistedFields()) {
            try {
                String value = toText(f.get(this));
                if (value != null) {
                    props.setProperty(f.getName(), value);
                }
            } catch (IllegalAccessException e) {
                log.error(e);
            }
        }
        File file = settingsFile();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "DalriNex settings");
        } catch (IOException e) {
            log.error("Cannot write " + file, e);
        }
        ProxyEntry.saveAll(proxies);
    }

    private void read(Properties props) {
        for (Field f : persistedFields()) {
            String text = props.getProperty(f.getName());
            if (text == null) {
                continue;
            }
            try {
                Object value = fromText(f.getType(), text);
                if (value != null) {
                    f.set(this, value);
                }
            } catch (RuntimeException | IllegalAccessException e) {
                log.warn("Bad setting " + f.getName() + "=" + text);
            }
        }
    }

    /** The value of a field of type t written as text by toText (null for a type it does not know). */
    static Object fromText(Class<?> t, String text) {
        if (t == String.class) {
            return text;
        } else if (t == int.class) {
            return Integer.parseInt(text.trim());
        } else if (t == long.class) {
            return Long.parseLong(text.trim());
        } else if (t == short.class) {
            return Short.parseShort(text.trim());
        } else if (t == boolean.class) {
            return Boolean.parseBoolean(text.trim());
        } else if (t == int[][].class) {
            return parseMatrix(text);
        } else if (t == List.class) {
            return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split(",")));
        } else if (t == FileAttributes.class) {
            return FileAttributes.parse(text);
        }
        return null;
    }

    private static List<Field> persistedFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : AppSettings.class.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m)) {
                fields.add(f);
            }
        }
        return fields;
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof int[][]) {
            StringBuilder b = new StringBuilder();
            for (int[] row : (int[][]) value) {
                if (b.length() > 0) {
                    b.append(';');
                }
                for (int j = 0; j < row.length; j++) {
                    b.append(j > 0 ? "," : "").append(row[j]);
                }
            }
            return b.toString();
        }
        if (value instanceof List) {
            StringBuilder b = new StringBuilder();
            for (Object o : (List<?>) value) {
                b.append(b.length() > 0 ? "," : "").append(o);
            }
            return b.toString();
        }
        if (value instanceof FileAttributes) {
            return ((FileAttributes) value).getOctal();
        }
        return String.valueOf(value);
    }

    private static int[][] parseMatrix(String text) {
        String[] rows = text.split(";");
        int[][] m = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = rows[i].split(",");
            m[i] = new int[cells.length];
            for (int j = 0; j < cells.length; j++) {
                m[i][j] = Integer.parseInt(cells[j].trim());
            }
        }
        return m;
    }

    public Color getBackgroundColor() {
        return new Color(backgroundRgb);
    }

    public Font getTableFont() {
        return new Font(tableFontName, tableFontStyle, tableFontSize);
    }

    public DateFormat getDateFormat() {
        try {
            return new SimpleDateFormat(dateFormat);
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    }

    /** The chosen temporary folder, or null when none is set. */
    public String getTempFolder() {
        return (tempFolder == null || tempFolder.isEmpty()) ? null : tempFolder;
    }

    public String getDefaultTempFolder() {
        return System.getProperty("java.io.tmpdir");
    }

    public int getFileExistIndex(int row, int col) {
        return fileExistMatrix[row][col];
    }

    public int getLabelCount() {
        return LABEL_COLORS.length;
    }

    /** The colour of a thread's label; the colours repeat after {@link #getLabelCount()}. */
    public Color getThreadColor(int index) {
        return LABEL_COLORS[Math.abs(index) % LABEL_COLORS.length];
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getHostnameVerification() {
        return hostnameVerification;
    }

    /** Retries of a failed transfer, and seconds between them, for sites that use the global setting. */
    public int retryCount = 3;
    public int retryDelay = 10;
}
