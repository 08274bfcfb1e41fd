package unnamed;

/**
 * Product and licence facts of this installation.
 */
public class AppInfo {

    private static final AppInfo INSTANCE = new AppInfo();

    /** The licensed owner; starts empty because start-up appends to it. */
    public String owner = "";

    /** The host the applet was loaded from (empty for the desktop start). */
    public String host = "";

    /** The licence flag: stays false in this product. */
    public boolean pro = false;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }
}
