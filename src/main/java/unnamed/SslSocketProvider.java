package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpParams;

public class SslSocketProvider implements SocketFactory, LayeredSocketFactory {
    public static final String SECURE_TYPE_SSL = "SSL";
    public static final String SECURE_TYPE_TLS = "TLS";

    private static final Log log = LogFactory.getLog(SslSocketProvider.class);
    private SecureRandom secureRandom = null;
    private static Hashtable contextCache = new Hashtable();

    /**
     * Creates a SSL Context that can include SSL server authentication or SSL mutual authentication.
     *
     * @param secureType The secure communications protocol (SSL, TLS, etc.)
     *
     * @return The SSLContext
     * @throws SslException Unsupported algorithm or key management error
     */
    private SSLContext createSslContext(String secureType) {
        try {
            KeyManager keyManagers[] = null;
            TrustManager trustManagers[] = null;
            KeyMaterial keyRings = KeyMaterial.getCurrent();
            if (keyRings != null) {
                keyManagers = keyRings.keyManagers;
                trustManagers = keyRings.trustManagers;
            }
            SSLContext context = SSLContext.getInstance(secureType);
            context.init(keyManagers, trustManagers, getSecureRandom());
            return context;
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new SslException("Unsupported algorithm exception: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage(), e);
            throw new SslException("Key management exception: " + e.getMessage());
        }
    }

    /**
     * Gets a cached SSLContext from the context cache. If the context is not found in the cache it is created and added to
     * the cache.
     *
     * @param secureType The secure communications protocol (SSL, TLS, etc.)
     *
     * @return The SSLContext
     */
    private SSLContext getSslContext(String secureType) {
        SSLContext context = (SSLContext) contextCache.get(secureType);
        if (context != null) {
            return context;
        }
        context = createSslContext(secureType);
        contextCache.put(secureType, context);
        return context;
    }

    /**
     * Removes SSLContexts from the context cache.
     */
    public static void clearContextCache() {
        contextCache.clear();
    }

    public final String[] getSupportedCipherSuites() {
        SSLContext sslContext = getSslContext(SECURE_TYPE_TLS);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        return factory.getSupportedCipherSuites();
    }

    public final String[] getSupportedProtocols() {
        SSLSocket socket = null;
        try {
            SSLContext sslContext = getSslContext(SECURE_TYPE_TLS);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            socket = (SSLSocket) factory.createSocket();
            return socket.getSupportedProtocols();
        } catch (IOException e) {
            return null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // Ignore error on the close.
                }
            }
        }
    }

    /**
     * Gets the security random generator.
     *
     * @return The SecureRandom object
     */
    public final SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            // The seeded generator is created first and then replaced by a self-seeded one.
            byte[] seed = new byte[] { 25, 13, 32, 5 };
            secureRandom = new SecureRandom(seed);
            secureRandom.nextInt();

            secureRandom = new SecureRandom();
            secureRandom.nextInt();

            if (AppContext.getInstance().getStatusBar(null) != null) {
                AppContext.getInstance().getStatusBar(null).showInfo(Messages.get("Secure random seed initialized") + ".");
            }
        }
        return secureRandom;
    }

    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException,
                    UnknownHostException, ConnectionException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }

        int timeout = params.getIntParameter("http.connection.timeout", 0);
        SSLContext sslContext = getSslContext(SECURE_TYPE_TLS);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        SSLSocket socket;
        if (timeout == 0) {
            socket = (SSLSocket) factory.createSocket(host, port, localAddress, 0);
        } else {
            socket = (SSLSocket) factory.createSocket();
            InetSocketAddress localSocketAddress = new InetSocketAddress(localAddress, 0);
            InetSocketAddress remoteSocketAddress = new InetSocketAddress(host, port);
            socket.bind(localSocketAddress);
            socket.connect(remoteSocketAddress, timeout);
        }
        configureSocket(socket);
        verifyHostname(host, socket);
        return socket;
    }

    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
                    UnknownHostException {
        SSLContext sslContext = getSslContext(SECURE_TYPE_TLS);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        Socket socket = factory.createSocket(host, port, localAddress, localPort);
        configureSocket((SSLSocket) socket);
        verifyHostname(host, (SSLSocket) socket);
        return socket;
    }

    public final Socket createLayeredSocket(Socket socket, String target, int port, boolean autoClose) throws IOException,
                    UnknownHostException {
        SSLContext sslContext = getSslContext(SECURE_TYPE_TLS);
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, target, port, true);
        return sslSocket;
    }

    public final Socket createSecureSocket(SiteInfo info, Socket socket, boolean autoClose) throws Exception {
        if (socket instanceof SSLSocket) {
            return socket;
        }
        if (info == null) {
            throw new IOException("Ftp Site is null");
        }
        String secType = SECURE_TYPE_TLS;
        if (info.protocol == SiteInfo.FTPS_SSL) {
            secType = SECURE_TYPE_SSL;
        } else if (info.protocol == SiteInfo.FTPS_IMPLICIT) {
            secType = SECURE_TYPE_SSL;
        }
        SSLContext sslContext = getSslContext(secType);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        String host = info.getHost();
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, socket.getPort(), true);
        sslSocket.setUseClientMode(true);
        configureSocket(sslSocket);
        verifyHostname(host, sslSocket);
        return sslSocket;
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

    /**
     * Verifies the hostname.
     *
     * @param host   The hostname to verify
     * @param socket The SSL socket to use
     *
     * @throws IOException Connection problem
     */
    private static void verifyHostname(String host, SSLSocket socket) throws IOException {
        AppSettings settings = AppSettings.getInstance();
        switch (settings.getHostnameVerification()) {
            // 2 selects strict verification.
            case 2:
                HostnameVerifierType.STRICT.verify(host, socket);
                break;
        }
    }
}
