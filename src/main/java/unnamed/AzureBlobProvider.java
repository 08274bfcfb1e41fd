/*
 * Connects the shared jclouds blob store client to Azure Blob Storage and handles Azure-specific
 * metadata and container details. The context is built with a fixed API version. Each metadata
 * operation first checks that the connection is established, then normalizes the path and splits
 * it into a container name and an object key. It then logs the request and calls the Azure client
 * unwrapped from the context. Any exception, including a failed precondition, goes to handleError,
 * and setPermissions always throws.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.jclouds.ContextBuilder;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.ContainerProperties;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

public final class AzureBlobProvider extends BlobStoreClient {
    public AzureBlobProvider() {
        super("azureblob");
    }

    @Override
    protected final BlobStoreContext createContext(String identity, String credential) {
        Properties properties = new Properties();
        // Overrides the API version string that jclouds sends with every request made through this
        // context.
        properties.setProperty("jclouds.api-version", "2016-05-31");
        return ContextBuilder.newBuilder(this.provider).credentials(identity, credential).overrides(properties).buildView(BlobStoreContext.class);
    }

    // Replaces hyphens in metadata keys with underscores, keeping the entry order.
    @Override
    protected final void applyUserMetadata(Map<String, String> metadata) {
        // Validation runs before the rewrite, so it checks the keys exactly as the caller supplied
        // them.
        validateMetadata(metadata);
        // The caller's map is rewritten in place, so a snapshot is needed before clearing it;
        // LinkedHashMap keeps the iteration order of that snapshot.
        Map<String, String> original = new LinkedHashMap();
        original.putAll(metadata);
        metadata.clear();
        Iterator it = original.entrySet().iterator();

        while(it.hasNext()) {
            Entry<String, String> entry = (Entry)it.next();
            // For example "content-type" becomes "content_type". If both "a-b" and "a_b" are
            // present, the entry that comes later in iteration overwrites the earlier one.
            metadata.put(entry.getKey().replaceAll("-", "_"), entry.getValue());
        }

    }

    @Override
    public final StorageMetadata getContainerMetadata(String directory) throws RemoteException, IOException {
        this.checkEstablished(true);

        try {
            directory = normalizePath(directory);
            String containerName = getContainerName(directory);
            this.logOperation("GET container metadata: " + containerName, true);
            // A null name or an unavailable container throws IllegalArgumentException, which the
            // catch below sends to handleError.
            Preconditions.checkArgument(containerName != null && this.isContainerAvailable(containerName), "Container is not available");
            AzureBlobClient client = this.context.unwrapApi(AzureBlobClient.class);
            ContainerProperties properties = client.getContainerProperties(containerName);
            StorageType type = StorageType.CONTAINER;
            // The location id is the container's URL, and the location metadata is the container
            // metadata converted by FileTransfers.
            LocationImpl container = new LocationImpl(LocationScope.REGION, properties.getUrl().toString(), "", null, new ArrayList(), FileTransfers.convertMetadata(properties.getMetadata()));
            // The provider id is the name parsed from the path, while the name, URI and ETag come
            // from the properties the server returned.
            StorageMetadata metadata = new StorageMetadataImpl(type, properties.getName(), containerName, container, properties.getUrl(), properties.getETag(), null, null, properties.getMetadata(), null);
            this.logOperation("Succeeded", false);
            return metadata;
        } catch (Exception e) {
            this.handleError(e);
        }

        // Reached only when handleError returns without throwing.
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
            AzureBlobClient client = this.context.unwrapApi(AzureBlobClient.class);
            // Blob updates are checked by checkMetadata before being sent; container updates below
            // skip this check.
            this.checkMetadata(metadata);
            client.setBlobMetadata(containerName, objectKey, metadata.getUserMetadata());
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
            // The path must name only a container; a path that also resolves to an object key is
            // rejected.
            Preconditions.checkArgument(objectKey == null, "Object key should be empty");
            AzureBlobClient client = this.context.unwrapApi(AzureBlobClient.class);
            client.setResourceMetadata(containerName, metadata.getUserMetadata());
            this.logOperation("Succeeded", false);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    @Override
    public final void setPermissions(String path, FileAttributes attrs) throws IOException, RemoteException {
        // Always throws, so callers cannot change permissions through this provider.
        throw new RemoteException("Operation not supported yet");
    }
}
