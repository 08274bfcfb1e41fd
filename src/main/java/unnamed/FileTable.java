package unnamed;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table of the file panes and the queue. Sorting is done by the model.
 */
public class FileTable extends JTable {
    public FileTable(TableModel model) {
        super(model);
    }

    /** True when the table sorts its rows itself (a row sorter); the models here sort their own rows. */
    public static boolean isSortAvailable() {
        return false;
    }

    public void sortRows(int column, boolean ascending) {
        if (getTableHeader() != null) getTableHeader().repaint();
    }

    public static boolean canReload() {
        return true;
    }

    /** The model reloads its rows; the table repaints once it is asked to. */
    public void requestReload(int event, boolean option) {
        revalidate();
        repaint();
    }
}
