package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The folders the program keeps its files in: configuration, logs and saved queues.
 * The configuration folder is ~/.dalrinex unless the command line names another one.
 */
public class AppPaths {

    public static final String LOG_CONFIG_NAME = "logging.properties";

    private static File configDir;

    private AppPaths() {
    }

    /** Called once at start-up; mode 1 is the normal desktop/applet installation. */
    public static void init(int mode) {
        if (configDir == null) {
            setConfigDir(System.getProperty("user.home") + File.separator + ".dalrinex");
        }
    }

    public static void setConfigDir(String dir) {
        configDir = new File(dir);
        configDir.mkdirs();
    }

    public static File getConfigDir() {
        if (configDir == null) {
            init(1);
        }
        return configDir;
    }

    /** A java.util.logging configuration file; written with the defaults when it is missing. */
    public static String logConfigFile() {
        File file = new File(getConfigDir(), LOG_CONFIG_NAME);
        if (!file.exists()) {
            String text = defaultLogConfig();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }

    /** The logging configuration the program ships with (written when the file is missing). */
    public static String defaultLogConfig() {
        String logPattern = new File(getLogDirectory(), "dalrinex%g.log").getPath().replace('\\', '/');
        String text = "handlers=java.util.logging.ConsoleHandler, java.util.logging.FileHandler\n"
                + ".level=INFO\n"
                + "java.util.logging.ConsoleHandler.level=WARNING\n"
                + "java.util.logging.FileHandler.pattern=" + logPattern + "\n"
                + "java.util.logging.FileHandler.limit=1000000\n"
                + "java.util.logging.FileHandler.count=3\n"
                + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n";
        return text;
    }

    /** The folder of the log files. */
    public static File getLogDirectory() {
        File dir = new File(getConfigDir(), "logs");
        dir.mkdirs();
        return dir;
    }

    /** The folder where queues are saved. */
    public static String getQueueDirectory() {
        File dir = new File(getConfigDir(), "queues");
        dir.mkdirs();
        return dir.getPath();
    }
}
