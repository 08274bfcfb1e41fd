package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The listing of a pane's folder (after the JDK's BasicDirectoryModel): folders first, then files, each sorted by
 * name. A ListingTask lists in the background; only the latest request (requestId) replaces the listing.
 */
public class FileListingLoader extends AbstractListModel {
    private final BrowserPanel owner;

    public List files = new ArrayList();
    public List dirs = new ArrayList();
    public RefreshRequest request;
    public ListingTask thread;
    public int requestId;

    public FileListingLoader(BrowserPanel owner) {
        this.owner = owner;
    }

    public int getSize() {
        return dirs.size() + files.size();
    }

    public Object getElementAt(int index) {
        return index < dirs.size() ? dirs.get(index) : files.get(index - dirs.size());
    }

    private static final Comparator<QueueFile> BY_NAME = new Comparator<QueueFile>() {
        public int compare(QueueFile a, QueueFile b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    /** The entries of a folder: local files, the entries of a mounted zip, or a site's folder. */
    List<QueueFile> list(QueueFile dir, RefreshRequest request) throws Exception {
        List<QueueFile> result = new ArrayList<QueueFile>();
        if (dir == null) {
            return result;
        }
        if (dir instanceof RemoteEntry) {
            CopyTarget client = ((RemoteOwner) owner).client;
            if (client == null) {
                return result;
            }
            SiteInfo site = dir.getSite();
            String path = dir.getPath();
            String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            for (RemoteEntry e : CacheManager.getInstance().listFiles(site, client, path, request != null && request.reload)) {
                RemoteEntry entry = RemoteEntry.create(e.getType(), site, base + "/" + e.getName(), e.getLength(), e.getModified());
                entry.setAttributes(e.getAttributes());
                result.add(entry);
            }
        } else if (dir instanceof CacheStore) {
            try (Stream<Path> entries = Files.list(((CacheStore) dir).resolvePath())) {
                for (Path p : (Iterable<Path>) entries::iterator) {
                    String name = p.getFileName().toString();
                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    result.add(CacheStore.resolve((CacheStore) dir, name, Files.isDirectory(p)));
                }
            }
        } else {
            File[] children = dir.getFile().listFiles();
            if (children == null) {
                throw new java.io.IOException(Messages.get("Cannot list") + " " + dir.getPath());
            }
            for (File f : children) {
                result.add(QueueFile.fromFile(f));
            }
        }
        return result;
    }

    /** Lists the owner's current folder and, if still the latest request, shows the result. */
    public class ListingTask extends Thread {
        private final RefreshRequest request;
        private final int id;
        private final QueueFile dir;

        public ListingTask(RefreshRequest request, int id) {
            super("Listing " + id);
            setDaemon(true);
            this.request = request;
            this.id = id;
            this.dir = owner.getCurrentDirectory();
        }

        public void run() {
            final List<QueueFile> newDirs = new ArrayList<QueueFile>();
            final List<QueueFile> newFiles = new ArrayList<QueueFile>();
            String error = null;
            try {
                for (QueueFile f : list(dir, request)) {
                    (f.isDirectory() ? newDirs : newFiles).add(f);
                }
                Collections.sort(newDirs, BY_NAME);
                Collections.sort(newFiles, BY_NAME);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            if (isInterrupted()) {
                return;
            }
            final String message = error;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (id != requestId) {
                        return;
                    }
                    dirs = newDirs;
                    files = newFiles;
                    fireContentsChanged(FileListingLoader.this, 0, Math.max(0, getSize() - 1));
                    if (message != null) {
                        owner.setStatusMessage(message);
                        AppContext.getInstance().getStatusBar(owner).showError(message);
                    }
                }
            });
        }
    }
}
