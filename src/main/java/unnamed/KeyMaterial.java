package unnamed;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The key managers (client certificates) and trust managers (accepted server certificates) the SSL contexts are
 * made with. None set, or null arrays, means the JDK defaults.
 */
public final class KeyMaterial {
    private static KeyMaterial current = null;

    public final KeyManager[] keyManagers;
    public final TrustManager[] trustManagers;

    public KeyMaterial(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
    }

    public static KeyMaterial getCurrent() {
        return current;
    }

    /**
     * Sets the key material of new connections; cached SSL contexts are dropped.
     */
    public static void setCurrent(KeyMaterial material) {
        current = material;
        SslSocketProvider.clearContextCache();
    }
}
