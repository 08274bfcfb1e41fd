package unnamed;

import java.util.Locale;

/** Bucket names as they appear in host names. */
public final class BucketUtils {

    private BucketUtils() {
    }

    /** The bucket name as the first label(s) of a host name: without slashes, in lower case. */
    public static String bucketHostName(String bucketName) {
        String name = bucketName == null ? "" : bucketName.trim();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.toLowerCase(Locale.ROOT);
    }
}
