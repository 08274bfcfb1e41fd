package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The queue engine: items started through QueuePanel run against the stand-in servers and local folders. */
class QueueEngineTest {
    static QueuePanel panel;
    static ActionSet actions;
    static List<JTextPane> panes = new ArrayList<JTextPane>();

    @BeforeAll
    static void setUp() throws Exception {
        AppContext.getInstance().skipPrompt = true;
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            actions = new ActionSet(frame, frame.getContentPane(), new LaunchOptions());
            panel = actions.threadPanel.queuePanel;
            frame.setSize(800, 300);
            frame.setVisible(true);
            for (int i = 0; i < 4; i++) panes.add(new JTextPane());
        });
        threads(1);
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            panel.queueController.abort(true);
            panel.queue.items.clear();
        });
    }

    static void threads(int n) {
        panel.queueController.updateThreads(n, panes.subList(0, n + 1));
    }

    static SiteInfo site(StubProcess server, int protocol, String name) throws Exception {
        SiteInfo site = StubProcess.site(protocol, "127.0.0.1:" + server.port, "AKIDEXAMPLE", "secret");
        site.setName(name);
        site.retryDelay = 0;
        SiteList.getModel();
        SiteList.sites.put(name, site);
        return site;
    }

    static void enqueue(QueueFile source, QueueFile targetDir) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.addItems(new QueueFile[] {source}, null, targetDir, null, (short) 0, null, false));
    }

    static void insert(TransferJob... jobs) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.queue.insertItems(jobs));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !QueueController.onEdt(() -> condition.getAsBoolean()); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out: " + panel.queue.items);
        }
    }

    /** Starts the queue and waits until it is empty. */
    static void runAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.startQueue());
        waitFor(() -> panel.queue.items.stream().allMatch(j -> j.status == TransferJob.STATUS_FAIL));
        assertEquals(List.of(), panel.queue.items.stream().map(j -> j.errorMessage).toList());
    }

    static byte[] bytes(QueueFile f) throws Exception {
        return Files.readAllBytes(f.getFile().toPath());
    }

    static TransferJob job(short type, QueueFile source, QueueFile target) {
        TransferJob job = type == TransferJob.EXTENSION_TYPE_CHMOD ? new ChmodJob() : new TransferJob();
        job.type = type;
        job.source = source;
        job.target = target;
        return job;
    }

    @Test
    void uploadMultipartDownloadResumeAndLog() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 stand-in");
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/bucket", null);
            File out = Files.createTempDirectory("out").toFile();
            QueueFile small = StubProcess.file(3000), big = StubProcess.file((int) QueueController.partSize + 1234567);
            RemoteEntry bucket = RemoteEntry.create(site, "/bucket/");
            enqueue(small, bucket);
            enqueue(big, bucket);
            runAll();
            assertEquals(3000L, client.getFileSize("/bucket/" + small.getName()));
            assertEquals(big.getLength(), client.getFileSize("/bucket/" + big.getName()));

            // an *.aes file is decrypted with the site's encryption password
            site.setEncryptionPassword("pw");
            File aes = File.createTempFile("secret", ".aes");
            try (java.io.OutputStream o = new javax.crypto.CipherOutputStream(new java.io.FileOutputStream(aes), new EncryptHandler("pw", SiteInfo.getKeySalt(), SiteInfo.getIv(), 256).createCipher(true))) {
                o.write(bytes(small));
            }
            client.upload(QueueFile.fromFile(aes), "/bucket/" + aes.getName(), false, new TransferOptions());

            site.multipartDownload = 1; // Yes: ranged parts, one for each thread of the settings
            enqueue(RemoteEntry.create(site, "/bucket/" + small.getName()), QueueFile.fromFile(out));
            enqueue(RemoteEntry.create(site, "/bucket/" + aes.getName()), QueueFile.fromFile(out));
            enqueue(RemoteEntry.create(RemoteEntry.FILE, site, "/bucket/" + big.getName(), big.getLength(), null), QueueFile.fromFile(out));
            assertEquals(3, panel.queue.getRowCount());
            runAll();
            assertArrayEquals(bytes(small), Files.readAllBytes(new File(out, small.getName()).toPath()));
            assertArrayEquals(bytes(small), Files.readAllBytes(new File(out, aes.getName()).toPath()));
            assertArrayEquals(bytes(big), Files.readAllBytes(new File(out, big.getName()).toPath()), "three ranged parts merged");
            assertEquals(3, out.list().length, "no part files left");
            assertTrue(panes.get(1).getText().contains("range=0-"));
            site.multipartDownload = 2; // No: one piece
            int ranged = panes.get(1).getText().split("range=").length;
            File one = new File(out, "one");
            one.mkdir();
            enqueue(RemoteEntry.create(RemoteEntry.FILE, site, "/bucket/" + big.getName(), big.getLength(), null), QueueFile.fromFile(one));
            runAll();
            assertArrayEquals(bytes(big), Files.readAllBytes(new File(one, big.getName()).toPath()));
            assertEquals(ranged, panes.get(1).getText().split("range=").length);

            File copy = new File(out, "copy");
            copy.mkdir();
            enqueue(small, QueueFile.fromFile(copy));
            runAll();
            assertArrayEquals(bytes(small), Files.readAllBytes(new File(copy, small.getName()).toPath()));

            // a folder with a subfolder goes up and comes back whole
            File tree = Files.createTempDirectory("tree").toFile(), back = Files.createTempDirectory("back").toFile();
            new File(tree, "sub").mkdir();
            Files.write(new File(tree, "a.bin").toPath(), bytes(small));
            Files.write(new File(tree, "sub/b.bin").toPath(), bytes(big));
            enqueue(QueueFile.fromFile(tree), bucket);
            runAll();
            enqueue(RemoteEntry.create(site, "/bucket/" + tree.getName() + "/"), QueueFile.fromFile(back));
            runAll();
            assertArrayEquals(new String[] {"a.bin", "sub"}, Arrays.stream(new File(back, tree.getName()).list()).sorted().toArray());
            assertArrayEquals(bytes(small), Files.readAllBytes(new File(back, tree.getName() + "/a.bin").toPath()));
            assertArrayEquals(bytes(big), Files.readAllBytes(new File(back, tree.getName() + "/sub/b.bin").toPath()));

            // a download resumes from the bytes its temporary file holds
            File partial = File.createTempFile("partial", ".tmp");
            Files.write(partial.toPath(), Arrays.copyOf(bytes(small), 1000));
            File resumed = new File(out, "resumed.bin");
            TransferJob resume = job((short) 0, RemoteEntry.create(site, "/bucket/" + small.getName()), QueueFile.fromFile(resumed));
            resume.setTempFile(QueueFile.fromFile(partial));
            insert(resume);
            runAll();
            assertArrayEquals(bytes(small), Files.readAllBytes(resumed.toPath()));
            assertFalse(partial.exists(), "the temporary file became the target");
            assertTrue(panes.get(1).getText().contains("Resuming at byte 1000"));

            File logFile = new File(AppPaths.getLogDirectory(), DateFormats.formatFileDate(ArchiveLister.getInstance().currentDate()) + ".log");
            List<String> lines = Files.readAllLines(logFile.toPath());
            assertEquals(TransferJob.getCsvHeader(), lines.get(0));
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("^s3,") && l.contains("/bucket/" + big.getName()) && l.contains("," + big.getLength())), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("vs3,") && l.contains(new File(out, small.getName()).getPath())), lines.toString());
        }
    }

    @Test
    void mkdirRenameChmodDeleteItems() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 ops");
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/bkt", null);
            client.upload(StubProcess.file(10), "/bkt/f.bin", false, new TransferOptions());
            client.upload(StubProcess.file(20), "/bkt/dir/x.bin", false, new TransferOptions());
            client.upload(StubProcess.file(30), "/bkt/dir/y.bin", false, new TransferOptions());
            ChmodJob chmod = (ChmodJob) job(TransferJob.EXTENSION_TYPE_CHMOD, RemoteEntry.create(site, "/bkt/dir/x.bin"), null);
            chmod.inheritanceType = 5;
            chmod.permission = new BlobPermission(BlobAccess.PUBLIC_READ);
            insert(job(TransferJob.EXTENSION_TYPE_MKDIR, RemoteEntry.create(site, "/bkt/made/"), null), chmod,
                    job(TransferJob.EXTENSION_TYPE_MOVE_TO, RemoteEntry.create(site, "/bkt/f.bin"), RemoteEntry.create(site, "/bkt/g.bin")));
            threads(1);
            runAll();
            assertEquals(BlobAccess.PUBLIC_READ, ((BlobPermission) client.getPermissions("/bkt/dir/x.bin")).blobAccess);
            assertEquals(List.of("dir", "g.bin", "made"), names(client.listFiles("/bkt")));

            // a folder delete is expanded into items for the files it holds, then removes the folder
            insert(job(TransferJob.EXTENSION_TYPE_DELETE, RemoteEntry.create(site, "/bkt/dir/"), null),
                    job(TransferJob.EXTENSION_TYPE_DELETE, RemoteEntry.create(site, "/bkt/g.bin"), null));
            runAll();
            assertEquals(List.of("made"), names(client.listFiles("/bkt")));
        }
    }

    @Test
    void localFolderDeleteRemovesALinkNotWhatItPointsTo() throws Exception {
        File dir = Files.createTempDirectory("del").toFile(), outside = Files.createTempDirectory("kept").toFile();
        Files.write(new File(outside, "keep.txt").toPath(), new byte[1]);
        Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());
        insert(job(TransferJob.EXTENSION_TYPE_DELETE, QueueFile.fromFile(dir), null));
        runAll();
        assertFalse(dir.exists());
        assertTrue(new File(outside, "keep.txt").exists());
    }

    static List<String> names(RemoteEntry[] entries) {
        List<String> names = new ArrayList<String>();
        for (RemoteEntry e : entries) names.add(e.getName());
        names.sort(null);
        return names;
    }

    @Test
    void glacierUploadThenRetrievalPolledAndDownloaded() throws Exception {
        try (StubProcess server = new StubProcess("GlacierServer", "0")) {
            SiteInfo site = site(server, SiteInfo.GLACIER, "vaults");
            AbstractStorageProvider.openConnection(site, null).makeDirectory("/vault", null);
            QueueFile file = StubProcess.file((int) QueueController.partSize + 5000); // a multipart upload with its tree hash
            enqueue(file, RemoteEntry.create(site, "/vault/"));
            runAll();
            assertNotNull(ArchiveLister.getInstance().findEntry(site, site.getEndpoint(), "vault", file.getName()).archiveId,
                    "the upload's log line put the archive into the local inventory");

            Dispatcher.checkInterval = 300;
            File out = Files.createTempDirectory("glacier").toFile();
            enqueue(RemoteEntry.create(site, "/vault/" + file.getName()), QueueFile.fromFile(out));
            GlacierJob job = (GlacierJob) panel.queue.items.get(0);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> job.glacierStatus == TransferJob.GLACIER_STATUS_INPROGRESS);
            assertEquals(TransferJob.STATUS_QUEUING, job.status, "waits for the retrieval job");
            assertNotNull(job.jobId);
            waitFor(() -> panel.queue.getRowCount() == 0);
            assertEquals(TransferJob.GLACIER_STATUS_SUCCEEDED, job.glacierStatus);
            assertTrue(job.lastCheckDate.after(job.jobCreationDate) || job.lastCheckDate.equals(job.jobCreationDate));
            assertArrayEquals(bytes(file), Files.readAllBytes(new File(out, file.getName()).toPath()));

            // a download of the vault itself retrieves its inventory; the vault then lists an archive uploaded elsewhere
            GlacierBlobStore client = (GlacierBlobStore) AbstractStorageProvider.openConnection(site, null);
            TransferOptions options = new TransferOptions();
            options.file = StubProcess.file(700);
            client.upload(options.file, "/vault/other.bin", false, options);
            CacheManager.getInstance().listFiles(site, client, "/vault", false); // opened before the inventory is read
            enqueue(RemoteEntry.create(site, "/vault/"), QueueFile.fromFile(out));
            assertTrue(((GlacierJob) panel.queue.items.get(0)).inventoryRetrieval);
            runAll();
            assertTrue(AzureBlobProviderTest.names(CacheManager.getInstance().listFiles(site, client, "/vault", false)).contains("/vault/other.bin:1"));
        }
    }

    @Test
    void multipartUploadOnAzureAndSwiftReadBackWhole() throws Exception {
        try (StubProcess azure = new StubProcess("AzureBlobServer", "devaccount"); StubProcess swift = new StubProcess("SwiftServer", "ann", "key-123")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + azure.port + "/devaccount");
            System.setProperty("rackspace-cloudfiles-us.endpoint", "http://127.0.0.1:" + swift.port + "/v2.0/");
            QueueFile big = StubProcess.file((int) QueueController.partSize + 1234567);
            for (SiteInfo site : List.of(StubProcess.site(SiteInfo.AZURE, "", "devaccount", "c2VjcmV0"), StubProcess.site(SiteInfo.SWIFT, "", "ann", "key-123"))) {
                AbstractStorageProvider.openConnection(site, null).makeDirectory("/box", null);
                File out = Files.createTempDirectory("out").toFile();
                enqueue(big, RemoteEntry.create(site, "/box/"));
                runAll();
                enqueue(big, RemoteEntry.create(site, "/box/"));
                panel.queue.items.get(0).overwriteMode = 1; // again, over the blob that is there
                runAll();
                SwingUtilities.invokeAndWait(() -> panes.get(1).setText(""));
                enqueue(big, RemoteEntry.create(site, "/box/")); // a third time by the rules: the same size is skipped
                runAll();
                String log = QueueController.onEdt(() -> panes.get(1).getText());
                assertTrue(log.contains("exists (Skip): /box/" + big.getName()), log);
                File local = new File(out, big.getName());
                // a new client asks for the container's access while it reads the blob
                assertNotNull(AbstractStorageProvider.openConnection(site, null).download(local.getPath(), "/box/" + big.getName(), new DownloadOptions()));
                assertArrayEquals(bytes(big), Files.readAllBytes(local.toPath()), "protocol " + site.protocol);
            }
        }
    }

    @Test
    void twoThreadsPauseAbortSelectedAndAbort() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<Socket>();
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception e) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            SiteInfo site = StubProcess.site(SiteInfo.S3, "127.0.0.1:" + silent.getLocalPort(), "a", "b");
            site.setName("silent");
            TransferJob a = job((short) 0, StubProcess.file(10), RemoteEntry.create(site, "/bkt/a")),
                    b = job((short) 0, StubProcess.file(10), RemoteEntry.create(site, "/bkt/b")),
                    c = job((short) 0, StubProcess.file(10), RemoteEntry.create(site, "/bkt/c"));
            insert(a, b, c);
            threads(2);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> a.status == TransferJob.STATUS_TRANSFERING && b.status == TransferJob.STATUS_TRANSFERING);
            assertNotEquals(a.threadIndex, b.threadIndex);
            SwingUtilities.invokeAndWait(() -> panel.pauseQueue());
            assertEquals(QueueController.STATE_PAUSED, panel.queueController.state);

            // Abort selected: the item of one thread fails, the other keeps running, the paused queue takes nothing new
            SwingUtilities.invokeAndWait(() -> {
                panel.queueTable.setRowSelectionInterval(0, 0);
                panel.new AbortSelectedAction().actionPerformed(null);
            });
            assertEquals(TransferJob.STATUS_FAIL, a.status);
            assertFalse(a.locked);
            Thread.sleep(500);
            assertEquals(TransferJob.STATUS_TRANSFERING, b.status);
            assertEquals(TransferJob.STATUS_QUEUING, c.status);

            SwingUtilities.invokeAndWait(() -> panel.abortQueue());
            assertEquals(QueueController.STATE_STOPPED, panel.queueController.state);
            assertEquals(TransferJob.STATUS_QUEUING, b.status);
            assertFalse(b.locked);
            Thread.sleep(300);
            assertEquals(TransferJob.STATUS_QUEUING, c.status);
            for (Socket s : held) s.close();
        } finally {
            threads(1);
        }
    }

    @Test
    void failingItemRetriedThenFailedAndUnsupportedSitesAndTypes() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 retries");
            site.retryCount = 1;
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/bucket", null);
            // a started multipart upload whose plan is deleted from the queue is aborted
            MultipartPlan plan = new MultipartPlan();
            plan.source = StubProcess.file(10);
            plan.target = RemoteEntry.create(site, "/bucket/plan.bin");
            plan.uploadId = ((TransferControl) client).startMultipartUpload(plan.source, "/bucket/plan.bin", new TransferOptions(), 1 << 20).id;
            plan.state = 1;
            insert(plan);
            Dispatcher.forQueue(panel.queue).submit(plan);
            SwingUtilities.invokeAndWait(() -> panel.queue.deleteItems(new int[] {0}));
            assertEquals(3, plan.state);
            java.net.URL uploads = new java.net.URL("http://127.0.0.1:" + server.port + "/bucket?uploads");
            assertTrue(new String(uploads.openStream().readAllBytes()).contains(plan.uploadId));
            TransferJob missing = job((short) 0, RemoteEntry.create(site, "/bucket/missing.bin"), QueueFile.fromFile(StubProcess.temp()));
            SiteInfo ftp = SiteInfo.createDefault();
            ftp.protocol = SiteInfo.FTP;
            ftp.setName("ftp");
            TransferJob toFtp = job((short) 0, StubProcess.file(5), RemoteEntry.create(ftp, "/x/y"));
            TransferJob sync = job(TransferJob.EXTENSION_SYNC, StubProcess.file(5), QueueFile.fromFile(StubProcess.temp()));
            insert(missing, toFtp, sync);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> missing.status == TransferJob.STATUS_FAIL && toFtp.status == TransferJob.STATUS_FAIL && sync.status == TransferJob.STATUS_FAIL);
            assertEquals(2, missing.attempts, "the first attempt and one retry");
            assertFalse(missing.errorMessage.isEmpty());
            assertEquals(0, toFtp.attempts);
            assertTrue(toFtp.errorMessage.contains("no FTP client"), toFtp.errorMessage);
            assertTrue(sync.errorMessage.startsWith("Synchronization items cannot run"), sync.errorMessage);
            assertEquals(3, panel.queue.getRowCount());
            waitFor(() -> Dispatcher.forQueue(panel.queue).getPending().isEmpty());
            assertFalse(new String(uploads.openStream().readAllBytes()).contains(plan.uploadId));
        }
    }

    static byte[] get(StubProcess server, String path) throws Exception {
        return new java.net.URL("http://127.0.0.1:" + server.port + path).openStream().readAllBytes();
    }

    @Test
    void copyOnOneSiteOnTheServerAndBetweenSitesThroughATemporaryFile() throws Exception {
        try (StubProcess one = new StubProcess("S3Server"); StubProcess two = new StubProcess("S3Server")) {
            SiteInfo a = site(one, SiteInfo.S3, "s3 one"), b = site(two, SiteInfo.S3, "s3 two");
            CopyTarget client = AbstractStorageProvider.openConnection(a, null);
            client.makeDirectory("/src", null);
            client.makeDirectory("/dst", null);
            AbstractStorageProvider.openConnection(b, null).makeDirectory("/far", null);
            QueueFile file = StubProcess.file(4000);
            client.upload(file, "/src/f.bin", false, new TransferOptions());
            enqueue(RemoteEntry.create(a, "/src/f.bin"), RemoteEntry.create(a, "/dst/"));
            enqueue(RemoteEntry.create(a, "/src/f.bin"), RemoteEntry.create(b, "/far/"));
            assertTrue(panel.queue.items.get(0) instanceof LocalFxpJob);
            runAll();
            assertArrayEquals(bytes(file), get(one, "/dst/f.bin"));
            assertArrayEquals(bytes(file), get(two, "/far/f.bin"));
        }
    }

    @Test
    void metadataModificationTimeAndSendCommandItems() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 meta");
            site.retryCount = 0;
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/met", null);
            for (String f : List.of("/met/a.txt", "/met/x.txt", "/met/d/b.txt", "/met/d/c.txt")) client.upload(StubProcess.file(10), f, false, new TransferOptions());
            MetadataJob one = new MetadataJob(), folder = new MetadataJob();
            one.source = RemoteEntry.create(site, "/met/a.txt");
            one.metadata.put("colour", "red");
            folder.source = RemoteEntry.create(site, "/met/d/");
            folder.recursive = true;
            folder.metadata.put("colour", "blue");
            File dir = Files.createTempDirectory("mfmt").toFile();
            MfmtJob mfmt = new MfmtJob();
            mfmt.source = QueueFile.fromFile(dir);
            mfmt.timestamp = 1500000000000L;
            SendCommandJob del = new SendCommandJob();
            del.source = RemoteEntry.create(site, "/met/");
            del.command = "del /met/x.txt";
            insert(one, folder, mfmt, del);
            runAll();
            FileSystemConnection fs = (FileSystemConnection) client;
            for (String f : List.of("/met/a.txt", "/met/d/b.txt", "/met/d/c.txt")) {
                java.util.Map<String, String> md = fs.getBlobMetadata(f).getUserMetadata();
                assertEquals(f.contains("/d/") ? "blue" : "red", md.get("colour"), f);
                assertFalse(md.containsKey("etag"), "only the figures of the object: " + md);
            }
            assertEquals(1500000000000L, dir.lastModified());
            assertEquals(List.of("a.txt", "d"), names(client.listFiles("/met")));
            assertTrue(panes.get(1).getText().contains("OK"));

            // no storage client sets a modification time or runs other commands
            MfmtJob remote = new MfmtJob();
            remote.source = RemoteEntry.create(site, "/met/a.txt");
            SendCommandJob stat = new SendCommandJob();
            stat.source = del.source;
            stat.command = "stat /met/a.txt";
            insert(remote, stat);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> remote.status == TransferJob.STATUS_FAIL && stat.status == TransferJob.STATUS_FAIL);
            assertEquals("Operation is not available", remote.errorMessage);
            assertEquals("Operation not supported.", stat.errorMessage);
        }
    }

    @Test
    void overwriteRulesOfTheItemTheSiteAndGlobal() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 rules");
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/rul", null);
            QueueFile data = StubProcess.file(3000);
            File out = Files.createTempDirectory("rules").toFile();
            // the site's rules, copied from the global ones (smaller Resume, same Skip), but larger Rename, not Overwrite;
            // the last item's own mode: Overwrite; the rules are the saved site's, also for a session copy made before
            SiteInfo session = site.copy();
            site.useGlobal = false;
            site.fileExistMatrix[2][0] = AppContext.FILE_EXIST_RENAME;
            String[] names = {"resume", "skip", "rename.bin", "own"};
            int[] sizes = {1000, 3000, 4000, 4000};
            for (int i = 0; i < 4; i++) {
                client.upload(data, "/rul/" + names[i], false, new TransferOptions());
                Files.write(new File(out, names[i]).toPath(), new byte[sizes[i]]);
                enqueue(RemoteEntry.create(RemoteEntry.FILE, session, "/rul/" + names[i], 3000, null), QueueFile.fromFile(out));
            }
            panel.queue.items.get(3).overwriteMode = 1;
            runAll();
            byte[] resumed = bytes(data);
            Arrays.fill(resumed, 0, 1000, (byte) 0);
            assertArrayEquals(resumed, Files.readAllBytes(new File(out, "resume").toPath()));
            assertArrayEquals(new byte[3000], Files.readAllBytes(new File(out, "skip").toPath()));
            assertArrayEquals(new byte[4000], Files.readAllBytes(new File(out, "rename.bin").toPath()));
            assertArrayEquals(bytes(data), Files.readAllBytes(new File(out, "rename (2).bin").toPath()));
            assertArrayEquals(bytes(data), Files.readAllBytes(new File(out, "own").toPath()));
        }
    }

    /** Answers the file-exists question: scope 0 this file, 1 the site, 2 all sites. */
    static void answer(String choice, int scope) throws Exception {
        Window[] d = new Window[1];
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && !SwingFind.all(w, JOptionPane.class).isEmpty() && (d[0] = w) != null));
        SwingUtilities.invokeAndWait(() -> {
            SwingFind.first(d[0], JComboBox.class).setSelectedIndex(scope);
            SwingFind.button(d[0], JButton.class, choice).doClick();
        });
    }

    static int questions() {
        return (int) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && !SwingFind.all(w, JOptionPane.class).isEmpty()).count();
    }

    @Test
    void askKeptForTheSessionUntilTheSessionCacheIsCleared() throws Exception {
        try (StubProcess server = new StubProcess("S3Server")) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 ask");
            AppContext.getInstance().sites.put(site.getKey(), site); // a site of this session, as the remote pane connects it
            CopyTarget client = AbstractStorageProvider.openConnection(site, null);
            client.makeDirectory("/ask", null);
            site.useGlobal = false;
            site.fileExistMatrix[1][1] = 4;
            QueueFile x = StubProcess.file(100), zeros = QueueFile.fromFile(File.createTempFile("zeros", ".bin"));
            Files.write(zeros.getFile().toPath(), new byte[100]);
            for (String n : List.of("/ask/x", "/ask/y", "/ask/z")) client.upload(zeros, n, false, new TransferOptions());
            // three workers, one question at a time: the others find the answer kept for the site
            threads(3);
            insert(job((short) 0, x, RemoteEntry.create(site, "/ask/x")), job((short) 0, x, RemoteEntry.create(site, "/ask/y")),
                    job((short) 0, x, RemoteEntry.create(site, "/ask/z")));
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> questions() == 1);
            Thread.sleep(1500);
            assertEquals(1, QueueController.onEdt(() -> questions()));
            answer("Skip", 1);
            waitFor(() -> panel.queue.items.isEmpty());
            threads(1);
            assertEquals(0, QueueController.onEdt(() -> questions()));
            assertArrayEquals(new byte[100], get(server, "/ask/y"), "the kept answer skipped y without asking");
            assertArrayEquals(new byte[100], get(server, "/ask/z"));
            ClearSessionCacheDialog.clearCaches(false, true, false);
            insert(job((short) 0, x, RemoteEntry.create(site, "/ask/y")));
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            answer("Overwrite", 0);
            waitFor(() -> panel.queue.items.isEmpty());
            assertArrayEquals(bytes(x), get(server, "/ask/y"));
        }
    }

    @Test
    void threadMapSpeedFiguresAndThreadLogTabs() throws Exception {
        try (StubProcess server = new StubProcess("S3Server"); ServerSocket silent = new ServerSocket(0)) {
            SiteInfo site = site(server, SiteInfo.S3, "s3 figures");
            AbstractStorageProvider.openConnection(site, null).makeDirectory("/fig", null);
            SwingUtilities.invokeAndWait(() -> actions.threadPanel.updateThreadTabs());
            QueueStatistics stats = AppContext.getInstance().statistics;
            long before = stats.bytes;
            TransferJob up = job((short) 0, StubProcess.file(300000), RemoteEntry.create(site, "/fig/up.bin"));
            insert(up);
            runAll();
            WordListPanel map = AppContext.getInstance().wordPanel;
            waitFor(() -> stats.bytes >= before + 300000 && stats.speed > 0 && map.items.isEmpty());
            waitFor(() -> actions.threadPanel.panes.get(up.threadIndex + 1).getText().contains("Done: " + up.getDescription()));

            // a running item is drawn in the thread map and named in its thread's tab
            SiteInfo hang = StubProcess.site(SiteInfo.S3, "127.0.0.1:" + silent.getLocalPort(), "a", "b");
            hang.setName("hang");
            TransferJob held = job((short) 0, StubProcess.file(10), RemoteEntry.create(hang, "/bkt/h"));
            insert(held);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> map.items.size() == 1);
            ThreadItem item = (ThreadItem) map.items.get(0);
            assertEquals(held.threadIndex, item.threadIndex);
            assertTrue(item.tooltip.startsWith(held.getDescription()), item.tooltip);
            assertEquals(item.tooltip, actions.threadPanel.tabbedPane.getToolTipTextAt(item.threadIndex + 1));
            SwingUtilities.invokeAndWait(() -> panel.abortQueue());
            waitFor(() -> map.items.isEmpty());
        } finally {
            threads(1);
        }
    }

    @Test
    void runningDownloadShowsSpeedRemainingAndElapsedTime() throws Exception {
        java.util.concurrent.Semaphore done = new java.util.concurrent.Semaphore(0);
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> { // the bucket exists; its object sends 100 kB of its 4 MB, then holds
            boolean get = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/bkt/slow.bin");
            ex.getResponseHeaders().add("Last-Modified", "Fri, 01 Jan 2021 00:00:00 GMT");
            ex.sendResponseHeaders(200, get ? 4 << 20 : -1);
            ex.getResponseBody().write(new byte[get ? 100000 : 0]);
            ex.getResponseBody().flush();
            if (get) done.acquireUninterruptibly();
            ex.close();
        });
        slow.start();
        try {
            SiteInfo site = StubProcess.site(SiteInfo.S3, "127.0.0.1:" + slow.getAddress().getPort(), "a", "b");
            site.setName("slow");
            TransferJob held = job((short) 0, RemoteEntry.create(RemoteEntry.FILE, site, "/bkt/slow.bin", 4 << 20, null), QueueFile.fromFile(StubProcess.temp()));
            insert(held);
            SwingUtilities.invokeAndWait(() -> panel.startQueue());
            waitFor(() -> held.bytesTransferred > 0);
            String[] cells = QueueController.onEdt(() -> java.util.stream.IntStream.of(5, 6, 7).mapToObj(c -> ((javax.swing.JLabel) panel.queueTable
                    .prepareRenderer(panel.queueTable.getCellRenderer(0, c), 0, c)).getText()).toArray(String[]::new));
            assertTrue(cells[0].endsWith("/s") && cells[1].contains(":") && cells[2].contains(":"), Arrays.toString(cells));
        } finally {
            done.release();
            slow.stop(0);
        }
    }
}
