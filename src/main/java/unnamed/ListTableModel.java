/*
 * Shows a ListModel as a read-only table in which each list element fills one row and every column
 * of that row gets the same element. The model listens to the list, and on any add, remove or
 * change it redraws the whole table and then asks the ModelRefresher to invalidate and refresh.
 */
package unnamed;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;

final class ListTableModel extends DefaultTableModel implements ListDataListener {
	private ListModel listModel;
	private ModelRefresher refresher;

	ListTableModel(final ListModel listModel, final ModelRefresher refresher) {
		this.listModel = null;
		this.refresher = null;
		this.listModel = listModel;
		this.refresher = refresher;
		// Registering here makes the table follow the list from construction on; a null listModel
		// fails at this call.
		this.listModel.addListDataListener(this);
	}

	public final int getRowCount() {
		if (this.listModel != null) {
			return this.listModel.getSize();
		}
		return 0;
	}

	public final int getColumnCount() {
		return TableColumns.columnNames.length;
	}

	public final String getColumnName(final int column) {
		return TableColumns.columnNames[column];
	}

	public final Class getColumnClass(final int column) {
		return CellValue.class;
	}

	public final Object getValueAt(final int row, final int column) {
		// The column index is ignored, so every column of a given row returns that row's list
		// element.
		return this.listModel.getElementAt(row);
	}

	public final boolean isCellEditable(final int row, final int column) {
		return false;
	}

	public final void intervalAdded(final ListDataEvent e) {
		// The whole table is redrawn, not only the interval named in the event.
		this.fireTableDataChanged();
		this.refresher.invalidate();
		this.refresher.refresh();
	}

	public final void intervalRemoved(final ListDataEvent e) {
		this.fireTableDataChanged();
		this.refresher.invalidate();
		this.refresher.refresh();
	}

	public final void contentsChanged(final ListDataEvent e) {
		this.fireTableDataChanged();
		this.refresher.invalidate();
		this.refresher.refresh();
	}
}
