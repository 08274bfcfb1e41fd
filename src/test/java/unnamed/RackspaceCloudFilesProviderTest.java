package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RackspaceCloudFilesProviderTest {

    @Test
    void swiftSiteJobsAndKeystoneLogin() throws Exception {
        try (StubProcess server = new StubProcess("SwiftServer", "ann", "key-123")) {
            System.setProperty("rackspace-cloudfiles-us.endpoint", "http://127.0.0.1:" + server.port + "/v2.0/");
            AzureBlobProviderTest.siteJobs(StubProcess.site(SiteInfo.SWIFT, "", "ann", "key-123"));
            BlobStoreClient client = (BlobStoreClient) AbstractStorageProvider.openConnection(StubProcess.site(SiteInfo.SWIFT, "", "ann", "key-123"), null);
            client.makeDirectory("/my box", null);
            assertEquals("my box", client.getContainerMetadata("/my box").getName());

            RemoteException refused = assertThrows(RemoteException.class,
                    () -> AbstractStorageProvider.openConnection(StubProcess.site(SiteInfo.SWIFT, "", "ann", "wrong"), null));
            // jclouds keeps only the status line of the token service's refusal
            assertTrue(refused.getMessage().matches(".*/v2.0/tokens.*401 Unauthorized.*"), refused.getMessage());
        }
    }
}
