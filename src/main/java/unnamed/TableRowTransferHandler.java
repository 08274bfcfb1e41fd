/*
 * Lets users drag selected rows from one file table onto another to queue them as transfers.
 * createTransferable records the drag source in sourceComponent and packs the non-null column-0
 * values of the selected rows into a RowList. canImport and importData read that field to refuse
 * drops back onto the source table or onto a panel showing the same directory, and exportDone
 * clears it when the drag ends. A successful drop adds the items to the queue panel with the
 * target panel's current directory as destination, and starts the queue at once when queueOption
 * is 1.
 */
package unnamed;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableRowTransferHandler extends TransferHandler {

    private static Log log = LogFactory.getLog(TableRowTransferHandler.class);

    /**
     * Set only while a drag started by this handler is in progress; null when the drag began
     * elsewhere.
     */
    private JComponent sourceComponent = null;

    private JTable table = null;

    public TableRowTransferHandler(JTable table) {
        this.table = table;
    }

    public boolean importData(JComponent c, Transferable t) {
        if (!canImport(c, t.getTransferDataFlavors())) {
            return false;
        }
        RowList rows = RowTransferable.getRows(t);
        if (rows == null) {
            return false;
        }
        QueueFile[] items = new QueueFile[rows.size()];
        rows.toArray(items);

        BrowserPane sourcePanel = null;
        BrowserPane targetPanel = null;
        if ((sourceComponent != null) && (sourceComponent instanceof JTable)) {
            JTable sourceTable = (JTable) sourceComponent;
            // Dropping rows back onto the table they came from is ignored.
            if (sourceComponent.equals(table)) {
                return false;
            }
            TableModel sourceModel;
            if ((sourceModel = sourceTable.getModel()) instanceof ItemTableModel) {
                sourcePanel = ((ItemTableModel) sourceModel).getOwner();
            }
        }
        QueueFile targetDir = null;
        TableModel model = table.getModel();
        if (model instanceof ItemTableModel) {
            targetPanel = ((ItemTableModel) model).getOwner();
            // A missing target panel is only logged; the items are still queued, with a null
            // target directory.
            if (targetPanel == null) {
                log.error("target panel is empty!");
            }
            else {
                targetDir = targetPanel.getCurrentDirectory();
            }
        }
        try {
            AppContext.getInstance().queuePanel.addItems(items, sourcePanel, targetDir, targetPanel, (short) 0, null, false);
        }
        catch (UnsupportedOperationException e) {
            JOptionPane.showMessageDialog(AppContext.getInstance().mainFrame, e.getMessage(), Messages.get("Error"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
        ActionSet.update();
        // Only a queueOption of 1 starts the queue right after the drop.
        boolean startQueue = AppSettings.getInstance().queueOption == 1;
        if (startQueue) {
            AppContext.getInstance().queuePanel.startQueue();
        }
        return true;
    }

    protected void exportDone(JComponent c, Transferable data, int action) {
        sourceComponent = null;
    }

    public boolean canImport(JComponent c, DataFlavor[] transferFlavors) {
        // Rejects drops onto the component the drag started from.
        if (c.equals(sourceComponent)) {
            return false;
        }
        boolean canImport = false;
        for (int i = 0; i < transferFlavors.length; i++) {
            // Any one of these four flavors is enough to accept the data.
            if (transferFlavors[i].equals(RowTransferable.FILEX_SET_DATA_FLAVOR)
                || transferFlavors[i].equals(DataFlavor.javaFileListFlavor)
                || transferFlavors[i].equals(DataFlavor.getTextPlainUnicodeFlavor())
                || transferFlavors[i].equals(RowTransferable.TEXT_URI_FLAVOR)) {
                canImport = true;
            }
        }
        // a drag from another table is only accepted between panels showing different directories
        if (canImport && (sourceComponent != null) && (sourceComponent instanceof JTable)) {
            JTable sourceTable = (JTable) sourceComponent;
            TableModel sourceModel;
            if ((sourceModel = sourceTable.getModel()) instanceof ItemTableModel) {
                BrowserPane sourcePanel = ((ItemTableModel) sourceModel).getOwner();
                BrowserPane targetPanel = ((ItemTableModel) table.getModel()).getOwner();

                if (sourcePanel == targetPanel) {
                    return false;
                }
                if ((targetPanel == null)) {
                    return false;
                }
                // Both panels must show a known directory and the directories must differ; equal
                // or null directories, and source models that are not ItemTableModel, fall through
                // to false.
                if ((sourcePanel.getCurrentDirectory() != null) && (targetPanel.getCurrentDirectory() != null)) {
                    if (!sourcePanel.getCurrentDirectory().equals(targetPanel.getCurrentDirectory())) {
                        return canImport;
                    }
                }
            }
            canImport = false;
        }
        return canImport;
    }

    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        super.exportToClipboard(comp, clip, action);
    }

    protected Transferable createTransferable(JComponent c) {
        // Remembered before packing rows so canImport and importData can tell where the drag came
        // from.
        sourceComponent = c;

        if (c instanceof JTable) {
            JTable table = (JTable) c;
            RowList rows = new RowList();
            if (table.getSelectedRowCount() > 0) {
                int[] selectedRows = table.getSelectedRows();
                for (int i = 0; i < selectedRows.length; i++) {
                    QueueFile item;
                    // Column 0 holds the QueueFile for each row; null cells are skipped.
                    if ((item = (QueueFile) table.getValueAt(selectedRows[i], 0)) != null) {
                        rows.add(item);
                    }
                }
            }
            return new RowTransferable(rows);
        }
        return null;
    }

    public int getSourceActions(JComponent c) {
        // Only copy is offered, so a drop never removes rows from the source.
        return TransferHandler.COPY;
    }

    
}
