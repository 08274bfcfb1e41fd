package unnamed;

/** The website configuration of a bucket, as the service returns it. */
public class WebsiteConfigBase {
}
