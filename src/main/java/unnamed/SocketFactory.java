package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens connected sockets.
 */
public interface SocketFactory {
    Socket createSocket2(String host, int port, InetAddress localAddress, int localPort, HttpParameters params)
            throws IOException, UnknownHostException, ConnectionException;

    Socket createSocket3(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException;
}
