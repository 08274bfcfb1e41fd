/*
 * Adapts a jclouds BlobStore to the application's file-system connection, treating a path
 * "/container/key" as a container name plus an object key, and reaches an S3 endpoint through the
 * AWS SDK directly for bucket location and website settings. connect builds the context from the
 * site's credentials. Most operations then check the connection, normalize the path, log, call the
 * blob store and pass any exception to handleError. A cache of known container names spares
 * repeated existence checks, and one shared TransferMonitor is reset per transfer and polled while
 * listing. Multipart uploads run start, parts, then complete or abort, all carried by a
 * MultipartHandle.
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.BlobBuilder;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.ContainerAccess;
import org.jclouds.blobstore.domain.MultipartPart;
import org.jclouds.blobstore.domain.MultipartUpload;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.BlobMetadataImpl;
import org.jclouds.blobstore.options.CopyOptions;
import org.jclouds.blobstore.options.GetOptions;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.Payload;
import org.jclouds.io.payloads.BaseMutableContentMetadata;
import org.jclouds.io.payloads.InputStreamPayload;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.blobstore.domain.internal.StorageMetadataImpl;

/**
 * One connection: the provider id fixed at construction, the jclouds context and blob store set by
 * connect and cleared by closeContext, and an AWS SDK client built lazily by s3() and released by
 * close.
 */
public class BlobStoreClient extends AbstractStorageProvider implements FileSystemConnection, CopyTarget, TransferControl {

    /**
     * Provider id given to ContextBuilder.newBuilder in createContext; open always passes "s3".
     */
    protected String provider;
    /**
     * Shared by listings, uploads, downloads and multipart parts; each of these resets it before
     * starting, setTransferListener attaches the listener and cancelTransfer sets the flag
     * listObjects polls.
     */
    private TransferMonitor transferMonitor = new TransferMonitor();
    /**
     * Container names confirmed to exist: replaced wholesale by a root listing, grown by
     * isContainerAvailable, shrunk when removeDirectory deletes a container.
     */
    private Set<String> knownContainers = new HashSet<String>();

    /**
     * Both stay null until connect and become null again in closeContext; isConnected tests only
     * blobStore.
     */
    protected BlobStoreContext context = null;
    protected BlobStore blobStore = null;

    public BlobStoreClient(String provider) {
	this.provider = provider;
    }

    /**
     * For S3 sites, turning virtual-host buckets off puts the bucket name in the URL path instead
     * of the host name, and the endpoint becomes serviceEndpoint plus servicePath. Any other
     * protocol, or a null siteInfo, keeps the provider's default endpoint.
     */
    protected BlobStoreContext createContext(String identity, String credential) {
	ContextBuilder builder = ContextBuilder.newBuilder(this.provider).credentials(identity, credential);
	if (siteInfo != null && (siteInfo.protocol == SiteInfo.S3 || siteInfo.protocol == SiteInfo.S3_HTTPS)) {
	    Properties properties = new Properties();
	    properties.setProperty("jclouds.s3.virtual-host-buckets", "false");
	    String path = servicePath();
	    if (path.length() > 0) {
		// Walrus and other S3-compatible servers under a path, e.g. /services/Walrus
		properties.setProperty("jclouds.s3.service-path", path);
	    }
	    builder.endpoint(serviceEndpoint() + path);
	    builder.overrides(properties);
	}
	return builder.buildView(BlobStoreContext.class);
    }

    /**
     * Called by upload after FileTransfers has built the map and before the blob is built, so
     * entries a subclass adds, changes or removes here are what get stored; this base version
     * leaves the map as it is.
     */
    protected void applyUserMetadata(Map<String, String> metadata) {
	// hook for subclasses to adjust user metadata
    }

    /**
     * The "/" delimiter with the folder prefix returns only the folder's direct children, e.g.
     * prefix "docs/" yields "docs/a.txt" and "docs/sub/" but nothing under "docs/sub/". Pages are
     * added until the store reports no next marker or the transfer monitor is cancelled; a cancel
     * returns the entries gathered so far.
     */
    private List<StorageMetadata> listObjects(String container, String dirName) {
	ListContainerOptions options = new ListContainerOptions().delimiter("/").prefix(dirName);
	List<StorageMetadata> metadata = new ArrayList<StorageMetadata>();
	if (transferMonitor != null) {
	    transferMonitor.reset();
	}
	while (transferMonitor == null || !transferMonitor.isCancelled()) {
	    PageSet<? extends StorageMetadata> onePage = blobStore.list(container, options);
	    metadata.addAll(onePage);
	    if (onePage.getNextMarker() == null) {
		break;
	    }
	    // Each following request starts after the marker of the page just read, so no entry is
	    // listed twice.
	    options = options.afterMarker(onePage.getNextMarker());
	    logOperation("LIST with next marker " + onePage.getNextMarker(), true);
	}
	return metadata;
    }

    /**
     * "/b/dir" gives ("b", "dir/") and "/b" gives ("b", ""). The added slash keeps the prefix
     * inside the folder, so "dir2/x" is not matched by the folder "dir".
     */
    private static Pair<String, String> splitPath(String path) {
	String container = getContainerName(path);
	String dirName = getObjectKey(path);
	if (dirName == null) {
	    dirName = "";
	} else {
	    if (!dirName.endsWith("/")) {
		dirName += "/";
	    }
	}
	return new Pair<String, String>(container, dirName);
    }

