package unnamed;

/** Fixed names shared by the site settings and the storage clients. */
public final class Constants {

    /** Host of Amazon S3 when no other S3-compatible server is given. */
    public static final String S3_DEFAULT_HOSTNAME = "s3.amazonaws.com";

    private Constants() {
    }
}
