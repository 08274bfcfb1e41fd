package unnamed;

/**
 * The access-logging status of an S3 bucket: logging is on when a target bucket is set.
 */
public class BucketLoggingConfig {
    public String targetBucket;
    public String prefix;

    public boolean isEnabled() {
        return targetBucket != null;
    }
}
