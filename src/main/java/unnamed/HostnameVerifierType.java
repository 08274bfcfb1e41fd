package unnamed;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Host-name verifiers of httpclient 4 used on SSL sockets.
 */
public final class HostnameVerifierType {
    /** httpclient 4's strict verifier: the name must match the certificate (wildcards one level deep). */
    public static final X509HostnameVerifier STRICT = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

    private HostnameVerifierType() {
    }
}
