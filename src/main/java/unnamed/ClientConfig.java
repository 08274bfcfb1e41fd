package unnamed;

/**
 * Receives the log lines of a connection: progress, status and error texts.
 */
public interface ClientConfig {
    void progress(String message);

    void status(String message);

    void error(String message);
}
