/*
 * Presents a JList whose hit testing, cell bounds, selected value, component adding, repainting
 * and drag/transfer settings are all served by the owner's JTable, so list-based code works
 * against that table. The table is read from the owner once in the constructor. Any of these
 * overrides that runs while super(model) is still executing finds table null, so those with a null
 * check fall back to the JList behavior.
 */
package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * Implements the JList object in the browser to delegate its operations to
 * the internal JTable.
 */
final class BrowserList extends JList
{
    private JTable table;
    private BrowserPanel owner;
    
    BrowserList(BrowserPanel owner,ListModel model)
    {
        super(model);
        this.owner = owner;
        // Read after super(model) returns, so owner.table must already be set when this list is
        // built.
        table = this.owner.table;
    }

    @Override
    public final int locationToIndex(Point location)
    {
        // rowAtPoint gives -1 for a point outside every row.
        return table.rowAtPoint(location);
    }

    @Override
    public final Rectangle getCellBounds(int index0, int index1)
 {
        // Spans column 0 only; for rows 2 and 5 the rectangle runs from the top of row 2 to the
        // bottom of row 5.
        return table.getCellRect(index0, 0, false).union(
                table.getCellRect(index1, 0, false));
    }

    @Override
    public final Object getSelectedValue()
 {
        // Uses the table's first selected row, not the list's own selection model.
        return table.getValueAt(table.getSelectedRow(), 0);
    }

    @Override
    public final Component add(Component comp)
    {
        // Text fields go onto the table; anything else is added to the list itself.
        if(comp instanceof JTextField)
            return table.add(comp);
        else return super.add(comp);
    }

    @Override
    public final void repaint()
    {
        if(table != null) table.repaint();
    }

    @Override
    public final TransferHandler getTransferHandler()
    {
        if(table != null) return table.getTransferHandler();
        else return super.getTransferHandler();
    }

    @Override
    public final void setTransferHandler(TransferHandler handler)
    {
        if(table != null) table.setTransferHandler(handler);
        else super.setTransferHandler(handler);
    }

    @Override
    public final boolean getDragEnabled()
    {
        if(table != null) return table.getDragEnabled();
        else return super.getDragEnabled();
    }

    @Override
    public final void setDragEnabled(boolean enabled)
    {
        if(table != null) table.setDragEnabled(enabled);
        else super.setDragEnabled(enabled);
    }
}
