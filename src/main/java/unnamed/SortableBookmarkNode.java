package unnamed;

/**
 * The entries the Site Manager tree holds; they sort by their name.
 */
public class SortableBookmarkNode extends BookmarkNode {

    public SortableBookmarkNode(String folderName) {
        super(folderName);
    }

    public SortableBookmarkNode(SiteInfo site) {
        super(site);
    }

    public String sortKey() {
        String key = toString();
        return key == null ? "" : key;
    }
}
