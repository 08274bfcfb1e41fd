package unnamed;

import java.io.InterruptedIOException;

/**
 * A connection could not be made in time.
 */
public class ConnectionException extends InterruptedIOException {
}
