package unnamed;

/**
 * An error answer of the CloudFront service.
 */
public class CloudFrontException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public int statusCode;
    public String errorCode;
}
