package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.xml.sax.XMLReader;

import resources.images.ImageLoader;

/**
 * The program-wide context: web addresses, labels, icons, cursors and the parts of the main window.
 * Each web address can be overridden with a system property (for example
 * -Ddalrinex.url.home=http://127.0.0.1:8080/) so that a run can point it at this machine.
 */
public class AppContext {

    /** The base of the vendor's web site; HOME_PAGE ends with "/". */
    public static String HOME_PAGE = url("dalrinex.url.home", "https://www.vendor.example/");

    public static String HELP_URL = url("dalrinex.url.help", HOME_PAGE + "help/index.html");

    public static String DONWLOAD_URL = url("dalrinex.url.download", HOME_PAGE + "download.html");

    public static String VERSION_URL = url("dalrinex.url.version", HOME_PAGE + "version.txt");

    public static String BUY_URL = url("dalrinex.url.buy", HOME_PAGE + "buy.html");

    /** The labels of the rules for files that exist; the rule values index this array. */
    public static final String[] FILE_EXIST_STRINGS = {
        Messages.get("Overwrite"), Messages.get("Resume"), Messages.get("Skip"),
        Messages.get("Rename"), Messages.get("Ask") };

    public static final int FILE_EXIST_RESUME = 1;
    public static final int FILE_EXIST_RENAME = 3;

    /** Column of the metadata rule in {@link #isAllowed(int, int, int, int)}. */
    public static final int METADATA_COLUMN = 8;

    public static String[] queueColumnNames = {
        Messages.get("Status"), Messages.get("Direction"), Messages.get("Name"), Messages.get("Size"),
        Messages.get("Progress"), Messages.get("Speed"), Messages.get("Remaining"), Messages.get("Elapsed"),
        Messages.get("Attempts"), Messages.get("Target"), Messages.get("Description") };

    public static final int[] QUEUE_COLUMN_WIDTHS = { 24, 24, 200, 80, 100, 80, 80, 80, 60, 250, 200 };

    public static String[] columnNames = {
        Messages.get("Name"), Messages.get("Size"), Messages.get("Type"), Messages.get("Modified"),
        Messages.get("Owner"), Messages.get("Group"), Messages.get("Permissions"), Messages.get("Attributes") };

    /** Names of the charsets offered for the server encoding; filled when first needed. */
    public static Set<String> charsetKeys;

    public static XMLReader xmlReader;

    public static Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    public static Cursor normalCursor = Cursor.getDefaultCursor();

    public static Color tableRowUnfocusedColor = new Color(0xD4D4D4);

    public static Icon abortIcon = icon("abort.png");
    public static Icon pauseIcon = icon("pause.png");
    public static Icon startIcon = icon("start.png");
    public static Icon statusScheduledIcon = icon("status_scheduled.png");
    public static Icon statusFailIcon = icon("status_fail.png");
    public static Icon statusQueuingIcon = icon("status_queuing.png");
    public static Icon statusTransferringIcon = icon("status_transferring.png");
    public static Icon arrowDownIcon = icon("arrow_down.png");
    public static Icon arrowDownChildIcon = icon("arrow_down_child.png");
    public static Icon arrowUpIcon = icon("arrow_up.png");
    public static Icon arrowUpChildIcon = icon("arrow_up_child.png");
    public static Icon arrowLocalIcon = icon("arrow_local.png");
    public static Icon arrowFxpIcon = icon("arrow_fxp.png");
    public static Icon arrowMoveFgIcon = icon("arrow_move_fg.png");
    public static Icon arrowSyncIcon = icon("arrow_sync.png");
    public static Icon chmodIcon = icon("chmod.png");
    public static Icon dirDeleteIcon = icon("dir_delete.png");
    public static ImageIcon logoBigIcon = icon("logo_big.png");
    public static Icon protocolFTP = icon("protocol_ftp.png");
    public static Icon protocolSFTP = icon("protocol_sftp.png");
    public static Icon protocolWebDav = icon("protocol_webdav.png");
    public static Icon protocolS3 = icon("protocol_s3.png");
    public static Icon protocolGS = icon("protocol_gs.png");
    public static Icon protocolGlacier = icon("protocol_glacier.png");
    public static Icon protocolMobileMeIDisk = icon("protocol_idisk.png");
    public static Icon protocolWalrus = icon("protocol_walrus.png");
    public static Icon protocolDreamObjects = icon("protocol_dreamobjects.png");

