package unnamed;

/**
 * Options of one upload.
 */
public class TransferOptions {
    /** The file whose name decides the content type (the source itself when null). */
    public QueueFile contentSource;
    /** Content encoding of the uploaded bytes, or null. */
    public String encoding;
    /** The local file the upload comes from. */
    public QueueFile file;
    /** Key of the upload in the queue. */
    public String key;
}
