package unnamed;

import com.amazonaws.services.glacier.internal.TreeHashInputStream;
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

public final class GlacierBlobStore extends AbstractStorageProvider implements FileSystemConnection, CopyTarget, TransferControl {

    public static final String ENDPOINT_US_EAST_NORTHERN_VIRGINIA = "glacier.us-east-1.amazonaws.com";
    public static final String ENDPOINT_US_WEST_OREGON = "glacier.us-west-2.amazonaws.com";
    public static final String ENDPOINT_US_WEST_NORTHERN_CALIFORNIA = "glacier.us-west-1.amazonaws.com";
    public static final String ENDPOINT_EU_IRELAND = "glacier.eu-west-1.amazonaws.com";
    public static final String ENDPOINT_ASIA_PACIFIC_TOKYO = "glacier.ap-northeast-1.amazonaws.com";
    public static final String[][] ENDPOINTS = new String[][]{
            {"US East (Northern Virginia)", ENDPOINT_US_EAST_NORTHERN_VIRGINIA},
            {"US West (Oregon)", ENDPOINT_US_WEST_OREGON},
            {"US West (Northern California)", ENDPOINT_US_WEST_NORTHERN_CALIFORNIA},
            {"EU (Ireland)", ENDPOINT_EU_IRELAND},
            {"Asia Pacific (Tokyo)", ENDPOINT_ASIA_PACIFIC_TOKYO},};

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

    public static String replaceEndpointPrefix(String endpoint, String newPrefix) {
        if (endpoint != null) {
            if (endpoint.startsWith("glacier.") && endpoint.endsWith(".amazonaws.com")) {
                return newPrefix + endpoint.substring("glacier.".length());
            }
        }
        return null;
    }

    public static DateFormat dfISO8601;

