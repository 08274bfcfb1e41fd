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
        assertEquals("[/box/dir:2]", names(client.listFiles("/box")));
        assertEquals("[/box/dir/small file.txt:1]", names(client.listFiles("/box/dir")));
        File local = StubProcess.temp();
        client.cancelTransfer();
        assertNotNull(client.download(local.getPath(), "/box/dir/small file.txt", null));
        assertArrayEquals(Files.readAllBytes(small.getFile().toPath()), Files.readAllBytes(local.toPath()));
        client.cancelTransfer(); // a cancelled transfer leaves the next listing whole
        assertEquals("[/box/dir/small file.txt:1]", names(client.listFiles("/box/dir")));
        assertEquals(1000L, client.getFileSize("/box/dir/small file.txt"));

        client.renameFile("/box/dir/small file.txt", "/box/dir/renamed.txt");
        assertEquals("[/box/dir/renamed.txt:1]", names(client.listFiles("/box/dir")));

        client.updateBlobMetadata("/box/dir/renamed.txt", userMetadata("colour", "blue"));
        assertEquals("blue", client.getBlobMetadata("/box/dir/renamed.txt").getUserMetadata().get("colour"));
        client.updateContainerMetadata("/box", userMetadata("owner", "ann"));
        assertEquals("ann", client.getContainerMetadata("/box").getUserMetadata().get("owner"));
        assertThrows(RemoteException.class, () -> client.updateBlobMetadata("/box/dir/renamed.txt", userMetadata("bad name", "x")));

        client.deleteFile("/box/dir/renamed.txt");
        client.removeDirectory("/box/dir");
        assertEquals("[]", names(client.listFiles("/box")));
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
