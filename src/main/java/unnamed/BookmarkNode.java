package unnamed;

/**
 * An entry of the Site Manager tree, held as the user object of its DefaultMutableTreeNode:
 * a folder, or a site.
 */
public abstract class BookmarkNode {

    /** The site; null for a folder. */
    private final SiteInfo site;

    /** The folder's name (a site's name is the site's own). */
    private String name;

    protected BookmarkNode(String folderName) {
        this.site = null;
        this.name = folderName;
    }

    protected BookmarkNode(SiteInfo site) {
        this.site = site;
    }

    public boolean isFolder() {
        return site == null;
    }

    public SiteInfo getSite() {
        return site;
    }

    public String getName() {
        return site != null ? site.getName() : name;
    }

    public void setName(String name) {
        if (site != null) {
            site.setName(name);
        } else {
            this.name = name;
        }
    }

    /** The text the tree's order compares (CollatedNodeComparator). */
    public abstract String sortKey();

    public String toString() {
        return site != null ? site.getDisplayName() : name;
    }
}
