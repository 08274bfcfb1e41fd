package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Layers a socket (e.g. SSL) over an already connected one.
 */
public interface LayeredSocketFactory {
    Socket createLayeredSocket(Socket socket, String target, int port, boolean autoClose)
            throws IOException, UnknownHostException;
}
