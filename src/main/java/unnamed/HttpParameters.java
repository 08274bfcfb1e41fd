package unnamed;

/**
 * Connection parameters by name, e.g. "http.connection.timeout" (milliseconds).
 */
public interface HttpParameters {
    int getInt(String name, int defaultValue);
}
