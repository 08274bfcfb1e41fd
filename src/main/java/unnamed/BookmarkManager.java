package unnamed;

/**
 * Holds the current key store password while the user changes it.
 */
public final class BookmarkManager {

    private static final BookmarkManager INSTANCE = new BookmarkManager();

    /** The current key store password. */
    public String password = "";

    private BookmarkManager() {
    }

    public static BookmarkManager getInstance() {
        return INSTANCE;
    }
}
