package unnamed;

/**
 * An origin of a CloudFront distribution.
 */
public abstract class Origin {
    public String domainName;
    public String id;
}
