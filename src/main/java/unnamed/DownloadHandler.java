package unnamed;

/**
 * How a downloaded file is to be treated afterwards: kept as it is or decrypted with the handler.
 */
public class DownloadHandler {
    public final boolean decrypted;
    public final EncryptHandler cipher;

    public DownloadHandler(boolean decrypted, EncryptHandler cipher) {
        this.decrypted = decrypted;
        this.cipher = cipher;
    }
}
