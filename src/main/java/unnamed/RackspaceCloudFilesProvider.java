package unnamed;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

public final class RackspaceCloudFilesProvider extends BlobStoreClient {
    private Properties properties = null;

    public RackspaceCloudFilesProvider() {
        super("rackspace-cloudfiles-us");
    }

    @Override
    public final void configure(SiteInfo si) throws IOException, RemoteException {
        super.configure(si);
        if (this.properties == null) {
            this.properties = new Properties();

            try {
                this.properties.load(new StringReader(this.source.settings));
            } catch (IOException e) {
                log.warn("Failed to load property for SWIFT", e);
            }

            this.containerName = this.getSetting("provider");
        }

    }

    private String getSetting(String key) {
        String value;
        if ("provider".equals(key)) {
            value = properties.getProperty("provider", "rackspace-cloudfiles-us");
            return value;
        } else if ("jclouds.region".equals(key)) {
            value = "IAD";
            if (this.containerName.equals("rackspace-cloudfiles-us")) {
                value = "IAD";
            } else if (this.containerName.equals("rackspace-cloudfiles-uk")) {
                value = "LON";
            }

            return this.properties.getProperty("jclouds.region", value);
        } else {
            return this.properties.getProperty(key);
        }
    }

    @Override
    protected final BlobStoreContext createContext(String accessKey, String secretKey) {
        return (BlobStoreContext) ContextBuilder.newBuilder(this.containerName).credentials(accessKey, secretKey).buildView(ProviderContext.class);
    }

    @Override
    public final void connect() throws IOException, RemoteException {
        this.setBusy(false);
        String username = this.source.getUsername();
        String apiKey = this.source.getApiKey();

        try {
            this.context = this.createContext(username, apiKey);
            ((ProviderContext) this.context).initialize();
            this.blobStore = ((ProviderContext) this.context).getBlobStore(this.getSetting("jclouds.region"));
            this.changeDirectory("/");
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public final FileAttributes getPermission(String path) throws IOException, RemoteException {
        return null;
    }

    @Override
    public final StorageMetadata getContainerMetadata(String directory) throws RemoteException, IOException {
        this.setBusy(true);

        try {
            directory = normalizePath(directory);
            String containerName = resolveContainer(directory);
            this.logStatus("GET container metadata: " + containerName, true);
            Preconditions.checkArgument(containerName != null && this.isContainerAvailable(containerName), "Container is not available");
            ContainerClient client = (ContainerClient) this.context.unwrapApi(ContainerClient.class);
            this.getSetting("jclouds.region");
            ContainerQuery.ContainerListing containerListing = client.listContainer();
            ContainerInfo properties = containerListing.getContainer();
            StorageType type = StorageType.CONTAINER;
            LocationImpl container = new LocationImpl(LocationScope.REGION, properties.getValue(), "", null, new ArrayList(), FileTransfers.convertMetadata(properties.getMetadata()));
            StorageMetadata metadata = new StorageMetadataImpl(type, properties.getValue(), properties.getValue(), container, URI.create(properties.getValue()), properties.getValue(), null, null, properties.getMetadata(), null);
            this.logStatus("Succeeded", false);
            return metadata;
        } catch (Exception e) {
            this.handleError(e);
        }

        return null;
    }

    @Override
    public final void updateBlobMetadata(String path, StorageMetadata metadata) throws IOException, RemoteException {
        this.setBusy(true);

        try {
            path = normalizePath(path);
            this.logStatus("UPDATE Metadata: " + path, true);
            String containerName = resolveContainer(path);
            Preconditions.checkArgument(containerName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            Preconditions.checkArgument(objectKey != null, "Object key is not available");
            this.context.unwrapApi(ContainerClient.class);
            this.getSetting("jclouds.region");
            metadata.getUserMetadata();
            this.logStatus("Succeeded", false);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    @Override
    public final void updateContainerMetadata(String path, StorageMetadata metadata) throws RemoteException, IOException {
        this.setBusy(true);

        try {
            path = normalizePath(path);
            this.logStatus("UPDATE Metadata: " + path, true);
            String containerName = resolveContainer(path);
            Preconditions.checkArgument(containerName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            Preconditions.checkArgument(objectKey == null, "Object key should be empty");
            this.context.unwrapApi(ContainerClient.class);
            this.getSetting("jclouds.region");
            this.checkMetadata(metadata);
            metadata.getUserMetadata();
            this.logStatus("Succeeded", false);
        } catch (Exception e) {
            this.handleError(e);
        }

    }
}
