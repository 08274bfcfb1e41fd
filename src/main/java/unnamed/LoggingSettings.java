package unnamed;

/**
 * The logging settings of a CloudFront distribution; targetBucket may be the bucket's host name
 * ("name.s3.amazonaws.com").
 */
public class LoggingSettings {
    public boolean enabled;
    public String targetBucket;
    public String prefix;
}
