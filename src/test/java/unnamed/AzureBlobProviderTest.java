package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.junit.jupiter.api.Test;

class AzureBlobProviderTest {

    static String names(RemoteEntry[] entries) {
        return Arrays.toString(Arrays.stream(entries).map(e -> e.getPath() + ":" + e.getType()).sorted().toArray());
    }

    static StorageMetadata userMetadata(String key, String value) {
        Map<String, String> md = new HashMap<String, String>();
        md.put(key, value);
        return new StorageMetadataImpl(StorageType.BLOB, null, null, null, null, null, null, null, md, null);
    }

    /** Runs the jobs of a blob-store site against a stand-in; shared by the Azure and Swift tests. */
    static void siteJobs(SiteInfo site) throws Exception {
        BlobStoreClient client = (BlobStoreClient) AbstractStorageProvider.openConnection(site, null);
        assertTrue(client.isConnected());
        assertEquals("[]", names(client.listFiles("/")));
        client.makeDirectory("/box", null);
        client.makeDirectory("/box/dir", null);
        client.makeDirectory("/spare", null);
        assertEquals("[box:2, spare:2]", names(client.listFiles("/")));

        QueueFile small = StubProcess.file(1000);
        client.upload(small, "/box/dir/small file.txt", false, new TransferOptions());
        QueueFile big = StubProcess.file((20 << 20) + 123);
        long partSize = 1 << 20;
        MultipartHandle handle = client.startMultipartUpload(big, "/box/big.bin", new TransferOptions(), partSize);
        handle.plan = new MultipartPlan();
        handle.plan.totalLength = big.getLength();
        handle.plan.partSize = partSize;
        int parts = AbstractStorageProvider.getPartCount(big.getLength(), partSize);
        for (int i = 0; i < parts; i++) {
            assertNotNull(client.uploadPart(handle, big, i, partSize).etag);
        }
        assertNotNull(client.completeMultipartUpload(handle, big.getLength(), null));

        // Swift keeps the parts of a large object under "big.bin/" in the same container
        assertTrue(names(client.listFiles("/box")).matches("\\[/box/big.bin:1, (/box/big.bin:2, )?/box/dir:2]"));
        assertEquals("[/box/dir/small file.txt:1]", names(client.listFiles("/box/dir")));
        CopyTarget fresh = AbstractStorageProvider.openConnection(site, null); // asks for the container's access while it reads
        for (String[] c : new String[][] { { "/box/big.bin", big.getPath() }, { "/box/dir/small file.txt", small.getPath() } }) {
            File local = StubProcess.temp();
            assertNotNull(fresh.download(local.getPath(), c[0], new DownloadOptions()));
            assertArrayEquals(Files.readAllBytes(new File(c[1]).toPath()), Files.readAllBytes(local.toPath()));
        }
        assertEquals(big.getLength(), client.getFileSize("/box/big.bin"));

        client.renameFile("/box/dir/small file.txt", "/box/dir/renamed.txt");
        assertEquals("[/box/dir/renamed.txt:1]", names(client.listFiles("/box/dir")));

        client.updateBlobMetadata("/box/dir/renamed.txt", userMetadata("colour", "blue"));
        assertEquals("blue", client.getBlobMetadata("/box/dir/renamed.txt").getUserMetadata().get("colour"));
        client.updateContainerMetadata("/box", userMetadata("owner", "ann"));
        assertEquals("ann", client.getContainerMetadata("/box").getUserMetadata().get("owner"));
        assertThrows(RemoteException.class, () -> client.updateBlobMetadata("/box/big.bin", userMetadata("bad name", "x")));

        client.deleteFile("/box/big.bin");
        client.deleteFile("/box/dir/renamed.txt");
        client.removeDirectory("/box/dir");
        assertFalse(names(client.listFiles("/box")).matches(".*(big.bin:1|dir).*"));
        client.removeDirectory("/spare");
        assertEquals("[box:2]", names(client.listFiles("/")));

        RemoteException missing = assertThrows(RemoteException.class, () -> client.listFiles("/nobox"));
        assertTrue(missing.getMessage().contains("not found"), missing.getMessage());
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    void azureSiteJobs() throws Exception {
        try (StubProcess server = new StubProcess("AzureBlobServer", "devaccount")) {
            System.setProperty("azureblob.endpoint", "http://127.0.0.1:" + server.port + "/devaccount");
            siteJobs(StubProcess.site(SiteInfo.AZURE, "", "devaccount", "c2VjcmV0"));
        }
    }
}
