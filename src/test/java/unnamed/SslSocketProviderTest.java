package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.http.params.BasicHttpParams;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS over a connection to a local JDK SSLServerSocket whose self-signed certificate names "other.example". */
class SslSocketProviderTest {
    static SSLServerSocket server;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        File ks = dir.resolve("ks.p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=other.example", "-ext", "SAN=dns:other.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret12",
                "-keypass", "secret12").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret12".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret12".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5,
                java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(2000); // a client that gave up on the certificate sends nothing
                    int b = s.getInputStream().read();
                    s.getOutputStream().write(b + 1);
                } catch (Exception e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret12");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SslSocketProvider.clearContextCache();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        for (String p : new String[] {"", "Password", "Type"}) System.clearProperty("javax.net.ssl.trustStore" + p);
        SslSocketProvider.clearContextCache();
        AppSettings.getInstance().customProtocols = false;
    }

    static SiteInfo site(String host, int protocol) {
        SiteInfo site = new SiteInfo();
        site.host = host;
        site.protocol = protocol;
        return site;
    }

    @Test
    void layersTlsWithRestrictedProtocolsAndChecksTheHostName() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.hostnameVerification = 2;
        settings.customProtocols = true;
        settings.protocols = new ArrayList<String>(Arrays.asList("TLSv1.2"));
        SslSocketProvider provider = new SslSocketProvider();
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        SSLSocket tls = (SSLSocket) provider.createSecureSocket(site("other.example", SiteInfo.FTPS_TLS), plain, true);
        assertEquals("TLSv1.2", tls.getSession().getProtocol());
        assertEquals(server.getLocalPort(), tls.getSession().getPeerPort());
        tls.getOutputStream().write(41);
        assertEquals(42, tls.getInputStream().read());
        tls.close();

        // strict checking refuses the certificate when the site is reached under another name
        Socket plain2 = new Socket("127.0.0.1", server.getLocalPort());
        SSLException e = assertThrows(SSLException.class,
                () -> provider.createSecureSocket(site("localhost", SiteInfo.FTPS_IMPLICIT), plain2, true));
        assertTrue(e.getMessage().contains("localhost"), e.getMessage());
        plain2.close();
    }

    @Test
    void httpClientFactoryReportsTheHandshakeToTheConnectionLog() throws Exception {
        AppSettings.getInstance().customProtocols = false;
        List<String> log = new ArrayList<String>();
        ClientConfig listener = new ClientConfig() {
            public void progress(String m) {
            }

            public void status(String m) {
                synchronized (log) {
                    log.add(m);
                    log.notifyAll();
                }
            }

            public void error(String m) {
            }
        };
        CustomSslSocketFactory factory = new CustomSslSocketFactory(listener);
        BasicHttpParams params = new BasicHttpParams();
        SSLSocket s = (SSLSocket) factory.connectSocket(factory.createSocket(params),
                new InetSocketAddress(InetAddress.getByAddress("other.example", new byte[] {127, 0, 0, 1}), server.getLocalPort()), null, params);
        s.startHandshake();
        synchronized (log) {
            for (int i = 0; i < 50 && log.isEmpty(); i++) {
                log.wait(100);
            }
        }
        s.close();
        assertEquals(1, log.size());
        assertTrue(log.get(0).contains(s.getSession().getCipherSuite()) && log.get(0).contains("CN=other.example"),
                log.get(0));
        // the certificate does not name the host the connection was made to
        assertThrows(SSLException.class, () -> factory.connectSocket(factory.createSocket(params),
                new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), server.getLocalPort()), null, params));
    }

    @Test
    void connectsWithTimeoutFromParameters() throws Exception {
        AppSettings.getInstance().customProtocols = false;
        SslSocketProvider provider = new SslSocketProvider();
        assertTrue(Arrays.asList(provider.getSupportedProtocols()).contains("TLSv1.2"));
        AppSettings.getInstance().hostnameVerification = 0;
        SSLSocket s = (SSLSocket) provider.createSocket("127.0.0.1", server.getLocalPort(),
                java.net.InetAddress.getByName("127.0.0.1"), 0, new BasicHttpParams().setIntParameter("http.connection.timeout", 3000));
        s.getOutputStream().write(1);
        assertEquals(2, s.getInputStream().read());
        s.close();
        assertThrows(IllegalArgumentException.class, () -> provider.createSocket("127.0.0.1", 1, null, 0, null));
        AppSettings.getInstance().hostnameVerification = 2;
        assertThrows(SSLException.class, () -> provider.createSocket("localhost", server.getLocalPort(), null, 0));
    }
}
