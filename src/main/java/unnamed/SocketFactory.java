package unnamed;

/**
 * Opens connected sockets.
 */
public interface SocketFactory {
}
