package unnamed;

/**
 * A CloudFront origin that is an S3 bucket; accessIdentity reads "origin-access-identity/cloudfront/ID".
 */
public class S3Origin extends Origin {
    public String accessIdentity;
}
