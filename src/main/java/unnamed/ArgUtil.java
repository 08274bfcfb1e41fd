package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns option and argument texts into values, with a default for missing or bad ones.
 */
public final class ArgUtil {

    private ArgUtil() {
    }

    /** @return the first of the values, or null when there is none */
    public static String firstValue(String[] values) {
        return (values == null || values.length == 0) ? null : values[0];
    }

    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** "true" or "false" in any case; anything else gives the default. */
    public static boolean parseBoolean(String text, boolean defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        String t = text.trim();
        if (t.equals("T") || t.equals("F")) {
            return t.equals("T"); // queue file options are written as T/F
        }
        if (t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    public static short toShort(String text, short defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Short.parseShort(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toText(String text, String defaultValue) {
        return text == null ? defaultValue : text;
    }

    /**
     * Checks a URL text.
     * @return the trimmed URL
     * @throws MalformedURLException when it is not a URL
     */
    public static String parseUrl(String text) throws MalformedURLException {
        if (text == null) {
            throw new MalformedURLException("No URL");
        }
        String url = text.trim();
        // the site schemes (sftp, s3, webdav...) are unknown to java.net.URL: check the form only
        if (!url.matches("[A-Za-z][A-Za-z0-9+.-]*://\\S+")) {
            new URL(url);
        }
        return url;
    }
}
