package unnamed;

import java.util.Date;

/**
 * Result of one uploaded part of a multipart upload.
 */
public class PartResult {
    public final String etag;

    public PartResult(int partNumber, Date lastModified, String etag, long size) {
        this.etag = etag;
    }
}
