package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SiteSettingsPanelTest {

    static JFrame frame;

    @BeforeAll
    static void setUp() throws Exception {
        AppPaths.setConfigDir(Files.createTempDirectory("dalrinex-sites").toString());
        AppSettings.load();
        AppSettings.initialize();
        frame = new JFrame();
        AppContext.getInstance().mainFrame = frame;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void savedSiteLoadsBackWithItsValues() throws Exception {
        SiteInfo a = SiteInfo.createDefault();
        a.setName("Backup");
        a.host = "sftp.example.org";
        a.setPort(2222);
        a.protocol = 5;
        a.setUser("bob");
        a.setPassword("pw");
        a.remotePath = "/data";
        a.localPath = "/tmp";
        a.comments = "nightly";
        a.retryCount = 4;
        a.uploadCase = 2;
        a.serverType = "UNIX";
        a.serverEncoding = "UTF-8";
        a.endOfLine = 1;
        a.keepDate = true;
        a.useSkiplist = 2;
        a.permissionInheritance = 4;
        a.fileAttributes = new OverwriteRule(0640);
        a.metadata.put("Cache-Control", "no-cache");
        a.privateKeyFile = "/keys/id";
        a.setKeyPassphrase("kp");
        a.maxLogins = 3;
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(a);
        assertFalse(p.isModified(a));

        SiteInfo b = SiteInfo.createDefault();
        p.saveSite(b);
        assertEquals("Backup", b.getName());
        assertEquals("sftp.example.org", b.getHost());
        assertEquals(2222, b.getPort());
        assertEquals(5, b.protocol);
        assertEquals("bob", b.getUser());
        assertEquals("pw", b.getPassword());
        assertEquals("/data", b.remotePath);
        assertEquals("nightly", b.comments);
        assertEquals(4, b.retryCount);
        assertEquals(-1, b.retryDelay);
        assertEquals(2, b.uploadCase);
        assertEquals("UNIX", b.serverType);
        assertEquals("UTF-8", b.getServerEncoding());
        assertEquals(1, b.endOfLine);
        assertTrue(b.keepDate);
        assertEquals(2, b.useSkiplist);
        assertEquals(4, b.permissionInheritance);
        assertEquals(new OverwriteRule(0640), b.getFileAttributes());
        assertEquals(Map.of("Cache-Control", "no-cache"), b.metadata);
        assertEquals("/keys/id", b.privateKeyFile);
        assertEquals("kp", b.getKeyPassphrase());
        assertEquals(3, b.maxLogins);
        assertNull(b.proxyName);

        p.loadSite(b);
        ((javax.swing.DefaultListModel) p.bookmarkList.getModel()).addElement("/data/in");
        assertTrue(p.isModified(b));
        p.saveSite(b);
        assertEquals(java.util.List.of("/data/in"), b.getBookmarks());
        assertTrue(Files.readString(new File(AppPaths.getConfigDir(), ColumnSettings.FILE_NAME).toPath()).contains("/data/in"));
        ((JTextField) field(p, "nameField")).setText("Renamed");
        assertTrue(p.isModified(b));
    }

    @Test
    void protocolSwitchSetsPortHostAndTabs() throws Exception {
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(SiteInfo.createDefault());
        JComboBox protocol = field(p, "protocolCombo");
        JTextField port = field(p, "portField");
        assertEquals("21", port.getText());
        protocol.setSelectedIndex(8); // S3/HTTPS
        assertEquals("443", port.getText());
        assertEquals(Constants.S3_DEFAULT_HOSTNAME, p.hostField.getText());
        assertFalse(p.tabbedPane.isEnabledAt(SiteSettingsPanel.TAB_FTP));
        assertTrue(p.tabbedPane.isEnabledAt(SiteSettingsPanel.TAB_S3));
        protocol.setSelectedIndex(4); // SFTP
        assertEquals("22", port.getText());
        assertEquals("", p.hostField.getText());
        assertTrue(p.tabbedPane.isEnabledAt(SiteSettingsPanel.TAB_FTP));
        assertFalse(p.tabbedPane.isEnabledAt(SiteSettingsPanel.TAB_S3));
        port.setText("2222");
        protocol.setSelectedIndex(0);
        assertEquals("2222", port.getText());
        protocol.setSelectedIndex(15); // the wizard separator keeps the FTP tab layout
        SiteInfo s = SiteInfo.createDefault();
        s.protocol = 16;
        p.loadSite(s);
        assertEquals(0, protocol.getSelectedIndex());

        Timer t = new Timer(200, ev -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof CredentialsDialog && w.isShowing()) {
                    ((CredentialsDialog) w).userField.setText("bob");
                    ((CredentialsDialog) w).passwordField.setText("pw");
                    SwingFind.button(((CredentialsDialog) w).getContentPane(), JButton.class, "OK").doClick();
                }
            }
        });
        t.start();
        SwingUtilities.invokeAndWait(() -> protocol.setSelectedItem("iDisk"));
        t.stop();
        assertEquals(6, protocol.getSelectedIndex()); // WebDav/HTTPS
        assertEquals("idisk.me.com", p.hostField.getText());
        assertEquals("443", port.getText());
        assertEquals("/bob/", ((JTextField) field(p, "remotePathField")).getText());
        assertEquals("bob iDisk", ((JTextField) field(p, "nameField")).getText());
    }

    @Test
    void defaultPermissionIsEditedInOctalOrBoxes() throws Exception {
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(SiteInfo.createDefault());
        Timer t = new Timer(200, ev -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PermissionDialog && w.isShowing()) {
                    PermissionDialog d = (PermissionDialog) w;
                    assertEquals("644", d.octalField.getText());
                    d.octalField.setText("600");
                    assertFalse(d.boxes[1][0].isSelected());
                    d.boxes[0][2].doClick(); // owner execute
                    SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
                }
            }
        });
        t.start();
        JButton button = field(p, "defaultPermissionButton");
        assertFalse(button.isEnabled());
        ((JComboBox) field(p, "permissionInheritanceCombo")).setSelectedIndex(4);
        SwingUtilities.invokeAndWait(button::doClick);
        t.stop();
        SiteInfo s = SiteInfo.createDefault();
        p.saveSite(s);
        assertEquals(4, s.permissionInheritance);
        assertEquals("rwx------", s.getFileAttributes().toString());
        assertNull(SiteInfo.defaultFileAttributes(9));
    }

    @Test
    void urlTypedIntoHostFillsTheForm() throws Exception {
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(SiteInfo.createDefault());
        p.hostField.setText("ftp://bob:s%40cret@ftp.example.org:2121/pub/docs");
        KeyEvent e = new KeyEvent(p.hostField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_V, 'v');
        for (KeyListener l : p.hostField.getKeyListeners()) {
            l.keyReleased(e);
        }
        assertEquals("ftp.example.org", p.hostField.getText());
        assertEquals("bob", ((JTextField) field(p, "userField")).getText());
        assertEquals("s@cret", new String(((javax.swing.JPasswordField) field(p, "passwordField")).getPassword()));
        assertEquals("2121", ((JTextField) field(p, "portField")).getText());
        assertEquals("/pub/docs", ((JTextField) field(p, "remotePathField")).getText());
    }

    @Test
    void newProxyLandsInTheSettings() throws Exception {
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(SiteInfo.createDefault());
        JComboBox proxies = field(p, "proxyCombo");
        Timer t = new Timer(200, ev -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ProxyEditDialog && w.isShowing()) {
                    ProxyEditDialog d = (ProxyEditDialog) w;
                    d.nameField.setText("office");
                    d.hostField.setText("proxy.example.org");
                    d.portField.setText("3128");
                    SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
                }
            }
        });
        t.start();
        SwingUtilities.invokeAndWait(() -> proxies.setSelectedIndex(proxies.getItemCount() - 1));
        t.stop();
        assertEquals("office", proxies.getSelectedItem());
        SiteInfo s = SiteInfo.createDefault();
        p.saveSite(s);
        assertEquals("office", s.proxyName);
        AppSettings.load();
        ProxyEntry e = s.getProxy();
        assertEquals("proxy.example.org", e.getHost());
        assertEquals(3128, e.getPort());
        assertEquals(ProxyEntry.USE_HTTP_PROXY, e.getProxyType());
        assertEquals("None", ((ProxyEntry) AppSettings.getInstance().proxies.get(0)).getName());

        ProxyEditDialog again = new ProxyEditDialog(frame, true, AppSettings.getInstance().proxies, null);
        again.nameField.setText("Office");
        again.hostField.setText("h");
        assertNotNull(again.accept());
        assertFalse(again.ok);
    }

    @Test
    void overwriteRulesSavedGloballyAndPerSite() throws Exception {
        SiteInfo site = SiteInfo.createDefault();
        site.setName("S");
        SiteOverwriteRulesDialog d = new SiteOverwriteRulesDialog(frame, true, site);
        javax.swing.JTable global = SwingFind.all(d.getContentPane(), javax.swing.JTable.class).get(0);
        javax.swing.JTable perSite = SwingFind.all(d.getContentPane(), javax.swing.JTable.class).get(1);
        global.setValueAt(AppContext.FILE_EXIST_STRINGS[2], 1, 1);
        SwingFind.all(d.getContentPane(), javax.swing.JCheckBox.class).get(1).doClick(); // site: use global off
        perSite.setValueAt(AppContext.FILE_EXIST_STRINGS[AppContext.FILE_EXIST_RENAME], 2, 2);
        assertTrue(d.hasChanges(site));
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
        d.saveToSite(site);
        assertFalse(site.useGlobal);
        assertEquals(AppContext.FILE_EXIST_RENAME, site.fileExistMatrix[2][1]);
        AppSettings.load();
        assertEquals(2, AppSettings.getInstance().getFileExistIndex(1, 0));
    }

    @Test
    void filterListsSurviveSaveAndLoad() throws Exception {
        FiltersDialog d = new FiltersDialog(frame, FiltersDialog.TYPE_FILTER);
        ExtensionsPanel skip = SwingFind.all(d.getContentPane(), ExtensionsPanel.class).get(2);
        SwingFind.first(skip, JTextField.class).setText("tmp");
        SwingFind.button(skip, JButton.class, "+").doClick();
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
        FilterSettings.load();
        assertTrue(FilterSettings.getInstance().getSkipExtensionFilter().contains("tmp"));
        assertTrue(FilterSettings.getInstance().getAsciiFilter().contains("txt"));

        d = new FiltersDialog(frame, FiltersDialog.TYPE_EXTRA_ALLOWED_HOSTNAMES);
        ExtensionsPanel hosts = SwingFind.first(d.getContentPane(), ExtensionsPanel.class);
        SwingFind.first(hosts, JTextField.class).setText("alias.example.org");
        SwingFind.button(hosts, JButton.class, "+").doClick();
        SwingFind.button(d.getContentPane(), JButton.class, "Cancel").doClick();
        assertFalse(FilterSettings.getInstance().getExtraHostnamesFilter().contains("alias.example.org"));
        assertTrue(new File(AppPaths.getConfigDir(), FilterSettings.FILE_NAME).isFile());
    }

    @Test
    void metadataEditorAddsAndRemovesHeaders() {
        BookmarkDialog d = new BookmarkDialog(frame, Map.of("x-amz-meta-a", "1"), new java.util.HashMap());
        d.addHeader("Cache-Control", "no-cache");
        assertEquals(Map.of("x-amz-meta-a", "1", "Cache-Control", "no-cache"), d.editor.addedHeaders);
        assertEquals(3, d.editor.getRowCount()); // section row + 2 headers
        d.table.setRowSelectionInterval(1, 1);
        SwingFind.button(d.getContentPane(), JButton.class, "Remove").doClick();
        assertEquals(Map.of("Cache-Control", "no-cache"), d.editor.addedHeaders);
        d.table.setValueAt("Expires", 1, 0); // the Name cell typed over
        assertEquals(Map.of("Expires", "no-cache"), d.editor.addedHeaders);
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
        assertTrue(d.ok);
    }

    @Test
    void suggestedExpiresIsAnHttpDateInAnyLocale() {
        java.util.Locale old = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Map<String, String[]> standard = new java.util.HashMap<String, String[]>();
            MetadataTableModel.populateStandardHeaders(standard);
            java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.parse(standard.get("Expires")[1]);
        } finally {
            java.util.Locale.setDefault(old);
        }
    }

    @Test
    void apiSetChoicesAreSavedIntoTheSite() throws Exception {
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        SiteInfo s = SiteInfo.createDefault();
        s.protocol = 9;
        p.loadSite(s);
        String[] press = { "OK" };
        Timer t = new Timer(200, ev -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ApiSetDialog && w.isShowing()) {
                    ApiSetDialog d = (ApiSetDialog) w;
                    d.loggingCheckBox.setSelected("Cancel".equals(press[0]));
                    d.devPayCheckBox.setSelected("Cancel".equals(press[0]));
                    d.virtualPathField.setText("OK".equals(press[0]) ? " /v " : "/w");
                    SwingFind.button(d.getContentPane(), JButton.class, press[0]).doClick();
                }
            }
        });
        t.start();
        JButton api = field(p, "apiButton");
        SwingUtilities.invokeAndWait(api::doClick);
        p.saveSite(s);
        assertEquals(List.of(false, false, "/v"), List.of(s.logging, s.devPayApi, s.virtualPath));
        p.loadSite(s);
        press[0] = "Cancel";
        SwingUtilities.invokeAndWait(api::doClick);
        t.stop();
        assertFalse(p.isModified(s), "Cancel keeps the site's choices");
    }

    @Test
    void helpLinkOpensItsAddressAndShowsAHandCursor() throws Exception {
        Assumptions.assumeFalse(Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "would start a real browser");
        List<String> logged = new ArrayList<String>();
        Logger log = Logger.getLogger("unnamed");
        Handler h = new ConsoleHandler() {
            public void publish(LogRecord r) { logged.add(r.getLoggerName() + " " + r.getMessage()); }
        };
        log.addHandler(h);
        SiteSettingsPanel p = new SiteSettingsPanel(frame);
        p.loadSite(SiteInfo.createDefault());
        JLabel user = field(p, "userNameLabel");
        for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_CLICKED }) {
            user.dispatchEvent(new MouseEvent(user, id, 0, 0, 1, 1, 1, false));
        }
        assertEquals(Cursor.HAND_CURSOR, user.getCursor().getType());
        user.dispatchEvent(new MouseEvent(user, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
        assertEquals(Cursor.DEFAULT_CURSOR, user.getCursor().getType());
        new HelpLinkListener(user, 2, "/no/such/help.html").mouseClicked(null);
        log.removeHandler(h);
        assertTrue(logged.contains("unnamed.Browser No browser to open " + AppContext.HOME_PAGE + "kb/entry/49/"), logged.toString());
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("unnamed.TableUtils ") && m.contains("/no/such/help.html")), logged.toString());
    }
}
