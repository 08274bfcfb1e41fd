package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.MutableBlobMetadata;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.internal.MutableBlobMetadataImpl;
import org.jclouds.io.MutableContentMetadata;

/**
 * Applies user metadata and content headers to an object, a container, or to the objects of a folder, through the
 * connection of a MetadataCallback (which must be a FileSystemConnection).
 */
public class MetadataVisitor {
    private final Map<String, String> metadata;
    private final Map<String, String> customHeaders;
    private final MetadataStore store;
    private final boolean replaceAll;
    private final boolean recursive;

    /**
     * @param replaceAll the new user metadata replaces the old instead of being merged into it
     * @param recursive folders are walked into
     */
    public MetadataVisitor(Map<String, String> metadata, Map<String, String> customHeaders, MetadataStore store,
                           boolean replaceAll, boolean recursive) {
        this.metadata = metadata;
        this.customHeaders = customHeaders;
        this.store = store;
        this.replaceAll = replaceAll;
        this.recursive = recursive;
    }

    public void traverse(QueueFile file, MetadataCallback callback) throws RemoteException, IOException {
        if (!(callback.client instanceof FileSystemConnection)) {
            throw new RemoteException("Metadata cannot be changed on this site");
        }
        boolean container = AbstractStorageProvider.getObjectKey(file.getPath()) == null;
        if (file.isDirectory() && !container) {
            if (!recursive) return;
            try {
                for (RemoteEntry child : callback.client.listFiles(file.getPath())) {
                    traverse(child, callback);
                }
            } catch (ParseException e) {
                throw new RemoteException(e.getMessage());
            }
            return;
        }
        FileSystemConnection conn = (FileSystemConnection) callback.client;
        StorageMetadata old = container ? conn.getContainerMetadata(file.getPath()) : conn.getBlobMetadata(file.getPath());
        MutableBlobMetadata md = (old instanceof BlobMetadata) ? new MutableBlobMetadataImpl((BlobMetadata) old) : new MutableBlobMetadataImpl();
        Map<String, String> user = new HashMap<String, String>();
        if (!replaceAll && old != null && old.getUserMetadata() != null) user.putAll(old.getUserMetadata());
        user.keySet().removeAll(java.util.List.of("ETag", "Content-Length")); // figures getBlobMetadata adds, not metadata
        user.putAll(metadata);
        md.setUserMetadata(user);
        MutableContentMetadata content = md.getContentMetadata();
        for (Map.Entry<String, String> h : customHeaders.entrySet()) {
            String name = h.getKey().toLowerCase();
            if (name.equals("content-type")) content.setContentType(h.getValue());
            else if (name.equals("cache-control")) content.setCacheControl(h.getValue());
            else if (name.equals("content-disposition")) content.setContentDisposition(h.getValue());
            else if (name.equals("content-encoding")) content.setContentEncoding(h.getValue());
            else if (name.equals("content-language")) content.setContentLanguage(h.getValue());
            else user.put(h.getKey(), h.getValue());
        }
        if (container) conn.updateContainerMetadata(file.getPath(), md);
        else conn.updateBlobMetadata(file.getPath(), md);
        store.add(file.getPath());
    }
}
