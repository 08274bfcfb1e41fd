package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The local and remote file panes: listing, navigation, reload, remote site, drop, server commands, zip folders. */
class BrowserPanesTest {
    static QueuePanel queue;
    File dir;

    @BeforeAll
    static void setUp() throws Exception {
        AppPaths.setConfigDir(Files.createTempDirectory("panes-cfg").toString());
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            AppContext.getInstance().mainFrame = frame;
            queue = new QueuePanel(frame);
            AppContext.getInstance().queuePanel = queue;
            AppContext.getInstance().queue = queue.queue;
        });
    }

    @BeforeEach
    void folder() throws Exception {
        dir = Files.createTempDirectory("panes").toFile();
        new File(dir, "sub").mkdir();
        Files.writeString(new File(dir, "a.txt").toPath(), "abc");
        SwingUtilities.invokeAndWait(() -> queue.queue.items.clear());
    }

    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return r.get();
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for the latest listing of the pane to be shown. */
    static void await(BrowserPanel p) throws Exception {
        Thread t = p.loader.thread;
        if (t != null) t.join(20000);
        run(() -> { });
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !edt(() -> condition.getAsBoolean()); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** Runs the queue until it is empty. */
    static void runQueue() throws Exception {
        run(() -> queue.startQueue());
        waitFor(() -> queue.queue.getRowCount() == 0);
        run(() -> queue.pauseQueue());
    }

    static List<String> rows(BrowserPanel p) throws Exception {
        return edt(() -> {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < p.table.getRowCount(); i++) {
                names.add(((JLabel) p.table.prepareRenderer(p.table.getCellRenderer(i, 0), i, 0)).getText());
            }
            return names;
        });
    }

    static BrowserPanel local(File folder) throws Exception {
        BrowserPanel p = edt(() -> BrowserPane.create(true));
        await(p);
        run(() -> p.openFolder(QueueFile.fromFile(folder)));
        await(p);
        return p;
    }

    static void select(BrowserPanel p, int... rows) throws Exception {
        run(() -> {
            p.table.clearSelection();
            for (int r : rows) p.table.addRowSelectionInterval(r, r);
        });
    }

    @Test
    void localFolderListedWithParentRowAndColumns() throws Exception {
        BrowserPanel p = local(dir);
        assertEquals(List.of("..", "sub", "a.txt"), rows(p));
        assertNull(p.table.getValueAt(0, 0));
        assertEquals(4, p.table.getColumnCount());
        assertEquals(Messages.get("Modified"), p.table.getColumnName(3));
        assertNull(p.table.getValueAt(1, 1));
        assertEquals(3L, p.table.getValueAt(2, 1));
        assertEquals(Messages.get("Folder"), p.table.getValueAt(1, 2));
        assertTrue(p.statusLabel.getText().startsWith("1 "));
    }

    @Test
    void navigateDownUpAndThroughCombo() throws Exception {
        BrowserPanel p = local(dir);
        run(() -> p.open(1));
        await(p);
        assertEquals(new File(dir, "sub"), p.getCurrentDirectory().getFile());
        assertEquals(List.of(".."), rows(p));
        assertEquals(p.getCurrentDirectory(), p.comboModel.getSelectedItem());
        run(() -> p.open(0));
        await(p);
        assertEquals(QueueFile.fromFile(dir), p.getCurrentDirectory());
        assertEquals(1, p.table.getSelectedRow(), "the folder one came from is selected");
        QueueFile parent = QueueFile.fromFile(dir.getParentFile());
        int i = edt(() -> {
            int k = 0;
            while (!parent.equals(p.comboModel.getElementAt(k))) k++;
            return k;
        });
        assertEquals(p.comboModel.itemDepths[i] + 1, p.comboModel.itemDepths[i + 1]);
        run(() -> p.comboModel.setSelectedItem(parent));
        await(p);
        assertEquals(parent, p.getCurrentDirectory());
        assertTrue(rows(p).contains(dir.getName()));
    }

    @Test
    void reloadKeepsSelectionAndSelectsPendingFile() throws Exception {
        BrowserPanel p = local(dir);
        select(p, 2);
        Files.writeString(new File(dir, "0.txt").toPath(), "0");
        run(() -> p.newFolder("new"));
        await(p);
        assertEquals(List.of("..", "new", "sub", "0.txt", "a.txt"), rows(p));
        assertArrayEquals(new int[] { 1, 4 }, p.table.getSelectedRows());
        run(() -> {
            p.table.clearSelection();
            p.pendingSelection = QueueFile.fromFile(new File(dir, "a.txt"));
            p.refresh();
        });
        await(p);
        assertArrayEquals(new int[] { 4 }, p.table.getSelectedRows());
    }

    @Test
    void remotePaneListsDropsAndEnqueuesCommands() throws Exception {
        try (StubProcess server = new StubProcess("AzureBlobServer", "devaccount")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + server.port + "/devaccount");
            SiteInfo site = StubProcess.site(SiteInfo.AZURE, "", "devaccount", "c2VjcmV0");
            CopyTarget c = AbstractStorageProvider.openConnection(site, null);
            c.makeDirectory("/box", null);
            c.makeDirectory("/box/dir", null);
            c.upload(StubProcess.file(10), "/box/f.bin", false, new TransferOptions());
            Files.writeString(new File(dir, "b.txt").toPath(), "b");
            BrowserPanel l = local(dir);
            RemoteOwner r = (RemoteOwner) edt(() -> BrowserPane.create(false));
            site.setPassword("");
            SwingUtilities.invokeLater(() -> r.connect(RemoteEntry.create(site, "/")));
            AtomicReference<PasswordDialog> asked = new AtomicReference<PasswordDialog>();
            waitFor(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof PasswordDialog && w.isShowing()) asked.set((PasswordDialog) w);
                }
                return asked.get() != null;
            });
            run(() -> {
                SwingFind.first(asked.get().getContentPane(), javax.swing.JPasswordField.class).setText("c2VjcmV0");
                SwingFind.button(asked.get().getContentPane(), javax.swing.JButton.class, "OK").doClick();
            });
            waitFor(() -> r.getCurrentDirectory() != null && r.loader.thread != null);
            await(r);
            assertEquals("c2VjcmV0", site.getPassword());
            assertEquals(List.of("..", "box"), rows(r));
            run(() -> r.open(1));
            await(r);
            assertEquals(List.of("..", "dir", "f.bin"), rows(r));
            assertEquals(10L, r.table.getValueAt(2, 1));

            select(l, 2, 3);
            Transferable t = ((TableRowTransferHandler) l.table.getTransferHandler()).createTransferable(l.table);
            select(l, 2);
            assertTrue(edt(() -> r.table.getTransferHandler().importData(r.table, t)));
            List<String> targets = new ArrayList<String>();
            for (Object o : queue.queue.items) {
                assertEquals(TransferJob.DIRECTION_UPLOAD, ((TransferJob) o).getDirection());
                targets.add(((TransferJob) o).target.getPath());
            }
            assertEquals(List.of("/box/a.txt", "/box/b.txt"), targets);
            runQueue();
            assertEquals(3L, c.getFileSize("/box/a.txt"), "the queue ran the dropped uploads");
            assertEquals(1L, c.getFileSize("/box/b.txt"));
            c.deleteFile("/box/a.txt");
            c.deleteFile("/box/b.txt");

            run(() -> queue.queue.items.clear());
            select(r, 2);
            run(() -> {
                r.newFolder("made");
                r.delete(r.getSelectedFiles());
            });
            TransferJob mkdir = (TransferJob) queue.queue.items.get(0), delete = (TransferJob) queue.queue.items.get(1);
            assertEquals(TransferJob.DIRECTION_MAKE_DIR, mkdir.getDirection());
            assertTrue(mkdir.source.isDirectory());
            assertEquals("/box/made/", mkdir.source.getPath());
            assertEquals(TransferJob.DIRECTION_DELETE, delete.getDirection());
            assertEquals("/box/f.bin", delete.source.getPath());
            assertSame(site, delete.source.getSite());
            run(() -> {
                queue.queue.items.clear();
                QueueFile[] f = r.getSelectedFiles();
                r.rename(f[0], "g.bin");
                r.chmod(f, new FileAttributes(0600), false);
                r.setModificationTime(f, 1000L);
                r.sendCommand("NOOP");
            });
            assertEquals("/box/g.bin", ((TransferJob) queue.queue.items.get(0)).target.getPath());
            assertEquals("600", ((ChmodJob) queue.queue.items.get(1)).permission.getOctal());
            assertEquals(1000L, ((MfmtJob) queue.queue.items.get(2)).timestamp);
            assertEquals("NOOP", ((SendCommandJob) queue.queue.items.get(3)).command);
            run(() -> {
                queue.queue.items.clear();
                r.setMetadata(new QueueFile[] { r.getCurrentDirectory() }, java.util.Map.of("colour", "red"));
                queue.startQueue();
            });
            waitFor(() -> queue.queue.getRowCount() == 0);
            run(() -> queue.pauseQueue());
            assertEquals("red", ((FileSystemConnection) c).getContainerMetadata("/box").getUserMetadata().get("colour"), "the container's metadata");

            c.makeDirectory("/box/later", null);
            run(() -> r.setCurrentDirectory(r.getCurrentDirectory()));
            await(r);
            assertEquals(List.of("..", "dir", "f.bin"), rows(r), "listed from the folder cache");
            run(() -> SwingFind.button(new ClearSessionCacheDialog(null).getContentPane(), javax.swing.JButton.class, "OK").doClick());
            run(() -> r.setCurrentDirectory(r.getCurrentDirectory()));
            await(r);
            assertEquals(List.of("..", "dir", "later", "f.bin"), rows(r));

            run(() -> r.disconnect());
            await(r);
            assertEquals(List.of(".."), rows(r));
            SiteInfo ftp = SiteInfo.createDefault();
            ftp.protocol = SiteInfo.FTP;
            run(() -> r.connect(RemoteEntry.create(ftp, "/")));
            assertNull(r.client);
            waitFor(() -> AppContext.getInstance().statusBar.getText().contains("(FTP)"));
        }
    }

    @Test
    void sitesWithoutHostGetTheirOwnFolderListings() throws Exception {
        try (StubProcess azure = new StubProcess("AzureBlobServer", "devaccount");
                StubProcess swift = new StubProcess("SwiftServer", "ann", "key-123")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + azure.port + "/devaccount");
            System.setProperty("rackspace-cloudfiles-us.endpoint", "http://127.0.0.1:" + swift.port + "/v2.0/");
            SiteInfo a = StubProcess.site(SiteInfo.AZURE, "", "devaccount", "c2VjcmV0");
            SiteInfo s = StubProcess.site(SiteInfo.SWIFT, "", "ann", "key-123");
            AbstractStorageProvider.openConnection(a, null).makeDirectory("/blobs", null);
            AbstractStorageProvider.openConnection(s, null).makeDirectory("/files", null);
            RemoteOwner r = (RemoteOwner) edt(() -> BrowserPane.create(false));
            for (SiteInfo site : new SiteInfo[] { a, s }) {
                run(() -> r.connect(RemoteEntry.create(site, "/")));
                waitFor(() -> r.client != null && r.getCurrentDirectory() != null && r.loader.thread != null);
                await(r);
                assertEquals(List.of("..", site == a ? "blobs" : "files"), rows(r));
            }
        }
    }

    @Test
    void localRenameAndPermissionsRunInTheQueue() throws Exception {
        File sub = new File(dir, "sub"), inner = new File(sub, "c.txt"), empty = new File(sub, "empty");
        Files.writeString(inner.toPath(), "c");
        empty.mkdir();
        Files.setPosixFilePermissions(sub.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        BrowserPanel p = local(dir);
        JFrame frame = edt(() -> new JFrame());
        run(() -> {
            frame.add(p);
            frame.setSize(600, 400);
            frame.setVisible(true);
            p.rename(QueueFile.fromFile(new File(dir, "a.txt")), "b.txt");
        });
        // Permissions from the menu opens at the folder's own mode, unticked; "Apply to subfolders" reaches what it holds and keeps empty folders
        int row = rows(p).indexOf("sub");
        select(p, row);
        run(() -> p.table.dispatchEvent(new MouseEvent(p.table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, row * p.table.getRowHeight() + 2, 1, true)));
        javax.swing.JMenuItem chmod = edt(() -> SwingFind.button((javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0],
                javax.swing.JMenuItem.class, "Permissions"));
        SwingUtilities.invokeLater(() -> chmod.doClick());
        PermissionDialog[] dialog = new PermissionDialog[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing() && w instanceof PermissionDialog) dialog[0] = (PermissionDialog) w;
            return dialog[0] != null;
        });
        run(() -> {
            assertEquals("750", dialog[0].octalField.getText());
            assertFalse(dialog[0].recursiveCheck.isSelected());
            dialog[0].recursiveCheck.setSelected(true);
            dialog[0].octalField.setText("700");
            SwingFind.button(dialog[0].getContentPane(), javax.swing.JButton.class, "OK").doClick();
        });
        runQueue();
        run(() -> frame.dispose());
        assertEquals(List.of("b.txt", "sub"), java.util.Arrays.stream(dir.list()).sorted().toList());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(sub.toPath())));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(inner.toPath())));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(empty.toPath())));
    }

    @Test
    void zipOpensAsFolderAndCopiesRunAsArchiveItems() throws Exception {
        File zip = new File(dir, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner/x.txt"));
            out.write("zipped".getBytes());
        }
        File outDir = new File(dir, "sub");
        BrowserPanel p = local(dir), q = local(outDir);
        run(() -> p.open(3));
        await(p);
        assertTrue(p.getCurrentDirectory().isArchive());
        assertEquals(List.of("..", "inner"), rows(p));
        run(() -> p.open(1));
        await(p);
        assertEquals(List.of("..", "x.txt"), rows(p));

        select(p, 1);
        run(() -> p.transferTo(q));
        TransferJob out = (TransferJob) queue.queue.items.get(0);
        assertTrue(out.source.isArchive());
        runQueue();
        assertEquals("zipped", Files.readString(new File(outDir, "x.txt").toPath()));

        run(() -> queue.queue.items.clear());
        Files.writeString(new File(outDir, "y.txt").toPath(), "new");
        run(() -> q.refresh());
        await(q);
        select(q, 2);
        run(() -> q.transferTo(p));
        TransferJob in = (TransferJob) queue.queue.items.get(0);
        assertTrue(in.target.isArchive());
        runQueue();
        ClearSessionCacheDialog.clearCaches(false, false, true);
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("new", new String(z.getInputStream(z.getEntry("inner/y.txt")).readAllBytes()));
        }
        run(() -> {
            p.goUp();
            p.goUp();
        });
        await(p);
        assertEquals(QueueFile.fromFile(dir), p.getCurrentDirectory());
    }

    @Test
    void listViewShowsTheEntriesOfTheTable() throws Exception {
        BrowserPanel p = local(dir);
        run(() -> p.setListView(true));
        assertSame(p.list, p.scrollPane.getViewport().getView());
        List<String> names = edt(() -> {
            List<String> l = new ArrayList<String>();
            for (int i = 0; i < p.list.getModel().getSize(); i++) {
                l.add(((JLabel) p.list.getCellRenderer().getListCellRendererComponent(p.list, p.list.getModel().getElementAt(i), i, false, false)).getText());
            }
            return l;
        });
        assertEquals(rows(p), names, "the table's rows");
        run(() -> p.setListView(false));
        assertSame(p.table, p.scrollPane.getViewport().getView());
    }

    @Test
    void listViewSelectsForThePaneAndOpensFolders() throws Exception {
        BrowserPanel p = local(dir);
        run(() -> p.setListView(true));
        for (int[] click : new int[][] { { 2, 1 }, { 1, 2 } }) { // a.txt, then a double click on sub
            run(() -> {
                java.awt.Rectangle r = p.list.getCellBounds(click[0], click[0]);
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    p.list.dispatchEvent(new MouseEvent(p.list, id, 0, 0, r.x + 3, r.y + 3, click[1], false, MouseEvent.BUTTON1));
                }
            });
            if (click[1] == 1) assertEquals(List.of(QueueFile.fromFile(new File(dir, "a.txt"))), List.of(p.getSelectedFiles()));
        }
        await(p);
        assertEquals(new File(dir, "sub"), p.getCurrentDirectory().getFile());
    }
}
