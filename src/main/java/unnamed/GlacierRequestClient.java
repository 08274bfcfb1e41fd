package unnamed;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.glacier.AmazonGlacierClient;
import com.amazonaws.services.glacier.model.AbortMultipartUploadRequest;
import com.amazonaws.services.glacier.model.DeleteArchiveRequest;
import com.amazonaws.services.glacier.model.DescribeVaultOutput;
import com.amazonaws.services.glacier.model.UploadArchiveRequest;
import com.amazonaws.services.glacier.model.UploadMultipartPartRequest;

/**
 * The AWS SDK Glacier client with one send(...) per request GlacierBlobStore makes: each request is copied into the
 * SDK's request and the SDK's result into the answer. Upload bodies report their bytes to the transfer monitor.
 */
public class GlacierRequestClient extends AmazonGlacierClient {

    private TransferMonitor monitor;

    @SuppressWarnings("deprecation")
    public GlacierRequestClient(AWSCredentialsProvider credentials, ClientConfiguration config) {
        super(credentials, config);
    }

    public void setTransferMonitor(TransferMonitor monitor) {
        this.monitor = monitor;
    }

    private InputStream follow(InputStream body) {
        try {
            return monitor == null || body == null ? body : new ProgressInputStream(body, monitor);
        } catch (FileNotFoundException e) {
            return body;
        }
    }

    public ListVaultsResult send(ListVaultsRequest request) {
        com.amazonaws.services.glacier.model.ListVaultsResult sdk = listVaults(
                new com.amazonaws.services.glacier.model.ListVaultsRequest(request.accountId).withMarker(request.marker));
        ListVaultsResult result = new ListVaultsResult();
        result.vaultList = new ArrayList<VaultInfo>();
        for (DescribeVaultOutput v : sdk.getVaultList()) {
            VaultInfo vault = new VaultInfo();
            vault.vaultName = v.getVaultName();
            vault.vaultARN = v.getVaultARN();
            vault.creationDate = v.getCreationDate();
            vault.lastInventoryDate = v.getLastInventoryDate();
            vault.numberOfArchives = v.getNumberOfArchives();
            vault.sizeInBytes = v.getSizeInBytes();
            result.vaultList.add(vault);
        }
        result.marker = sdk.getMarker();
        return result;
    }

    public UploadArchiveResult send(UploadArchiveRequest request) {
        request.setBody(follow(request.getBody()));
        UploadArchiveResult result = new UploadArchiveResult();
        result.archiveId = uploadArchive(request).getArchiveId();
        return result;
    }

    public InitiateJobResult send(InitiateJobRequest request) {
        InitiateJobResult result = new InitiateJobResult();
        result.jobId = initiateJob(new com.amazonaws.services.glacier.model.InitiateJobRequest(
                request.accountId, request.vaultName, request.jobParameters)).getJobId();
        return result;
    }

    public GetJobOutputResult send(GetJobOutputRequest request) {
        com.amazonaws.services.glacier.model.GetJobOutputResult sdk = getJobOutput(
                new com.amazonaws.services.glacier.model.GetJobOutputRequest()
                        .withVaultName(request.vaultName).withJobId(request.jobId).withRange(request.range));
        GetJobOutputResult result = new GetJobOutputResult();
        result.body = sdk.getBody();
        result.checksum = sdk.getChecksum();
        return result;
    }

    public void send(DeleteArchiveRequest request) {
        deleteArchive(request);
    }

    public void send(DeleteVaultRequest request) {
        deleteVault(new com.amazonaws.services.glacier.model.DeleteVaultRequest(request.accountId, request.vaultName));
    }

    public void send(CreateVaultRequest request) {
        createVault(new com.amazonaws.services.glacier.model.CreateVaultRequest(request.accountId, request.vaultName));
    }

    public InitiateMultipartResult send(InitiateMultipartRequest request) {
        InitiateMultipartResult result = new InitiateMultipartResult();
        result.uploadId = initiateMultipartUpload(new com.amazonaws.services.glacier.model.InitiateMultipartUploadRequest(
                request.accountId, request.vaultName, request.archiveDescription, request.partSize)).getUploadId();
        return result;
    }

    public void send(UploadPartRequest request) {
        uploadMultipartPart(new UploadMultipartPartRequest(request.accountId, request.vaultName, request.uploadId,
                request.checksum, request.range, follow(request.body)));
    }

    public CompleteMultipartResult send(CompleteMultipartRequest request) {
        com.amazonaws.services.glacier.model.CompleteMultipartUploadResult sdk = completeMultipartUpload(
                new com.amazonaws.services.glacier.model.CompleteMultipartUploadRequest(request.accountId,
                        request.vaultName, request.uploadId, request.archiveSize, request.checksum));
        CompleteMultipartResult result = new CompleteMultipartResult();
        result.archiveId = sdk.getArchiveId();
        result.location = sdk.getLocation();
        return result;
    }

    public void send(AbortMultipartUploadRequest request) {
        abortMultipartUpload(request);
    }
}
