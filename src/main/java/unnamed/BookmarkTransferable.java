package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * The entry of the Site Manager tree being dragged (a BookmarkNode), offered as
 * {@link BookmarkTree#bookmarkFlavor}.
 */
final class BookmarkTransferable implements Transferable {

    private final Object item;

    BookmarkTransferable(Object item) {
        this.item = item;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { BookmarkTree.bookmarkFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return BookmarkTree.bookmarkFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return item;
    }
}
