package unnamed;

import java.io.IOException;

import org.jclouds.blobstore.domain.StorageMetadata;

public interface FileSystemConnection {
	StorageMetadata getContainerMetadata(String name) throws RemoteException, IOException;
	void updateContainerMetadata(String name, StorageMetadata metadata) throws RemoteException, IOException;
	StorageMetadata getBlobMetadata(String file) throws IOException, RemoteException;
	void updateBlobMetadata(String file, StorageMetadata metadata) throws IOException, RemoteException;
	String[] listNames(boolean includeDirectories) throws RemoteException, IOException;	
	LoggingStatus getObject(String name) throws IOException, RemoteException;
	void putObject(String name, LoggingStatus object, boolean append) throws IOException, RemoteException;
}
