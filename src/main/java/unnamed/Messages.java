package unnamed;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the user interface texts in the bundle resources/bundle/strings.
 * A key without a text is returned as it is, so English sentences may serve as keys.
 */
public class Messages {

    public static final String BUNDLE_NAME = "resources/bundle/strings";

    /** Put before the labels of features that only the pro version has. */
    public static final String PRO_PREFIX = "[Pro] ";

    private static ResourceBundle bundle;

    private Messages() {
    }

    private static synchronized ResourceBundle bundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(BUNDLE_NAME);
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }

    public static String get(String key) {
        if (key == null) {
            return null;
        }
        ResourceBundle b = bundle();
        if (b != null && b.containsKey(key)) {
            return b.getString(key);
        }
        return key;
    }

    public static String get(String key, Object... args) {
        String text = get(key);
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
