package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** File chooser filter: folders and files with one extension. */
public class ChooserFileFilter extends FileFilter {
    private String extension = null;
    private String description = "";

    public ChooserFileFilter() {
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || extension == null || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return extension == null ? description : description + " (*." + extension + ")";
    }
}
