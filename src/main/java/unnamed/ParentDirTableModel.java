/*
 * Table model that puts row 0 ahead of the listing served by ItemTableModel: that row reads as
 * null and rejects edits, and every other index is shifted down by one. requestReload saves the
 * selected files into the owner's selected-items map, hands a new RefreshRequest to the loader and
 * starts a fresh ListingTask. When the contents change, contentsChanged refreshes the table,
 * selects the owner's pending file if there is one, and then reselects the saved files by scanning
 * the table rows.
 */
package unnamed;

import javax.swing.event.ListDataEvent;

/**
 * Table model of the BrowserPanel table; row 0 is reserved for the
 * parent directory entry.
 */
public final class ParentDirTableModel extends ItemTableModel
{
    public boolean showParentRow = true;

    private int pendingRows = 0;
    private int dataRowCount = 0;

    private RefreshRequest refreshRequest = null;
    private boolean needsRefresh = false;

    public ParentDirTableModel(BrowserPanel owner) {
        super(owner.loader, owner);
    }

    /**
     * Returns the cell value at <code>row</code> and
     * <code>column</code>.
     * @return the Object at the specified cell
     */
    @Override
    public final Object getValueAt(int row, int column)
    {
        if (row == 0)
            return null;

        // Table row 1 maps to row 0 of the superclass.
        return super.getValueAt(row - 1, column);
    }

    /**
     * Sets the object value for the cell at <code>column</code> and
     * <code>row</code>.  <code>value</code> is the new value.
     */
    @Override
    public final void setValueAt(Object value, int row, int column)
    {
        if (row == 0) {
            System.err.println("#1. Parent directory cannot be modified");
            return;
        }
        super.setValueAt(value, row - 1, column);
     }

    /**
     * Returns the number of rows, including the parent directory row.
     */
    @Override
    public final int getRowCount()
    {
        // Caches the superclass count; the returned count includes the extra row 0.
        dataRowCount = super.getRowCount();
        if(owner == null) return dataRowCount + 1;
        else return dataRowCount + 1;
    }

    @Override
    public final void contentsChanged(ListDataEvent e)
    {
        fireTableDataChanged();
        ((BrowserPanel) owner).selectionModel.clearSelection();
        QueueFile selectThisFile = ((BrowserPanel) owner).pendingSelection;
        ((BrowserPanel) owner).pendingSelection = null;
        if (selectThisFile != null) {
            long fileCount = 0;
            // Scans table rows 1 to dirs.size() for a directory, or rows 1 to dirs.size() plus
            // files.size() otherwise, because row 0 is the parent entry.
            if (selectThisFile.isDirectory()) {
                fileCount = ((BrowserPanel) owner).loader.dirs.size();
            } else {
                fileCount = ((BrowserPanel) owner).loader.dirs.size()
                    + ((BrowserPanel) owner).loader.files.size();
            }
            for (int i = 1; i <= fileCount; i++) {
                QueueFile f = (QueueFile)
                    ((BrowserPanel) owner).table.getValueAt(i, 0);
                if (f != null && selectThisFile.equals(f)) {
                    ((BrowserPanel) owner).getSelectedItems().put(f, f);

                    TableUtils.scrollToRow(((BrowserPanel) owner).table,i);
                    break;
                }
            }
        }

        // Groups consecutive saved rows into intervals, and a row with a null value does not end a
        // run. Example: saved files at rows 2, 3, 4 and 7 give interval 2..4 when row 5 is
        // reached, then 7..7 after the loop.
        if (needsRefresh || !((BrowserPanel) owner).getSelectedItems().isEmpty()) {
            // Reselect same items as before new directory loaded
            needsRefresh = false;
            int consecutiveRowCount = 0;
            int consecutiveStart = -1;
            for (int i = 0; i < ((BrowserPanel) owner).table.getRowCount(); i++) {
                QueueFile f = (QueueFile)
                    ((BrowserPanel) owner).table.getValueAt(i, 0);
                if (f == null) {
                    continue;
                }
                if (((BrowserPanel) owner).getSelectedItems().containsKey(f)) {
                    if (consecutiveStart > 0) {
                        consecutiveRowCount++;
                    } else {
                        consecutiveStart = i;
                        consecutiveRowCount = 0;
                    }
                } else if (consecutiveStart > 0) {
                    ((BrowserPanel) owner).table
                        .addRowSelectionInterval(consecutiveStart, consecutiveStart + consecutiveRowCount);
                    consecutiveStart = -1;
                }
            }
            ((BrowserPanel) owner).getSelectedItems().clear();
            if (consecutiveStart > 0) {
                ((BrowserPanel) owner).table.addRowSelectionInterval(consecutiveStart, consecutiveStart + consecutiveRowCount);
            }
            ((BrowserPanel) owner).pendingSelection = null;
        }
    }

    /**
     * Sets needsRefresh, so the next contentsChanged runs reselection even if nothing was saved.
     * The previous listing task, if any, is interrupted before the new one starts.
     */
    public final void requestReload(int event,boolean reload) {
        needsRefresh = true;
        FileListingLoader loader = ((BrowserPanel) owner).loader;
        // Remember current selection
        owner.getSelectedItems().clear();
        int[] selectedIndices = owner.table.getSelectedRows();
        for (int i = 0; i < selectedIndices.length; i++)
        {
            QueueFile selFile= (QueueFile)
                owner.table.getValueAt(selectedIndices[i], 0);
            if(selFile != null)
                owner.getSelectedItems().put(selFile, selFile);
        }

        this.refreshRequest = new RefreshRequest(event,reload);

        loader.request = refreshRequest;

        if(owner.table != null && FileTable.canReload())
                owner.table.requestReload(event, reload);

        // Restart the listing with the new request
        if (loader.thread != null) {
            loader.thread.interrupt();
        }
        // The incremented id is passed to the new task together with the request.
        loader.requestId++;
        loader.thread = loader.new ListingTask(loader.request, loader.requestId);
        loader.thread.start();
    }
}
