package unnamed;

/**
 * Told the number of bytes transferred so far.
 */
public interface ProgressListener {
    void onProgress(long totalBytes);
}
