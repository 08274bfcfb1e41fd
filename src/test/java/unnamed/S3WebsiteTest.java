package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.BrowserPanesTest.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.jupiter.api.Test;

/** S3 sites through BlobStoreClient against stubs/S3Server: the website hosting dialog of a bucket, object permissions. */
class S3WebsiteTest {

    @Test
    void s3BucketWebsiteAndObjectPermissions() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = StubProcess.site(SiteInfo.S3, "127.0.0.1:" + server.port, "AKIDEXAMPLE", "secret");
            BlobStoreClient client = (BlobStoreClient) AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/data", null);
            // a bucket in the EU region: its website endpoint is eu-west-1's
            HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/web").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write("<CreateBucketConfiguration><LocationConstraint>EU</LocationConstraint></CreateBucketConfiguration>".getBytes());
            assertEquals(200, put.getResponseCode());
            assertEquals("[data:2, web:2]", AzureBlobProviderTest.names(client.listFiles("/")));

            JFrame frame = edt(() -> new JFrame());
            AppContext.getInstance().mainFrame = frame;

            // the remote pane's command on a bucket of the S3 site opens the dialog
            RemoteOwner r = edt(() -> (RemoteOwner) BrowserPane.create(false));
            run(() -> {
                frame.add(r);
                frame.setSize(600, 400);
                frame.setVisible(true);
                r.connect(RemoteEntry.create(site, "/"));
            });
            waitFor(() -> r.getCurrentDirectory() != null && r.loader.thread != null);
            await(r);
            assertEquals(List.of("..", "data", "web"), rows(r));
            select(r, 2);
            run(() -> r.table.dispatchEvent(new MouseEvent(r.table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, r.table.getRowHeight() * 2 + 2, 1, true)));
            JMenuItem item = edt(() -> SwingFind.button(((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]),
                    JMenuItem.class, "Static Website Hosting"));
            javax.swing.SwingUtilities.invokeLater(() -> item.doClick()); // modal: shown from the menu
            WebsiteHostingDialog dialog = showing();
            settle(dialog);
            List<JTextField> fields = SwingFind.all(dialog.getContentPane(), JTextField.class);
            assertTrue(radio(dialog, "Do not enable website hosting").isSelected());
            assertFalse(fields.get(0).isEnabled(), "fields follow the radio buttons set from code");
            assertEquals("web.s3-website-eu-west-1.amazonaws.com", fields.get(2).getText());

            run(() -> {
                radio(dialog, "Enable website hosting").doClick();
                fields.get(0).setText("home.html");
                fields.get(1).setText("oops.html");
                SwingFind.button(dialog.getContentPane(), javax.swing.JButton.class, "OK").doClick();
            });
            waitFor(() -> !dialog.isDisplayable());
            RemoteEntry web = RemoteEntry.create(site, "/web/");
            WebsiteConfig saved = (WebsiteConfig) client.getWebsiteConfig(web);
            assertEquals("home.html oops.html", saved.indexDocument + " " + saved.errorDocument);

            WebsiteHostingDialog again = edt(() -> new WebsiteHostingDialog(frame, client, web));
            settle(again);
            List<JTextField> read = SwingFind.all(again.getContentPane(), JTextField.class);
            assertTrue(radio(again, "Enable website hosting").isSelected());
            assertTrue(read.get(0).isEnabled());
            assertEquals("home.html oops.html", read.get(0).getText() + " " + read.get(1).getText());
            run(() -> {
                radio(again, "Do not enable website hosting").doClick();
                SwingFind.button(again.getContentPane(), javax.swing.JButton.class, "OK").doClick();
            });
            waitFor(() -> !again.isDisplayable());
            assertNull(client.getWebsiteConfig(web));

            GlacierException missing = assertThrows(GlacierException.class,
                    () -> client.setWebsiteConfig(RemoteEntry.create(site, "/nobucket/"), new WebsiteConfig("index.html", "")));
            assertEquals(404, missing.statusCode);

            // Permissions on an object of the S3 site offers its private / public read access
            QueueFile file = StubProcess.file(3000);
            client.upload(file, "/data/" + file.getName(), false, new TransferOptions());
            QueuePanel queue = edt(() -> new QueuePanel(frame));
            AppContext.getInstance().queuePanel = queue;
            AppContext.getInstance().queue = queue.queue;
            run(() -> r.open(1));
            await(r);
            select(r, 1);
            run(() -> r.table.dispatchEvent(new MouseEvent(r.table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, r.table.getRowHeight() + 2, 1, true)));
            JMenuItem chmod = edt(() -> SwingFind.button(((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]), JMenuItem.class, "Permissions"));
            javax.swing.SwingUtilities.invokeLater(() -> chmod.doClick());
            javax.swing.JDialog[] ask = new javax.swing.JDialog[1];
            waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof javax.swing.JDialog && "Permissions".equals(((javax.swing.JDialog) w).getTitle())) ask[0] = (javax.swing.JDialog) w;
                }
                return ask[0] != null;
            });
            run(() -> {
                SwingFind.button(ask[0].getContentPane(), javax.swing.JButton.class, "Public Read").doClick();
                queue.startQueue();
            });
            waitFor(() -> queue.queue.getRowCount() == 0);
            assertEquals(BlobAccess.PUBLIC_READ, ((BlobPermission) client.getPermissions("/data/" + file.getName())).blobAccess);
            run(() -> {
                queue.pauseQueue();
                frame.dispose();
                AppContext.getInstance().queuePanel = null;
                AppContext.getInstance().queue = null;
            });
        }
    }

    static JRadioButton radio(WebsiteHostingDialog d, String text) {
        return SwingFind.button(d.getContentPane(), JRadioButton.class, text);
    }

    static WebsiteHostingDialog showing() throws Exception {
        WebsiteHostingDialog[] found = new WebsiteHostingDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof WebsiteHostingDialog && w.isDisplayable()) found[0] = (WebsiteHostingDialog) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the dialog's reading to end: its progress window was shown and closed again. */
    static void settle(WebsiteHostingDialog d) throws Exception {
        for (int quiet = 0; quiet < 2; Thread.sleep(50)) {
            boolean done = edt(() -> {
                Window[] owned = d.getOwnedWindows();
                return owned.length > 0 && !owned[owned.length - 1].isDisplayable()
                        && SwingFind.all(d.getContentPane(), JTextField.class).get(2).getText().contains("eu-west-1");
            });
            quiet = done ? quiet + 1 : 0;
        }
    }
}
