package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rows (QueueFile objects) dragged from a file table: inside the application as a RowList, outside as a
 * file list, plain text and a text/uri-list.
 */
public class RowTransferable implements Transferable {
    private static final Log log = LogFactory.getLog(RowTransferable.class);

    public static final DataFlavor FILEX_SET_DATA_FLAVOR = createFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RowList.class.getName());
    public static final DataFlavor TEXT_URI_FLAVOR = createFlavor("text/uri-list;class=java.lang.String");

    private final RowList rows;

    public RowTransferable(RowList rows) {
        this.rows = rows;
    }

    private static DataFlavor createFlavor(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FILEX_SET_DATA_FLAVOR, DataFlavor.javaFileListFlavor, TEXT_URI_FLAVOR,
                DataFlavor.stringFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : getTransferDataFlavors()) {
            if (f.equals(flavor)) return true;
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (FILEX_SET_DATA_FLAVOR.equals(flavor)) return rows;
        List<File> files = new ArrayList<File>();
        StringBuilder text = new StringBuilder(), uris = new StringBuilder();
        for (Object o : rows) {
            QueueFile qf = (QueueFile) o;
            text.append(qf.getPath()).append('\n');
            if (!qf.isRemote()) {
                File f = new File(qf.getPath());
                files.add(f);
                uris.append(f.toURI()).append("\r\n");
            }
        }
        if (DataFlavor.javaFileListFlavor.equals(flavor)) return files;
        if (TEXT_URI_FLAVOR.equals(flavor)) return uris.toString();
        if (DataFlavor.stringFlavor.equals(flavor)) return text.toString();
        throw new UnsupportedFlavorException(flavor);
    }

    /** The dragged files of any of the accepted flavours, or null. */
    public static RowList getRows(Transferable t) {
        try {
            if (t.isDataFlavorSupported(FILEX_SET_DATA_FLAVOR)) {
                return (RowList) t.getTransferData(FILEX_SET_DATA_FLAVOR);
            }
            RowList rows = new RowList();
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                for (Object f : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
                    rows.add(QueueFile.fromFile((File) f));
                }
                return rows;
            }
            String text = null;
            if (t.isDataFlavorSupported(TEXT_URI_FLAVOR)) {
                text = (String) t.getTransferData(TEXT_URI_FLAVOR);
            } else if (t.isDataFlavorSupported(DataFlavor.getTextPlainUnicodeFlavor())) {
                try (Reader r = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(t)) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[4096];
                    for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
                    text = sb.toString();
                }
            }
            if (text == null) return null;
            for (String line : text.split("[\r\n]+")) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                File f = line.startsWith("file:") ? new File(URI.create(line)) : new File(line);
                if (f.exists()) rows.add(QueueFile.fromFile(f));
            }
            return rows.isEmpty() ? null : rows;
        } catch (Exception e) {
            log.error("Cannot read the dropped data: " + e.getMessage(), e);
            return null;
        }
    }
}
