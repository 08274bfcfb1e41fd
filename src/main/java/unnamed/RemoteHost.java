package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A server the program talks to: its host name, and the answers given in this session
 * to the "file exists" prompt for that server.
 */
public class RemoteHost implements CacheEntry {

    public String host = "";

    /** Session answers: kind -> remembered value. */
    protected final Map<Integer, Integer> sessionAnswers = new HashMap<Integer, Integer>();

    public String getHost() {
        return host;
    }

    public void clear() {
        sessionAnswers.clear();
    }

    public void clear(int kind) {
        sessionAnswers.remove(kind);
    }
}
