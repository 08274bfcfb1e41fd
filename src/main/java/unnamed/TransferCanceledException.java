package unnamed;

import java.io.IOException;

/**
 * Thrown when the user cancels a running transfer.
 */
public class TransferCanceledException extends IOException {

    private static final long serialVersionUID = 1L;

    public TransferCanceledException() {
        super("Transfer canceled");
    }

    public TransferCanceledException(String message) {
        super(message);
    }
}
