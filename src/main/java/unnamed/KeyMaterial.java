package unnamed;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The key managers (client certificates) and trust managers (accepted server certificates) the SSL contexts are
 * made with. None set, or null arrays, means the JDK defaults.
 */
public final class KeyMaterial {
    private static KeyMaterial current = null;

    public KeyManager[] keyManagers;
    public TrustManager[] trustManagers;

    public static KeyMaterial getCurrent() {
        return current;
    }
}
