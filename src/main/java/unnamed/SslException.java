package unnamed;

/**
 * An SSL context could not be set up (unsupported algorithm, key management error).
 */
public class SslException extends RuntimeException {
    public SslException(String message) {
        super(message);
    }
}
