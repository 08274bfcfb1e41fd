package unnamed;

import java.util.Date;

/**
 * Result of one uploaded part of a multipart upload.
 */
public class PartResult {
    public final int partNumber;
    public final Date lastModified;
    public final String etag;
    public final long size;

    public PartResult(int partNumber, Date lastModified, String etag, long size) {
        this.partNumber = partNumber;
        this.lastModified = lastModified;
        this.etag = etag;
        this.size = size;
    }
}
