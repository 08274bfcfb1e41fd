package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The folder listings of the sites that cache folders (site setting "cache directories"), kept for the session.
 * Refresh reads past it; ClearSessionCacheDialog and a change of the server encoding clear it.
 */
public final class CacheManager {
    private static final CacheManager instance = new CacheManager();

    /** site key + "\n" + path -> listing */
    private final Map<String, RemoteEntry[]> listings = new HashMap<String, RemoteEntry[]>();

    public static CacheManager getInstance() {
        return instance;
    }

    /** The folder's entries: from the cache unless reload is set or the site does not cache folders. */
    public RemoteEntry[] listFiles(SiteInfo site, CopyTarget client, String path, boolean reload) throws Exception {
        if (!site.isCacheDirectories()) {
            return client.listFiles(path);
        }
        String key = site.getKey() + "\n" + path;
        synchronized (this) {
            if (!reload && listings.containsKey(key)) {
                return listings.get(key);
            }
        }
        RemoteEntry[] entries = client.listFiles(path);
        synchronized (this) {
            listings.put(key, entries);
        }
        return entries;
    }

    public synchronized void clearDirectoryCache() {
        listings.clear();
    }

    /** Forgets the listings of one site (its key). */
    public synchronized void clearSite(String siteKey) {
        for (Iterator<String> i = listings.keySet().iterator(); i.hasNext();) {
            if (i.next().startsWith(siteKey + "\n")) {
                i.remove();
            }
        }
    }
}
