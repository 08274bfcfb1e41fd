package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import dalrinex.ui.MainFrameWindow;
import dalrinex.ui.MainJApplet;

@SuppressWarnings("removal")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /** Runs the desktop start as a user would, pressing "close" on each notice it shows (it then exits by itself). */
    public static class PressClose {
        public static void main(String[] args) throws Exception {
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
                    JDialog d = (JDialog) e.getSource();
                    for (JOptionPane p : SwingFind.all(d, JOptionPane.class)) {
                        System.out.println("NOTICE " + d.getTitle() + ": " + p.getMessage());
                        javax.swing.Timer press = new javax.swing.Timer(300, t -> {
                            if (d.isShowing()) {
                                p.setValue(JOptionPane.UNINITIALIZED_VALUE);
                                p.setValue(p.getOptions()[0]);
                            } else {
                                ((javax.swing.Timer) t.getSource()).stop();
                            }
                        });
                        press.start();
                    }
                }
            }, AWTEvent.WINDOW_EVENT_MASK);
            MainFrameWindow.main(args);
        }
    }

    /** The test's class path, also when the runner loads the classes through its own class loader. */
    static String classPath() {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (StartTest.class.getClassLoader() instanceof java.net.URLClassLoader) {
            for (URL u : ((java.net.URLClassLoader) StartTest.class.getClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(new File(java.net.URI.create(u.toString())));
            }
        }
        return cp.toString();
    }

    static String desktopStart(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", classPath(),
                PressClose.class.getName(), "-configDir", Files.createTempDirectory("dalrinex-start").toString()));
        cmd.addAll(List.of(args));
        File log = File.createTempFile("dalrinex-start", ".log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        assertTrue(ended, "the desktop start did not end: " + out);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("NOTICE New version available: This software has expired."), out);
        return out;
    }

    @Test
    void desktopStartPrintsUsageAndEndsAtTheExpiryNotice() throws Exception {
        String help = desktopStart("-h");
        assertTrue(help.contains("usage: javaws null [-account <account>] [-checkUpdate <checkUpdate>]"), help);
        assertTrue(help.contains("-h,--help") && help.contains("Show command line options"), help);
        assertTrue(desktopStart().contains("-configDir <configDir>"));
    }

    static MainJApplet applet;
    static JFrame host;

    /** Waits for a shown dialog that matches. */
    static JDialog find(Predicate<JDialog> match) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && match.test((JDialog) w)) {
                    return (JDialog) w;
                }
            }
        }
        throw new AssertionError("no dialog");
    }

    static JDialog close(JDialog d) throws Exception {
        SwingUtilities.invokeAndWait(d::dispose);
        return d;
    }

    static JDialog titled(String title) throws Exception {
        return close(find(d -> title.equals(d.getTitle())));
    }

    /** The message of a JOptionPane dialog, read before the dialog is closed. */
    static String message(JDialog d) throws Exception {
        String text = String.valueOf(SwingFind.first(d, JOptionPane.class).getMessage());
        close(d);
        return text;
    }

    @Test
    @Order(1)
    void appletBuildsTheWindowAndConnectsToTheGivenSite() throws Exception {
        try (StubProcess server = new StubProcess("AzureBlobServer", "devaccount")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + server.port + "/devaccount");
            SiteInfo site = StubProcess.site(SiteInfo.AZURE, "127.0.0.1", "devaccount", "c2VjcmV0");
            AbstractStorageProvider.openConnection(site, null).makeDirectory("/box", null);
            AppContext.VERSION_URL = "http://127.0.0.1:9/version.txt";
            QueueTableModel saved = new QueueTableModel(); // a queue saved by an earlier session
            TransferJob job = new TransferJob();
            job.source = QueueFile.fromFile(File.createTempFile("saved", ".txt"));
            job.target = QueueFile.fromPath(job.source.getPath() + ".copy");
            TransferJob upload = new TransferJob(); // and an upload to the site the applet's parameters give
            upload.source = job.source;
            SiteInfo launched = site.copy();
            launched.setName("127.0.0.1");
            upload.target = RemoteEntry.create(launched, "/box/" + job.source.getName());
            saved.insertItems(new Object[] { job, upload });
            saved.saveQueue(QueueFile.fromFile(new File(AppPaths.getQueueDirectory(), "1000.cfq")));
            Map<String, String> params = new HashMap<String, String>(Map.of("protocol", "Microsoft Azure HTTPS",
                    "host", "127.0.0.1", "user", "devaccount", "pass", "c2VjcmV0", "remotePath", "/"));
            URL base = new File(".").toURI().toURL();
            SwingUtilities.invokeAndWait(() -> {
                applet = new MainJApplet();
                host = new JFrame("host");
                host.add(applet);
                host.setSize(900, 700);
                applet.setStub(new AppletStub() {
                    public boolean isActive() { return true; }
                    public URL getDocumentBase() { return base; }
                    public URL getCodeBase() { return base; }
                    public String getParameter(String name) { return params.get(name); }
                    public AppletContext getAppletContext() { return null; }
                    public void appletResize(int width, int height) { }
                });
                host.setVisible(true);
                applet.init();
                applet.start();
            });
            titled("Please Upgrade");
            ActionSet actions = AppContext.getInstance().actions;
            assertTrue(AppSettings.getInstance().restoreQueue);
            RestoreProgressDialog restore = (RestoreProgressDialog) find(d -> d instanceof RestoreProgressDialog);
            SwingUtilities.invokeAndWait(restore.restoreButton::doClick);
            assertEquals(2, actions.threadPanel.queuePanel.queue.getRowCount(), "the saved queue is restored");
            assertSame(host, AppContext.getInstance().mainFrame);
            for (java.awt.Component c : new java.awt.Component[] { actions.localPane, actions.remotePane,
                    actions.threadPanel.queuePanel }) {
                assertTrue(SwingUtilities.isDescendingFrom(c, applet), c.getClass().getName());
            }
            for (long end = System.currentTimeMillis() + 30000; actions.remotePane.table.getRowCount() < 2
                    && System.currentTimeMillis() < end; Thread.sleep(100)) {
            }
            assertEquals("box", ((QueueFile) actions.remotePane.table.getValueAt(1, 0)).getName());
            assertNotNull(actions.remotePane.client);
            SwingUtilities.invokeAndWait(() -> actions.threadPanel.queuePanel.startQueue()); // the restored items run
            BrowserPanesTest.waitFor(() -> actions.threadPanel.queuePanel.queue.getRowCount() == 0);
            SwingUtilities.invokeAndWait(() -> actions.threadPanel.queuePanel.pauseQueue());
            assertTrue(new File(job.target.getPath()).exists());
            assertTrue(AzureBlobProviderTest.names(AbstractStorageProvider.openConnection(site, null).listFiles("/box/")).contains(job.source.getName()));
        }
    }

    @Test
    @Order(2)
    void eachMenuItemOpensItsWindow() throws Exception {
        JMenuBar bar = AppContext.getInstance().actions.menuBar;
        String[][] expected = { { "Preferences", "Filters", "Filters", "Clear Session Cache",
                "Change the Key Store Password.", "Font Chooser" }, { null, "Please Upgrade", "About" } };
        for (int m = 0; m < 2; m++) {
            for (int i = 0; i < expected[m].length; i++) {
                if (expected[m][i] != null) {
                    SwingUtilities.invokeLater(bar.getMenu(m + 2).getItem(i)::doClick);
                    String title = expected[m][i];
                    JDialog d = find(x -> title.equals(x.getTitle()));
                    if (i == 0 && m == 0) {
                        SwingUtilities.invokeLater(SwingFind.button(d, JButton.class, "Logging Configuration...")::doClick);
                        assertTrue(SwingFind.all(close(find(x -> "Logging Configuration".equals(x.getTitle()))),
                                JTextArea.class).get(0).getText().contains("FileHandler"));
                    }
                    close(d);
                }
            }
        }
    }

    @Test
    @Order(3)
    void checkForUpdatesTellsANewerAndTheSameVersion() throws Exception {
        String[] version = { "1.99.0" };
        java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", x -> {
            requests.incrementAndGet();
            byte[] b = version[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            System.setProperty("dalrinex.url.version", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
            AppContext.VERSION_URL = System.getProperty("dalrinex.url.version");
            JMenuItem check = AppContext.getInstance().actions.menuBar.getMenu(3).getItem(0);
            SwingUtilities.invokeLater(check::doClick);
            assertEquals("A new version is available: 1.99.0", message(find(d -> "There are new updates available.".equals(d.getTitle()))));
            version[0] = "1.98.10";
            SwingUtilities.invokeLater(check::doClick);
            assertEquals("A new version is available: 1.98.10", message(find(d -> "There are new updates available.".equals(d.getTitle()))));
            version[0] = "1.98.4";
            SwingUtilities.invokeLater(check::doClick);
            assertEquals("There are no new updates available.", message(find(d -> !SwingFind.all(d, JOptionPane.class).isEmpty())));
            LaunchOptions options = AppContext.getInstance().actions.options;
            AppSettings.getInstance().lastVersion = "1.98.4"; // no upgrade notice
            int before = requests.get();
            options.checkUpdate = "false";
            AppStarter.run();
            Thread.sleep(1000);
            assertEquals(before, requests.get(), "-checkUpdate false: no update check at start");
            options.checkUpdate = null;
            AppStarter.run();
            for (long end = System.currentTimeMillis() + 10000; requests.get() == before && System.currentTimeMillis() < end; Thread.sleep(50)) {
            }
            assertEquals(before + 1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Order(4)
    void destroyDisposesTheWindow() throws Exception {
        ActionSet actions = AppContext.getInstance().actions;
        TransferJob job = new TransferJob();
        job.source = QueueFile.fromFile(File.createTempFile("left", ".txt"));
        job.target = QueueFile.fromPath(job.source.getPath() + ".copy");
        SwingUtilities.invokeAndWait(() -> actions.threadPanel.queuePanel.queue.insertItems(new Object[] { job }));
        SwingUtilities.invokeAndWait(applet::destroy);
        assertNull(AppContext.getInstance().actions);
        assertNull(actions.remotePane.client);
        assertEquals(0, applet.getContentPane().getComponentCount());
        assertTrue(AppSettings.settingsFile().exists());
        List<QueueFile> saved = RestoreProgressDialog.listSavedQueues(Long.MAX_VALUE);
        assertEquals(1, saved.size(), "the queue is auto-saved, the restored one is gone");
        QueueTableModel back = new QueueTableModel();
        back.loadQueue(saved.get(0), false);
        assertEquals(1, back.getRowCount());
        SwingUtilities.invokeAndWait(host::dispose);
    }

    @Test
    @Order(5)
    void logTabsBesideTheQueueHaveHalfTheWidthAndTheWorkersLines() throws Exception {
        AppPaths.setConfigDir(Files.createTempDirectory("dalrinex-split").toString());
        AppSettings settings = AppSettings.getInstance();
        settings.splitLayout = true;
        JFrame frame = new JFrame();
        ActionSet[] a = new ActionSet[1];
        SwingUtilities.invokeAndWait(() -> {
            a[0] = new ActionSet(frame, frame.getContentPane(), new LaunchOptions());
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
        ThreadTabPanel t = a[0].threadPanel;
        assertEquals(settings.getThreadCount() + 1, t.tabbedPane.getTabCount(), "a tab for each thread from the start");
        TransferJob job = new TransferJob();
        job.source = StubProcess.file(10);
        job.target = QueueFile.fromPath(job.source.getPath() + ".copy");
        SwingUtilities.invokeAndWait(() -> {
            t.queuePanel.queue.insertItems(new Object[] { job });
            t.queuePanel.startQueue();
        });
        for (long end = System.currentTimeMillis() + 30000; (job.threadIndex < 0 || !t.panes.get(job.threadIndex + 1).getText()
                .contains("Done: ")) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertTrue(t.panes.get(job.threadIndex + 1).getText().contains("Done: " + job.getDescription()));
        assertTrue(t.getWidth() > 800);
        assertEquals(t.getWidth() / 2, t.splitPane.getDividerLocation());
        SwingUtilities.invokeAndWait(() -> a[0].dispose(false));
        assertTrue(Files.readString(ColumnSettings.file().toPath()).contains("dividerLocation=" + t.getWidth() / 2));
        settings.splitLayout = false;
    }
}
