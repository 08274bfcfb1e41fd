package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * Sorts the queue by the clicked column header through QueueTableModel.sort.
 */
public class HeaderClickListener extends MouseAdapter {
    private final JTableHeader header;
    private final ColumnSorter sorter;

    public HeaderClickListener(JTableHeader header, ColumnSorter sorter) {
        this.header = header;
        this.sorter = sorter;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        JTable table = header.getTable();
        int viewColumn = header.columnAtPoint(e.getPoint());
        if (table == null || viewColumn < 0) return;
        int col = table.convertColumnIndexToModel(viewColumn);
        if (sorter.toggle(col) && table.getModel() instanceof QueueTableModel) {
            ((QueueTableModel) table.getModel()).sort(col, sorter.ascending);
        }
    }
}
