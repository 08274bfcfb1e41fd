package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.LogManager;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;


/**
 * The main window's controller: builds its content (local and remote pane, the queue with its log tabs, the status
 * line), its menus and toolbar, and opens the program's dialogs. AppContext.actions and AppContext.mainPanel are it.
 */
public class ActionSet {


    public final LaunchOptions options;

    public final JFrame mainFrame;

    public final BrowserPanel localPane;

    public final RemoteOwner remotePane;

    public ThreadTabPanel threadPanel;

    public final JMenuBar menuBar = new JMenuBar();

    /** The File menu; other windows add their items to it. */
    public final JMenu fileMenu = new JMenu(Messages.get("File"));

    public final JToolBar toolBar = new JToolBar();

    public final Action threadInfoAction = action(Messages.get("Thread Workers Information"), e -> showThreadInfo());

    private final Container owner, contentPane;

    public ActionSet(Container owner, Container contentPane, LaunchOptions options) {
        this.owner = owner;
        this.contentPane = contentPane;
        this.options = options;
        mainFrame = owner instanceof JFrame ? (JFrame) owner
                : (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, owner);
        AppContext ctx = AppContext.getInstance();
        ctx.mainFrame = mainFrame;
        ctx.actions = this;
        ctx.mainPanel = this;
        options.site = options.createSite();
        if (options.site != null) ctx.sites.put(options.site.getKey(), options.site);

        localPane = BrowserPane.create(true);
        remotePane = (RemoteOwner) BrowserPane.create(false);
        threadPanel = new ThreadTabPanel(mainFrame);
        threadPanel.updateThreadTabs();

        JSplitPane panes = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localPane, remotePane);
        panes.setResizeWeight(0.5);
        // the mini layout shows the remote pane and the queue only
        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                "mini".equalsIgnoreCase(options.layoutMode) ? remotePane : panes, threadPanel);
        main.setResizeWeight(0.6);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(main, BorderLayout.CENTER);
        contentPane.add(ctx.statusBar, BorderLayout.SOUTH);

        fileMenu.add(action(Messages.get("Site_Manager") + "...", e -> open(new SiteManagerDialog(mainFrame))));
        fileMenu.add(action(Messages.get("Exit"), e -> exit(true)));
        JMenu queue = new JMenu(Messages.get("Queue"));
        QueuePanel q = threadPanel.queuePanel;
        for (Action a : new Action[] { q.startAction, q.pauseAction, q.abortTransferAction, q.scheduleAction,
                q.saveQueueAction, q.loadQueueAction, q.restoreQueueAction, q.clearQueueAction,
                q.queuePropertiesAction }) {
            queue.add(a);
        }
        JMenu tools = new JMenu(Messages.get("Tools"));
        tools.add(action(Messages.get("Preferences") + "...", e -> showPreferences()));
        tools.add(action(Messages.get("Filters") + "...", e -> open(new FiltersDialog(mainFrame, FiltersDialog.TYPE_FILTER))));
        tools.add(action(Messages.get("Extra Allowed Hostnames") + "...",
                e -> open(new FiltersDialog(mainFrame, FiltersDialog.TYPE_EXTRA_ALLOWED_HOSTNAMES))));
        tools.add(action(Messages.get("Clear Session Cache") + "...", e -> open(new ClearSessionCacheDialog(mainFrame))));
        tools.add(action(Messages.get("Change the Key Store Password") + "...", e -> changeKeyStorePassword()));
        tools.add(action(Messages.get("Log Font") + "...", e -> chooseLogFont()));
        JMenu help = new JMenu(Messages.get("Help"));
        help.add(action(Messages.get("Check for Updates"), e -> new UpdateChecker(true).start()));
        help.add(action(Messages.get("Please Upgrade") + "...", e -> open(new UpgradeDialog(mainFrame))));
        help.add(action(Messages.get("About"), e -> showAbout()));
        for (JMenu m : new JMenu[] { fileMenu, queue, tools, help }) {
            menuBar.add(m);
        }
        for (Action a : new Action[] { q.startAction, q.pauseAction, q.abortTransferAction }) {
            toolBar.add(a).setHideActionText(false);
        }
        if (!"false".equalsIgnoreCase(options.showMenu)) {
            ((RootPaneContainer) owner).getRootPane().setJMenuBar(menuBar);
        }
        if (!"false".equalsIgnoreCase(options.showToolbar)) {
            contentPane.add(toolBar, BorderLayout.NORTH);
        }
        if (owner == mainFrame) {
            mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            mainFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    exit(true);
                }
            });
        }
    }

    /** Called once the window is shown. */
    public void start() {
        contentPane.validate();
        AppContext.getInstance().statusBar.showInfo(Messages.get("Ready"));
        update();
    }

    /** Connects the remote pane to the folder of a site. */
    public void connect(boolean newSession, boolean ask, RemoteEntry path, Object unused, boolean quiet) {
        remotePane.connect(path);
    }

    /** Refreshes the enabled state of the actions after the queue or a pane changed. */
    public static void update() {
        ActionSet actions = AppContext.getInstance().actions;
        if (actions != null && actions.threadPanel != null) {
            actions.threadPanel.queuePanel.refreshActionStates();
        }
    }

    /** Saves the queue (when asked) and the settings, disconnects, and empties the window. */
    public void dispose(boolean saveQueue) {
        AppContext ctx = AppContext.getInstance();
        if (saveQueue) {
            threadPanel.queuePanel.autoSaveQueue(false);
        }
        AppSettings.getInstance().save();
        ColumnSettings.getInstance().dividerLocation = threadPanel.splitPane.getDividerLocation();
        ColumnSettings.getInstance().save();
        remotePane.disconnect();
        contentPane.removeAll();
        ((RootPaneContainer) owner).getRootPane().setJMenuBar(null);
        if (owner == mainFrame) {
            mainFrame.dispose();
        }
        if (ctx.actions == this) {
            ctx.actions = null;
            ctx.mainPanel = null;
        }
    }

    /** Ends the program (macOS Quit, File > Exit, closing the window). */
    public void exit(boolean saveQueue) {
        dispose(saveQueue);
        System.exit(0);
    }

    /** Preferences: the number of transfer threads and the logging configuration. */
    public void showPreferences() {
        final JDialog dialog = new JDialog(mainFrame, Messages.get("Preferences"), true);
        final AppSettings settings = AppSettings.getInstance();
        final JSpinner threads = new JSpinner(new SpinnerNumberModel(settings.threadCount, 1, 10, 1));
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(Messages.get("Thread") + ":"));
        panel.add(threads);
        panel.add(new JButton(action(Messages.get("Logging Configuration") + "...", e -> editLogConfig(dialog))));
        BaseDialog.addButtons(dialog, null, null, () -> {
            settings.threadCount = (Integer) threads.getValue();
            settings.save();
            threadPanel.updateThreadTabs();
            return true;
        }, null);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.pack();
        CsvParser.center(mainFrame, dialog);
        dialog.setVisible(true);
    }

    /** Edits the java.util.logging configuration; the restore button gives the shipped one. */
    void editLogConfig(JDialog parent) {
        try {
            String file = AppPaths.logConfigFile();
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.ISO_8859_1);
            TextAreaDialog d = new TextAreaDialog(parent, Messages.get("Logging Configuration"), text,
                    AppPaths.defaultLogConfig(), Messages.get("Restore Default"));
            d.setVisible(true);
            if (d.text != null && !d.text.equals(text)) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(d.text.getBytes(StandardCharsets.ISO_8859_1));
                }
                try (InputStream in = new FileInputStream(file)) {
                    LogManager.getLogManager().readConfiguration(in);
                }
            }
        } catch (IOException e) {
            AppContext.getInstance().statusBar.showError(e.getMessage());
        }
    }

    public static void showAbout() {
        JOptionPane.showMessageDialog(AppContext.getInstance().mainFrame, "DalriNex 1.98.4", Messages.get("About"),
                JOptionPane.INFORMATION_MESSAGE, AppContext.logoBigIcon);
    }

    /** The text at the address (the published version number). */
    public static String fetchText(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }

    /** Changes the in-memory key store password after checking the old one and the confirmation. */
    void changeKeyStorePassword() {
        KeyStorePasswordDialog d = new KeyStorePasswordDialog(mainFrame);
        d.setVisible(true);
        if (d.cancelled) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        String newPass = new String(d.newPasswordField.getPassword());
        if (!settings.keystorePass.equals(new String(d.oldPasswordField.getPassword()))) {
            AppContext.getInstance().statusBar.showError(Messages.get("The old password is wrong."));
        } else if (newPass.isEmpty() || !newPass.equals(new String(d.confirmPasswordField.getPassword()))) {
            AppContext.getInstance().statusBar.showError(Messages.get("The new passwords do not match."));
        } else {
            settings.keystorePass = newPass;
            AppContext.getInstance().statusBar.showInfo(Messages.get("The key store password is changed."));
        }
    }

    /** Chooses the font of the log panes. */
    void chooseLogFont() {
        AppSettings settings = AppSettings.getInstance();
        Font font = settings.getTableFont();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attrs, font.getFamily());
        StyleConstants.setFontSize(attrs, font.getSize());
        StyleConstants.setBold(attrs, font.isBold());
        StyleConstants.setItalic(attrs, font.isItalic());
        FontChooserDialog d = new FontChooserDialog(mainFrame);
        d.setAttributes(attrs);
        d.result = JOptionPane.CLOSED_OPTION;
        d.setVisible(true);
        if (d.result != JOptionPane.OK_OPTION) {
            return;
        }
        settings.tableFontName = StyleConstants.getFontFamily(d.getAttributes());
        settings.tableFontSize = StyleConstants.getFontSize(d.getAttributes());
        settings.tableFontStyle = (StyleConstants.isBold(d.getAttributes()) ? Font.BOLD : 0)
                | (StyleConstants.isItalic(d.getAttributes()) ? Font.ITALIC : 0);
        settings.save();
        for (javax.swing.JTextPane pane : threadPanel.panes) {
            AppContext.getInstance().setTextPaneDefault(pane, true);
        }
    }

    void showThreadInfo() {
        StringBuilder text = new StringBuilder(Messages.get("Thread") + ": " + AppSettings.getInstance().getThreadCount());
        if (AppContext.getInstance().wordPanel.items != null) {
            for (Object o : AppContext.getInstance().wordPanel.items) {
                ThreadItem item = (ThreadItem) o;
                text.append("\n").append(Messages.get("Thread")).append(" ").append(item.threadIndex + 1)
                        .append(": ").append(item.tooltip);
            }
        }
        JOptionPane.showMessageDialog(mainFrame, text.toString(), Messages.get("Thread Workers Information"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private static void open(JDialog dialog) {
        dialog.setVisible(true);
    }

    private static Action action(String name, java.util.function.Consumer<ActionEvent> body) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                body.accept(e);
            }
        };
    }
}
