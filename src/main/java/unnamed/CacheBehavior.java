package unnamed;

/**
 * A CloudFront cache behaviour of a distribution (path pattern, target origin, viewer policy, TTL, trusted signers).
 */
public class CacheBehavior {
    public enum ViewerProtocolPolicy {
        ALLOW_ALL, HTTPS_ONLY, REDIRECT_TO_HTTPS
    }

    public String pathPattern;
    public String targetOriginId;
    public ViewerProtocolPolicy viewerProtocolPolicy;
    public boolean forwardQueryString;
    public Long minTtl;
    public String[] trustedSigners;

    public CacheBehavior() {
    }

    public boolean hasTrustedSigners() {
        return trustedSigners != null && trustedSigners.length > 0;
    }
}
