package unnamed;

import java.util.List;

import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.options.PutOptions;

/**
 * A running multipart upload: its id, container (vault) and key, and what its parts need.
 */
public class MultipartHandle {

    /** Reads the SHA-256 hashes (hex) of the 1 MiB chunks of one part. */
    public interface PartReader {
        List<String> readPart(int partNumber, boolean recompute, TransferCallback callback) throws Exception;
    }

    public final String id;
    public final String containerName;
    public final String blobName;
    public BlobMetadata metadata;
    public PutOptions putOptions = PutOptions.NONE;
    public MultipartPlan plan;
    public PartReader partReader;

    public MultipartHandle(String id, String containerName, String blobName) {
        this.id = id;
        this.containerName = containerName;
        this.blobName = blobName;
    }
}