    static {
        dfISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static Map<String, List<VaultInfo>> vaultCache;

    static {
        vaultCache = new HashMap<String, List<VaultInfo>>();
    }
    public GlacierRequestClient glacierClient = null;
    private ClientConfig clientConfig = null;
    private CredentialsProvider credentials = null;
    private TransferMonitor transferProgress = new TransferMonitor();

    public final void setTransferListener(ProgressListener listener) {
        transferProgress.listener = listener;
    }

    public final void setTransferListener(ProgressListener listener, long timerInterval) {
        transferProgress.listener = listener;
    }

    public final void connect() throws IOException, RemoteException {
        this.setActive(false);
        credentials = createCredentials(siteInfo);
        clientConfig = createClientConfig(siteInfo);
        glacierClient = new GlacierRequestClient(credentials, clientConfig);
        glacierClient.setEndpoint(this.siteInfo.getEndpoint());
        glacierClient.setTransferMonitor(transferProgress);
        setCurrentPath("/");
    }

    public static CredentialsProvider createCredentials(SiteInfo siteInfo) {
        String username = siteInfo.getAccessKey();
        String secret = siteInfo.getSecretKey();
        AccessKeyCredentials credentials = new AccessKeyCredentials(username, secret);
        return new StaticCredentialsProvider(credentials);
    }

    public static ClientConfig createClientConfig(SiteInfo siteInfo) {
        ClientConfig config = new ClientConfig();
        if (siteInfo.protocolId == 13) {
            config.protocol = Protocol.HTTPS;
        } else if (siteInfo.protocolId == 12) {
            config.protocol = Protocol.HTTP;
        }
        if (siteInfo.getProxy() != null) {
            ProxyEntry proxy = siteInfo.getProxy();
            if (proxy.getHost() != null) {
                config.proxyHost = proxy.getHost();
            }
            config.proxyUser = proxy.getUsername();
            config.proxyPort = proxy.getPort();
            config.proxyPassword = proxy.getPassword();
            config.proxyDomain = proxy.getDomain();
        }
        return config;
    }

    public final long getContentLength(final String path) throws IOException, RemoteException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final List<VaultInfo> listVaults(boolean forceRefresh) throws RemoteException, IOException {
        List<VaultInfo> result;
        synchronized (vaultCache) {
            String key = siteInfo.getUsername() + "@" + siteInfo.getEndpoint();
            result = vaultCache.get(key);
            if (result == null) {
                result = new ArrayList<VaultInfo>();
                vaultCache.put(key, result);
            }
            if (forceRefresh) {
                this.setActive(true);
                String region = endpointToRegionName(siteInfo.getEndpoint());
                log("LIST Vaults for endpoint " + (region == null ? siteInfo.getEndpoint() : region), true);
                List<VaultInfo> tmp = new ArrayList<VaultInfo>();
                try {
                    String marker = null;
                    ListVaultsResult vaults;
                    do {

                        ListVaultsRequest listRequest = new ListVaultsRequest();
                        listRequest.accountId = "-";
                        listRequest.marker = marker;
                        vaults = glacierClient.send(listRequest);
                        tmp.addAll(vaults.vaultList);

                    } while ((marker = vaults.marker) != null && !transferProgress.isCancelled());
                    synchronized (this) {
                        result.clear();
                        result.addAll(tmp);
                    }
                } catch (ServiceException e) {
                    handleException(e);
                } catch (ClientException e) {
                    handleException(e);
                }
                log("Succeeded", false);
            } else {
                log("LIST Vaults (cached)", true);
            }
        }
        return result;
    }

    public final synchronized VaultInfo findVault(String path) throws RemoteException, IOException {
        if (isVaultPath(path)) {
            return null;
        }
        String vaultName = getVaultName(path);
        if (isVaultPath(vaultName)) {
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
        logger.warn("Vault not found with name:" + vaultName);
        return null;
    }

    public final void cancelTransfer() {
        logger.debug("cancel Transfer performed");
        transferProgress.cancel();
    }

    private static String signUrl(String path, QueueFile srcFile, QueueFile destFile, String fileId, SiteInfo si) {
        return DownloadHandlers.buildUrl(path, destFile, si, true);
    }

    public final UploadResult upload(final QueueFile sourceFile, final String destination, boolean isMove, TransferOptions options) throws IOException, RemoteException {
        this.setActive(true);
        UploadResult uploadedObject = null;
        InputStream is = null;
        try {
            log("PUT  to " + destination + (siteInfo.isCompressed() ? ", GZip Compressed" : ""), true);
            String path = normalizePath(destination);
            VaultInfo vault = findVault(path);
            if (vault == null) {
                throw new RemoteException("Vault is not found:" + getVaultName(path));
            }
            String key = getObjectKey(path);

            if (key == null) {
                throw new RemoteException("Key is not found");
            }
            is = sourceFile.openStream();
            String checksum = CsvParser.treeHash(is, transferProgress);
            is.reset();
            if (transferProgress != null) {
                transferProgress.reset();
            }

            glacierClient.setTransferMonitor(transferProgress);
            String description = signUrl(destination, sourceFile, options.file, options.key, siteInfo);
            UploadArchiveRequest request = new UploadArchiveRequest()
                    .withAccountId(null)
                    .withArchiveDescription(description)
                    .withVaultName(vault.vaultName)
                    .withChecksum(checksum)
                    .withBody(is)
                    .withContentLength(sourceFile.getLength());
            UploadArchiveResult result = glacierClient.send(request);
            uploadedObject = new UploadResult(result.archiveId);
            log("Succeeded", false);
        } catch (Exception e) {
            handleException(e);
        } finally {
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

    public final String initiateJob(String vaultName, JobParameters jobParams) throws RemoteException, IOException {
        this.setActive(true);
        InitiateJobRequest request = new InitiateJobRequest();
        request.accountId = null;
        request.vaultName = vaultName;
        request.jobParameters = jobParams;
        InitiateJobResult result = glacierClient.send(request);
        return result.jobId;
    }

    public final DownloadHandler download(String destFile,
                                          String path,
                                          DownloadOptions options) throws IOException, RemoteException {
        String vaultName = getVaultName(path);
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
        if (jobId == null) {
            throw new RemoteException("JobID is null");
        }
        try {
            File file = new File(destFile);

            long startPos = FileTransfers.prepareFile(file, inProgress, options, false);
            log("GET Job " + jobId + " to: " + destFile, true);
            GetJobOutputRequest request = new GetJobOutputRequest();
            request.vaultName = vaultName;
            request.jobId = jobId;

            if (startPos > 0) {
                request.range = "bytes=" + startPos + "-";
            }
            result = glacierClient.send(request);

            StorageMetadata metadata;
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
            fos = FileTransfers.openOutputStream(file, inProgress);
            if (transferProgress != null) {
                transferProgress.start(options.listener, startPos);
            }
            FileTransfers.copyWithHash(ths, fos, transferProgress);
            log("Succeeded", false);
        } catch (IOException e) {
            handleException(e);
        } catch (NoSuchAlgorithmException e) {
            handleException(e);
        } catch (Exception e) {
            handleException(e);
        } finally {
            try {
                if (ths != null) {
                    ths.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
            }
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

    public static List<QueueFile> listEntries(SiteInfo si, String path) {
        String vaultName = getVaultName(path);
        String objectKey = getObjectKey(path);
        final char fileSeparator = '/';

        String key = objectKey == null ? "" : objectKey;

        String s_prefix = key;
        if (objectKey != null && !s_prefix.endsWith(String.valueOf(fileSeparator))) {
            s_prefix += fileSeparator;
        }
        s_prefix = normalizeKey(s_prefix);
        List<RemoteEntry> result = new ArrayList<RemoteEntry>();
        List<RemoteEntry> folders = new ArrayList<RemoteEntry>();
        List<ArchiveEntry> list = ArchiveLister.getInstance().listEntries(si, si.getEndpoint(),
                vaultName, s_prefix, fileSeparator);
        for (int i = 0; i < list.size(); i++) {
            final ArchiveEntry metadata = list.get(i);
            if (!metadata.key.equals(s_prefix)) {
                String name = metadata.key;
                String enc_name;
                if (name.startsWith("/")) {
                    enc_name = "/" + vaultName + name;
                } else {
                    enc_name = "/" + vaultName + "/" + name;
                }
                // type 1: file
                result.add(RemoteEntry.create((short) 1,
                        null, enc_name, metadata.size, metadata.lastModified));
            }
        }
        List<String> dirList = ArchiveLister.getInstance().
                listPrefixes(si, si.getEndpoint(),
                        vaultName, s_prefix, fileSeparator);
        for (int i = 0; i < dirList.size(); i++) {
            String prefix = dirList.get(i);
            if (prefix.equals("/")) {
                logger.warn("Skipping prefix " + dirList.get(i));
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
                folders.add(RemoteEntry.create((short) 2,
                        null, enc_dir, 0L, null));
            }
        }
        result.addAll(0, folders);
        return (List) result;
    }

    private static Date parseVaultDate(String dateISO8601) {
        Date vaultDate = null;
        try {
            vaultDate = dfISO8601.parse(dateISO8601);
        } catch (ParseException e) {
            logger.warn("Failed to parse vault creation date: " + dateISO8601);
        }
        return vaultDate;
    }

    public final RemoteEntry[] listFiles(String path) throws IOException, RemoteException, ParseException {
        this.setActive(true);

        List<RemoteEntry> result = null;
        try {
            path = normalizePath(path);
            log("LIST " + path, true);
            String vaultName = getVaultName(path);
            if (isVaultPath(path)) {
                List<VaultInfo> vaults = listVaults(false);
                if (vaults == null || vaults.size() == 0) {
                    vaults = listVaults(true);
                }
                result = new ArrayList<RemoteEntry>(vaults.size());
                for (int i = 0; i < vaults.size(); i++) {
                    VaultInfo vault = vaults.get(i);
                    result.add(RemoteEntry.create((short) 2, null, vault.vaultName,
                            vault.sizeInBytes.longValue(), parseVaultDate(vault.creationDate)));
                }
            } else {
                String objectKey = getObjectKey(path);
                String key = objectKey == null ? "" : objectKey;
                final char fileSeparator = '/';
                String s_prefix = key;
                if (objectKey != null && !s_prefix.endsWith(String.valueOf(fileSeparator))) {
                    s_prefix += fileSeparator;
                }
                s_prefix = normalizeKey(s_prefix);
                result = new ArrayList<RemoteEntry>();
                List<RemoteEntry> folders = new ArrayList<RemoteEntry>();
                List<ArchiveEntry> list = ArchiveLister.getInstance().listEntries(siteInfo, siteInfo.getEndpoint(),
                        vaultName, s_prefix, fileSeparator);
                for (int i = 0; i < list.size(); i++) {
                    final ArchiveEntry metadata = list.get(i);
                    if (!metadata.key.equals(s_prefix)) {
                        String name = metadata.key;
                        String enc_name;
                        if (name.startsWith("/")) {
                            enc_name = "/" + vaultName + name;
                        } else {
                            enc_name = "/" + vaultName + "/" + name;
                        }
                        result.add(RemoteEntry.create((short) 1,
                                null, enc_name, metadata.size, metadata.lastModified));
                    }
                }
                List<String> dirList = ArchiveLister.getInstance().
                        listPrefixes(siteInfo, siteInfo.getEndpoint(),
                                vaultName, s_prefix, fileSeparator);
                for (int i = 0; i < dirList.size(); i++) {
                    String prefix = dirList.get(i);
                    if (prefix.equals("/")) {
                        logger.warn("Skipping prefix " + dirList.get(i));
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
                        folders.add(RemoteEntry.create((short) 2,
                                null, enc_dir, 0L, null));
                    }
                }
                result.addAll(0, folders);
            }

        } catch (Exception e) {
            handleException(e);
        }

        RemoteEntry[] out = new RemoteEntry[result.size()];
        result.toArray(out);
        log("Succeeded", false);
        return out;
    }

    public final String[] listNames(final String path, boolean forDownload) throws IOException, RemoteException {
        try {
            String path_ = normalizePath(path);
            log("LIST " + path_, true);
            String[] names = null;
            if (isVaultPath(path_)) {
                List<VaultInfo> vaults = listVaults(false);
                if (vaults == null || vaults.size() == 0) {
                    vaults = listVaults(true);
                }
                names = new String[vaults.size()];
                for (int i = 0; i < names.length; i++) {
                    VaultInfo vault = vaults.get(i);
                    names[i] = vault.vaultName;

                }
                log("Succeeded", false);
                return names;
            }

            VaultInfo vault = findVault(path_);

            String objectKey = getObjectKey(path_);
            List<ArchiveEntry> archives = ArchiveLister.getInstance().
                    listEntries(siteInfo, siteInfo.getEndpoint(), vault.vaultName, objectKey, '/');
            names = new String[archives.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = archives.get(i).key;
            }
            log("Succeeded", false);
            return names;

        } catch (RemoteException ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    public final void deleteFile(String destFile) throws IOException, RemoteException {
        this.setActive(true);
        destFile = normalizePath(destFile);
        String vaultName = getVaultName(destFile);
        String key = getObjectKey(destFile);
        if (vaultName != null && key != null) {
            ArchiveEntry entry = ArchiveLister.getInstance().
                    findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
            if (entry == null || entry.archiveId == null) {
                logWarning("Cannot delete file: archiveId is not know.");
            } else {
                try {
                    log("Delete " + destFile + ", archiveId=" + entry.archiveId, true);
                    glacierClient.send(new DeleteArchiveRequest()
                            .withAccountId(null)
                            .withVaultName(vaultName)
                            .withArchiveId(entry.archiveId));
                    log("Succeeded", false);
                } catch (Exception e) {
                    handleException(e);
                }
            }
        } else {
            throw new RemoteException("Cannot delete file: vaultName or objectKey is null");
        }
    }

    public final void rename(String fileFrom, String fileTo) throws IOException, RemoteException {
        throw new RemoteException("Rename is not supported.");
    }

    public final void rmdir(String path) throws IOException, RemoteException {
        this.setActive(true);
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        path = normalizePath(path);
        String vaultName = getVaultName(path);
        String key = getObjectKey(path);
        try {
            if (vaultName != null && key != null) {
                ArchiveEntry entry = ArchiveLister.getInstance().
                        findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
                if (entry == null || entry.archiveId == null) {
                    throw new RemoteException("Cannot Rmdir: archiveId is not know.");
                } else {
                    try {
                        log("Rmdir " + path + ", archiveId=" + entry.archiveId, true);
                        glacierClient.send(new DeleteArchiveRequest()
                                .withAccountId(null)
                                .withVaultName(vaultName)
                                .withArchiveId(entry.archiveId));
                        log("Succeeded", false);
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            } else if (vaultName != null) {
                log("Rm vault " + vaultName, true);
                DeleteVaultRequest request = new DeleteVaultRequest();
                request.accountId = null;
                request.vaultName = vaultName;
                glacierClient.send(request);
                synchronized (vaultCache) {
                    String cacheKey = siteInfo.getUsername() + "@" + siteInfo.getEndpoint();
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
                log("Succeeded", false);
            } else {
                throw new RemoteException("Cannot Rmdir: vaultName and objectKey is null");
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public final void mkdir(final String directory, DirectoryOptions options) throws IOException, RemoteException {
        this.setActive(true);
        InputStream empty = null;
        try {
            log("Mkdir " + directory, true);
            String dir = normalizePath(directory);
            if (!dir.endsWith("/")) {
                dir += "/";
            }
            VaultInfo vault = this.findVault(dir);
            if (isVaultPath(directory)) {
                return;
            } else if (getObjectKey(directory) == null) {
                String vaultName = getVaultName(dir);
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
                entry.setKey(key);
                entry.lastModified = date;
                entry.size = 1L;
                entry.archiveId = archiveId;
                ArchiveLister.getInstance().
                        putEntry(siteInfo, siteInfo.getEndpoint(), vault.vaultName, key, entry);
                String info = "archiveid=" + entry.archiveId;
                TransferHistory.record("m", siteInfo, entry.key, true, entry.size, info);

                log("Succeeded", false);
            }
        } catch (Exception e) {
            handleException(e);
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

    private boolean createFolder(final String directory) throws IOException, RemoteException {
        this.mkdir(directory, null);
        return true;
    }

    public final void ensureFolderExists(final String destDirectory) throws IOException, RemoteException {
        this.setActive(true);
        String path = destDirectory;
        if (!(path.startsWith("/"))) {
            path = currentPath + path;
        }
        try {
            path = normalizePath(path + "/");
            if (isVaultPath(path)) {
                setCurrentPath(path);
                return;
            }
            String vaultName = getVaultName(path);
            if (vaultName != null) {
                String key = getObjectKey(path);
                if (key == null) {
                    setCurrentPath(path);
                    return;
                }
                ArchiveEntry entry = ArchiveLister.getInstance().
                        findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
                if (entry == null) {
                    if (super.autoCreateFolders) {
                        logWarning("Warning: Folder placeholder does not exist. You can suppress this warning by creating the folder: " + path);
                        createFolder(path);
                        ensureFolderExists(destDirectory);
                    }
                }
                setCurrentPath(path);
                return;
            } else {
                logWarning("Vault is not found");
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public final String getCurrentPath() throws IOException, RemoteException {
        log("Current path: " + currentPath, false);
        return currentPath;
    }

    public final void disconnect() throws IOException, RemoteException {
        glacierClient.shutdown();
    }

    public final void refresh() throws IOException, RemoteException {
        this.setActive(true);
        listVaults(true);
    }

    public final void close() throws IOException, RemoteException {
        cancelTransfer();
        disconnect();
    }

    public final String lookupObject(String key) throws RemoteException, IOException {
        throw new RemoteException("Operation not supported.");
    }

    public final void putObject(String key,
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

    public final void release() throws IOException, RemoteException {
        glacierClient.shutdown();
    }

    public final void setLastModified(String object, Date modified) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    public final void setMetadata(String key, FileAttributes metadata) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    public final FileAttributes getObjectMetadata(String object) throws IOException, RemoteException {
        throw new RemoteException("Operation is not available");
    }

    public final MultipartHandle newUploadHandle(String uploadId,
                                                 QueueFile srcFile) {
        if (uploadId == null || srcFile == null) {
            return null;
        } else {
            String path = srcFile.getPath();
            String vaultName = getVaultName(path);
            String objectKey = getObjectKey(path);
            return new MultipartHandle(uploadId, vaultName, objectKey);
        }
    }

    public final MultipartHandle startMultipartUpload(QueueFile srcFile,
                                                      String path,
                                                      TransferOptions options,
                                                      long partSize) throws IOException, RemoteException {
        this.setActive(true);
        path = normalizePath(path);
        String vaultName = getVaultName(path);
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
            log("Multipart Start Upload for " + path, true);
            String partSizeStr = Long.toString(partSize);

            String description = signUrl(path, srcFile, options.file, options.key, siteInfo);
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
            handleException(e);
        }
        return null;
    }

    public final PartResult uploadPart(MultipartHandle handle,
                                       QueueFile sourceFile,
                                       int partNumber,
                                       long partSize) throws IOException, RemoteException {
        this.setActive(true);
        log("Multipart Upload Part " + partNumber, true);
        PartStream nis = null;
        try {
            String vaultName = handle.vaultName;
            long totalSize = sourceFile.getLength();
            long offset = partNumber * partSize;
            long length = partLength(totalSize, partSize, partNumber);

            TransferCallback progress = new TransferCallback() {
                @Override
                public void onFileStart(QueueFile file) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void onComplete(boolean success) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                public void checkCancelled(QueueFile srcFile) throws TransferCanceledException {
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
            if (treeHashes != null && treeHashes.size() == partCount(length, 1048576L)) {
                checksum = CsvParser.combineTreeHash(treeHashes);
            } else {
                checksum = CsvParser.combineTreeHash(
                        handle.partReader.readPart(partNumber, true, progress));
            }

            nis = new PartStream(sourceFile.getPartStream(), offset, length);

            if (transferProgress != null) {
                transferProgress.total = Long.MAX_VALUE;
                glacierClient.setTransferMonitor(transferProgress);
            }

            UploadPartRequest request = new UploadPartRequest();
            request.accountId = null;
            request.checksum = checksum;
            request.body = nis;
            //Content-Range: bytes 0-4194303/*
            request.range = "bytes " + offset + "-" + (offset + length - 1) + "/*";
            request.uploadId = handle.uploadId;
            request.vaultName = vaultName;
            glacierClient.send(request);
            log("Succeeded", false);
            return new PartResult(partNumber, sourceFile.getName(), checksum, totalSize);
        } catch (Exception e) {
            handleException(e);
        } finally {
            if (nis != null) {
                try {
                    nis.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    public final CompleteResult completeMultipartUpload(MultipartHandle handle,
                                                        long partsCount,
                                                        String checkSum) throws IOException, RemoteException {
        this.setActive(true);
        log("Multipart Complete Upload", true);
        try {
            String vaultName = handle.vaultName;
            String uploadId = handle.uploadId;
            String archiveSize = Long.toString(partsCount);

            CompleteMultipartRequest request = new CompleteMultipartRequest();
            request.accountId = null;
            request.archiveSize = archiveSize;
            request.vaultName = vaultName;
            request.checksum = checkSum;
            request.uploadId = uploadId;
            CompleteMultipartResult result = glacierClient.send(request);

            String archiveId = result.archiveId;
            String arcoveLocation = result.location;
            CompleteResult res = new CompleteResult(arcoveLocation,
                    vaultName,
                    handle.objectKey,
                    checkSum,
                    archiveId);
            log("Succeeded", false);
            return res;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public final void abortMultipartUpload(MultipartHandle handle) throws IOException, RemoteException {
        this.setActive(true);
        log("Multipart Abort Upload", true);
        try {
            String vaultName = handle.vaultName;
            String uploadId = handle.uploadId;

            AbortMultipartRequest request = new AbortMultipartRequest(vaultName, uploadId);
            glacierClient.send(request);
            log("Succeeded", false);
        } catch (Exception e) {
            handleException(e);
        }
    }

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
            handleException(ex);
            return null;
        }
    }

    @Override
    public final StorageMetadata getBlobMetadata(String name) throws IOException, RemoteException {
        String vaultName = getVaultName(name);
        try {
            Preconditions.checkArgument(vaultName != null, "Vault is not found");
            String key = getObjectKey(name);
            Preconditions.checkArgument(key != null, "Key is not found");
            ArchiveEntry entry = ArchiveLister.getInstance().findEntry(siteInfo, siteInfo.getEndpoint(), vaultName, key);
            if (entry == null) {
                return null;
            }
            StorageType storageType = isFolder(key, entry.size) ? StorageType.FOLDER : StorageType.BLOB;
            return new StorageMetadataImpl(storageType, name, key,
                    new LocationImpl(LocationScope.REGION, siteInfo.getEndpoint(), vaultName, null, new ArrayList<String>(), new HashMap<String, Object>()),
                    null, entry.checksum, entry.lastModified, entry.lastModified,
                    FileTransfers.toMetadataMap(entry.getMetadata()), entry.size);
        } catch (Exception ex) {
            handleException(ex);
            return null;
        }
    }
}
