package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SiteManagerTest {

    SiteManagerDialog dialog;

    @BeforeEach
    void setUp() throws Exception {
        AppPaths.setConfigDir(Files.createTempDirectory("dalrinex-sm").toString());
        AppSettings.load();
        SiteList.load();
        JFrame frame = new JFrame();
        AppContext.getInstance().mainFrame = frame;
        dialog = new SiteManagerDialog(frame);
    }

    static TreePath path(DefaultMutableTreeNode n) {
        return new TreePath(n.getPath());
    }

    static List<String> names(DefaultMutableTreeNode folder) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < folder.getChildCount(); i++) {
            names.add(((DefaultMutableTreeNode) folder.getChildAt(i)).getUserObject().toString());
        }
        return names;
    }

    /** Drops through TreeDropTarget as the drag source would: dragPath set, dropped over the target row. */
    boolean drop(DefaultMutableTreeNode dragged, DefaultMutableTreeNode target) {
        BookmarkTree tree = dialog.tree;
        tree.expandPath(path((DefaultMutableTreeNode) target.getParent()));
        tree.dragPath = path(dragged);
        Rectangle r = tree.getPathBounds(path(target));
        final boolean[] done = new boolean[2];
        final Transferable t = new BookmarkTransferable(dragged.getUserObject());
        tree.getDropTarget().drop(new DropTargetDropEvent(tree.getDropTarget().getDropTargetContext(),
                new Point(r.x + 2, r.y + r.height / 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
            public Transferable getTransferable() {
                return t;
            }
            public void acceptDrop(int action) {
            }
            public void dropComplete(boolean success) {
                done[0] = true;
                done[1] = success;
            }
        });
        assertTrue(done[0]);
        return done[1];
    }

    @Test
    void sitesAndFoldersAreMadeMovedSortedAndKeptAcrossARestart() throws Exception {
        DefaultMutableTreeNode work = dialog.newFolder();
        SiteList.getModel().valueForPathChanged(path(work), "Work");
        dialog.tree.clearSelection();
        String[] names = { "beta", "Alpha", "gamma" };
        DefaultMutableTreeNode[] sites = new DefaultMutableTreeNode[3];
        for (int i = 0; i < 3; i++) {
            dialog.tree.clearSelection();
            sites[i] = dialog.newSite();
            // typed into the settings panel; saved by the panel when another entry is chosen
            SiteSettingsPanelTest.<JTextField>field(dialog.settingsPanel, "nameField").setText(names[i]);
            SiteSettingsPanelTest.<JTextField>field(dialog.settingsPanel, "hostField").setText(names[i] + ".example");
            dialog.tree.clearSelection();
        }
        DefaultMutableTreeNode root = SiteList.getRoot();
        assertEquals(List.of("Alpha", "beta", "gamma", "Work"), names(root));

        // a site dropped on a folder moves into it; dropped on a site it goes to that site's folder
        assertTrue(drop(sites[2], work));
        assertEquals(List.of("Alpha", "beta", "Work"), names(root));
        assertEquals(List.of("gamma"), names(work));
        dialog.tree.setSelectionPath(path(work));
        DefaultMutableTreeNode sub = dialog.newFolder();
        assertSame(work, sub.getParent());
        assertTrue(drop(sites[0], sites[2]));
        assertEquals(List.of("beta", "gamma", "New Folder"), names(work));
        // a folder dropped into itself or into its own subfolder is refused
        assertFalse(drop(work, work));
        assertFalse(drop(work, sub));
        assertFalse(dialog.tree.dragHandler().acceptDrop(path(work), path(sites[2])));
        assertSame(root, work.getParent());

        SiteInfo gamma = AppContext.getInstance().findSite("gamma");
        gamma.comments = "line 1\nline 2 & <more>";
        gamma.metadata.put("Cache-Control", "no-cache");
        gamma.fileAttributes = new FileAttributes(0640);
        gamma.setPassword("pw\"1");
        SiteList.save();

        SiteList.load(); // a restart
        root = SiteList.getRoot();
        assertEquals(List.of("Alpha", "Work"), names(root));
        DefaultMutableTreeNode w = (DefaultMutableTreeNode) root.getChildAt(1);
        assertEquals(List.of("beta", "gamma", "New Folder"), names(w));
        SiteInfo g = AppContext.getInstance().findSite("gamma");
        assertNotSame(gamma, g);
        assertSame(g, SiteList.sites.get("gamma"));
        assertEquals("gamma.example", g.getHost());
        assertEquals("line 1\nline 2 & <more>", g.comments);
        assertEquals("no-cache", g.metadata.get("Cache-Control"));
        assertEquals(0640, g.fileAttributes.mode);
        assertEquals("pw\"1", g.getPassword());
        assertEquals(gamma.id, g.id);
        assertEquals("-1", AppContext.getInstance().findSite("no such site").getName());

        dialog.delete(w);
        assertEquals(List.of("Alpha"), names(SiteList.getRoot()));
        assertEquals(1, SiteList.sites.size());
    }

    @Test
    void aSitesFileReadOnlyInPartIsKeptFromTheNextSave() throws Exception {
        String text = "<sites>\n  <site name=\"one\"/>\n  <site name=\"two\" comments=\"a & b\"/>\n  <site name=\"three\"/>\n</sites>\n";
        Files.write(SiteList.file().toPath(), text.getBytes(StandardCharsets.UTF_8));
        SiteList.load();
        assertEquals(List.of("one"), names(SiteList.getRoot()));
        SiteList.save();
        assertEquals(text, Files.readString(new File(SiteList.file() + ".bad").toPath()));
    }

    @Test
    void importsAWinScpSessionFileAndAUrlList() throws Exception {
        File ini = Files.createTempFile("WinSCP", ".ini").toFile();
        Files.write(ini.toPath(), ("\uFEFF[Configuration\\Interface]\nHostName=not.a.site\n"
                + "[Sessions\\Backup%20Box]\nHostName=sftp.example.org\nUserName=alice\nPortNumber=2222\nFSProtocol=2\n"
                + "[Sessions\\Mirror]\nHostName=ftp.example.org\nUserName=bob\nPortNumber=21\nFSProtocol=5\n"
                + "[Sessions\\Old]\nHostName=scp.example.org\n").getBytes(StandardCharsets.UTF_8));
        dialog.importSites(new SessionImporter(null), ini);
        SiteInfo a = AppContext.getInstance().findSite("Backup Box");
        assertEquals("sftp.example.org", a.getHost());
        assertEquals("alice", a.getUser());
        assertEquals(2222, a.getPort());
        assertEquals(5, a.protocol);
        SiteInfo m = AppContext.getInstance().findSite("Mirror");
        assertEquals("ftp.example.org", m.getHost());
        assertEquals("bob", m.getUser());
        assertEquals(21, m.getPort());
        assertEquals(1, m.protocol);
        assertEquals(22, AppContext.getInstance().findSite("Old").getPort());
        assertEquals(3, SiteList.sites.size());

        DefaultMutableTreeNode folder = dialog.newFolder();
        File list = Files.createTempFile("urls", ".txt").toFile();
        Files.write(list.toPath(), ("ftp://joe:secret@ftp1.example/pub\tfirst\n\nnot a url\n"
                + "sftp://h2.example:2200/home\nftp://ftp1.example/\n").getBytes(StandardCharsets.UTF_8));
        dialog.importSites(new UrlListImporter((BookmarkNode) folder.getUserObject()), list);
        assertEquals(List.of("ftp1.example", "ftp1.example (2)", "h2.example"), names(folder));
        SiteInfo f = AppContext.getInstance().findSite("ftp1.example");
        assertEquals("joe", f.getUser());
        assertEquals("secret", f.getPassword());
        assertEquals(21, f.getPort());
        assertEquals("/pub", f.remotePath);
        SiteInfo h = AppContext.getInstance().findSite("h2.example");
        assertEquals(5, h.protocol);
        assertEquals(2200, h.getPort());
        SiteList.load();
        assertEquals(6, SiteList.sites.size());
    }

    @Test
    void connectOpensTheSelectedSiteInTheRemotePane() throws Exception {
        try (StubProcess server = new StubProcess("AzureBlobServer", "devaccount")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + server.port + "/devaccount");
            SiteInfo site = StubProcess.site(SiteInfo.AZURE, "127.0.0.1", "devaccount", "c2VjcmV0");
            AbstractStorageProvider.openConnection(site, null).makeDirectory("/box", null);
            site.setName("Blobs");
            JFrame frame = new JFrame();
            ActionSet[] actions = new ActionSet[1];
            SwingUtilities.invokeAndWait(() -> actions[0] = new ActionSet(frame, frame.getContentPane(), new LaunchOptions()));
            SiteList.load();
            SwingUtilities.invokeLater(() -> { // File > Site Manager... (modal)
                for (int i = 0; i < actions[0].fileMenu.getItemCount(); i++) {
                    if ("Site Manager...".equals(actions[0].fileMenu.getItem(i).getText())) {
                        actions[0].fileMenu.getItem(i).doClick();
                    }
                }
            });
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof SiteManagerDialog && w.isShowing()) {
                        dialog = (SiteManagerDialog) w;
                        end = 0;
                    }
                }
            }
            assertTrue(dialog.isShowing());
            SwingUtilities.invokeAndWait(() -> {
                dialog.tree.setSelectionPath(path(SiteList.add(null, new SortableBookmarkNode(site))));
                dialog.connectAction.actionPerformed(null);
            });
            RemoteOwner remote = (RemoteOwner) actions[0].remotePane;
            for (long end = System.currentTimeMillis() + 30000; remote.table.getRowCount() < 2
                    && System.currentTimeMillis() < end; Thread.sleep(100)) {
            }
            assertSame(AppContext.getInstance().sites.get(site.getKey()), remote.site);
            assertNotNull(remote.client);
            assertEquals("box", ((QueueFile) remote.table.getValueAt(1, 0)).getName());
            assertFalse(dialog.isDisplayable());
        }
    }

    @Test
    void passwordsAskedAtConnectStayInTheSessionOrGoToTheSavedSite() throws Exception {
        try (StubProcess server = new StubProcess("SwiftServer", "ann", "key-123")) {
            System.setProperty("rackspace-cloudfiles-us.endpoint", "http://127.0.0.1:" + server.port + "/v2.0/");
            SiteInfo saved = StubProcess.site(SiteInfo.SWIFT, "", "ann", "");
            saved.setName("Blobs");
            saved.setPort(443);
            SiteInfo keyed = SiteInfo.createDefault();
            keyed.setName("Keyed");
            keyed.setPassword("kept");
            JFrame frame = new JFrame();
            ActionSet[] actions = new ActionSet[1];
            SwingUtilities.invokeAndWait(() -> {
                actions[0] = new ActionSet(frame, frame.getContentPane(), new LaunchOptions());
                SiteList.add(null, new SortableBookmarkNode(keyed));
                dialog.tree.setSelectionPath(path(SiteList.add(null, new SortableBookmarkNode(saved))));
            });
            SiteList.save();
            String xml = Files.readString(SiteList.file().toPath());
            RemoteOwner remote = actions[0].remotePane;
            for (String update : new String[] { "wrong", "Session", "Site Manager" }) {
                SiteInfo before = remote.site;
                SwingUtilities.invokeLater(() -> dialog.connect());
                PasswordDialog[] asked = new PasswordDialog[1];
                BrowserPanesTest.waitFor(() -> {
                    for (java.awt.Window w : java.awt.Window.getWindows()) {
                        if (w instanceof PasswordDialog && w.isShowing()) asked[0] = (PasswordDialog) w;
                    }
                    return asked[0] != null;
                });
                SwingUtilities.invokeAndWait(() -> {
                    SwingFind.first(asked[0].getContentPane(), JPasswordField.class).setText(update.equals("wrong") ? "wrong" : "key-123");
                    SwingFind.first(asked[0].getContentPane(), JComboBox.class).setSelectedItem(update.equals("wrong") ? "Session" : update);
                    SwingFind.button(asked[0].getContentPane(), JButton.class, "OK").doClick();
                });
                if (update.equals("wrong")) { // Connect again while it fails: both fail and keep no password, the next one asks again
                    BrowserPanesTest.waitFor(() -> "wrong".equals(AppContext.getInstance().sites.get(saved.getKey()).getPassword()));
                    SwingUtilities.invokeAndWait(() -> dialog.connect());
                    BrowserPanesTest.waitFor(() -> AppContext.getInstance().sites.get(saved.getKey()).getPassword().isEmpty());
                    continue;
                }
                BrowserPanesTest.waitFor(() -> remote.site != before && remote.client != null);
                if (update.equals("Session")) {
                    assertEquals("key-123", remote.site.getPassword());
                    SiteList.save();
                    assertEquals(xml, Files.readString(SiteList.file().toPath()));
                    SwingUtilities.invokeAndWait(() -> SwingFind.button(new ClearSessionCacheDialog(null).getContentPane(), JButton.class, "OK").doClick());
                    assertEquals("", remote.site.getPassword());
                    SiteList.save();
                    assertEquals(xml, Files.readString(SiteList.file().toPath()));
                }
            }
            SiteList.load();
            assertEquals("key-123", AppContext.getInstance().findSite("Blobs").getPassword());
        }
    }
}
