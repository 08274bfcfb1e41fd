package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.ContainerNotFoundException;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.http.HttpResponseException;

public class AbstractStorageProvider implements FileSystemConnection {

    static Log log = LogFactory.getLog(AbstractStorageProvider.class);
    public static final String SEP = "/";
    private static final List<String> knownMetadataHeaders = new ArrayList<String>(Arrays.asList(
            new String[] { "Content-Length", "Date", "ETag", "Last-Modified", "__complete__", "__service__", "__user__", "id-2", "request-id" }));
    String currentPath = null;
    public SiteInfo siteInfo = null;
    public boolean initialized = false;
    private int timeout = 60000;
    boolean connected;
    /** Resume flag: the next download appends to the local file. */
    protected boolean inProgress = false;
    /** Create a missing folder placeholder when changing into a folder. */
    public boolean createMissingFolders = false;

    ClientConfig listener = null;

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int seconds) throws IOException, RemoteException {
        timeout = seconds;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() throws IOException, RemoteException {
        connected = false;
    }

    public void connect() throws IOException, RemoteException {
        connected = true;
    }

    public final void setListener(ClientConfig listener) {
        this.listener = listener;
    }

    /**
     * This method keeps only the known headers.
     */
    public static Map<String, String> retainKnownHeaders(Map<String, String> headers) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < knownMetadataHeaders.size(); i++) {
            String header = knownMetadataHeaders.get(i);
            String value = headers.get(header);
            if(value != null){
                map.put(header, value);
            }
        }
        return map;
    }

    /**
     * This method filters out the known headers.
     */
    public static Map<String, String> removeKnownHeaders(Map<String, String> headers) {
        Map<String, String> map = new LinkedHashMap<String, String>(headers);
        for (int i = 0; i < knownMetadataHeaders.size(); i++) {
            map.remove(knownMetadataHeaders.get(i));
        }
        return map;
    }

    /**
     * This method strips extra headers from a StorageMetadata object.
     *
     * @param md The StorageMetadata object to strip extra info from.
     */
    public static void stripMetadataHeaders(StorageMetadata md) {
        Map<String, String> headers = md.getUserMetadata();
        removeEntityHeaders(headers);
    }

    /**
     * This method removes the headers associated with the underlying entity.
     */
    public static void removeEntityHeaders(Map<String, String> headers) {
        headers.remove("ETag");
        headers.remove("Content-Length");
        headers.remove("Content-Type");
    }

    public boolean isEstablished() {
        return isConnected();
    }

    protected final void checkEstablished(boolean established) throws RemoteException {
        if (established && !isEstablished()) {
            throw new RemoteException("The requested action cannot be performed until after a connection has been established.");
        }
        if (!established && isEstablished()) {
            throw new RemoteException("The requested action must be performed before a connection is established.");
        }
    }

    public final String[] listEntries() throws IOException, RemoteException {
        return new String[0];
    }

    public final void setDataType(String type) throws RemoteException {
    }

    public final void setMode(String mode) {
    }

    public static boolean isRootPath(String name) {
        if (name != null && !(name.equals("")) && !(name.equals(SEP))) {
            return false;
        } else
            return true;
    }

    public static String getContainerName(String name) {
        if (name == null) {
            return null;
        }
        if (isRootPath(name)) {
            return name;
        } else if (!name.startsWith(SEP)) {
            log.warn("S3 file name does not start with /");
            return null;
        } else {
            String containerName;
            int index = name.indexOf(SEP, 1);
            if (index < 0) {
                containerName = name.substring(1);
            } else {
                containerName = name.substring(1, index);
            }
            return containerName;
        }
    }

    public static String getObjectKey(String name) {
        if (isRootPath(name)) {
            return null;
        }
        int index = name.indexOf(SEP, 1);
        if (index < 0)
            return null;
        String objectKey = null;
        if (index < name.length() - 1) {
            objectKey = name.substring(index + 1);
        }
        return objectKey;
    }

    public static int getPartCount(long totalLength, long partSize) {
        return (int) (totalLength / partSize + (totalLength % partSize > 0 ? 1 : 0));
    }

    public static long partLength(long totalLength, long partSize, int partNumber) {
        if(partNumber < getPartCount(totalLength, partSize) - 1){
            return partSize;
        }else{
            long remained = totalLength % partSize;
            return remained == 0 ? partSize : remained;
        }
    }

    /**
     * Determines if an object might be a folder marker based on the file size and the last character of the name.
     *
     * @param  fileName   The name of the file
     * @param  fileSize   The size of the file
     *
     * @return True if the object might be a folder marker
     */
    public static boolean isDirectoryName(String fileName, long fileSize) {
        if (fileName.endsWith(SEP) && fileSize == 0)
            return true;
        return false;
    }


    public final String resolvePath(String name) throws RemoteException {
        if (name == null)
            name = SEP;
        if (!(name.startsWith(SEP))) // path is relative
        {
            name = currentPath + name;
        }
        return normalizePath(name);
    }

    protected final void setCurrentPath(String name) {
        if (!name.endsWith(SEP))
            name += SEP;
        currentPath = normalizePath(name);
        logOperation("Current path: " + name, false);
    }

    public final void setOptions(TransferType xfer) throws IOException, RemoteException {
    }

    public final void setDebug(boolean b) {
    }

    protected final void logOperation(String message, boolean isProgress) {
        log.info(message);
        if (listener != null) {
            if (isProgress) {
                listener.progress(message);
            } else {
                listener.status(message);
            }
        }
    }

    protected final void reportError(String error) {
        log.error(error);
        if (listener != null) {
            listener.error(error);
        }
    }

    /**
     * This method provides errors for universal exception handling.
     */
    protected final void handleError(Exception exception) throws RemoteException, IOException {
        String error;
        log.error(exception.getMessage(), exception);
        if (exception instanceof AmazonServiceException) {
            AmazonServiceException e = (AmazonServiceException)exception;
            error = e.toString();
            reportError("AmazonServiceException: " + error);
            throw new RemoteException(error, e.getStatusCode());
        } else if (exception instanceof AmazonClientException) {
            error = "AmazonClientException" + exception.getMessage();
            reportError(error);
            throw new RemoteException(exception.getMessage());
        } else if (exception instanceof IOException)  // IOExceptions are rethrown unwrapped.
        {
            error = "IO Error: " + exception.getMessage();
            reportError(error);
            throw (IOException) exception;
        } else if (exception instanceof ServiceException) {
            ServiceException e = (ServiceException)exception;
            error = e.statusCode + " (" + e.errorCode + ") error: " + e.getMessage() + "; XML Error Message: " + e.xmlErrorMessage;
            reportError("S3 Error: " + error);
            throw new RemoteException(error, e.statusCode);
        } else if (exception instanceof CloudFrontException) {
            CloudFrontException e = (CloudFrontException)exception;
            error = "CloudFront Error: " + e.getMessage() + " (" + e.toString() + " )";
            reportError(error);
            error = e.getMessage() + " (" + e.errorCode + ")";
            throw new RemoteException(error, String.valueOf(e.statusCode));
        } 
        else if(exception instanceof ContainerNotFoundException) {
        		ContainerNotFoundException e = (ContainerNotFoundException)exception;
            error = "ContainerNotFoundException: " + e.getMessage();
            reportError(error);
            throw new RemoteException(e.getMessage());
        }
        else if(exception instanceof IllegalArgumentException) {
    			IllegalArgumentException e = (IllegalArgumentException)exception;
            error = "IllegalArgumentException: " + e.getMessage();
            reportError(error);
            throw new RemoteException(e.getMessage());
        }
        else {
            error = "Fatal Error: " + exception.getMessage();
            reportError(error);
            throw new RemoteException(exception.getMessage());
        }
    }


    public void setSite(SiteInfo site) throws IOException, RemoteException {
        this.siteInfo = site;
    }
    
    public final SiteInfo getSite() {
        return siteInfo;
    }

	@Override
	public StorageMetadata getContainerMetadata(String name) throws RemoteException,
			IOException {		
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void updateContainerMetadata(String name, StorageMetadata md)
			throws RemoteException, IOException {
		throw new UnsupportedOperationException("Update container's metadata is not supported.");
	}

	@Override
	public StorageMetadata getBlobMetadata(String file) throws IOException,
			RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void updateBlobMetadata(String file, StorageMetadata metadata)
			throws IOException, RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public String[] listNames(boolean includeDirectories) throws RemoteException,
			IOException {		
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public LoggingStatus getObject(String name) throws IOException, RemoteException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	public void putObject(String name, LoggingStatus object, boolean append) throws IOException, RemoteException {
        throw new UnsupportedOperationException("Not supported yet.");
    }	

    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String name = path;
        int idx = path.indexOf('\\');
        if (idx >= 0) {
            name = name.replace('\\', '/');
        }
        if (!name.startsWith(SEP))  // always start with /.
        {
            name = SEP + name;
        }
        while ((idx = name.indexOf("/./")) >= 0) {
            name = name.substring(0, idx) + name.substring(idx + 2);
        }
        while ((idx = name.indexOf("/../")) >= 0) {
            if (idx == 0) {
                name = name.substring(idx + 3);
            } else {
                int idx2 = name.lastIndexOf('/', idx - 1);
                name = name.substring(0, idx2) + name.substring(idx + 3);
            }
        }
        while ((idx = name.indexOf("//")) >= 0) {
            name = name.substring(0, idx) + name.substring(idx + 1);
        }
        return name;
    }

    protected final void logWarning(String warning) {
        log.warn(warning);
        if (listener != null) {
            listener.status(warning);
        }
    }

    /**
     * The key form of a path: "\\" becomes "/", "/./" and "//" collapse; no leading "/" is added.
     */
    public static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        String name = key.replace('\\', '/');
        int idx;
        while ((idx = name.indexOf("/./")) >= 0) {
            name = name.substring(0, idx) + name.substring(idx + 2);
        }
        if (name.startsWith("./")) {
            name = name.substring(2);
        }
        while ((idx = name.indexOf("//")) >= 0) {
            name = name.substring(0, idx) + name.substring(idx + 1);
        }
        return name;
    }

    /**
     * Checks user metadata before it is sent: names are letters, digits, '_', '.' and '-', values must fit in one header line.
     */
    protected static void validateMetadata(Map<String, String> metadata) {
        if (metadata == null) {
            return;
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || name.trim().isEmpty() || !name.matches("[A-Za-z0-9_.-]+")) {
                throw new IllegalArgumentException("Invalid metadata name: " + name);
            }
            if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("Invalid metadata value for " + name);
            }
        }
    }

    protected static void checkMetadata(StorageMetadata metadata) {
        validateMetadata(metadata == null ? null : metadata.getUserMetadata());
    }

    /**
     * Opens a connection to a storage site: Glacier (protocol 12 HTTP, 13 HTTPS), Azure Blob (14), OpenStack Swift /
     * Rackspace Cloud Files (15), S3 (8 HTTP, 9 HTTPS; jclouds "s3" at the site's host). The panes and the queue ask here.
     */
    public static CopyTarget openConnection(SiteInfo site, ClientConfig listener) throws IOException, RemoteException {
        CopyTarget client;
        switch (site.protocol) {
        case SiteInfo.GLACIER:
        case SiteInfo.GLACIER_HTTPS:
            client = new GlacierBlobStore();
            break;
        case SiteInfo.AZURE:
            client = new AzureBlobProvider();
            break;
        case SiteInfo.SWIFT:
            client = new RackspaceCloudFilesProvider();
            break;
        case SiteInfo.S3:
        case SiteInfo.S3_HTTPS:
            client = new BlobStoreClient("s3");
            break;
        default:
            throw new RemoteException("No storage client for protocol " + site.protocol);
        }
        client.setSite(site);
        client.setListener(listener);
        client.connect();
        site.connected = true;
        return client;
    }

    /** The exception's message followed by the text of the server's answer, when an HTTP answer caused it. */
    protected static String serverMessage(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof HttpResponseException && ((HttpResponseException) t).getContent() != null) {
                return e.getMessage() + ": " + ((HttpResponseException) t).getContent();
            }
        }
        return e.getMessage();
    }

    public void login() throws IOException, RemoteException {
    }

    public void noop() throws IOException, RemoteException {
    }
}
