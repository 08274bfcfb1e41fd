package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers to the "file exists" prompt given for all sites in this session, and the session's bookmarks.
 * ClearSessionCacheDialog forgets them.
 */
public final class SessionCache extends RemoteHost {
    private static final SessionCache instance = new SessionCache();

    private final List bookmarks = new ArrayList();

    public static SessionCache getInstance() {
        return instance;
    }

    public List getBookmarks() {
        return bookmarks;
    }
}
