package unnamed;

import java.io.File;

/**
 * Reads sites from another program's file into a folder of the Site Manager.
 */
public abstract class SiteImporter {

    /** The folder the sites go to (null = the top folder). */
    protected BookmarkNode parentNode;

    protected SiteImporter(BookmarkNode parent) {
        this.parentNode = parent;
    }

    /** Reads the file; each site found is given to {@link #addSite}. */
    protected abstract void importFile(File file, String encoding) throws Exception;

    /** Adds a read site to the folder; a site without port gets its protocol's default port. */
    protected void addSite(SiteInfo site, BookmarkNode folder) {
        if (site.getPort() <= 0) {
            site.setPort(SiteInfo.adjustPort(site.protocol, 0));
        }
        SiteList.add(folder, new SortableBookmarkNode(site));
    }
}
