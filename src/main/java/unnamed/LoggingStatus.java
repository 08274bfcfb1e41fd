package unnamed;

/**
 * Payload of FileSystemConnection.getObject / putObject.
 */
public class LoggingStatus {
}
