package unnamed;

/** A bucket website serving an index document in each folder and an error document for missing keys. */
public class WebsiteConfig extends WebsiteConfigBase {
    public String indexDocument;
    public String errorDocument;

    public WebsiteConfig(String indexDocument, String errorDocument) {
        this.indexDocument = indexDocument;
        this.errorDocument = errorDocument;
    }
}
