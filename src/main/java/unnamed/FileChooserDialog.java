package unnamed;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** The program's file chooser: files or folders, optional filters, remembers the last folder. */
public class FileChooserDialog extends JFileChooser {

    private static File lastDirectory;

    private final Component owner;

    public FileChooserDialog(Component owner) {
        super(lastDirectory);
        this.owner = owner;
    }

    /** 0 = files, 1 = folders, 2 = both (the JFileChooser selection modes). */
    public void setMode(int mode) {
        setFileSelectionMode(mode);
    }

    public void addFilter(FileFilter filter) {
        addChoosableFileFilter(filter);
        setFileFilter(filter);
    }

    /** Starts in the given folder, or in the folder of the given file. */
    public void setInitialPath(String path) {
        if (path == null) {
            return;
        }
        File f = new File(path);
        if (f.isDirectory()) {
            setCurrentDirectory(f);
        } else {
            setCurrentDirectory(f.getParentFile());
            setSelectedFile(f);
        }
    }

    /** Shows an "open" dialog; returns APPROVE_OPTION (0) when a file was chosen. */
    public int showDialog(Component parent) {
        return showOpenDialog(parent);
    }

    @Override
    public void approveSelection() {
        lastDirectory = getCurrentDirectory();
        super.approveSelection();
    }

    @Override
    public int showOpenDialog(Component parent) {
        return super.showOpenDialog(parent != null ? parent : owner);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return super.showSaveDialog(parent != null ? parent : owner);
    }
}
