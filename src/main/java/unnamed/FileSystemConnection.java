package unnamed;

import java.io.IOException;

import org.jclouds.blobstore.domain.StorageMetadata;

public interface FileSystemConnection {
	StorageMetadata getMetadata(String name) throws RemoteException, IOException;
	void setMetadata(String name, StorageMetadata metadata) throws RemoteException, IOException;
	StorageMetadata getObjectMetadata(String file) throws IOException, RemoteException;
	void setObjectMetadata(String file, StorageMetadata metadata) throws IOException, RemoteException;
	String[] listNames(boolean includeDirectories) throws RemoteException, IOException;	
	LoggingStatus getObject(String name) throws IOException, RemoteException;
	void putObject(String name, LoggingStatus object, boolean append) throws IOException, RemoteException;
}
