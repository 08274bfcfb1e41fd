package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.glacier.model.JobParameters;

class GlacierBlobStoreTest {

    /** Runs a retrieval job and downloads its output to a new local file. */
    static File retrieve(GlacierBlobStore client, String path, JobParameters job) throws Exception {
        DownloadOptions options = new DownloadOptions();
        options.jobId = client.initiateJob(AbstractStorageProvider.getContainerName(path), job);
        File local = StubProcess.temp();
        assertNotNull(client.download(local.getPath(), path, options));
        return local;
    }

    @Test
    void glacierSiteJobs() throws Exception {
        try (StubProcess server = new StubProcess("GlacierServer", "0")) {
            SiteInfo site = StubProcess.site(SiteInfo.GLACIER, "127.0.0.1:" + server.port, "AKIDEXAMPLE", "secret");
            GlacierBlobStore client = (GlacierBlobStore) AbstractStorageProvider.openConnection(site, null);
            assertEquals("[]", AzureBlobProviderTest.names(client.listFiles("/")));
            client.makeDirectory("/vault", null);
            assertEquals("[vault:2]", AzureBlobProviderTest.names(client.listFiles("/")));
            client.makeDirectory("/vault/dir", null);

            QueueFile small = StubProcess.file(1000);
            TransferOptions options = new TransferOptions();
            options.file = small;
            String smallId = client.upload(small, "/vault/dir/small.txt", false, options).archiveId;
            assertNotNull(smallId);

            QueueFile big = StubProcess.file((5 << 19) + 123);
            options.file = big;
            String bigId = client.upload(big, "/vault/big.bin", false, options).archiveId;
            String bigHash;
            try (java.io.InputStream in = big.openStream()) {
                bigHash = CsvParser.treeHash(in, null);
            }
            assertNotNull(bigId);

            // the listing of a vault is the local inventory: fill it from an inventory retrieval
            File csv = retrieve(client, "/vault", new JobParameters().withType("inventory-retrieval").withFormat("CSV"));
            assertTrue(ArchiveLister.getInstance().loadSnapshot(site, site.getEndpoint(), "vault", csv));
            assertEquals("[/vault/big.bin:1, /vault/dir:2]", AzureBlobProviderTest.names(client.listFiles("/vault")));
            assertEquals("[/vault/dir/small.txt:1]", AzureBlobProviderTest.names(client.listFiles("/vault/dir")));
            assertEquals(bigHash, client.getBlobMetadata("/vault/big.bin").getETag());
            assertTrue(client.getBlobMetadata("/vault/dir/small.txt").getUserMetadata().containsKey("lastModified"));
            assertNotNull(client.getContainerMetadata("/vault").getCreationDate());

            File local = retrieve(client, "/vault/big.bin", new JobParameters().withType("archive-retrieval").withArchiveId(bigId));
            assertArrayEquals(Files.readAllBytes(big.getFile().toPath()), Files.readAllBytes(local.toPath()));

            RemoteException rename = assertThrows(RemoteException.class, () -> client.renameFile("/vault/big.bin", "/vault/b.bin"));
            assertEquals("Rename is not supported.", rename.getMessage());

            client.deleteFile("/vault/dir/small.txt");
            client.deleteFile("/vault/big.bin");
            client.removeDirectory("/vault/dir");
            client.removeDirectory("/vault");
            assertEquals("[]", AzureBlobProviderTest.names(client.listFiles("/")));

            RemoteException missing = assertThrows(RemoteException.class, () -> client.removeDirectory("/novault"));
            assertTrue(missing.getMessage().contains("Vault not found for ARN"), missing.getMessage());
            assertThrows(RemoteException.class, () -> client.listNames("/novault", false));
            client.disconnect();
            assertFalse(client.isConnected());
        }
    }
}
