package unnamed;

/**
 * An error answer of the S3 service to a bucket call, with its HTTP status (404 on a website call: the bucket has no
 * website configuration).
 */
public class GlacierException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public GlacierException(String message, int statusCode, String errorCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}
