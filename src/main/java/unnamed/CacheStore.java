package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A zip archive opened as a folder, or an entry inside it. The archive is mounted with the JDK's zip file system
 * on first use; changes are written back to the zip file when it is unmounted ({@link #writeAll()}).
 * The path of an entry is the archive's path followed by the entry's path inside it.
 */
public class CacheStore extends QueueFile {
    private static final Map<File, FileSystem> mounted = new HashMap<File, FileSystem>();

    final File archive;
    /** Path inside the archive, "/" separated, "" for the archive's root. */
    final String entryPath;
    private volatile int openOutputs = 0;

    protected CacheStore(File archive, String entryPath) {
        super(entryPath.length() == 0 ? archive : new File(archive, entryPath.replace('/', File.separatorChar)));
        this.archive = archive;
        this.entryPath = entryPath;
    }

    /** The archive or archive entry of a path such as "/home/me/a.zip/dir/file.txt". */
    public static CacheStore open(String path) {
        File f = new File(path);
        String inside = "";
        File found = null;
        for (File p = f; p != null; p = p.getParentFile()) {
            if (p.isFile() || (found == null && isZipName(p.getName()) && !p.isDirectory())) {
                found = p;
                if (p.isFile()) break;
            }
        }
        if (found == null) found = f;
        String full = f.getPath(), base = found.getPath();
        if (full.length() > base.length()) inside = full.substring(base.length() + 1).replace(File.separatorChar, '/');
        return new CacheStore(found, inside);
    }

    private static boolean isZipName(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".zip") || n.endsWith(".jar");
    }

    /** The entry called name inside the archive folder dir (a file, or a folder when directory is true). */
    public static QueueFile resolve(CacheStore dir, String name, boolean directory) {
        String inside = dir.entryPath.length() == 0 ? name : dir.entryPath + "/" + name;
        return new CacheStore(dir.archive, inside);
    }

    /** Unmounts all archives, which writes their changes back to the zip files. */
    public static void writeAll() throws IOException {
        IOException error = null;
        synchronized (mounted) {
            for (FileSystem fs : mounted.values()) {
                try {
                    fs.close();
                } catch (IOException e) {
                    error = e;
                }
            }
            mounted.clear();
        }
        if (error != null) throw error;
    }

    /** The entry's path in the mounted archive (mounting it, and creating an empty archive, if needed). */
    Path resolvePath() throws IOException {
        FileSystem fs;
        File key = archive.getAbsoluteFile();
        synchronized (mounted) {
            fs = mounted.get(key);
            if (fs == null || !fs.isOpen()) {
                Map<String, String> env = new HashMap<String, String>();
                env.put("create", "true");
                fs = FileSystems.newFileSystem(URI.create("jar:" + key.toURI()), env);
                mounted.put(key, fs);
            }
        }
        return fs.getPath("/" + entryPath);
    }

    /** The entry's path, or null when the archive is not there (looking creates none) or cannot be mounted. */
    private Path pathOrNull() {
        try {
            return archive.exists() ? resolvePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean isArchive() {
        return true;
    }

    /** True while the entry is being written into the archive. */
    public boolean isArchiving() {
        return openOutputs > 0;
    }

    @Override
    public QueueFile getParent() {
        if (entryPath.length() == 0) return QueueFile.fromFile(archive.getAbsoluteFile().getParentFile());
        int slash = entryPath.lastIndexOf('/');
        return new CacheStore(archive, slash < 0 ? "" : entryPath.substring(0, slash));
    }

    @Override
    public boolean isDirectory() {
        Path p = pathOrNull();
        return p != null && Files.isDirectory(p);
    }

    @Override
    public boolean exists() {
        Path p = pathOrNull();
        return p != null && Files.exists(p);
    }

    @Override
    public boolean isAvailable() {
        return exists();
    }

    @Override
    public boolean isReadable() {
        return exists();
    }

    @Override
    public long getLength() {
        try {
            return Files.size(resolvePath());
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public Date getModified() {
        try {
            return new Date(Files.getLastModifiedTime(resolvePath()).toMillis());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void setModified(Date date) {
        try {
            if (date != null) Files.setLastModifiedTime(resolvePath(), FileTime.fromMillis(date.getTime()));
        } catch (IOException e) {
            // the time stays as it is
        }
    }

    @Override
    public boolean createNewFile() throws IOException {
        Path p = resolvePath();
        if (Files.exists(p)) return false;
        if (p.getParent() != null) Files.createDirectories(p.getParent());
        Files.createFile(p);
        return true;
    }

    @Override
    public boolean delete() throws TransferCanceledException {
        try {
            Path p = resolvePath();
            if (!Files.exists(p)) return false;
            List<Path> all;
            try (Stream<Path> walk = Files.walk(p)) {
                all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path each : all) Files.delete(each);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public FileChannel openChannel(String mode) throws FileNotFoundException {
        try {
            Path p = resolvePath();
            if (mode.contains("w")) {
                if (p.getParent() != null) Files.createDirectories(p.getParent());
                return FileChannel.open(p, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            }
            return FileChannel.open(p, StandardOpenOption.READ);
        } catch (IOException e) {
            throw new FileNotFoundException(getPath() + ": " + e.getMessage());
        }
    }

    @Override
    public InputStream openStream() throws IOException {
        return Files.newInputStream(resolvePath());
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        Path p = resolvePath();
        if (p.getParent() != null) Files.createDirectories(p.getParent());
        OutputStream out = Files.newOutputStream(p);
        openOutputs++;
        return new FilterOutputStream(out) {
            private boolean closed = false;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    openOutputs--;
                }
                super.close();
            }
        };
    }
}
