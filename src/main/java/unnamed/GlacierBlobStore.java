/*
 * Exposes Amazon Glacier as a file-system style connection: the root lists vaults, "/vault/key"
 * paths map to archives, and archive listings and lookups go through ArchiveLister rather than a
 * service call. connect must run first; it builds the client that every other request goes
 * through, and disconnect drops it. Vault lists are cached in a static map shared by every
 * instance and keyed by user and endpoint. Single uploads hash the whole source before sending it;
 * multipart uploads run start, then uploadPart per part, then complete or abort. Downloads read
 * the output of a job started with initiateJob and verify its tree hash.
 */
package unnamed;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.glacier.internal.TreeHashInputStream;
import com.amazonaws.services.glacier.model.AbortMultipartUploadRequest;
import com.amazonaws.services.glacier.model.DeleteArchiveRequest;
import com.amazonaws.services.glacier.model.JobParameters;
import com.amazonaws.services.glacier.model.UploadArchiveRequest;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.internal.LocationImpl;

/**
 * One connection per site; glacierClient and transferProgress are per instance, while vaultCache
 * and dfISO8601 are static and shared by all instances.
 */
public final class GlacierBlobStore extends AbstractStorageProvider implements FileSystemConnection, CopyTarget, TransferControl {

    public static final String ENDPOINT_US_EAST_NORTHERN_VIRGINIA = "glacier.us-east-1.amazonaws.com";
    public static final String ENDPOINT_US_WEST_OREGON = "glacier.us-west-2.amazonaws.com";
    public static final String ENDPOINT_US_WEST_NORTHERN_CALIFORNIA = "glacier.us-west-1.amazonaws.com";
    public static final String ENDPOINT_EU_IRELAND = "glacier.eu-west-1.amazonaws.com";
    public static final String ENDPOINT_ASIA_PACIFIC_TOKYO = "glacier.ap-northeast-1.amazonaws.com";
    /**
     * Each row pairs a display name with its endpoint host; row 0 also serves as the default
     * region for a null endpoint.
     */
    public static final String[][] ENDPOINTS = new String[][]{
            {"US East (Northern Virginia)", ENDPOINT_US_EAST_NORTHERN_VIRGINIA},
            {"US West (Oregon)", ENDPOINT_US_WEST_OREGON},
            {"US West (Northern California)", ENDPOINT_US_WEST_NORTHERN_CALIFORNIA},
            {"EU (Ireland)", ENDPOINT_EU_IRELAND},
            {"Asia Pacific (Tokyo)", ENDPOINT_ASIA_PACIFIC_TOKYO},};

    /**
     * Maps an endpoint host to its display name by a linear scan of ENDPOINTS. A null endpoint
     * gives "US East (Northern Virginia)", and an unknown host is returned unchanged, so the
     * result is never null.
     */
    public static String endpointToRegionName(String endpoint) {
        if (endpoint == null) {
            return ENDPOINTS[0][0];
        }
        for (int i = 0; i < ENDPOINTS.length; i++) {
            if (endpoint.equals(ENDPOINTS[i][1])) {
                return ENDPOINTS[i][0];
            }
        }
        return endpoint;
    }

    /**
     * Swaps the leading "glacier." for newPrefix, e.g. "glacier.us-west-2.amazonaws.com" with
     * "sns." gives "sns.us-west-2.amazonaws.com"; a null host or one outside the
     * "glacier.*.amazonaws.com" shape gives null.
     */
    public static String replaceEndpointPrefix(String endpoint, String newPrefix) {
        if (endpoint != null) {
            if (endpoint.startsWith("glacier.") && endpoint.endsWith(".amazonaws.com")) {
                return newPrefix + endpoint.substring("glacier.".length());
            }
        }
        return null;
    }

    /**
     * SimpleDateFormat is not thread-safe, so every parse through this shared instance locks on
     * it. The X pattern accepts either "Z" or a numeric offset, e.g. "2012-08-20T17:57:49.123Z".
     */
    public static DateFormat dfISO8601;

