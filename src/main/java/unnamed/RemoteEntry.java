package unnamed;

import java.io.IOException;
import java.util.Date;

/**
 * A file or folder of a site (container, vault or bucket paths like /container/key).
 */
public class RemoteEntry extends QueueFile {
    public static final short FILE = 1, DIRECTORY = 2, LINK = 3;

    private SiteInfo site;
    private final String path;
    private short type;
    private long length;
    private Date modified;
    /** 1 when listed by the server, 0 when made from a path alone (length unknown). */
    private int childCount;
    private String linkName;
    private FileAttributes attributes;
    private String owner = "";
    private String group = "";
    private short storageClass;
    private RemoteEntry baseFile;
    private String version;

    protected RemoteEntry(SiteInfo site, String path, short type, long length, Date modified, int childCount) {
        super(null);
        this.site = site;
        this.path = path;
        this.type = type;
        this.length = length;
        this.modified = modified;
        this.childCount = childCount;
    }

    /** An entry of a listing: type 1 file, 2 folder. */
    public static RemoteEntry create(short type, SiteInfo site, String path, long size, Date modified) {
        return new RemoteEntry(site, path, type, size, modified, 1);
    }

    /** The entry at path on the site; a path ending with "/" is a folder. */
    public static RemoteEntry create(SiteInfo site, String path) {
        return new RemoteEntry(site, path, path != null && path.endsWith("/") ? DIRECTORY : FILE, 0L, null, 0);
    }

    /** The entry called name inside the folder parent. */
    public static RemoteEntry resolve(RemoteEntry parent, String name) {
        String base = parent.getPath();
        return create(parent.site, (base.endsWith("/") ? base : base + "/") + name);
    }

    /** The entry for another version of the same object. */
    public static RemoteEntry copyWith(RemoteEntry entry, String version) {
        RemoteEntry copy = new RemoteEntry(entry.site, entry.path, entry.type, entry.length, entry.modified, entry.childCount);
        copy.storageClass = entry.storageClass;
        copy.baseFile = entry;
        copy.version = version;
        return copy;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Override
    public String getDisplayPath() {
        return (site == null ? "" : site.getName() + ":") + path;
    }

    @Override
    public QueueFile getParent() {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int index = p.lastIndexOf('/');
        return index < 0 || p.equals("/") ? null : create(site, p.substring(0, index + 1));
    }

    @Override
    public SiteInfo getSite() {
        return site;
    }

    public void setSite(SiteInfo site) {
        this.site = site;
    }

    public short getType() {
        return type;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return type == DIRECTORY;
    }

    public boolean isLink() {
        return type == LINK;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isLinkable() {
        return true;
    }

    @Override
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
        this.childCount = 1;
    }

    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modified) {
        this.modified = modified;
    }

    public int getChildCount() {
        return childCount;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    /** The permissions as shown in the listing. */
    public String getPermissions() {
        return attributes == null ? "" : attributes.toString();
    }

    public FileAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(FileAttributes attributes) {
        this.attributes = attributes;
    }

    public short getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(short storageClass) {
        this.storageClass = storageClass;
    }

    public RemoteEntry getBaseFile() {
        return baseFile;
    }

    public String getVersion() {
        return version;
    }

    /** Renames (moves) the entry to target through the client. */
    public boolean rename(QueueFile target, CopyTarget client) throws IOException, RemoteException {
        client.renameFile(getPath(), target.getPath());
        return true;
    }

    /** Deletes the file on its site through the client set with setRemoteClient (false without one or on error). */
    @Override
    public boolean delete() throws TransferCanceledException {
        if (remoteClient == null) {
            return false;
        }
        try {
            remoteClient.deleteFile(getPath());
            return true;
        } catch (TransferCanceledException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }
}
