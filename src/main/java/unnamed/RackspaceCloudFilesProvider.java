/*
 * Drives OpenStack Swift storage through the Rackspace Cloud Files jclouds providers. The first
 * setSite loads the site's property text once, and those properties choose the provider id and
 * region. connect builds a region-scoped context and makes an account request as a probe, then
 * takes the blob store for the configured region. Container and object metadata calls go through
 * the SwiftApi pulled from the context, scoped to the same region. Failures are routed to
 * handleError, except in connect, which rethrows them as RemoteException.
 */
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
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.blobstore.RegionScopedBlobStoreContext;
import org.jclouds.openstack.swift.v1.domain.Container;
import org.jclouds.openstack.swift.v1.features.ContainerApi;
import org.jclouds.rest.ApiContext;

public final class RackspaceCloudFilesProvider extends BlobStoreClient {
    /**
     * Stays null until the first setSite; later setSite calls keep the properties that were first
     * loaded.
     */
    private Properties properties = null;

    public RackspaceCloudFilesProvider() {
        super("rackspace-cloudfiles-us");
    }

    @Override
    public final void setSite(SiteInfo si) throws IOException, RemoteException {
        super.setSite(si);
        if (this.properties == null) {
            this.properties = new Properties();

            try {
                this.properties.load(new StringReader(this.siteInfo.properties));
            } catch (IOException e) {
                // If loading fails, the properties may be empty or only partly filled, and
                // getSetting falls back to its defaults.
                log.warn("Failed to load property for SWIFT", e);
            }

            // A "provider" property replaces the id passed to the constructor; otherwise the US id
            // is kept.
            this.provider = this.getSetting("provider");
        }

    }

    /**
     * Needs properties to be non-null, so setSite must run before this method.
     */
    private String getSetting(String key) {
        String value;
        if ("provider".equals(key)) {
            value = properties.getProperty("provider", "rackspace-cloudfiles-us");
            return value;
        } else if ("jclouds.region".equals(key)) {
            // An explicit "jclouds.region" property always wins. Otherwise
            // "rackspace-cloudfiles-uk" gives "LON", and every other provider id gives "IAD".
            value = "IAD";
            if (this.provider.equals("rackspace-cloudfiles-us")) {
                value = "IAD";
            } else if (this.provider.equals("rackspace-cloudfiles-uk")) {
                value = "LON";
            }

            return this.properties.getProperty("jclouds.region", value);
        } else {
            return this.properties.getProperty(key);
        }
    }

    @Override
    protected final BlobStoreContext createContext(String accessKey, String secretKey) {
        // Unlike the Azure context, no property overrides are applied here.
        return ContextBuilder.newBuilder(this.provider).credentials(accessKey, secretKey).buildView(RegionScopedBlobStoreContext.class);
    }

    // The Swift api of any Swift provider (CloudFilesApi extends SwiftApi).
    private SwiftApi swiftApi() {
        return (SwiftApi) ((ApiContext<?>) this.context.unwrap()).getApi();
    }

    @Override
    public final void connect() throws IOException, RemoteException {
        this.checkEstablished(false);
        String username = this.siteInfo.getUser();
        String apiKey = this.siteInfo.getPassword();

        try {
            this.context = this.createContext(username, apiKey);
            // A cheap account request checks the credentials and region before the blob store is
            // taken, so a bad login fails here.
            this.swiftApi().getAccountApi(this.getSetting("jclouds.region")).get();
            this.blobStore = ((RegionScopedBlobStoreContext) this.context).getBlobStore(this.getSetting("jclouds.region"));
            // Runs only after blobStore is set, so the working directory can be resolved against
            // the new connection.
            this.changeDirectory("/");
        } catch (Exception e) {
            // Every failure, whether in the probe, the blob store lookup or changeDirectory,
            // becomes a RemoteException carrying the server message.
            throw new RemoteException(serverMessage(e));
        }
    }

    @Override
    public final FileAttributes getPermissions(String path) throws IOException, RemoteException {
        // No permission information is available, so callers get null.
        return null;
    }

    @Override
    public final StorageMetadata getContainerMetadata(String directory) throws RemoteException, IOException {
        this.checkEstablished(true);

        try {
            directory = normalizePath(directory);
            String containerName = getContainerName(directory);
            this.logOperation("GET container metadata: " + containerName, true);
            Preconditions.checkArgument(containerName != null && this.isContainerAvailable(containerName), "Container is not available");
            SwiftApi client = this.swiftApi();
            ContainerApi containerApi = client.getContainerApi(this.getSetting("jclouds.region"));
            Container properties = containerApi.get(containerName);
            StorageType type = StorageType.CONTAINER;
            // A Swift container carries no URL here, so its name serves as the location id.
            LocationImpl container = new LocationImpl(LocationScope.REGION, properties.getName(), "", null, new ArrayList(), FileTransfers.convertMetadata(properties.getMetadata()));
            // The name fills the name, the provider id, the URI path and the ETag. For example,
            // container "docs" gives the relative URI "docs".
            StorageMetadata metadata = new StorageMetadataImpl(type, properties.getName(), properties.getName(), container, new URI(null, null, properties.getName(), null), properties.getName(), null, null, properties.getMetadata(), null);
            this.logOperation("Succeeded", false);
            return metadata;
        } catch (Exception e) {
            this.handleError(e);
        }

        return null;
    }

    @Override
    public final void updateBlobMetadata(String path, StorageMetadata metadata) throws IOException, RemoteException {
        this.checkEstablished(true);

        try {
            path = normalizePath(path);
            this.logOperation("UPDATE Metadata: " + path, true);
            String containerName = getContainerName(path);
            Preconditions.checkArgument(containerName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            Preconditions.checkArgument(objectKey != null, "Object key is not available");
            SwiftApi client = this.swiftApi();
            // Object metadata is updated through the object API for this container in the
            // configured region.
            client.getObjectApi(this.getSetting("jclouds.region"), containerName)
                    .updateMetadata(objectKey, metadata.getUserMetadata());
            this.logOperation("Succeeded", false);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    @Override
    public final void updateContainerMetadata(String path, StorageMetadata metadata) throws RemoteException, IOException {
        this.checkEstablished(true);

        try {
            path = normalizePath(path);
            this.logOperation("UPDATE Metadata: " + path, true);
            String containerName = getContainerName(path);
            Preconditions.checkArgument(containerName != null, "Container is not available");
            String objectKey = getObjectKey(path);
            Preconditions.checkArgument(objectKey == null, "Object key should be empty");
            SwiftApi client = this.swiftApi();
            // Container updates are checked by checkMetadata here before being sent, whereas
            // updateBlobMetadata sends without this check.
            this.checkMetadata(metadata);
            client.getContainerApi(this.getSetting("jclouds.region"))
                    .updateMetadata(containerName, metadata.getUserMetadata());
            this.logOperation("Succeeded", false);
        } catch (Exception e) {
            this.handleError(e);
        }

    }
}
