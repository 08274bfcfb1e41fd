package unnamed;

import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.ContainerAccess;

/**
 * Public or private access of a container or of a blob.
 */
public class BlobPermission extends FileAttributes {
    public ContainerAccess containerAccess;
    public BlobAccess blobAccess;

    public BlobPermission(ContainerAccess containerAccess) {
        this.containerAccess = containerAccess;
    }

    public BlobPermission(BlobAccess blobAccess) {
        this.blobAccess = blobAccess;
    }
}
