package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The transfer queue: save/load, item commands, header sort, restore and schedule, through QueuePanel. */
class QueueTest {
    static File home;
    static QueuePanel panel;
    static SiteInfo s3, glacier;
    static JFrame previousFrame;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("queue").toFile();
        AppPaths.setConfigDir(home.getPath());
        s3 = site("S3 test", SiteInfo.S3);
        glacier = site("Vaults", SiteInfo.GLACIER);
        SwingUtilities.invokeAndWait(() -> {
            previousFrame = AppContext.getInstance().mainFrame;
            JFrame frame = new JFrame();
            AppContext.getInstance().mainFrame = frame;
            panel = new QueuePanel(frame);
            AppContext.getInstance().queuePanel = panel;
            AppContext.getInstance().queue = panel.queue;
            frame.add(panel);
            frame.setSize(900, 300);
            frame.setVisible(true);
        });
    }

    static SiteInfo site(String name, int protocol) {
        SiteInfo si = SiteInfo.createDefault();
        si.setName(name);
        si.protocol = protocol;
        SiteList.getModel();
        SiteList.sites.put(name, si);
        return si;
    }

    @AfterAll
    static void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AppContext.getInstance().mainFrame.dispose();
            AppContext.getInstance().mainFrame = previousFrame;
            AppContext.getInstance().queuePanel = null;
            AppContext.getInstance().queue = null;
        });
        SiteList.sites.values().removeAll(Arrays.asList(s3, glacier));
    }

    @AfterEach
    void clear() throws Exception {
        AppInfo.getInstance().pro = false;
        SwingUtilities.invokeAndWait(() -> panel.queue.removeFinished());
    }

    static QueueFile local(String name, int size) throws Exception {
        File f = new File(home, name);
        Files.write(f.toPath(), new byte[size]);
        return QueueFile.fromFile(f);
    }

    static TransferJob job(TransferJob j, QueueFile src, QueueFile dst) {
        j.source = src;
        j.target = dst;
        return j;
    }

    /** Local copies named n0, n1, ... in the panel's queue. */
    static List<TransferJob> fill(String... names) throws Exception {
        List<TransferJob> jobs = new ArrayList<TransferJob>();
        for (String n : names) jobs.add(job(new TransferJob(), local(n, n.length()), QueueFile.fromPath(home + "/out/" + n)));
        SwingUtilities.invokeAndWait(() -> panel.queue.insertItems(jobs.toArray()));
        return jobs;
    }

    static String names() {
        StringBuilder sb = new StringBuilder();
        synchronized (panel.queue.items) { // the header sort runs on a thread of its own
            for (TransferJob j : panel.queue.items) sb.append(j.source.getName());
        }
        return sb.toString();
    }

    static void flushEdt() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void savesAndLoadsEveryItem() throws Exception {
        QueueTableModel q = new QueueTableModel();
        TransferJob copy = job(new TransferJob(), local("a.txt", 100), QueueFile.fromPath(home + "/b.txt"));
        copy.overwriteMode = 2;
        copy.setMove(true);
        TransferJob upload = job(new TransferJob(), local("up.bin", 300), RemoteEntry.create(s3, "/bucket/dir/up.bin"));
        Schedule s = new Schedule();
        s.startTime = 1700000000000L;
        s.repeatEnabled = true;
        s.interval = 2;
        s.intervalType = 0;
        upload.setSchedule(s);
        GlacierJob download = (GlacierJob) job(new GlacierJob(), RemoteEntry.create((short) 1, glacier, "/vault/x.zip", 5000, new Date()),
                QueueFile.fromPath(home + "/x.zip"));
        download.status = 4;
        download.retrievalTier = 2;
        download.jobId = "job, \"1\"";
        download.glacierStatus = TransferJob.GLACIER_STATUS_INPROGRESS;
        TransferJob del1 = job(new TransferJob(), RemoteEntry.create((short) 1, s3, "/bucket/d/1", 10, null), null);
        TransferJob del2 = job(new TransferJob(), RemoteEntry.create((short) 1, s3, "/bucket/d/2", 20, null), null);
        TransferJob delDir = job(new TransferJob(), RemoteEntry.create((short) 2, s3, "/bucket/d/", 0, null), null);
        del1.type = del2.type = delDir.type = TransferJob.EXTENSION_TYPE_DELETE;
        TaskGroup files = q.createGroup(Arrays.asList(del1, del2), null);
        q.createGroup(Arrays.asList(delDir), files.taskId);
        MetadataJob meta = (MetadataJob) job(new MetadataJob(), RemoteEntry.create((short) 1, s3, "/bucket/m", 7, null), null);
        meta.metadata.put("k;1", "v\"2");
        meta.customHeaders.put("Cache-Control", "no-cache, private");
        ChmodJob chmod = (ChmodJob) job(new ChmodJob(), RemoteEntry.create((short) 1, s3, "/bucket/c", 8, null), null);
        chmod.permission = new FileAttributes(0751);
        chmod.recursive = true;
        SendCommandJob cmd = (SendCommandJob) job(new SendCommandJob(), RemoteEntry.create((short) 2, s3, "/bucket/", 0, null), null);
        cmd.command = "SITE X, \"y\"";
        SyncJob sync = (SyncJob) job(new SyncJob(), local("dir", 0), RemoteEntry.create(s3, "/bucket/sync/"));
        sync.flags[3] = true;
        sync.excludeMask = "*.tmp";
        q.insertItems(new Object[]{copy, upload, download, del1, del2, delDir, meta, chmod, cmd, sync});
        QueueFile saved = QueueFile.fromFile(new File(home, "all.que"));
        q.saveQueue(saved);

        QueueTableModel back = new QueueTableModel();
        back.loadQueue(saved, false);
        assertEquals(q.items.size(), back.items.size());
        for (int i = 0; i < q.items.size(); i++) {
            TransferJob a = q.items.get(i), b = back.items.get(i);
            assertEquals(a.getClass(), b.getClass(), "item " + i);
            assertEquals(a.type, b.type);
            assertEquals(a.status, b.status);
            assertEquals(a.getDirection(), b.getDirection());
            assertEquals(a.getOptionsString(), b.getOptionsString());
            assertEquals(a.getFileLength(q), b.getFileLength(back), "size of item " + i);
            assertEquals(a.source.getPath(), b.source.getPath());
            assertEquals(a.source.getSite(), b.source.getSite());
            assertEquals(a.target == null ? null : a.target.getPath(), b.target == null ? null : b.target.getPath());
            if (a.target != null) assertEquals(a.target.getSite(), b.target.getSite());
        }
        assertTrue(back.items.get(0).isMove());
        assertEquals(2, back.items.get(0).overwriteMode);
        Schedule s2 = back.items.get(1).getSchedule();
        assertEquals(Arrays.asList(s.startTime, true, 2, 0), Arrays.asList(s2.startTime, s2.repeatEnabled, s2.interval, s2.intervalType));
        assertEquals("job, \"1\"", ((GlacierJob) back.items.get(2)).jobId);
        assertEquals("v\"2", ((MetadataJob) back.items.get(6)).metadata.get("k;1"));
        assertEquals("rwxr-x--x", ((ChmodJob) back.items.get(7)).permission.toString());
        assertEquals(2, back.taskModel.groupsById.size());
        assertEquals(2, back.taskModel.findById(back.items.get(3).taskId).remaining);
        assertTrue(back.isBlocked(back.items.get(5).taskId), "the folder waits for its files");
        GlacierJob g = (GlacierJob) TransferJob.createJob((short) 2, null, null, 0, "et=14,gjsc=5");
        assertEquals(TransferJob.GLACIER_STATUS_NOT_STARTED, g.glacierStatus, "a saved polling job starts again");
        assertEquals(MetadataJob.class, TransferJob.createJob((short) 2, null, null, 0, "to=F,et=" + TransferJob.EXTENSION_METADATA).getClass());
    }

    @Test
    void movesRows() throws Exception {
        fill("a", "b", "c", "d", "e");
        SwingUtilities.invokeAndWait(() -> panel.queue.moveSelected(new int[]{1, 2}, QueueTableModel.MOVE_UP));
        assertEquals("bcade", names());
        SwingUtilities.invokeAndWait(() -> panel.queue.moveSelected(new int[]{0}, QueueTableModel.MOVE_DOWN));
        assertEquals("cbade", names());
        SwingUtilities.invokeAndWait(() -> panel.queue.moveSelected(new int[]{3, 4}, QueueTableModel.MOVE_TOP));
        assertEquals("decba", names());
        SwingUtilities.invokeAndWait(() -> panel.queue.moveSelected(new int[]{0}, QueueTableModel.MOVE_BOTTOM));
        flushEdt();
        assertEquals("ecbad", names());
        assertArrayEquals(new int[]{4}, panel.queueTable.getSelectedRows(), "the moved row stays selected");
    }

    @Test
    void marksFailedResetsAndDeletes() throws Exception {
        List<TransferJob> jobs = fill("a", "b", "c", "d");
        jobs.get(2).tryLock(false);
        SwingUtilities.invokeAndWait(() -> panel.queue.changeStatus(new int[]{0, 1, 2, 9}, (short) 2, (short) 4));
        assertEquals(Arrays.asList(4, 4, 2, 2), statuses(jobs));
        jobs.get(0).attempts = 3;
        SwingUtilities.invokeAndWait(() -> panel.queue.changeStatus(new int[]{0}, (short) 4, (short) 2));
        assertEquals(Arrays.asList(2, 4, 2, 2), statuses(jobs));
        assertEquals(0, jobs.get(0).attempts);
        SwingUtilities.invokeAndWait(() -> panel.queue.deleteItemsWithStatus(4));
        assertEquals("acd", names());
        SwingUtilities.invokeAndWait(() -> panel.queue.removeFinished());
        assertEquals("c", names(), "a locked item is not cleared");
        jobs.get(2).unlock();

        QueueTableModel q = panel.queue;
        MultiPartChildJob part = new MultiPartChildJob();
        MultipartPlan plan = (MultipartPlan) job(new MultipartPlan(), local("big", 10), RemoteEntry.create(s3, "/bucket/big"));
        plan.fileLength = plan.partSize = 10;
        TaskGroup parts = q.taskModel.createSingleGroup(part, null);
        q.taskModel.createSingleGroup(plan, parts.taskId);
        parts.representative = plan;
        SwingUtilities.invokeAndWait(() -> q.insertItems(new Object[]{part, plan}));
        fill("z");
        SwingUtilities.invokeAndWait(() -> q.deleteItems(new int[]{2}));
        assertEquals("cz", names(), "deleting a plan removes its parts, not the next row");
    }

    @Test
    void tellsTheTableOnlyOfTheRowsItAdds() throws Exception {
        QueueTableModel q = new QueueTableModel();
        TransferJob a = job(new TransferJob(), local("a", 1), null), b = job(new TransferJob(), local("b", 1), null);
        q.insertItems(new Object[]{a});
        int[] last = new int[1];
        q.addTableModelListener(e -> last[0] = e.getLastRow());
        q.insertAfter(a, true, new Object[]{b, null, new TransferJob()});
        assertEquals(q.getRowCount() - 1, last[0]);
        q.replaceItem(b, new Object[]{job(new TransferJob(), b.source, null), null});
        assertEquals(q.getRowCount() - 1, last[0]);
    }

    @Test
    void editsItemsAndUnlocksThem() throws Exception {
        List<TransferJob> jobs = fill("a", "b");
        SyncJob sync = (SyncJob) job(new SyncJob(), local("s", 1), RemoteEntry.create(s3, "/bucket/s/"));
        assertTrue(sync.tryLock(false));
        SwingUtilities.invokeAndWait(() -> {
            SyncJobDialog d = new SyncJobDialog(null, sync, false);
            d.flagBoxes[1].setSelected(true);
            d.excludeField.setText("*.bak");
            d.okButton.doClick();
            TransferJobDialog t = new TransferJobDialog(null, panel, jobs.toArray(new TransferJob[0]), panel.queue);
            assertTrue(t.confirmed && jobs.get(0).locked && jobs.get(1).locked);
            t.modeCombo.setSelectedIndex(3);
            t.moveBox.setSelected(true);
            t.okButton.doClick();
        });
        flushEdt();
        assertTrue(sync.flags[1]);
        assertEquals("*.bak", sync.excludeMask);
        assertFalse(sync.locked, "closing the sync dialog unlocks the item");
        for (TransferJob j : jobs) {
            assertEquals(3, j.overwriteMode);
            assertTrue(j.isMove());
            assertFalse(j.locked);
        }
    }

    @Test
    void storesQueueProperties() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            QueuePropertiesDialog d = new QueuePropertiesDialog(null, true, panel);
            d.threadSpinner.setValue(5);
            d.startAfterDropBox.setSelected(true);
            d.restoreBox.setSelected(false);
            d.okButton.doClick();
        });
        AppSettings s = AppSettings.getInstance();
        assertEquals(Arrays.asList(5, 1, false), Arrays.asList(s.threadCount, s.queueOption, s.restoreQueue));
        assertTrue(AppSettings.settingsFile().isFile(), "the settings are saved");
        s.threadCount = 3;
        s.queueOption = 0;
        s.restoreQueue = true;
    }

    @Test
    void decryptsAesFilesWithTheSiteEncryptionPassword() throws Exception {
        s3.setEncryptionPassword("secret");
        assertNull(TransferJob.createCipher(s3, "a.txt").cipher);
        EncryptHandler h = TransferJob.createCipher(s3, "a.txt.AES").cipher;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.io.OutputStream o = new javax.crypto.CipherOutputStream(out, h.createCipher(true))) {
            o.write("hello".getBytes());
        }
        assertEquals(16, out.size());
        assertEquals("hello", new String(h.decrypt(new java.io.ByteArrayInputStream(out.toByteArray())).readAllBytes()));
        s3.setEncryptionPassword("other");
        String wrong;
        try {
            wrong = new String(TransferJob.createCipher(s3, "a.aes").cipher.decrypt(new java.io.ByteArrayInputStream(out.toByteArray())).readAllBytes());
        } catch (java.io.IOException e) {
            wrong = null;
        }
        assertNotEquals("hello", wrong);
    }

    @Test
    void copiesIntoAZipArchiveAsAFolder() throws Exception {
        File zip = new File(home, "arc.zip");
        CacheStore root = CacheStore.open(zip.getPath());
        QueueFile entry = CacheStore.resolve(root, "dir/x.txt", false);
        assertFalse(root.exists() || entry.isDirectory() || zip.exists(), "looking creates no archive");
        QueueFile src = local("x.txt", 0);
        Files.write(src.getFile().toPath(), "zipped".getBytes());
        TransferJob copy = job(new TransferJob(), src, entry);
        assertEquals("Compress to archive", copy.getDescription());
        QueueTableModel q = new QueueTableModel();
        q.insertItems(new Object[]{copy});
        QueueFile saved = QueueFile.fromFile(new File(home, "zip.que"));
        q.saveQueue(saved);
        QueueTableModel back = new QueueTableModel();
        back.loadQueue(saved, false);
        QueueFile again = back.items.get(0).target;
        assertTrue(again instanceof CacheStore && again.isArchive());
        assertEquals(entry.getPath(), again.getPath());
        SwingUtilities.invokeAndWait(() -> {
            panel.queue.insertItems(new Object[]{back.items.get(0)});
            panel.startQueue();
        });
        for (int k = 0; k < 500 && panel.queue.getRowCount() > 0; k++) Thread.sleep(20);
        SwingUtilities.invokeAndWait(() -> panel.pauseQueue());
        assertEquals(0, panel.queue.getRowCount());
        assertEquals("zipped", new String(again.openStream().readAllBytes()));
        CacheStore.writeAll();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            assertEquals("zipped", new String(z.getInputStream(z.getEntry("dir/x.txt")).readAllBytes()));
        }
    }

    static List<Integer> statuses(List<TransferJob> jobs) {
        List<Integer> l = new ArrayList<Integer>();
        for (TransferJob j : jobs) l.add((int) j.status);
        return l;
    }

    @Test
    void sortsByHeaderClick() throws Exception {
        fill("bb", "c", "aaa");
        TransferJob del = job(new TransferJob(), RemoteEntry.create(s3, "/bucket/zz"), null);
        del.type = TransferJob.EXTENSION_TYPE_DELETE;
        SwingUtilities.invokeAndWait(() -> panel.queue.insertItems(new Object[]{del}));
        JTableHeader h = panel.queueTable.getTableHeader();
        int[] columns = {9, 3, 2, 2};
        String[] order = {"zzaaabbc", "zzcbbaaa", "zzaaabbc", "cbbaaazz"};
        for (int i = 0; i < columns.length; i++) {
            int col = columns[i];
            String expected = order[i];
            SwingUtilities.invokeAndWait(() -> {
                java.awt.Rectangle r = h.getHeaderRect(col);
                h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + 3, r.y + 3, 1, false, MouseEvent.BUTTON1));
            });
            for (int k = 0; k < 100 && !names().equals(expected); k++) Thread.sleep(20);
            assertEquals(expected, names());
        }
        TransferJob up1 = job(new TransferJob(), local("u", 1), RemoteEntry.create(glacier, "/v/u"));
        TransferJob up2 = job(new TransferJob(), local("u", 1), RemoteEntry.create(s3, "/b/u"));
        up1.status = up2.status = TransferJob.STATUS_TRANSFERING;
        TaskCellRenderer r = new TaskCellRenderer(panel.queueTable);
        assertEquals("preparing", ((javax.swing.JProgressBar) r.getTableCellRendererComponent(panel.queueTable, up1, false, false, 0, 4)).getString());
        assertEquals("0%", ((javax.swing.JProgressBar) r.getTableCellRendererComponent(panel.queueTable, up2, false, false, 1, 4)).getString());
    }

    @Test
    void sortWaitsForTheModelAndTellsTheTableOnTheEventThread() throws Exception {
        fill("b", "a");
        List<Boolean> onEdt = new java.util.Vector<Boolean>();
        javax.swing.event.TableModelListener l = e -> onEdt.add(SwingUtilities.isEventDispatchThread());
        panel.queue.addTableModelListener(l);
        synchronized (panel.queue) { // as an insert or a delete holds it
            panel.queue.sort(2, true);
            Thread.sleep(300);
            assertEquals("ba", names());
        }
        for (int k = 0; k < 100 && !names().equals("ab"); k++) Thread.sleep(20);
        flushEdt();
        panel.queue.removeTableModelListener(l);
        assertEquals("ab", names());
        assertFalse(onEdt.isEmpty() || onEdt.contains(false), onEdt::toString);
    }

    @Test
    void restoresSavedQueuesNewestFirst() throws Exception {
        QueueTableModel q = new QueueTableModel();
        q.insertItems(new Object[]{job(new TransferJob(), local("r1", 1), QueueFile.fromPath(home + "/o1"))});
        q.saveQueue(QueueFile.fromFile(new File(AppPaths.getQueueDirectory(), "1000.cfq")));
        q.insertItems(new Object[]{job(new TransferJob(), local("r2", 2), QueueFile.fromPath(home + "/o2"))});
        q.saveQueue(QueueFile.fromFile(new File(AppPaths.getQueueDirectory(), "2000.crq")));
        AtomicReference<List<QueueFile>> found = new AtomicReference<List<QueueFile>>();
        RestoreProgressDialog.RestoreThread t = new RestoreProgressDialog.RestoreThread(1500, new RestoreProgressDialog.RestoreCallback() {
            public void accept(List<QueueFile> entries) { found.set(entries); }
            public void run() { }
        }, false);
        t.start();
        t.join();
        assertEquals(1, found.get().size(), "only queues saved before the given time");
        AtomicReference<RestoreProgressDialog> dlg = new AtomicReference<RestoreProgressDialog>();
        SwingUtilities.invokeAndWait(() -> dlg.set(new RestoreProgressDialog(panel)));
        assertEquals("2000.crq", dlg.get().model.getItem(0).getName());
        assertEquals("1000.cfq", dlg.get().model.getItem(1).getName());
        assertTrue(((String) dlg.get().model.getElementAt(0)).startsWith("[Recovery] "));
        SwingUtilities.invokeAndWait(() -> dlg.get().restoreButton.doClick());
        flushEdt();
        assertEquals("r1r2", names());
        assertFalse(new File(AppPaths.getQueueDirectory(), "2000.crq").exists());
    }

    @Test
    void schedulesSelectedItemsOnlyWithPro() throws Exception {
        assertFalse(panel.scheduleAction.isEnabled());
        assertFalse(panel.loadQueueAction.isEnabled());
        AppInfo.getInstance().pro = true;
        assertTrue(panel.loadQueueAction.isEnabled());
        assertTrue(panel.scheduleAction.isEnabled());
        List<TransferJob> jobs = fill("a", "b", "c");
        panel.queueController.state = QueueController.STATE_RUNNING; // running, without workers taking the items
        SwingUtilities.invokeAndWait(() -> panel.queueTable.setRowSelectionInterval(0, 1));
        SwingUtilities.invokeLater(() -> panel.scheduleAction.actionPerformed(null));
        ScheduleDialog d = null;
        for (int i = 0; i < 200 && d == null; i++) {
            Thread.sleep(20);
            for (Window w : Window.getWindows()) if (w instanceof ScheduleDialog && w.isShowing()) d = (ScheduleDialog) w;
        }
        assertNotNull(d, "the schedule dialog opens");
        ScheduleDialog dialog = d;
        SwingUtilities.invokeAndWait(() -> {
            dialog.startSpinner.setValue(new Date(1800000000000L));
            dialog.repeatBox.doClick();
            dialog.intervalSpinner.setValue(3);
            dialog.unitCombo.setSelectedIndex(3);
            dialog.okButton.doClick();
        });
        flushEdt();
        panel.queueController.abort(true);
        for (int i = 0; i < 2; i++) {
            Schedule s = jobs.get(i).getSchedule();
            assertEquals(Arrays.asList(1800000000000L, true, 3, 2), Arrays.asList(s.startTime, s.repeatEnabled, s.interval, s.intervalType));
        }
        assertNull(jobs.get(2).getSchedule());
        assertTrue(jobs.get(0).getOptionsString().contains("se=T,st=1800000000000,si=3,sre=T,sit=2"));
        TransferJob next = Schedule.scheduleNextRun(jobs.get(0), 1800000000000L + 1);
        assertEquals(1800000000000L + 3 * 7 * 24 * 3600 * 1000L, next.getSchedule().startTime);
    }

    @Test
    void priorityExtensionsGoFirst() throws Exception {
        FiltersDialog d = new FiltersDialog(AppContext.getInstance().mainFrame, FiltersDialog.TYPE_FILTER);
        ExtensionsPanel priority = SwingFind.all(d.getContentPane(), ExtensionsPanel.class).get(1);
        SwingFind.first(priority, javax.swing.JTextField.class).setText("jpg");
        SwingFind.button(priority, javax.swing.JButton.class, "+").doClick();
        SwingFind.button(d.getContentPane(), javax.swing.JButton.class, "OK").doClick();
        fill("a.txt", "b.jpg", "c.txt", "d.JPG");
        FilterSettings.getInstance().setPriorityFilter(new ArrayList());
        assertEquals("b.jpgd.JPGa.txtc.txt", names());
    }

    @Test
    void selectionStaysWhileAnotherItemFinishes() throws Exception {
        List<TransferJob> jobs = fill("a", "b");
        jobs.get(1).status = TransferJob.STATUS_FAIL; // not run
        SwingUtilities.invokeAndWait(() -> panel.queueTable.setRowSelectionInterval(1, 1));
        SwingUtilities.invokeAndWait(() -> panel.startQueue());
        for (int i = 0; i < 200 && !names().equals("b"); i++) Thread.sleep(20);
        Thread.sleep(300); // the worker refreshes the rows after the item
        panel.queueController.abort(true);
        flushEdt();
        assertEquals("b", names());
        assertArrayEquals(new int[]{0}, panel.queueTable.getSelectedRows());
    }
}
