package unnamed;

import java.io.IOException;

/**
 * Transfer control of a storage client: the multipart upload steps.
 */
public interface TransferControl {
    MultipartHandle prepareUploadHandle(String id, QueueFile source);

    MultipartHandle startMultipartUpload(QueueFile source, String target, TransferOptions options, long partSize) throws IOException, RemoteException;

    PartResult uploadPart(MultipartHandle handle, QueueFile source, int partNumber, long partSize) throws IOException, RemoteException;

    CompleteResult completeMultipartUpload(MultipartHandle handle, long totalSize, String contentHash) throws IOException, RemoteException;

    void abortMultipartUpload(MultipartHandle handle) throws IOException, RemoteException;
}
