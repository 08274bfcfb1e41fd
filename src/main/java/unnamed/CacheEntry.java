package unnamed;

/**
 * Something that remembers answers for the running session (the "file exists" choices of
 * the overwrite prompt). ClearSessionCacheDialog forgets them through {@link #clear()}.
 */
public interface CacheEntry {

    /** Forgets everything remembered for the session. */
    void clear();

    /** Forgets what was remembered for one kind of answer (0 = the file-exists answers). */
    void clear(int kind);
}
