package unnamed;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * File name helpers, and the type names and icons of the file panes' entries
 * (AppContext.getIconProvider() gives the one instance).
 */
public final class FileTypeResolver {
    static final FileTypeResolver INSTANCE = new FileTypeResolver();

    private FileTypeResolver() {
    }

    /** "Folder", the system's description of a local file, or "EXT File". */
    public String getTypeName(Object item) {
        QueueFile f = (QueueFile) item;
        if (f.isDirectory()) {
            return Messages.get("Folder");
        }
        if (!f.isRemote() && !f.isArchive()) {
            String type = FileSystemView.getFileSystemView().getSystemTypeDescription(f.getFile());
            if (type != null && type.length() > 0) {
                return type;
            }
        }
        String ext = f.getFileType();
        return ext.length() == 0 ? Messages.get("File") : ext.toUpperCase() + " " + Messages.get("File");
    }

    public Icon getIcon(QueueFile f) {
        if (!f.isRemote() && !f.isArchive() && f.getFile().exists()) {
            Icon icon = FileSystemView.getFileSystemView().getSystemIcon(f.getFile());
            if (icon != null) {
                return icon;
            }
        }
        return UIManager.getIcon(f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
    }

    public Icon getFolderIcon(String path) {
        return UIManager.getIcon("FileView.directoryIcon");
    }

    public Icon getLinkIcon() {
        return UIManager.getIcon("FileView.fileIcon");
    }

    /** The file name without its extension ("1371234567890.cfq" -> "1371234567890"). */
    public static String stripExtension(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
