package unnamed;

/**
 * How a downloaded file is to be treated afterwards: kept as it is or decrypted with the handler.
 */
public class DownloadHandler {
    public final EncryptHandler cipher;

    public DownloadHandler(boolean decrypted, EncryptHandler cipher) {
        this.cipher = cipher;
    }
}
