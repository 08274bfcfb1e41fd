package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;

import org.jclouds.io.Payload;
import org.jclouds.io.Payloads;

import com.amazonaws.internal.ResettableInputStream;
import com.google.common.io.ByteSource;

/**
 * A file of a transfer: a local file here; RemoteEntry is a file or folder of a site.
 */
public class QueueFile {
    protected final File file;
    /** The client a remote target is written through, if any. */
    protected CopyTarget remoteClient;

    protected QueueFile(File file) {
        this.file = file;
    }

    public static QueueFile fromFile(File file) {
        return file == null ? null : new QueueFile(file);
    }

    public static QueueFile fromPath(String path) {
        return path == null ? null : new QueueFile(new File(path));
    }

    /** The entry called name inside the folder parent (a remote folder gives a remote entry). */
    public static QueueFile child(QueueFile parent, String name) {
        if (parent instanceof RemoteEntry) {
            return RemoteEntry.resolve((RemoteEntry) parent, name);
        }
        return new QueueFile(new File(parent.getFile(), name));
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    /** The path as shown to the user. */
    public String getDisplayPath() {
        return file.getAbsolutePath();
    }

    public QueueFile getParent() {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : new QueueFile(parent);
    }

    public long getLength() {
        return file.length();
    }

    public Date getModified() {
        long time = file.lastModified();
        return time == 0L ? null : new Date(time);
    }

    public void setModified(Date date) {
        if (date != null) {
            file.setLastModified(date.getTime());
        }
    }

    /** The site of a remote file; null for a local one. */
    public SiteInfo getSite() {
        return null;
    }

    /** The file's extension in lower case ("" when it has none), by which the queue orders priority types. */
    public String getFileType() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public boolean isRemote() {
        return false;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** An archive (mounted zip) file; see CacheStore. */
    public boolean isArchive() {
        return false;
    }

    public boolean isAvailable() {
        return file.exists();
    }

    public boolean isReadable() {
        return file.canRead();
    }

    /** The size is not known in advance (a generated file). */
    public boolean isVirtual() {
        return false;
    }

    /** The entry can carry a link name (a remote link). */
    public boolean isLinkable() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    /** Several such files can be sent in one server request (e.g. a multi-object delete). */
    public boolean isBatchable() {
        return false;
    }

    /** An encrypted file whose new version is still to be written. */
    public boolean isPendingRewrite() {
        return false;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean createNewFile() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file.createNewFile();
    }

    /** Deletes the file, or the folder with all it holds; a link is deleted, not what it points to. */
    public boolean delete() throws TransferCanceledException {
        return delete(file);
    }

    private static boolean delete(File f) {
        File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return f.delete();
    }

    /** A channel on the file, mode "r" or "rw". */
    public FileChannel openChannel(String mode) throws FileNotFoundException {
        return new RandomAccessFile(file, mode).getChannel();
    }

    /** The file's bytes; reset() goes back to the start even without mark(). */
    public InputStream openStream() throws IOException {
        return new ResettableInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /** A repeatable upload payload of the file whose reads are reported to the monitor. */
    public Payload asPayload(final TransferMonitor monitor) {
        Payload payload = Payloads.newByteSourcePayload(new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                InputStream in = QueueFile.this.openStream();
                return monitor == null ? in : new ProgressInputStream(in, monitor);
            }
        });
        payload.getContentMetadata().setContentLength(getLength());
        return payload;
    }

    public void setRemoteClient(CopyTarget client) {
        this.remoteClient = client;
    }

    @Override
    public String toString() {
        return getPath();
    }

    /** True while the file is being written into an archive (see CacheStore). */
    public boolean isArchiving() {
        return false;
    }

    /** A special entry (a drive or a virtual folder) that shows its date even as a file-system root. */
    public boolean isSpecial() {
        return false;
    }

    /** The same kind of entry of the same site at the same path (a trailing "/" of a folder does not count). */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        QueueFile f = (QueueFile) o;
        return getSite() == f.getSite() && key().equals(f.key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    private String key() {
        String p = isRemote() ? getPath() : getDisplayPath();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }
}
