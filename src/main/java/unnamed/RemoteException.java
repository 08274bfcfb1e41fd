package unnamed;

/**
 * A failure reported by a remote server or storage service.
 */
public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        this(message, (String) null);
    }

    public RemoteException(String message, int replyCode) {
        this(message, String.valueOf(replyCode));
    }

    public RemoteException(String message, String replyCode) {
        super(message);
    }
}
