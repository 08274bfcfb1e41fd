package unnamed;

/**
 * An error answer of a storage service (status code, error code and the XML error text of the answer).
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public int statusCode;
    public String errorCode;
    public String xmlErrorMessage;

    public ServiceException(String message) {
        super(message);
    }
}
