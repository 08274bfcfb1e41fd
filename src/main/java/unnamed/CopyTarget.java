package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public interface CopyTarget {

	
    /**
     * Gets the timeout period.
     *
     * @return The timeout
     */
    int getTimeout();

    /**
     * Sets the timeout.
     *
     * @param seconds The timeout
     * @exception IOException If an I/O error occurs
     */
    void setTimeout(int seconds) throws IOException, RemoteException;

    /**
     * Sets the listener of the transfer progress.
     *
     * @param action The listener
     * @param delay The delay before the action runs
     */
    void setTransferListener(ProgressListener action, long delay);

    /**
     * Sets the listener of the transfer progress.
     *
     * @param action The listener
     */
    void setTransferListener(ProgressListener action);

    /**
     * Sets the debug mode.
     *
     * @param debug True to activate debug functionality or False to disable
     */
    void setDebug(boolean debug);

    /**
     * Submits login information to initiate a session with the remote host.
     *
     * @throws IOException If an I/O error occurs
     */
    void login() throws IOException, RemoteException;

    /**
     * Gets the size of a specified file.
     *
     * @param file The name of the file to check
     * @return The file length
     * @throws IOException If an I/O error occurs
     */
    long getFileSize(String file) throws IOException, RemoteException;
    

    /**
     * Sets the transfer settings for the connection.
     *
     * @param options The TransferOptions object to retrieve the options from
     * @throws IOException If an I/O error occurs
     * @throws RemoteException If an error occurs
     */
    void setOptions(TransferType options) throws IOException, RemoteException;

    /**
     * Sets the site information to use for this connection.
     *
     * @param site The site to set
     *
     * @throws IOException If an I/O error occurs
     * @throws RemoteException If an error occurs
     */
    void setSite(SiteInfo site) throws IOException, RemoteException;
    
    /**
     * Gets the site information used for this connection.
     *
     * @return The info object encapsulating the site
     */
    SiteInfo getSite();    

    /**
     * Connects to the remote host.
     * @throws RemoteException If an error occurs
     */
    void connect() throws IOException, RemoteException;

  
    /**
     * Logs out from the remote host and closes the connection to it.
     */
    void closeContext() throws IOException, RemoteException;

    /**
     * Opens an output stream for the specified file.
     *
     * @param file   The file to use
     * @param append True if the target file will be appended to existing data (resume) or False if the target file will be overwritten
     *
     * @return The stream to be used
     *
     * @throws IOException If an I/O error occurs
     */
    UploadResult upload(QueueFile file, String folder, boolean append, TransferOptions options) throws IOException, RemoteException;

    /**
     * Opens a remote file to be downloaded.
     *
     * @param fileName    The file to be downloaded
     * @param destination The location where the information will be stored locally
     * @param options     The download options
     *
     * @return The active download
     *
     * @throws IOException If an I/O error occurs
     */
    
    DownloadHandler download(String fileName, String destination, DownloadOptions options) throws IOException, RemoteException;

    /**
     * Gets a listing of details associated with the specified path.
     *
     * @param path The remote path of the directory to list files for.  Use null or "" to use the current working directory
     * @return The list of files found
     * @throws IOException If an I/O error occurs
     * @throws ParseException If the listing cannot be parsed
     */
    RemoteEntry[] listFiles(String path) throws IOException, RemoteException, ParseException;

    /**
     * Gets a listing of filenames associated with the specified path.
     *
     * @param path The remote path of the directory to list files for (or null or "" to use the current working directory)
     *
     * @return The list of files found
     *
     * @throws IOException If an I/O error occurs
     */
    String[] listNames(String path, boolean includeDirectories) throws IOException, RemoteException;

    /**
     * Changes the current working directory.
     *
     * @param name The name of the directory to change to
     * @throws IOException If an I/O error occurs
     */
    void changeDirectory(String name) throws IOException, RemoteException;

    /**
     * Renames an existing file from a specified name.
     * 
     * @param from The filename to change
     * @param to The new filename
     * @throws IOException If an I/O error occurs
     */
    void renameFile(String from, String to) throws IOException, RemoteException;

    /**
     * Deletes the specified file or directory.
     *
     * @param name The file/directory to delete
     * @throws IOException If an I/O error occurs
     */
    void deleteFile(String name) throws IOException, RemoteException;

    /**
     * Creates the specified remote directory.
     *
     * @param file The name of the directory to create
     * @param options The options of the new directory
     *
     * @throws IOException If an I/O error occurs
     * @throws RemoteException If an error occurs
     */
    void makeDirectory(String file, DirectoryOptions options) throws IOException, RemoteException;

    /**
     * Removes the specified remote directory.
     *
     * @param name The name of the directory to remove
     * @throws IOException If an I/O error occurs
     */
    void removeDirectory(String name) throws IOException, RemoteException;

    /**
     * Gets the current working directory.
     * @return The current working directory
     * @throws IOException If an I/O error occurs
     */
    String getCurrentDirectory() throws IOException, RemoteException;

   /**
     * Aborts the execution of the operation if one is in progress.
     *
     * @throws IOException If an I/O error occurs
     */
    void cancelTransfer();

    /**
     * Closes the connection.
     *
     * @throws IOException If an I/O error occurs
     */
    void closeConnection() throws IOException, RemoteException;

    /**
     * Sets the logging/UI listener.
     *
     * @param listener The client configuration to set
     */
    void setListener(ClientConfig listener);

    /**
     * Resets internal structures in preparation for an operation.
     *
     * @throws IOException If an I/O error occurs
     */
    void reset() throws IOException, RemoteException;

    /**
     * Sends a command to the server.
     *
     * @param command The command to send
     *
     * @return The server's answer
     *
     * @throws IOException If an I/O error occurs
     */
    String executeCommand(String command) throws RemoteException, IOException;

    /**
     * Copies a remote object to another object.
     *
     * @param  from         The file to copy from
     * @param  remoteTarget The connection to copy to
     * @param  to           The file to copy to (including path)
     * @param  overwrite    True to overwrite the any existing file
     * @param  childCount   The number of child entries
     *
     * @throws IOException If an I/O error occurs
     */
    void copyFile(String from, CopyTarget remoteTarget, String to, boolean overwrite, long childCount, FileAttributes progress) throws IOException, RemoteException;
    
    boolean isConnected();
    
    void disconnect() throws IOException, RemoteException;

    boolean isEstablished();

    /**
     * Sends a no command (no operation) to the remote server.
     *
     * @throws IOException If an I/O error occurs
     */
	void noop() throws IOException, RemoteException;

	/**
     * Gets a listing of filenames in the current working directory.
     *
     * @return The list of files found
     *
     * @throws IOException If an I/O error occurs
     */
	String[] listEntries() throws IOException, RemoteException;

	void setModifiedTime(String path, Date date) throws IOException, RemoteException;

	void setPermissions(String path, FileAttributes fa) throws IOException, RemoteException;

	FileAttributes getPermissions(String path) throws IOException, RemoteException;

	/**
     * Sets the type of the data to use for the connection.
     *
     * @param type The type of data
     * @throws RemoteException If an error occurs
     */
	void setDataType(String type) throws RemoteException;

	/**
     * Sets the transfer mode of the connection.
     *
     * @param mode The mode
     */
	void setMode(String mode);

}