    static {
        dfISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static Map<String, List<VaultInfo>> vaultCache;

    static {
        vaultCache = new HashMap<String, List<VaultInfo>>();
    }
    /**
     * Stays null until connect; isConnected reports only whether it is non-null, and disconnect
     * sets it back to null.
     */
    public GlacierRequestClient glacierClient = null;
    private ClientConfiguration clientConfig = null;
    private AWSCredentialsProvider credentials = null;
    /**
     * One monitor reused across all transfers of this connection: uploads reset it, downloads
     * start it, and its cancel flag stops vault paging and part reads.
     */
    private TransferMonitor transferProgress = new TransferMonitor();

    /**
     * The listener goes onto the shared monitor, so every later transfer of this connection
     * reports to it.
     */
    public final void setTransferListener(ProgressListener listener) {
        transferProgress.listener = listener;
    }

    public final void setTransferListener(ProgressListener listener, long timerInterval) {
        transferProgress.listener = listener;
    }

    /**
     * Credentials and config must exist before the client is built, and the endpoint must be set
     * before the first request; the current path then starts at the root.
     */
    public final void connect() throws IOException, RemoteException {
        this.checkEstablished(false);
        credentials = createCredentials(siteInfo);
        clientConfig = createClientConfig(siteInfo);
        glacierClient = new GlacierRequestClient(credentials, clientConfig);
        glacierClient.setEndpoint(this.siteInfo.getEndpoint());
        glacierClient.setTransferMonitor(transferProgress);
        setCurrentPath("/");
    }

    /**
     * The site user and password become the access key id and secret key of a fixed credentials
     * provider.
     */
    public static AWSCredentialsProvider createCredentials(SiteInfo siteInfo) {
        String username = siteInfo.getUser();
        String secret = siteInfo.getPassword();
        BasicAWSCredentials credentials = new BasicAWSCredentials(username, secret);
        return new AWSStaticCredentialsProvider(credentials);
    }

    /**
     * Only the two Glacier protocol constants set a protocol; any other value keeps the SDK
     * default. Proxy settings are applied only when the proxy host is non-empty, and the remaining
     * proxy fields are then copied as they are.
     */
    public static ClientConfiguration createClientConfig(SiteInfo siteInfo) {
        ClientConfiguration config = new ClientConfiguration();
        if (siteInfo.protocol == SiteInfo.GLACIER_HTTPS) {
            config.setProtocol(Protocol.HTTPS);
        } else if (siteInfo.protocol == SiteInfo.GLACIER) {
            config.setProtocol(Protocol.HTTP);
        }
        if (siteInfo.getProxy() != null) {
            ProxyEntry proxy = siteInfo.getProxy();
            if (proxy.getHost() != null && !proxy.getHost().isEmpty()) {
                config.setProxyHost(proxy.getHost());
                config.setProxyUsername(proxy.getUser());
                config.setProxyPort(proxy.getPort());
                config.setProxyPassword(proxy.getPassword());
                config.setProxyDomain(proxy.getDomain());
            }
        }
        return config;
    }

    public final long getFileSize(final String path) throws IOException, RemoteException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The whole call, network paging included, runs under the vaultCache lock, so listings from
     * every connection to any account run one at a time. Without forceRefresh the cached list is
     * returned as is, which is empty on the first call for an account because an empty list is
     * stored then. With forceRefresh, all pages are gathered first and only then swapped into the
     * cached list, so a failed fetch leaves the old contents in place.
     */
    public final List<VaultInfo> listVaults(boolean forceRefresh) throws RemoteException, IOException {
        List<VaultInfo> result;
        synchronized (vaultCache) {
            String key = siteInfo.getUser() + "@" + siteInfo.getEndpoint();
            result = vaultCache.get(key);
            if (result == null) {
                result = new ArrayList<VaultInfo>();
                vaultCache.put(key, result);
            }
            if (forceRefresh) {
                this.checkEstablished(true);
                String region = endpointToRegionName(siteInfo.getEndpoint());
                logOperation("LIST Vaults for endpoint " + (region == null ? siteInfo.getEndpoint() : region), true);
                List<VaultInfo> fetched = new ArrayList<VaultInfo>();
                try {
                    String marker = null;
                    ListVaultsResult vaults;
                    do {

                        ListVaultsRequest listRequest = new ListVaultsRequest();
                        // "-" tells Glacier to use the account that owns the credentials.
                        listRequest.accountId = "-";
                        listRequest.marker = marker;
                        vaults = glacierClient.send(listRequest);
                        fetched.addAll(vaults.vaultList);

                    } while ((marker = vaults.marker) != null && !transferProgress.isCancelled());
                    // Contents are replaced in place rather than the map entry being swapped, so
                    // the list object under the key stays the same one removeDirectory edits.
                    synchronized (this) {
                        result.clear();
                        result.addAll(fetched);
                    }
                } catch (AmazonServiceException e) {
                    handleError(e);
                } catch (AmazonClientException e) {
                    handleError(e);
                }
                logOperation("Succeeded", false);
            } else {
                logOperation("LIST Vaults (cached)", true);
            }
            // callers read a copy: the cached list is shared by every connection to the account
            result = new ArrayList<VaultInfo>(result);
        }
        return result;
    }

    /**
     * Returns null for the root or a path with no vault part. A name missing from the cache forces
     * one full refresh and a second scan, so every lookup of an unknown vault costs a complete
     * listing before it logs a warning and returns null.
     */
    public final synchronized VaultInfo findVault(String path) throws RemoteException, IOException {
        if (isRootPath(path)) {
            return null;
        }
        String vaultName = getContainerName(path);
        if (isRootPath(vaultName)) {
            return null;
        }
        List<VaultInfo> vaults = listVaults(false);
        if (vaults != null) {
            for (int i = 0; i < vaults.size(); i++) {
                if (vaults.get(i).vaultName.equals(vaultName)) {
                    return vaults.get(i);
                }
            }
        }
        vaults = listVaults(true);
        for (int i = 0; i < vaults.size(); i++) {
            if (vaults.get(i).vaultName.equals(vaultName)) {
                return vaults.get(i);
            }
        }
        log.warn("Vault not found with name:" + vaultName);
        return null;
    }

    /**
     * Only raises the flag on the shared monitor; vault paging and part reads see it at their next
     * check.
     */
    public final void cancelTransfer() {
        log.debug("cancel Transfer performed");
        transferProgress.cancel();
    }

    private static String buildUploadDescription(String path, QueueFile srcFile, QueueFile destFile, String fileId, SiteInfo si) {
        return DownloadHandlers.buildUploadDescription(path, destFile, si, true);
    }

    /**
     * The source is read twice: once to compute the tree hash, then again as the request body. A
     * missing vault or key raises RemoteException, which goes through handleError like any other
     * failure; the result is null unless the send succeeded.
     */
    public final UploadResult upload(final QueueFile sourceFile, final String destination, boolean isMove, TransferOptions options) throws IOException, RemoteException {
        this.checkEstablished(true);
        UploadResult uploadedObject = null;
        InputStream is = null;
        try {
            logOperation("PUT  to " + destination + (siteInfo.isDataCompression() ? ", GZip Compressed" : ""), true);
            String path = normalizePath(destination);
            VaultInfo vault = findVault(path);
            if (vault == null) {
                throw new RemoteException("Vault is not found:" + getContainerName(path));
            }
            String key = getObjectKey(path);

            if (key == null) {
                throw new RemoteException("Key is not found");
            }
            is = sourceFile.openStream();
            // Hashing consumes the stream, and the following reset must return it to its first
            // byte, so the stream from openStream has to support reset back to the start.
            String checksum = CsvParser.treeHash(is, transferProgress);
            is.reset();
            // Resetting here drops the progress counted while hashing, so only the upload itself
            // is reported.
            if (transferProgress != null) {
                transferProgress.reset();
            }

            glacierClient.setTransferMonitor(transferProgress);
            String description = buildUploadDescription(destination, sourceFile, options.file, options.key, siteInfo);
            // The content length comes from the source file, not from the stream, so it must equal
            // the number of bytes the rewound stream yields.
            UploadArchiveRequest request = new UploadArchiveRequest()
                    .withAccountId(null)
                    .withArchiveDescription(description)
                    .withVaultName(vault.vaultName)
                    .withChecksum(checksum)
                    .withBody(is)
                    .withContentLength(sourceFile.getLength());
            UploadArchiveResult result = glacierClient.send(request);
            uploadedObject = new UploadResult(result.archiveId);
            logOperation("Succeeded", false);
        } catch (Exception e) {
            handleError(e);
        } finally {
            // Cleared whether or not the upload succeeded, so a later transfer does not treat this
            // one as still running.
            inProgress = false;
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return uploadedObject;
    }

    /**
     * Starts a job on the vault and returns its id; download reads that job's output later through
     * options.jobId.
     */
    public final String initiateJob(String vaultName, JobParameters jobParams) throws RemoteException, IOException {
        this.checkEstablished(true);
        InitiateJobRequest request = new InitiateJobRequest();
        request.accountId = null;
        request.vaultName = vaultName;
        request.jobParameters = jobParams;
        InitiateJobResult result = glacierClient.send(request);
        return result.jobId;
    }

    /**
     * Needs options carrying the id of a job from initiateJob. The body is wrapped in a
     * TreeHashInputStream, so the hash builds up while bytes are copied to the file, and after
     * both streams close it is compared with the server's checksum. The returned handler comes
     * from the vault or blob metadata and is null if no metadata was found.
     */
    public final DownloadHandler download(String destFile,
                                          String path,
                                          DownloadOptions options) throws IOException, RemoteException {
        String vaultName = getContainerName(path);
        String objectKey = getObjectKey(path);
        String jobId = options != null ? options.jobId : null;
        OutputStream fos = null;
        DownloadHandler handler = null;
        InputStream is = null;
        TreeHashInputStream ths = null;
        GetJobOutputResult result = null;

        if (vaultName == null) {
            throw new RemoteException("Vault name is null");
        }
        // A null options also stops here, since jobId is null then; that is why options can be
        // used without a check further down.
        if (jobId == null) {
            throw new RemoteException("JobID is null");
        }
        try {
            File file = new File(destFile);

            // A positive offset becomes an open-ended byte range, e.g. 5000 gives "bytes=5000-",
            // so only the rest of the job output is fetched.
            long startPos = FileTransfers.resumeOffset(file, inProgress, options, false);
            logOperation("GET Job " + jobId + " to: " + destFile, true);
            GetJobOutputRequest request = new GetJobOutputRequest();
            request.vaultName = vaultName;
            request.jobId = jobId;

            if (startPos > 0) {
                request.range = "bytes=" + startPos + "-";
            }
            result = glacierClient.send(request);

            StorageMetadata metadata;
            // A path with no key names the vault itself, so vault metadata is used; otherwise the
            // archive's metadata is looked up.
            if (objectKey == null) {
                metadata = this.getContainerMetadata(path);
            } else {
                metadata = this.getBlobMetadata(path);
            }
            if (metadata != null) {
                if ((handler = DownloadHandlers.createHandler(metadata, file, siteInfo)) == null) {
                    throw new RemoteException("Cannot get the download handler");
                }
            }
            is = new BufferedInputStream(result.body);
            ths = new TreeHashInputStream(is);
            fos = FileTransfers.openOutput(file, inProgress);
            if (transferProgress != null) {
                transferProgress.start(options.listener, startPos);
            }
            FileTransfers.copyStream(ths, fos, transferProgress);
            fos.close();
            logOperation("Succeeded", false);
        } catch (IOException e) {
            handleError(e);
        } catch (NoSuchAlgorithmException e) {
            handleError(e);
        } catch (Exception e) {
            handleError(e);
        } finally {
            // Closing the hashing stream also closes the buffered stream and body under it; the
            // raw body is closed directly only when the wrapper was never built.
            try {
                if (ths != null) {
                    ths.close();
                } else if (result != null && result.body != null) {
                    result.body.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
            }
            // The check runs in finally whenever a hashing stream and a result exist, and the hex
            // strings are compared without regard to case; a null server checksum skips it.
            if (ths != null && result != null) {
                try {
                    String localChecksum = ths.getTreeHash();
                    String checkSum = result.checksum;
                    if (checkSum != null) {
                        if (!localChecksum.equalsIgnoreCase(checkSum)) {
                            throw new RemoteException("Client side computed hash doesn't match server side hash; possible data corruption");
                        }
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return handler;
    }

    /**
     * Builds a listing of one folder of a vault for the given site, with folders ahead of files.
     * With vault "photos" and keyPrefix "2020/", entry "2020/a.jpg" becomes "/photos/2020/a.jpg",
     * and prefix "2020/raw/" becomes the folder "/photos/2020/raw".
     */
    public static List<QueueFile> listEntries(SiteInfo si, String path) {
        String vaultName = getContainerName(path);
        String objectKey = getObjectKey(path);
        final char fileSeparator = '/';

        // At the vault root objectKey is null, so the prefix stays empty and no separator is
        // added, which lists the whole vault.
        String key = objectKey == null ? "" : objectKey;

        String keyPrefix = key;
        if (objectKey != null && !keyPrefix.endsWith(String.valueOf(fileSeparator))) {
            keyPrefix += fileSeparator;
        }
        keyPrefix = normalizeKey(keyPrefix);
        List<RemoteEntry> result = new ArrayList<RemoteEntry>();
        List<RemoteEntry> folders = new ArrayList<RemoteEntry>();
        List<ArchiveEntry> list = ArchiveLister.getInstance().listEntries(si, si.getEndpoint(),
                vaultName, keyPrefix, fileSeparator);
        for (int i = 0; i < list.size(); i++) {
            final ArchiveEntry metadata = list.get(i);
            // An entry whose path equals the prefix is the folder's own placeholder and is left
            // out.
            if (!metadata.path.equals(keyPrefix)) {
                String name = metadata.path;
                String entryPath;
                if (name.startsWith("/")) {
                    entryPath = "/" + vaultName + name;
                } else {
                    entryPath = "/" + vaultName + "/" + name;
                }
                // type 1: file
                result.add(RemoteEntry.create(RemoteEntry.FILE,
                        null, entryPath, metadata.size, metadata.lastModified));
            }
        }
        List<String> dirList = ArchiveLister.getInstance().
                listPrefixes(si, si.getEndpoint(),
                        vaultName, keyPrefix, fileSeparator);
        for (int i = 0; i < dirList.size(); i++) {
            String prefix = dirList.get(i);
            // A bare "/" prefix would make a folder with an empty name under the vault, so it is
            // skipped.
            if (prefix.equals("/")) {
                log.warn("Skipping prefix " + dirList.get(i));
            } else {
                String dir = dirList.get(i);
                if (dir.endsWith(String.valueOf(fileSeparator))) {
                    dir = dir.substring(0, dir.length() - 1);
                }
                String enc_dir;
                if (dir.startsWith("/")) {
                    enc_dir = "/" + vaultName + dir;
                } else {
                    enc_dir = "/" + vaultName + "/" + dir;
                }
                // type 2: directory
                folders.add(RemoteEntry.create(RemoteEntry.DIRECTORY,
                        null, enc_dir, 0L, null));
            }
        }
        // Inserting at index 0 places all folders before all files while keeping their own order.
        result.addAll(0, folders);
        return (List) result;
    }

    /**
     * A null input gives null, and so does a string the format cannot parse, which is logged as a
     * warning instead of thrown.
     */
    private static Date parseVaultDate(String dateISO8601) {
        Date vaultDate = null;
        if (dateISO8601 == null) {
            return null;
        }
        try {
            synchronized (dfISO8601) { // one parse at a time: the workers share the format
                vaultDate = dfISO8601.parse(dateISO8601);
            }
        } catch (ParseException e) {
            log.warn("Failed to parse vault creation date: " + dateISO8601);
        }
        return vaultDate;
    }

    /**
     * At the root each vault becomes a directory entry named by the bare vault name, with its size
     * and creation date; an empty cache triggers one refresh. Below the root, the listing is built
     * the same way as in listEntries but for this connection's site.
     */
    public final RemoteEntry[] listFiles(String path) throws IOException, RemoteException, ParseException {
        this.checkEstablished(true);

        List<RemoteEntry> result = null;
        try {
            path = normalizePath(path);
            logOperation("LIST " + path, true);
            String vaultName = getContainerName(path);
            if (isRootPath(path)) {
                List<VaultInfo> vaults = listVaults(false);
                if (vaults == null || vaults.size() == 0) {
                    vaults = listVaults(true);
                }
                result = new ArrayList<RemoteEntry>(vaults.size());
                for (int i = 0; i < vaults.size(); i++) {
                    VaultInfo vault = vaults.get(i);
                    result.add(RemoteEntry.create(RemoteEntry.DIRECTORY, null, vault.vaultName,
                            vault.sizeInBytes.longValue(), parseVaultDate(vault.creationDate)));
                }
            } else {
                String objectKey = getObjectKey(path);
                String key = objectKey == null ? "" : objectKey;
                final char fileSeparator = '/';
                String keyPrefix = key;
                if (objectKey != null && !keyPrefix.endsWith(String.valueOf(fileSeparator))) {
                    keyPrefix += fileSeparator;
                }
                keyPrefix = normalizeKey(keyPrefix);
                result = new ArrayList<RemoteEntry>();
                List<RemoteEntry> folders = new ArrayList<RemoteEntry>();
                List<ArchiveEntry> list = ArchiveLister.getInstance().listEntries(siteInfo, siteInfo.getEndpoint(),
                        vaultName, keyPrefix, fileSeparator);
                for (int i = 0; i < list.size(); i++) {
                    final ArchiveEntry metadata = list.get(i);
                    if (!metadata.path.equals(keyPrefix)) {
                        String name = metadata.path;
                        String entryPath;
                        if (name.startsWith("/")) {
                            entryPath = "/" + vaultName + name;
                        } else {
                            entryPath = "/" + vaultName + "/" + name;
                        }
                        result.add(RemoteEntry.create(RemoteEntry.FILE,
                                null, entryPath, metadata.size, metadata.lastModified));
                    }
                }
                List<String> dirList = ArchiveLister.getInstance().
                        listPrefixes(siteInfo, siteInfo.getEndpoint(),
                                vaultName, keyPrefix, fileSeparator);
                for (int i = 0; i < dirList.size(); i++) {
                    String prefix = dirList.get(i);
                    if (prefix.equals("/")) {
                        log.warn("Skipping prefix " + dirList.get(i));
                    } else {
                        // remove ending / if any
                        String dir = dirList.get(i);
                        if (dir.endsWith(String.valueOf(fileSeparator))) {
                            dir = dir.substring(0, dir.length() - 1);
                        }
                        String enc_dir;
                        if (dir.startsWith("/")) {
                            enc_dir = "/" + vaultName + dir;
                        } else {
                            enc_dir = "/" + vaultName + "/" + dir;
                        }
                        folders.add(RemoteEntry.create(RemoteEntry.DIRECTORY,
                                null, enc_dir, 0L, null));
                    }
                }
                result.addAll(0, folders);
            }

        } catch (Exception e) {
            handleError(e);
        }

        RemoteEntry[] out = new RemoteEntry[result.size()];
        result.toArray(out);
        logOperation("Succeeded", false);
        return out;
    }

    /**
     * Unlike listFiles, names come straight from the archive paths, which are keys without the
     * vault part, and objectKey is passed as the prefix without normalizing it or adding a
     * separator. The vault must be found first, and findVault may refresh the cache to find it.
     */
    public final String[] listNames(final String path, boolean forDownload) throws IOException, RemoteException {
        try {
            String normalizedPath = normalizePath(path);
            logOperation("LIST " + normalizedPath, true);
            String[] names = null;
            if (isRootPath(normalizedPath)) {
                List<VaultInfo> vaults = listVaults(false);
                if (vaults == null || vaults.size() == 0) {
                    vaults = listVaults(true);
                }
                names = new String[vaults.size()];
                for (int i = 0; i < names.length; i++) {
                    VaultInfo vault = vaults.get(i);
                    names[i] = vault.vaultName;

                }
                logOperation("Succeeded", false);
                return names;
            }

            VaultInfo vault = findVault(normalizedPath);
            if (vault == null) {
                throw new RemoteException("Vault is not found:" + getContainerName(normalizedPath));
            }

            String objectKey = getObjectKey(normalizedPath);
            List<ArchiveEntry> archives = ArchiveLister.getInstance().
                    listEntries(siteInfo, siteInfo.getEndpoint(), vault.vaultName, objectKey, '/');
            names = new String[archives.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = archives.get(i).path;
            }
            logOperation("Succeeded", false);
            return names;

        } catch (RemoteException ex) {
            // Only the message is carried over into the new exception.
            throw new RemoteException(ex.getMessage());
        }
    }

    /**
     * Both a vault and a key are required, or RemoteException is thrown. The archive id comes from
     * ArchiveLister; when it is unknown the call only logs a warning and returns without any
     * request.
     */
    public final void deleteFile(String destFile) throws IOException, RemoteException {
        this.checkEstablished(true);
        destFile = normalizePath(destFile);
        String vaultName = getContainerName(destFile);
        String key = getObjectKey(destFile);
        if (vaultName != null && key != null) {
            ArchiveEntry entry = ArchiveLister.getInstance().
                    findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
            if (entry == null || entry.archiveId == null) {
                logWarning("Cannot delete file: archiveId is not know.");
            } else {
                try {
                    logOperation("Delete " + destFile + ", archiveId=" + entry.archiveId, true);
                    glacierClient.send(new DeleteArchiveRequest()
                            .withAccountId(null)
                            .withVaultName(vaultName)
                            .withArchiveId(entry.archiveId));
                    logOperation("Succeeded", false);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        } else {
            throw new RemoteException("Cannot delete file: vaultName or objectKey is null");
        }
    }

    public final void renameFile(String fileFrom, String fileTo) throws IOException, RemoteException {
        throw new RemoteException("Rename is not supported.");
    }

    /**
     * Adding "/" before normalizing makes the key point at the folder placeholder. With a key,
     * only that placeholder archive is deleted and nothing under it is touched; without a key, the
     * vault itself is deleted and removed from the cache.
     */
    public final void removeDirectory(String path) throws IOException, RemoteException {
        this.checkEstablished(true);
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        path = normalizePath(path);
        String vaultName = getContainerName(path);
        String key = getObjectKey(path);
        try {
            if (vaultName != null && key != null) {
                ArchiveEntry entry = ArchiveLister.getInstance().
                        findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
                if (entry == null || entry.archiveId == null) {
                    throw new RemoteException("Cannot Rmdir: archiveId is not know.");
                } else {
                    try {
                        logOperation("Rmdir " + path + ", archiveId=" + entry.archiveId, true);
                        glacierClient.send(new DeleteArchiveRequest()
                                .withAccountId(null)
                                .withVaultName(vaultName)
                                .withArchiveId(entry.archiveId));
                        logOperation("Succeeded", false);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            } else if (vaultName != null) {
                logOperation("Rm vault " + vaultName, true);
                DeleteVaultRequest request = new DeleteVaultRequest();
                request.accountId = null;
                request.vaultName = vaultName;
                glacierClient.send(request);
                // Removing from the shared list in place means cached reads from every connection
                // to this account stop showing the vault; this runs only after the delete request
                // returned without an exception.
                synchronized (vaultCache) {
                    String cacheKey = siteInfo.getUser() + "@" + siteInfo.getEndpoint();
                    List<VaultInfo> list = vaultCache.get(cacheKey);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            if (vaultName.equals(list.get(i).vaultName)) {
                                list.remove(i);
                                break;
                            }
                        }
                    }
                }
                logOperation("Succeeded", false);
            } else {
                throw new RemoteException("Cannot Rmdir: vaultName and objectKey is null");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The root is a no-op and a path without a key creates a vault, which enters the cache only on
     * the next refresh. A deeper path uploads a one-byte placeholder archive, registers it in
     * ArchiveLister so listings and changeDirectory see it at once, and records it in the transfer
     * history.
     */
    public final void makeDirectory(final String directory, DirectoryOptions options) throws IOException, RemoteException {
        this.checkEstablished(true);
        InputStream empty = null;
        try {
            logOperation("Mkdir " + directory, true);
            String dir = normalizePath(directory);
            if (!dir.endsWith("/")) {
                dir += "/";
            }
            VaultInfo vault = this.findVault(dir);
            if (isRootPath(directory)) {
                return;
            } else if (getObjectKey(directory) == null) {
                String vaultName = getContainerName(dir);
                if (vaultName == null) {
                    throw new RemoteException("Cannot find the vault");
                }
                CreateVaultRequest request = new CreateVaultRequest();
                request.accountId = null;
                request.vaultName = vaultName;
                glacierClient.send(request);
            } else {
                String key = getObjectKey(dir);
                // a one-byte archive serves as the folder placeholder
                byte[] data = new byte[1];
                data[0] = '0';
                empty = new ByteArrayInputStream(data);

                // ByteArrayInputStream ignores the read limit, so marking at position 0 lets reset
                // rewind after hashing and the same bytes are then sent as the body.
                empty.mark(-1);
                String checksum = CsvParser.treeHash(empty, transferProgress);
                empty.reset();
                Date date = new Date();
                String description = DownloadHandlers.buildDescription(key, date, true);
                UploadArchiveResult result = glacierClient.send(
                        new UploadArchiveRequest()
                                .withAccountId(null)
                                .withArchiveDescription(description)
                                .withVaultName(vault.vaultName)
                                .withChecksum(checksum)
                                .withBody(empty)
                                .withContentLength(new Long(1)));
                String archiveId = result.archiveId;
                ArchiveEntry entry = new ArchiveEntry();
                entry.setPath(key);
                entry.lastModified = date;
                // The size matches the single byte actually uploaded.
                entry.size = 1L;
                entry.archiveId = archiveId;
                ArchiveLister.getInstance().
                        putEntry(siteInfo, siteInfo.getEndpoint(), vault.vaultName, key, entry);
                String info = "archiveid=" + entry.archiveId;
                TransferHistory.record("m", siteInfo, entry.path, true, entry.size, info);

                logOperation("Succeeded", false);
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            inProgress = false;
            if (empty != null) {
                try {
                    empty.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns true whenever makeDirectory returns; its failures show up only through
     * makeDirectory's own error handling.
     */
    private boolean createFolder(final String directory) throws IOException, RemoteException {
        this.makeDirectory(directory, null);
        return true;
    }

    /**
     * A relative path is joined directly to currentPath. Only a non-null vault name is required;
     * the vault is not checked against the cache. A missing placeholder is only created when
     * createMissingFolders is set, and the recursive call then repeats the lookup, relying on
     * findEntry to return the entry makeDirectory stored with putEntry; the path is set either
     * way.
     */
    public final void changeDirectory(final String destDirectory) throws IOException, RemoteException {
        this.checkEstablished(true);
        String path = destDirectory;
        if (!(path.startsWith("/"))) {
            path = currentPath + path;
        }
        try {
            path = normalizePath(path + "/");
            if (isRootPath(path)) {
                setCurrentPath(path);
                return;
            }
            String vaultName = getContainerName(path);
            if (vaultName != null) {
                String key = getObjectKey(path);
                if (key == null) {
                    setCurrentPath(path);
                    return;
                }
                ArchiveEntry entry = ArchiveLister.getInstance().
                        findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
                if (entry == null) {
                    if (super.createMissingFolders) {
                        logWarning("Warning: Folder placeholder does not exist. You can suppress this warning by creating the folder: " + path);
                        createFolder(path);
                        changeDirectory(destDirectory);
                    }
                }
                setCurrentPath(path);
                return;
            } else {
                logWarning("Vault is not found");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    public final String getCurrentDirectory() throws IOException, RemoteException {
        logOperation("Current path: " + currentPath, false);
        return currentPath;
    }

    /**
     * After this isConnected is false, and connect must run again before any further request.
     */
    public final void disconnect() throws IOException, RemoteException {
        glacierClient.shutdown();
    glacierClient = null;
    }

    /**
     * Forces a fresh vault listing into the shared cache.
     */
    public final void reset() throws IOException, RemoteException {
        this.checkEstablished(true);
        listVaults(true);
    }

    /**
     * Cancelling first lets running vault paging or part reads stop at their next check before the
     * client goes away.
     */
    public final void closeConnection() throws IOException, RemoteException {
        cancelTransfer();
        disconnect();
    }

    public final String executeCommand(String command) throws RemoteException, IOException {
        throw new RemoteException("Operation not supported.");
    }

    public final void copyFile(String key,
                                CopyTarget target,
                                String objectName,
                                boolean update,
                                long objectSize,
                                FileAttributes attributes) throws IOException, RemoteException {
        throw new RemoteException("Operation not supported.");
    }

    @Override
    public final boolean isConnected() {
        return glacierClient != null ? true : false;
    }

    /**
     * Shuts the client down but keeps the reference, so isConnected still reports true afterwards.
     */
    public final void closeContext() throws IOException, RemoteException {
        glacierClient.shutdown();
    }

    public final void setModifiedTime(String object, Date modified) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    public final void setPermissions(String key, FileAttributes metadata) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    public final FileAttributes getPermissions(String object) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    /**
     * Rebuilds a handle for an upload id that already exists, taking vault and key from the source
     * file's path; no request is sent, and null is returned if either argument is missing.
     */
    public final MultipartHandle prepareUploadHandle(String uploadId,
                                                 QueueFile srcFile) {
        if (uploadId == null || srcFile == null) {
            return null;
        } else {
            String path = srcFile.getPath();
            String vaultName = getContainerName(path);
            String objectKey = getObjectKey(path);
            return new MultipartHandle(uploadId, vaultName, objectKey);
        }
    }

    /**
     * Returns null with a warning when the path lacks a vault or a key, and null after a handled
     * failure. partSize goes to the service as a decimal string, and the returned handle carries
     * the upload id that uploadPart, completeMultipartUpload and abortMultipartUpload need.
     */
    public final MultipartHandle startMultipartUpload(QueueFile srcFile,
                                                      String path,
                                                      TransferOptions options,
                                                      long partSize) throws IOException, RemoteException {
        this.checkEstablished(true);
        path = normalizePath(path);
        String vaultName = getContainerName(path);
        String objectKey = getObjectKey(path);
        if (vaultName == null || objectKey == null) {
            if (vaultName == null) {
                logWarning("Vault Name is null");
            } else if (objectKey == null) {
                logWarning("Object key is null");
            }
            return null;
        }
        try {


            if (transferProgress != null) {
                transferProgress.reset();
            }
            logOperation("Multipart Start Upload for " + path, true);
            String partSizeStr = Long.toString(partSize);

            String description = buildUploadDescription(path, srcFile, options.file, options.key, siteInfo);
            InitiateMultipartRequest request = new InitiateMultipartRequest();
            request.accountId = null;
            request.archiveDescription = description;
            request.vaultName = vaultName;
            request.partSize = partSizeStr;
            InitiateMultipartResult result = glacierClient.send(request);

            String uploadId = result.uploadId;
            return new MultipartHandle(uploadId,
                    vaultName,
                    objectKey);
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    /**
     * Part numbers are zero-based: the offset is partNumber times partSize, and the byte count
     * comes from partLength, so only the last part may be shorter. The part's checksum is built
     * from the per-chunk tree hashes that the handle's part reader returns.
     */
    public final PartResult uploadPart(MultipartHandle handle,
                                       QueueFile sourceFile,
                                       int partNumber,
                                       long partSize) throws IOException, RemoteException {
        this.checkEstablished(true);
        logOperation("Multipart Upload Part " + partNumber, true);
        PartStream partStream = null;
        try {
            String vaultName = handle.containerName;
            long totalSize = sourceFile.getLength();
            // partSize is a long, so the product is computed in long arithmetic; e.g. part 2 of
            // 4194304-byte parts starts at 8388608.
            long offset = partNumber * partSize;
            long length = partLength(totalSize, partSize, partNumber);

            // Only onFile does work here, turning the monitor's cancel flag into
            // TransferCanceledException; every other callback throws, so readPart may call only
            // onFile.
            TransferCallback progress = new TransferCallback() {
                @Override
                public void onFileDone(QueueFile file) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onStatus(boolean success) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onFile(QueueFile srcFile) throws TransferCanceledException {
                    if (transferProgress != null && transferProgress.isCancelled()) {
                        throw new TransferCanceledException("User canceled");
                    }
                }

                @Override
                public void onError(QueueFile file, Exception e) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onMessage(final String message) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };

            String checksum;
            List<String> treeHashes = handle.partReader.readPart(partNumber, false, progress);
            // Tree hashes use 1 MiB chunks, so a 4194304-byte part needs exactly 4 hashes. If the
            // first read returns a different count, the part is read again with true and those
            // hashes are combined instead.
            if (treeHashes != null && treeHashes.size() == getPartCount(length, 1048576L)) {
                checksum = CsvParser.combineTreeHash(treeHashes);
            } else {
                checksum = CsvParser.combineTreeHash(
                        handle.partReader.readPart(partNumber, true, progress));
            }

            partStream = new PartStream(sourceFile.openStream(), offset, length);

            if (transferProgress != null) {
                transferProgress.total = Long.MAX_VALUE;
                glacierClient.setTransferMonitor(transferProgress);
            }

            UploadPartRequest request = new UploadPartRequest();
            request.accountId = null;
            request.checksum = checksum;
            request.body = partStream;
            //Content-Range: bytes 0-4194303/*
            request.range = "bytes " + offset + "-" + (offset + length - 1) + "/*";
            request.uploadId = handle.id;
            request.vaultName = vaultName;
            glacierClient.send(request);
            logOperation("Succeeded", false);
            return new PartResult(partNumber, new Date(), checksum, length);
        } catch (Exception e) {
            handleError(e);
        } finally {
            if (partStream != null) {
                try {
                    partStream.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * checkSum must be the tree hash of the whole archive and totalSize its full length in bytes,
     * sent as a decimal string. The returned result carries the new archive id and location, or is
     * null after a handled failure.
     */
    public final CompleteResult completeMultipartUpload(MultipartHandle handle,
                                                        long totalSize,
                                                        String checkSum) throws IOException, RemoteException {
        this.checkEstablished(true);
        logOperation("Multipart Complete Upload", true);
        try {
            String vaultName = handle.containerName;
            String uploadId = handle.id;
            String archiveSize = Long.toString(totalSize);

            CompleteMultipartRequest request = new CompleteMultipartRequest();
            request.accountId = null;
            request.archiveSize = archiveSize;
            request.vaultName = vaultName;
            request.checksum = checkSum;
            request.uploadId = uploadId;
            CompleteMultipartResult result = glacierClient.send(request);

            String archiveId = result.archiveId;
            String archiveLocation = result.location;
            CompleteResult res = new CompleteResult(archiveLocation,
                    vaultName,
                    handle.blobName,
                    checkSum,
                    archiveId);
            logOperation("Succeeded", false);
            return res;
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public final void abortMultipartUpload(MultipartHandle handle) throws IOException, RemoteException {
        this.checkEstablished(true);
        logOperation("Multipart Abort Upload", true);
        try {
            String vaultName = handle.containerName;
            String uploadId = handle.id;

            // The SDK's constructor takes the vault name and the upload id in that order.
            AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(vaultName, uploadId);
            glacierClient.send(request);
            logOperation("Succeeded", false);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Uses the vault name as both name and id, parses the creation and last-inventory dates, and
     * takes the size from the vault record. A missing vault fails the precondition with
     * IllegalArgumentException, which goes to handleError, and null is returned if that does not
     * throw.
     */
    @Override
    public final StorageMetadata getContainerMetadata(String name) throws RemoteException, IOException {
        VaultInfo vault = this.findVault(name);
        try {
            Preconditions.checkArgument(vault != null, "Vault " + name + " is not available");
            return new StorageMetadataImpl(StorageType.CONTAINER, vault.vaultName, vault.vaultName,
                    new LocationImpl(LocationScope.REGION, vault.vaultName, vault.toString(), null, new ArrayList<String>(), new HashMap<String, Object>()),
                    null, null, parseVaultDate(vault.creationDate), parseVaultDate(vault.lastInventoryDate),
                    new HashMap<String, String>(), vault.sizeInBytes);
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }

    /**
     * The name is the full path and the id is the key. An archive unknown to ArchiveLister gives
     * null without an error, and whether it counts as a folder or a blob is decided from its key
     * and size.
     */
    @Override
    public final StorageMetadata getBlobMetadata(String name) throws IOException, RemoteException {
        String vaultName = getContainerName(name);
        try {
            Preconditions.checkArgument(vaultName != null, "Vault is not found");
            String key = getObjectKey(name);
            Preconditions.checkArgument(key != null, "Key is not found");
            ArchiveEntry entry = ArchiveLister.getInstance().findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
            if (entry == null) {
                return null;
            }
            StorageType storageType = isDirectoryName(key, entry.size) ? StorageType.FOLDER : StorageType.BLOB;
            // Creation and last-modified dates both come from the entry's lastModified.
            return new StorageMetadataImpl(storageType, name, key,
                    new LocationImpl(LocationScope.REGION, siteInfo.getEndpoint(), vaultName, null, new ArrayList<String>(), new HashMap<String, Object>()),
                    null, entry.checksum, entry.lastModified, entry.lastModified,
                    FileTransfers.toMetadataMap(entry.metadata()), entry.size);
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }
}
