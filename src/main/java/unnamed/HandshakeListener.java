package unnamed;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports a finished SSL handshake (protocol, cipher suite, peer) to the connection log.
 */
public class HandshakeListener implements HandshakeCompletedListener {
    private static final Log log = LogFactory.getLog(HandshakeListener.class);

    private final ClientConfig listener;
    private final Object source;

    /**
     * @param listener the connection log, may be null
     * @param source   what the connection belongs to (e.g. the site), put before the report; may be null
     */
    public HandshakeListener(ClientConfig listener, Object source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        String peer;
        try {
            peer = event.getPeerPrincipal().getName();
        } catch (SSLPeerUnverifiedException e) {
            peer = event.getSession().getPeerHost();
        }
        String text = (source != null ? source + ": " : "") + "SSL connection established, "
                + event.getSession().getProtocol() + ", cipher " + event.getCipherSuite() + ", peer " + peer;
        log.info(text);
        if (listener != null) {
            listener.status(text);
        }
    }
}