    /**
     * At the root this lists containers with a single request, no marker following, and rebuilds
     * knownContainers from that page. Elsewhere the container must be known or found remotely
     * before its objects are listed. Every exception goes to handleError; the RemoteException
     * after it is reached only if handleError returns.
     */
    private List<StorageMetadata> listDirectory(String path) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    logOperation("LIST " + path, true);
	    if (isRootPath(path)) {
		PageSet<? extends StorageMetadata> onePage = blobStore.list();
		logOperation("Succeeded", false);
		List<StorageMetadata> metadata = new ArrayList<StorageMetadata>();
		metadata.addAll(onePage);
		// Cleared first, so containers deleted elsewhere drop out of the cache.
		knownContainers.clear();
		for (int i = 0; i < metadata.size(); ++i) {
		    knownContainers.add(metadata.get(i).getName());
		}
		return metadata;
	    } else {
		Pair<String, String> pair = splitPath(path);
		// A missing container raises IllegalArgumentException, which the catch below hands to
		// handleError like any store failure.
		Preconditions.checkArgument(isContainerAvailable(pair.first), "Container is not found: %s", pair.first);
		List<StorageMetadata> metadata = listObjects(pair.first, pair.second);
		logOperation("Succeeded", false);
		return metadata;
	    }
	} catch (Exception e) {
	    handleError(e);
	    throw new RemoteException("Should not reach here");
	}
    }

    /**
     * Checks the cache first, then asks the store. Only positive answers are cached, so a missing
     * container is looked up again on every call.
     */
    protected final boolean isContainerAvailable(String containerName) {
	if (knownContainers.contains(containerName) == true) {
	    return true;
	}
	if (blobStore.containerExists(containerName) == true) {
	    knownContainers.add(containerName);
	    return true;
	}
	return false;
    }

    /**
     * Creates the placeholder through makeDirectory with no options and always answers true;
     * failures are reported through makeDirectory's own handleError.
     */
    private boolean createFolderPlaceholder(String path) throws IOException, RemoteException {
	makeDirectory(path, (DirectoryOptions) null);
	return true;
    }

    /**
     * Check if the given blob is directory type.
     */
    public static boolean isDirectoryBlob(Blob blob) {
	// A blob counts as a directory when isDirectoryName accepts its name and content length, or
	// when the store itself typed it as FOLDER.
	if (AbstractStorageProvider.isDirectoryName(blob.getMetadata().getName(), blob.getMetadata().getContentMetadata().getContentLength())) {
	    return true;
	}
	if (blob.getMetadata().getType() == StorageType.FOLDER) {
	    return true;
	}
	return false;
    }

    /**
     * Both overloads only set the listener on the shared monitor, which transfers then report
     * progress to.
     */
    public final void setTransferListener(ProgressListener listener, long bufferSize) {
	transferMonitor.listener = listener;
    }

    public final void setTransferListener(ProgressListener listener) {
	transferMonitor.listener = listener;
    }

    /**
     * Unlike the other operations, this calls checkEstablished with false. Credentials come from
     * the site's user and password, and any failure while the context is built is rethrown as
     * RemoteException carrying serverMessage text. The current path starts at "/".
     */
    public void connect() throws IOException, RemoteException {
	checkEstablished(false);
	String identity = siteInfo.getUser();
	String credential = siteInfo.getPassword();
	try {
	    context = createContext(identity, credential);
	    blobStore = context.getBlobStore();
	    setCurrentPath("/");
	} catch (Exception e) {
	    throw new RemoteException(serverMessage(e));
	}
    }

    @Override
    public final boolean isConnected() {
	return blobStore != null ? true : false;
    }

    /**
     * The size comes from getBlobMetadata, so it needs an established connection and an available
     * container.
     */
    public final long getFileSize(String path) throws IOException, RemoteException {
	return getBlobMetadata(path).getSize();
    }

    /**
     * Sets the cancel flag on the shared monitor, which the page loop in listObjects checks
     * between requests.
     */
    public final void cancelTransfer() {
	log.debug("cancel Transfer performed");
	transferMonitor.cancel();
    }

    /**
     * The target must name an available container and a key with no trailing slash; folder
     * placeholders go through makeDirectory instead. User metadata is built by FileTransfers from
     * the source, the optional content source and encoding, plus the site defaults when enabled.
     * The payload wraps the source with the monitor so sent bytes are counted.
     */
    public final UploadResult upload(QueueFile source, String target, boolean append, TransferOptions options) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    target = normalizePath(target);
	    logOperation("PUT  to " + target + (siteInfo.isDataCompression() ? ", GZip Compressed" : ""), true);

	    String containerName = getContainerName(target);
	    Preconditions.checkArgument(containerName != null && isContainerAvailable(containerName), "Container is not available");
	    String objectKey = getObjectKey(target);
	    // E.g. "/b/dir/" yields key "dir/" and is rejected, as is a container-only path whose key
	    // is null.
	    Preconditions.checkArgument(objectKey != null && !objectKey.endsWith("/"), "Object key is not valid: %s", objectKey);

	    if (transferMonitor != null) {
		transferMonitor.reset();
	    }

	    QueueFile contentSource = options.contentSource;
	    String contentEncoding = options.encoding;
	    Map<String, String> userMetadata = FileTransfers.buildUserMetadata(source, contentSource, contentEncoding, siteInfo, false, siteInfo.isUseDefaultMetadata() ? siteInfo.metadata : null, transferMonitor);
	    applyUserMetadata(userMetadata);
	    // The content length is set from the source length rather than left for the store to work
	    // out from the payload.
	    Blob blob = blobStore.blobBuilder(objectKey).payload(source.asPayload(transferMonitor)).contentLength(source.getLength()).userMetadata(userMetadata).build();

	    PutOptions putOptions = PutOptions.NONE;
	    if (putOptions == null) {
		blobStore.putBlob(containerName, blob);
	    } else {
		blobStore.putBlob(containerName, blob, putOptions);
	    }
	    logOperation("Succeeded", false);

	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    @Override
    public StorageMetadata getContainerMetadata(String path) throws RemoteException, IOException {
	return getMetadata(path);
    }

    /** The bucket's name and location (region id, "US" for us-east-1). */
    public StorageMetadata getMetadata(String path) throws IOException {
	// the bucket's location through the AWS SDK: jclouds' own bucket-location call upsets its later requests
	String name = getContainerName(normalizePath(path));
	// No checkEstablished here: s3() needs only siteInfo, so this works on a client made by open
	// without connect. The region string fills both the location id and its description.
	logOperation("GET bucket location: " + name, true);
	try {
	    String region = s3().getBucketLocation(name);
	    logOperation("Succeeded", false);
	    return new StorageMetadataImpl(StorageType.CONTAINER, null, name, new LocationBuilder().scope(LocationScope.REGION).id(region).description(region).build(),
		    null, null, null, null, new HashMap<String, String>(), null);
	} catch (AmazonServiceException e) {
	    // Service errors become GlacierException with status and error code; SDK client-side
	    // failures become IOException.
	    throw serviceError(e);
	} catch (AmazonClientException e) {
	    throw new IOException(e.getMessage(), e);
	}
    }

    @Override
    public final StorageMetadata getBlobMetadata(String path) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    logOperation("GET blob metadata: " + path, true);

	    String containerName = getContainerName(path);
	    Preconditions.checkArgument(containerName != null && isContainerAvailable(containerName), "Container is not available");
	    String objectKey = getObjectKey(path);
	    Preconditions.checkArgument(objectKey != null, "Object key is not valid");
	    BlobMetadata metadata = blobStore.blobMetadata(containerName, objectKey);
	    // Copied so the added fields do not alter the map inside the fetched metadata.
	    Map<String, String> userMetadata = new HashMap<String, String>(metadata.getUserMetadata());
	    // add some known fields to metadata
	    Map<String, String> baseMetadata = new LinkedHashMap<String, String>();
	    if (metadata.getETag() != null) {
		baseMetadata.put("ETag", metadata.getETag());
	    }
	    if (metadata.getContentMetadata().getContentLength() != null) {
		baseMetadata.put("Content-Length", metadata.getContentMetadata().getContentLength().toString());
	    }
	    // Added after the user entries, so these keys override user keys of the same name. E.g.
	    // user {"owner":"x"}, ETag "abc" and length 42 give three entries.
	    userMetadata.putAll(baseMetadata);
	    BlobMetadataImpl result = new BlobMetadataImpl(metadata.getName(), metadata.getName(), metadata.getLocation(), metadata.getPublicUri(), metadata.getETag(), metadata.getCreationDate(),
		    metadata.getLastModified(), userMetadata, metadata.getPublicUri(), metadata.getContainer(), metadata.getContentMetadata(), metadata.getSize());

	    logOperation("Succeeded", false);
	    return result;
	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    /** S3 replaces the metadata of an object by copying the object onto itself. */
    @Override
    public void updateBlobMetadata(String path, StorageMetadata metadata) throws IOException, RemoteException {
	// checkMetadata runs before the copy is sent. User metadata is always passed; content metadata
	// only when the argument is a BlobMetadata.
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    logOperation("UPDATE Metadata: " + path, true);
	    String containerName = getContainerName(path);
	    String objectKey = getObjectKey(path);
	    Preconditions.checkArgument(containerName != null && objectKey != null, "Object key is not available");
	    checkMetadata(metadata);
	    CopyOptions.Builder options = CopyOptions.builder().userMetadata(metadata.getUserMetadata());
	    if (metadata instanceof BlobMetadata) options.contentMetadata(((BlobMetadata) metadata).getContentMetadata());
	    blobStore.copyBlob(containerName, objectKey, containerName, objectKey, options.build());
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Resolves a resume offset and optional byte range, fetches the blob, asks DownloadHandlers
     * for a handler, then streams the payload into the local file through the monitor. Returns the
     * handler, or null if handleError returns after a failure.
     */
    public final DownloadHandler download(String targetPath, String sourcePath, DownloadOptions downloadOptions) throws IOException, RemoteException {
	checkEstablished(true);
	DownloadHandler result = null;
	InputStream input = null;
	OutputStream output = null;
	Payload payload = null;
	try {
	    sourcePath = normalizePath(sourcePath);
	    logOperation("GET " + sourcePath, true);
	    String containerName = getContainerName(sourcePath);
	    Preconditions.checkArgument(containerName != null && isContainerAvailable(containerName), "Container is not available");
	    String objectKey = getObjectKey(sourcePath);
	    Preconditions.checkArgument(objectKey != null && !objectKey.endsWith("/"), "Object key is not valid: %s", objectKey);

	    File target = new File(targetPath);
	    // The offset comes from FileTransfers, based on the local file, the inProgress state and
	    // the options; zero means a fresh download.
	    long resumeOffset = FileTransfers.resumeOffset(target, inProgress, downloadOptions, true);

	    DownloadOptions options = downloadOptions;
	    GetOptions getOptions = null;
	    // Range end 999 with offset 400 requests bytes 400 to 999. No range end but offset 400
	    // requests from 400 to the end. Neither means a plain whole-object get.
	    if (options != null && options.getRangeEnd() != null) {
		getOptions = GetOptions.Builder.range(resumeOffset, options.getRangeEnd());
	    } else if (resumeOffset > 0) {
		getOptions = new GetOptions().startAt(resumeOffset);
	    }

	    Blob blob = null;
	    if (getOptions != null) {
		blob = blobStore.getBlob(containerName, objectKey, getOptions);
	    } else {
		blob = blobStore.getBlob(containerName, objectKey);
	    }

	    // A null handler throws RemoteException inside the try, so it too is routed to
	    // handleError.
	    result = DownloadHandlers.createHandler(blob, target, siteInfo);
	    if (result != null) {
		payload = blob.getPayload();
		input = payload.openStream();
		// The output opens in append mode only when resuming, so earlier bytes are kept.
		output = FileTransfers.openOutput(target, resumeOffset > 0);
		if (transferMonitor != null) {
		    transferMonitor.reset();
		    // Starting at the resume offset makes progress include the bytes already on disk.
		    transferMonitor.start(downloadOptions != null ? downloadOptions.listener : null, resumeOffset);
		}
		FileTransfers.copyStream(input, output, transferMonitor);
		// Closed here so the data is flushed before success is logged; the finally block closes it
		// again and ignores errors.
		output.close();
		logOperation("Succeeded", false);
	    } else {
		throw new RemoteException("Cannot get the download handler");
	    }
	} catch (Exception e) {
	    handleError(e);
	} finally {
	    try {
		if (output != null) {
		    output.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (input != null) {
		    input.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (payload != null) {
		    payload.close();
		}
	    } catch (IOException e) {
	    }
	}
	return result;
    }

    /**
     * At the root every container becomes a DIRECTORY entry of size 0. Elsewhere each key becomes
     * "/container/key", typed by isDirectoryName and stripped of a trailing slash. With path
     * "/b/dir", key "dir/a.txt" of size 10 becomes "/b/dir/a.txt", and "dir/sub/" becomes
     * "/b/dir/sub".
     */
    public final RemoteEntry[] listFiles(String path) throws IOException, RemoteException, ParseException {
	List<StorageMetadata> metadata = listDirectory(path);

	List<RemoteEntry> entries = new ArrayList<RemoteEntry>();
	boolean isRoot = isRootPath(path);
	Pair<String, String> pair = splitPath(path);

	for (int i = 0; i < metadata.size(); ++i) {
	    StorageMetadata val = metadata.get(i);
	    if (isRoot) {
		entries.add(RemoteEntry.create(RemoteEntry.DIRECTORY, null, val.getName(), 0L, val.getLastModified()));
	    } else {
		String name = val.getName();
		// Skips the folder's own placeholder, whose key equals the listing prefix.
		if (name.equals(pair.second) == false) {
		    // filter out itself
		    String realName = "/" + pair.first + "/" + name;
		    // A null size is treated as 0, as for folder placeholders from some stores.
		    long size = val.getSize() != null ? val.getSize() : 0L;
		    Date lastModified = val.getLastModified();
		    int type = RemoteEntry.FILE;
		    if (isDirectoryName(realName, size)) {
			type = RemoteEntry.DIRECTORY;
		    }
		    if (realName.endsWith("/")) {
			realName = realName.substring(0, realName.length() - 1);
		    }
		    entries.add(RemoteEntry.create((short) type, null, realName, size, lastModified));
		}
	    }
	}

	return entries.toArray(new RemoteEntry[entries.size()]);
    }

    /**
     * Returns names exactly as the store gives them: container names at the root, otherwise full
     * keys with the folder prefix, including the folder's own placeholder, which listFiles filters
     * out.
     */
    public final String[] listNames(String path, boolean displayEmptyDirectory) throws IOException, RemoteException {
	List<StorageMetadata> metadata = listDirectory(path);
	String[] names = new String[metadata.size()];

	for (int i = 0; i < metadata.size(); ++i) {
	    StorageMetadata val = metadata.get(i);
	    names[i] = val.getName();
	}
	return names;
    }

    /**
     * Needs both a container and a key, and removes the blob without first checking the container
     * or the cache.
     */
    public final void deleteFile(String path) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    logOperation("DELETE " + path, true);
	    String containerName = getContainerName(path);
	    Preconditions.checkArgument(containerName != null, "Container is not found");
	    String key = getObjectKey(path);
	    Preconditions.checkArgument(key != null, "Key is not found");
	    blobStore.removeBlob(containerName, key);
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Both paths must yield a container and a key; containers may differ. The delete runs only
     * after the copy returns, so a failed copy leaves the source alone, while a failed delete
     * leaves the object in both places.
     */
    public final void renameFile(String sourcePath, String targetPath) throws IOException, RemoteException {
	checkEstablished(true);
	sourcePath = normalizePath(sourcePath);
	targetPath = normalizePath(targetPath);
	logOperation("RENAME " + sourcePath + " to " + targetPath, true);

	try {
	    String sourceContainer = getContainerName(sourcePath);
	    String targetContainer = getContainerName(targetPath);
	    String sourceKey = getObjectKey(sourcePath);
	    String targetKey = getObjectKey(targetPath);
	    Preconditions.checkArgument(sourceContainer != null, "Source container is not found");
	    Preconditions.checkArgument(targetContainer != null, "Target bucket is not found");
	    Preconditions.checkArgument(sourceKey != null, "Source key is not found");
	    Preconditions.checkArgument(targetKey != null, "Target key is not found");

	    // rename is done as copy followed by delete
	    blobStore.copyBlob(sourceContainer, sourceKey, targetContainer, targetKey, CopyOptions.NONE);
	    blobStore.removeBlob(sourceContainer, sourceKey);
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}

    }

    /**
     * A container-only path deletes the container and drops it from the cache. A deeper path
     * removes the folder placeholder, first with a trailing slash and then, if that throws,
     * without it.
     */
    public final void removeDirectory(String path) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    logOperation("RMDIR " + path, true);
	    String containerName = getContainerName(path);
	    Preconditions.checkArgument(containerName != null, "Container is not found");
	    String key = getObjectKey(path);
	    if (key == null) {
		// no key: delete the container itself
		blobStore.deleteContainer(containerName);
		knownContainers.remove(containerName);
	    } else {
		// delete the folder placeholder
		try {
		    if (!key.endsWith("/")) {
			key += "/";
		    }
		    blobStore.removeBlob(containerName, key);
		} catch (Exception e) {
		    // retry without the trailing /
		    if (key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		    }
		    logOperation("Failed, retry to delete the path without /", true);
		    blobStore.removeBlob(containerName, key);
		}
	    }
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * The root needs nothing. A container-only path creates the container at the default (null)
     * location without adding it to the cache, so the next isContainerAvailable asks the store. A
     * deeper path stores an empty blob whose key ends in "/", with the site's default metadata
     * copied in when enabled.
     */
    public final void makeDirectory(String path, DirectoryOptions options) throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    path = normalizePath(path);
	    if (isRootPath(path)) {
		logOperation("No need to created the root directory", false);
		return;
	    }
	    logOperation("MKDIR " + path, true);
	    String containerName = getContainerName(path);
	    String key = getObjectKey(path);
	    if (key == null) {
		blobStore.createContainerInLocation(null, containerName);
	    } else {
		if (!key.endsWith("/")) {
		    key += "/";
		}
		// A zero-length payload with an explicit zero length: the placeholder marks the folder
		// without content.
		ByteSource input = ByteSource.empty();
		BlobBuilder builder = blobStore.blobBuilder(key).payload(input).contentLength(0L);
		if (this.siteInfo != null) {
		    if (this.siteInfo.isUseDefaultMetadata()) {
			builder.userMetadata(new HashMap<String, String>(this.siteInfo.metadata));
		    }
		}
		Blob blob = builder.build();
		PutOptions putOptions = PutOptions.NONE;
		if (putOptions == null) {
		    blobStore.putBlob(containerName, blob);
		} else {
		    blobStore.putBlob(containerName, blob, putOptions);
		}
	    }
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Relative paths are appended to the current path by plain concatenation. The current path
     * changes only for the root, an available container, or a folder in an available container; an
     * unavailable container only logs a warning.
     */
    public final void changeDirectory(String path) throws IOException, RemoteException {
	checkEstablished(true);
	if (path.startsWith("/") == false) {
	    path = this.currentPath + path;
	}
	try {
	    // The trailing slash makes getObjectKey yield a folder key, e.g. "/b/dir" gives "dir/".
	    String dirPath = normalizePath(path + "/");
	    String objectKey = getObjectKey(dirPath);
	    if (objectKey == null) {
		if (isRootPath(dirPath)) {
		    setCurrentPath(dirPath);
		} else {
		    String containerName = getContainerName(dirPath);
		    if (containerName != null && isContainerAvailable(containerName)) {
			// means that only container name has been passed and the container has been located
			setCurrentPath(dirPath);
		    }
		}
	    } else {
		String containerName = getContainerName(dirPath);
		if (isContainerAvailable(containerName)) {
		    // With createMissingFolders set, a missing placeholder is created and the call
		    // repeated; once the placeholder exists, the repeated call goes straight to setting
		    // the path.
		    if (createMissingFolders && !blobStore.blobExists(containerName, objectKey)) {
			logWarning("Warning: Folder placeholder does not exist. You can suppress this warning by creating the folder: " + dirPath);
			createFolderPlaceholder(dirPath);
			changeDirectory(path);
		    }
		    setCurrentPath(dirPath);
		} else {
		    logWarning("Container is not found");
		}
	    }
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Returns the stored path only; no remote call is made.
     */
    public final String getCurrentDirectory() throws IOException, RemoteException {
	logOperation("Current path: " + this.currentPath, false);
	return this.currentPath;
    }

    /**
     * Closing the context and then clearing both references makes isConnected false and lets
     * connect build a new context.
     */
    public final void closeContext() throws IOException, RemoteException {
	checkEstablished(true);
	try {
	    context.close();
	    blobStore = null;
	    context = null;
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Needs an established connection and reruns listDirectory with a null path, discarding the
     * result.
     */
    public final void reset() throws IOException, RemoteException {
	checkEstablished(true);
	listDirectory(null);
    }

    /**
     * Cancels first so a running page loop stops, then closes the context.
     */
    public final void closeConnection() throws IOException, RemoteException {
	cancelTransfer();
	closeContext();
    }

    /**
     * Only "del " followed by a path is handled, in any letter case; e.g. "DEL /b/x.txt" calls
     * deleteFile("/b/x.txt") and answers "OK".
     */
    public final String executeCommand(String command) throws RemoteException, IOException {
	if (command != null && command.toLowerCase().startsWith("del ")) {
	    deleteFile(command.substring(4));
	    return "OK";
	} else {
	    throw new RemoteException("Operation not supported.");
	}
    }

    /**
     * The copy runs server-side on this client's blob store; the target only has to be a
     * BlobStoreClient. Source and destination are split as given, without normalizePath.
     */
    public final void copyFile(String source, CopyTarget target, String destination, boolean append, long fileSize, FileAttributes attrs) throws IOException, RemoteException {
	// only copies between blob store clients are supported
	if (target == null || (target instanceof BlobStoreClient) == false) {
	    throw new RemoteException("Operation not supported.");
	}
	try {
	    logOperation("COPY " + source + " to " + destination, true);
	    String sourceBucket = getContainerName(source);
	    String targetBucket = getContainerName(destination);
	    String sourceKey = getObjectKey(source);
	    String targetKey = getObjectKey(destination);
	    Preconditions.checkArgument(sourceBucket != null, "Source container is not found");
	    Preconditions.checkArgument(targetBucket != null, "Target container is not found");
	    Preconditions.checkArgument(sourceKey != null, "Source key is not found");
	    Preconditions.checkArgument(targetKey != null, "Target key is not found");

	    blobStore.copyBlob(sourceBucket, sourceKey, targetBucket, targetKey, CopyOptions.NONE);
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    public final void disconnect() throws IOException, RemoteException {
	closeContext();
    }

    /**
     * Blob stores offer no way to set the modified time here, so this always throws.
     */
    public final void setModifiedTime(String file, Date date) throws IOException, RemoteException {
	throw new RemoteException("Operation is not available");
    }

    /**
     * The attributes must be a BlobPermission. A container-only path sets its container access and
     * a deeper path sets the object's blob access; the matching field must be non-null.
     */
    public void setPermissions(String path, FileAttributes attrs) throws IOException, RemoteException {
	checkEstablished(true);
	path = normalizePath(path);
	logOperation("CHMOD " + path, true);
	try {
	    Preconditions.checkArgument((attrs instanceof BlobPermission), "Invalid permission type: " + attrs);
	    BlobPermission blobPermission = (BlobPermission) attrs;
	    String containerName = getContainerName(path);
	    Preconditions.checkArgument(containerName != null, "Container is not found");
	    String objectKey = getObjectKey(path);
	    if (objectKey == null) {
		Preconditions.checkArgument(blobPermission.containerAccess != null, "Container access is null");
		blobStore.setContainerAccess(containerName, blobPermission.containerAccess);
	    } else {
		Preconditions.checkArgument(blobPermission.blobAccess != null, "Blob access is null");
		blobStore.setBlobAccess(containerName, objectKey, blobPermission.blobAccess);
	    }

	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /**
     * Reads container access for a container-only path, otherwise the object's blob access,
     * wrapped in a BlobPermission. Returns null only if handleError returns.
     */
    public FileAttributes getPermissions(String path) throws IOException, RemoteException {
	checkEstablished(true);
	path = normalizePath(path);
	logOperation("GET Permission: " + path, true);
	try {
	    String containerName = getContainerName(path);
	    Preconditions.checkArgument(containerName != null, "Cannot find container");
	    String objectKey = getObjectKey(path);
	    if (objectKey == null) {
		ContainerAccess access = blobStore.getContainerAccess(containerName);
		return new BlobPermission(access);
	    } else {
		BlobAccess access = blobStore.getBlobAccess(containerName, objectKey);
		return new BlobPermission(access);
	    }
	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    /**
     * No remote call: rebuilds a handle for an upload id already known, with container and key
     * from the source's own path. No content source is passed, so no content type is set. A null
     * id or source gives null.
     */
    public final MultipartHandle prepareUploadHandle(String id, QueueFile source) {
	if (id == null || source == null) {
	    return null;
	}

	String path = source.getPath();
	String containerName = getContainerName(path);
	String objectKey = getObjectKey(path);
	MultipartHandle handle = new MultipartHandle(id, containerName, objectKey);
	handle.metadata = buildMetadata(containerName, objectKey, source, null);
	return handle;
    }

    /**
     * Initiates the upload with metadata built from the source and the content source. The handle
     * takes the id, container and blob name the store reports back, and keeps the metadata for
     * later parts.
     */
    public final MultipartHandle startMultipartUpload(QueueFile source, String target, TransferOptions options, long partSize) throws IOException, RemoteException {
	checkEstablished(true);
	target = normalizePath(target);
	String containerName = getContainerName(target);
	String objectKey = getObjectKey(target);
	try {
	    Preconditions.checkArgument(containerName != null, "Container is not found");
	    Preconditions.checkArgument(objectKey != null, "Blob key is not found");
	    if (transferMonitor != null) {
		transferMonitor.reset();
	    }
	    logOperation("Multipart Start Upload for " + target, true);
	    BlobMetadata metadata = buildMetadata(containerName, objectKey, source, options.contentSource);
	    MultipartUpload upload = blobStore.initiateMultipartUpload(containerName, metadata, PutOptions.NONE);
	    MultipartHandle handle = new MultipartHandle(upload.id(), upload.containerName(), upload.blobName());
	    handle.metadata = metadata;
	    return handle;
	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    /**
     * Build a BlobMetadata instance for a multipart upload.
     *
     * @param source Source data, will be used to derive basic meta data.
     * @param metadata Another source data used to derive the content type.
     */
    private BlobMetadata buildMetadata(String containerName, String blobName, QueueFile source, QueueFile metadata) {
	BaseMutableContentMetadata contentMetadata = new BaseMutableContentMetadata();
	contentMetadata.setContentLength(source.getLength());
	if (metadata != null) {
	    contentMetadata.setContentType(FileTransfers.contentTypeOf(source, metadata, this.siteInfo));
	}
	URI uri = null;
	try {
	    // Builds a relative URI from the blob name as the path part, with illegal characters
	    // quoted; a failure is rethrown as IllegalArgumentException with the cause attached.
	    uri = new URI(null, null, blobName, null);
	} catch (Exception e) {
	    throw new IllegalArgumentException("Failed to create URI for BlobMetadata: " + blobName, e);
	}
	String etag = "";
	Map<String, String> userMetadata = new HashMap<String, String>();
	BlobMetadata awsMetadata = new BlobMetadataImpl(blobName, blobName, null, uri, etag, null, source.getModified(), userMetadata, null, containerName, contentMetadata, source.getLength());
	return awsMetadata;
    }

    /**
     * Reads the part's slice of the source: it starts at partNumber times plannedPartSize, and
     * partLength gives its real length. E.g. planned size 5242880 and index 2 read from offset
     * 10485760 and upload as store part 3.
     */
    public final PartResult uploadPart(MultipartHandle handle, QueueFile source, int partNumber, long plannedPartSize) throws IOException, RemoteException {
	checkEstablished(true);
	logOperation("Multipart Upload " + source.getPath() + " part " + partNumber, true);
	try {
	    long bytesAvailable = source.getLength();
	    long actualLength = partLength(bytesAvailable, plannedPartSize, partNumber);
	    PartStream part = new PartStream(source.openStream(), partNumber * plannedPartSize, actualLength);

	    ProgressInputStream progressInput = new ProgressInputStream(part, transferMonitor);
	    // The length is set on the payload explicitly because a stream payload does not carry its
	    // own length.
	    Payload payload = new InputStreamPayload(progressInput);
	    payload.getContentMetadata().setContentLength(actualLength);
	    if (transferMonitor != null) {
		transferMonitor.total = Long.MAX_VALUE;
	    }
	    // The MultipartUpload is rebuilt from the handle fields, since no upload object is kept
	    // between calls.
	    MultipartUpload multipartUpload = MultipartUpload.create(
		    handle.containerName, handle.blobName, handle.id, handle.metadata, handle.putOptions);
	    // S3 numbers parts from 1 (1..10000); the queue's part indexes start at 0
	    MultipartPart awsPart = blobStore.uploadMultipartPart(multipartUpload, partNumber + 1, payload);
	    logOperation("Succeeded", false);

	    // Uses the part number the store reports, so the result is numbered from 1, with the
	    // current time, the part's ETag and its size.
	    PartResult partResult = new PartResult(awsPart.partNumber(), new Date(), awsPart.partETag(), awsPart.partSize());
	    return partResult;
	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    /**
     * Lists the parts the store already holds to collect ETags by part number, then sends one
     * entry per planned part. The count comes from handle.plan, and each length from partLength of
     * totalSize. Returns the store's final ETag in a CompleteResult.
     */
    public final CompleteResult completeMultipartUpload(MultipartHandle handle, long totalSize, String contentHash) throws IOException, RemoteException {

	checkEstablished(true);
	logOperation("Multipart Complete Upload", true);
	try {
	    MultipartUpload multipartUpload = MultipartUpload.create(
		    handle.containerName, handle.blobName, handle.id, handle.metadata, handle.putOptions);
	    List<MultipartPart> parts = new ArrayList<MultipartPart>();
	    Map<Integer, String> etags = new HashMap<Integer, String>();
	    for (MultipartPart uploaded : blobStore.listMultipartUpload(multipartUpload)) {
		etags.put(uploaded.partNumber(), uploaded.partETag());
	    }
	    int numParts = getPartCount(handle.plan.totalLength, handle.plan.partSize);
	    long partSize = handle.plan.partSize;
	    for (int i = 0; i < numParts; i++) {
		// Store parts {1:"e1", 3:"e3"} with three planned parts give 1:"e1", 2:"", 3:"e3"; a
		// missing part gets an empty ETag.
		parts.add(MultipartPart.create(i + 1, partLength(totalSize, partSize, i), etags.get(i + 1) != null ? etags.get(i + 1) : ""));
	    }
	    String eTag = blobStore.completeMultipartUpload(multipartUpload, parts);
	    logOperation("Succeeded", false);
	    return new CompleteResult(null, handle.containerName, handle.blobName, eTag);
	} catch (Exception e) {
	    handleError(e);
	}
	return null;
    }

    /**
     * Rebuilds the upload from the handle and asks the store to abort it, discarding the parts
     * already sent.
     */
    public final void abortMultipartUpload(MultipartHandle handle) throws IOException, RemoteException {
	checkEstablished(true);
	logOperation("Multipart Abort Upload", true);
	try {
	    MultipartUpload multipartUpload = MultipartUpload.create(
		    handle.containerName, handle.blobName, handle.id, handle.metadata, handle.putOptions);
	    blobStore.abortMultipartUpload(multipartUpload);
	    logOperation("Succeeded", false);
	} catch (Exception e) {
	    handleError(e);
	}
    }

    /** The pane's connection the bucket-settings client was opened from (null: detached). */
    private CopyTarget session;
    /** The AWS SDK client of the bucket sub-resource calls (website, location), made on first use. */
    private AmazonS3 s3;

    /** A client for the settings of the bucket, on the site of the pane's connection (session) or of the bucket. */
    public static BlobStoreClient open(RemoteEntry bucket, CopyTarget session) {
	if (bucket == null) {
	    return null;
	}
	// Only the site is set here; connect is not called, so the jclouds blob store stays null.
	// Bucket-location and website calls work through s3(), which needs nothing but the site.
	BlobStoreClient client = new BlobStoreClient("s3");
	// A session that is a storage provider with a site lends that site; otherwise the bucket
	// entry's own site is used.
	SiteInfo site = session instanceof AbstractStorageProvider ? ((AbstractStorageProvider) session).getSite() : null;
	client.siteInfo = site != null ? site : bucket.getSite();
	client.setSession(session);
	return client;
    }

    public void setSession(CopyTarget session) {
	this.session = session;
    }

    /** Ends this client's own connections; the pane's connection (the session) stays open. */
    public void close() {
	if (s3 != null) {
	    s3.shutdown();
	    s3 = null;
	}
	if (context != null) {
	    try {
		closeContext();
	    } catch (Exception e) {
		log.warn(e.getMessage());
	    }
	}
    }

    /** The bucket's website configuration; null when it has none. */
    public WebsiteConfigBase getWebsiteConfig(RemoteEntry bucket) throws IOException {
	// Maps the SDK configuration's index document suffix and error document into a WebsiteConfig.
	logOperation("GET website configuration: " + bucket.getName(), true);
	try {
	    BucketWebsiteConfiguration config = s3().getBucketWebsiteConfiguration(bucket.getName());
	    logOperation("Succeeded", false);
	    return config == null ? null : new WebsiteConfig(config.getIndexDocumentSuffix(), config.getErrorDocument());
	} catch (AmazonServiceException e) {
	    throw serviceError(e);
	} catch (AmazonClientException e) {
	    throw new IOException(e.getMessage(), e);
	}
    }

    public void setWebsiteConfig(RemoteEntry bucket, WebsiteConfig config) throws IOException {
	logOperation("PUT website configuration: " + bucket.getName(), true);
	// A null or blank error document is sent as null, so none is configured; the index and error
	// documents are trimmed, e.g. " 404.html " becomes "404.html".
	String error = config.errorDocument == null || config.errorDocument.trim().isEmpty() ? null : config.errorDocument.trim();
	try {
	    s3().setBucketWebsiteConfiguration(bucket.getName(), new BucketWebsiteConfiguration(config.indexDocument == null ? null : config.indexDocument.trim(), error));
	    logOperation("Succeeded", false);
	} catch (AmazonServiceException e) {
	    throw serviceError(e);
	} catch (AmazonClientException e) {
	    throw new IOException(e.getMessage(), e);
	}
    }

    /** Deletes the bucket's website configuration. */
    public void disableWebsite(RemoteEntry bucket) throws IOException {
	// SDK client failures surface as IOException and service errors as GlacierException, as in the
	// other website calls.
	logOperation("DELETE website configuration: " + bucket.getName(), true);
	try {
	    s3().deleteBucketWebsiteConfiguration(bucket.getName());
	    logOperation("Succeeded", false);
	} catch (AmazonServiceException e) {
	    throw serviceError(e);
	} catch (AmazonClientException e) {
	    throw new IOException(e.getMessage(), e);
	}
    }

    /** The site's service URL: http for protocol 8, https for 9; the host, with the site's port when it is a custom one. */
    protected String serviceEndpoint() {
	String host = siteInfo.getEndpoint();
	int port = siteInfo.getPort();
	if (host.indexOf(':') < 0 && port > 0 && SiteInfo.adjustPort(siteInfo.protocol, port) == 0) {
	    host += ":" + port;
	}
	return (siteInfo.protocol == SiteInfo.S3_HTTPS ? "https://" : "http://") + host;
    }

    /** The path the S3 service answers under: the site's virtual path (Walrus: /services/Walrus), usually none. */
    private String servicePath() {
	// Null becomes "", so callers can append it and test its length without a null check.
	return siteInfo.virtualPath == null ? "" : siteInfo.virtualPath.trim();
    }

    /**
     * Built once, from the site as it is at the first call. Null user or password become "", and
     * anonymous sites sign nothing. The endpoint is serviceEndpoint plus servicePath with signing
     * region "us-east-1". Path-style access puts the bucket in the URL path, as createContext does
     * for jclouds.
     */
    private AmazonS3 s3() {
	if (s3 == null) {
	    String user = siteInfo.getUser() == null ? "" : siteInfo.getUser();
	    String secret = siteInfo.getPassword() == null ? "" : siteInfo.getPassword();
	    s3 = AmazonS3ClientBuilder.standard()
		    .withCredentials(new AWSStaticCredentialsProvider(siteInfo.anonymous ? new AnonymousAWSCredentials() : new BasicAWSCredentials(user, secret)))
		    .withEndpointConfiguration(new EndpointConfiguration(serviceEndpoint() + servicePath(), "us-east-1")).withPathStyleAccessEnabled(true).build();
	}
	return s3;
    }

    /**
     * Logs status, error code and message, then wraps them in a GlacierException whose
     * xmlErrorMessage holds the raw response body; the caller throws the returned exception.
     */
    private GlacierException serviceError(AmazonServiceException e) {
	logOperation("Failed: " + e.getStatusCode() + " " + e.getErrorCode() + " " + e.getErrorMessage(), false);
	GlacierException error = new GlacierException(e.getErrorMessage(), e.getStatusCode(), e.getErrorCode());
	error.xmlErrorMessage = e.getRawResponseContent();
	return error;
    }

}