    private static AppContext instance = new AppContext();

    /** The main window (the frame of the desktop start, or the applet's frame). */
    public JFrame mainFrame;

    public String jnlpClient;

    public String jnlpServer;

    public String licenseKey;

    /** The log pane of the main thread tab and the pane of the selected tab. */
    public JTextPane mainPane;

    public JTextPane currentPane;

    /** Do not ask before queue operations. */
    public boolean skipPrompt;

    private JFileChooser fileChooser;

    /** The status line; ActionSet places it in the main window. */
    public StatusBar statusBar = new StatusBar();

    private AppContext() {
    }

    /** Prepares a fresh context at start-up. */
    public static synchronized void init() {
        instance = new AppContext();
    }

    public static AppContext getInstance() {
        return instance;
    }

    private static String url(String property, String defaultValue) {
        String value = System.getProperty(property);
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    private static ImageIcon icon(String name) {
        return ImageLoader.loadIcon(name);
    }

    /**
     * Tells whether a rule for existing files may be chosen.
     * @param editMode 1 = the global rules or a site's rules
     * @param column 0 download, 1 upload, 2 local to local, 3 FXP; {@link #METADATA_COLUMN} for the metadata rule
     * @param row the destination is 0 smaller, 1 the same size, 2 larger
     * @param option index of {@link #FILE_EXIST_STRINGS}
     */
    public static boolean isAllowed(int editMode, int column, int row, int option) {
        if (option < 0 || option >= FILE_EXIST_STRINGS.length) {
            return false;
        }
        if (column == METADATA_COLUMN) {
            return option != FILE_EXIST_RESUME && option != FILE_EXIST_RENAME;
        }
        if (option == FILE_EXIST_RESUME) {
            return row == 0;
        }
        return true;
    }

    /** Gives a log pane its default look: the table font, the background colour and read-only text. */
    public void setTextPaneDefault(JTextPane pane, boolean readOnly) {
        AppSettings settings = AppSettings.getInstance();
        pane.setEditable(!readOnly);
        pane.setFont(settings.getTableFont());
        pane.setBackground(settings.getBackgroundColor());
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, settings.getTableFont().getFamily());
        StyleConstants.setFontSize(attrs, settings.getTableFont().getSize());
        pane.setCharacterAttributes(attrs, true);
    }

    /**
     * The status output for a pane or session; null means the active one.
     * There is one status line, so all give the same.
     */
    public StatusBar getStatusBar(Object pane) {
        return statusBar;
    }

    public synchronized JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        return fileChooser;
    }

    /** The main window's controller (menus, toolbar, panes); mainPanel is the same object. */
    public ActionSet actions;

    public ActionSet mainPanel;

    /** The queue area and its parts, published by ThreadTabPanel. */
    public ThreadTabPanel threadPanel;

    public QueuePanel queuePanel;

    public QueueTableModel queue;

    public WordListPanel wordPanel;

    /** The sites of this session by key: the site objects connections were made with (SiteList keeps the saved ones). */
    public java.util.Map<String, SiteInfo> sites = new java.util.HashMap<String, SiteInfo>();

    /** The saved site of that name, else the session's site of that name; a placeholder named "-1" when there is none. */
    public SiteInfo findSite(String name) {
        SiteInfo site = SiteList.findSite(name);
        if (!site.getName().equals("-1")) return site;
        for (SiteInfo s : sites.values()) {
            if (s.getName().equals(name)) return s;
        }
        return site;
    }

    /** Type names and icons of the file panes' and the queue's entries. */
    public FileTypeResolver getIconProvider() {
        return FileTypeResolver.INSTANCE;
    }

    /** The queue's figures (speed, bytes to go), filled by QueueTableModel. */
    public QueueStatistics statistics = new QueueStatistics();
}
