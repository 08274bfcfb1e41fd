package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class CustomSslSocketFactory extends SSLSocketFactory {
	private static final Log log = LogFactory.getLog(SslSocketProvider.class);
	
	private ClientConfig listener = null;

	// httpclient 4.5 hands out plain sockets here; connectSocket needs an SSL socket to secure the connection
	private final javax.net.ssl.SSLSocketFactory sslSockets = createSslContext(SslSocketProvider.SECURE_TYPE_TLS).getSocketFactory();

	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		return sslSockets.createSocket();
	}
	
	public CustomSslSocketFactory(ClientConfig listener) throws NoSuchAlgorithmException {
		super(createSslContext(SslSocketProvider.SECURE_TYPE_TLS));
		this.listener = listener;
	}
	
	private static SSLContext createSslContext(String secureType) {
        try {
            KeyManager keyManagers[] = null;
            TrustManager trustManagers[] = null;
            KeyMaterial keyRings = KeyMaterial.getCurrent();
            if (keyRings != null) {
                keyManagers = keyRings.keyManagers;
                trustManagers = keyRings.trustManagers;
            }
            SSLContext context = SSLContext.getInstance(secureType);
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new SslException("Unsupported algorithm exception: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
            throw new SslException("Key management exception: " + e.getMessage());
        }
    }
	
	@Override
	public final Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
            HttpParams params)
            		throws IOException, UnknownHostException, ConnectTimeoutException {

		if (localAddress != null) {
			socket.bind(new InetSocketAddress(localAddress.getAddress(), localAddress.getPort()));
		} else {
			socket.bind(null);
		}

		InetSocketAddress remoteSocketAddress = new InetSocketAddress(remoteAddress.getAddress(), remoteAddress.getPort());
		if (socket instanceof SSLSocket) {
			configureSocket((SSLSocket) socket);
			((SSLSocket)socket).addHandshakeCompletedListener(new HandshakeListener(listener, null));
		}
		socket.connect(remoteSocketAddress, AppSettings.getInstance().connectTimeout * 1000);
		if (socket instanceof SSLSocket) {
			getHostnameVerifier().verify(remoteAddress.getHostName(), (SSLSocket) socket);
		}
		return socket;
	}
	
	/**
     * Sets up the specified socket with the cipher suites and protocols using the configuration settings.
     *
     * @param socket The socket to configure
     */
    private static void configureSocket(SSLSocket socket) {
        if (socket == null) {
            return;
        }

        // Check for custom protocol configuration.
        String[] protocols;
        AppSettings settings = AppSettings.getInstance();
        if (settings.customProtocols) {
            settings = AppSettings.getInstance();
            List list = settings.protocols;
            protocols = new String[list.size()];
            protocols = (String[]) list.toArray(protocols);
            socket.setEnabledProtocols(protocols);
        }

        // Check for custom cipher configuration.
        String[] ciphers;
        settings = AppSettings.getInstance();
        List list;
        if (settings.customCiphers) {
            settings = AppSettings.getInstance();
            list = settings.ciphers;
            ciphers = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                ciphers[i] = (String) list.get(i);
            }
        } else {
            // Keep the cipher suites the socket enables by default.
            ciphers = socket.getEnabledCipherSuites();
        }
        socket.setEnabledCipherSuites(ciphers);
    }
}
