package unnamed;

import java.io.IOException;

public interface QueueHandler {
	
	public abstract void validate(TransferJob job);
	
	public abstract boolean matches(TransferJob job);

	public abstract boolean isParallel();
	
	public abstract boolean isRecursive(TransferJob job);
	
	public abstract void execute(TransferJob job, BlobStoreClient client) throws RemoteException, IOException;
	
	public abstract void executeBatch(
			TransferJob job, BlobStoreClient source, BlobStoreClient target, QueueFile[] batch, QueueTableModel tableModel) throws RemoteException, IOException;

}
