package unnamed;

/**
 * A CloudFront origin that is a web server.
 */
public class CustomOrigin extends Origin {
    public enum OriginProtocolPolicy {
        HTTP_ONLY, MATCH_VIEWER
    }

    public OriginProtocolPolicy protocolPolicy;
    public int httpPort = 80;
    public int httpsPort = 443;
}
