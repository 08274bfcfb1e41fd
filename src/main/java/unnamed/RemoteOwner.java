package unnamed;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The remote pane: lists the folders of a connected site. Empty until {@link #connect(RemoteEntry)}.
 * Sites whose protocol has no client here (FTP, FTPS, SFTP, WebDAV, Google Cloud Storage) are refused with a message
 * in the status line and the log.
 */
public class RemoteOwner extends BrowserPanel {
    private static final Log log = LogFactory.getLog(RemoteOwner.class);

    /** The open connection; null while not connected. */
    volatile CopyTarget client;
    SiteInfo site;

    public RemoteOwner() {
        super(new QueueFile[0], null);
    }

    /** Connects to the folder's site (asking for the password when none is stored) and lists the folder; the site joins AppContext.sites. */
    public void connect(final RemoteEntry folder) {
        final SiteInfo site = folder.getSite();
        if (!site.isRoot() || site.protocol == SiteInfo.GCS || site.protocol == SiteInfo.GCS_HTTPS) {
            message(Messages.get("No client for this protocol") + " (" + site.getCode().toUpperCase() + "): " + site.getDisplayName(), true);
            return;
        }
        final boolean typed = !site.anonymous && (site.getPassword() == null || site.getPassword().length() == 0);
        if (typed) {
            PasswordDialog dialog = new PasswordDialog(site.getHost(), true);
            dialog.setVisible(true);
            if (dialog.cancelled || dialog.password == null) {
                return;
            }
            site.setPassword(dialog.password);
            SiteInfo saved = AppContext.getInstance().findSite(site.getName());
            if (dialog.updateType == PasswordDialog.UPDATE_TYPE_SITE_MANAGER && saved.getKey().equals(site.getKey())) {
                saved.setPassword(dialog.password);
                SiteList.save();
            }
        }
        disconnect();
        this.site = site;
        AppContext.getInstance().sites.put(site.getKey(), site);
        message(Messages.get("Connecting to") + " " + site.getDisplayName() + "...", false);
        final ClientConfig listener = new ClientConfig() {
            public void progress(String message) {
                message(message, false);
            }

            public void status(String message) {
                message(message, false);
            }

            public void error(String message) {
                message(message, true);
            }
        };
        new Thread("Connect " + site.getDisplayName()) {
            public void run() {
                try {
                    final CopyTarget c = AbstractStorageProvider.openConnection(site, listener);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            connected(c, folder);
                        }
                    });
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    SiteInfo saved = SiteList.findSite(site.getName());
                    if (typed || saved.getKey().equals(site.getKey()) && saved.getPassword().isEmpty()) {
                        site.setPassword(""); // a wrong password not stored in sites.xml is asked for again
                    }
                    message(Messages.get("Connection failed") + ": " + e.getMessage(), true);
                }
            }
        }.start();
    }

    void connected(CopyTarget c, RemoteEntry folder) {
        client = c;
        message(Messages.get("Connected to") + " " + site.getDisplayName(), false);
        roots = new QueueFile[] { RemoteEntry.create(RemoteEntry.DIRECTORY, site, "/", 0L, null) };
        String path = folder.getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        initialSelection = RemoteEntry.create(RemoteEntry.DIRECTORY, site, path.startsWith("/") ? path : "/" + path, 0L, null);
        currentDirectory = null;
        showFolders();
    }

    /** Closes the connection and empties the pane. */
    public void disconnect() {
        final CopyTarget c = client;
        client = null;
        if (c != null) {
            site.connected = false;
            new Thread("Disconnect") {
                public void run() {
                    try {
                        c.disconnect();
                    } catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                }
            }.start();
            message(Messages.get("Disconnected from") + " " + site.getDisplayName(), false);
        }
        roots = new QueueFile[0];
        initialSelection = null;
        currentDirectory = null;
        comboModel = null;
        combo.setModel(new javax.swing.DefaultComboBoxModel());
        refresh();
    }

    /** A message for the pane's and the window's status line and the log pane. */
    void message(final String text, final boolean error) {
        if (error) {
            AppContext.getInstance().getStatusBar(this).showError(text);
        } else {
            AppContext.getInstance().getStatusBar(this).showInfo(text);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setStatusMessage(text);
                JTextPane pane = AppContext.getInstance().mainPane;
                if (pane != null) {
                    try {
                        Document doc = pane.getDocument();
                        doc.insertString(doc.getLength(), text + "\n", null);
                    } catch (javax.swing.text.BadLocationException e) {
                        log.warn(e.getMessage());
                    }
                }
            }
        });
    }
}
