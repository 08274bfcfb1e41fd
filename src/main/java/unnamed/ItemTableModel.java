/*
 * Adapts a list model of file entries to a table, one row per list element, reading cells through
 * two element types. The owner fixes the mode once in the constructor: a RemoteOwner means
 * elements are RemoteEntry, anything else means QueueFile, and that mode selects column count,
 * column classes and cell values. The model registers itself as a list listener so every list
 * change fires a full table data change.
 */
package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemTableModel extends javax.swing.table.DefaultTableModel
		implements javax.swing.event.ListDataListener {
	private static final Log log = LogFactory.getLog(ItemTableModel.class);
	protected javax.swing.ListModel model = null;

	protected BrowserPane owner = null;
	private boolean remote = false;

	public ItemTableModel(final javax.swing.ListModel model,
			final BrowserPane owner) {
		this.model = model;
		this.owner = owner;
		// The mode is set only here; replacing the owner field later does not change it.
		if (this.owner instanceof RemoteOwner) {
			this.remote = true;
		} else
			remote = false;
		model.addListDataListener(this);
	}

	public final BrowserPane getOwner() {
		return owner;
	}

	@Override
	public int getRowCount() {
		if (model != null)
			return model.getSize();
		return 0;
	}

	@Override
	public int getColumnCount() {
		// Passes true for the local mode and false for the remote mode.
		return ColumnSettings.getInstance().getColumnCount(!this.remote);
	}

	@Override
	public String getColumnName(int column) {
		return AppContext.columnNames[column];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Class getColumnClass(int column) {
		switch (column) {
		case 0:
			if (this.remote) {
				return RemoteEntry.class;
			} else
				return QueueFile.class;
		case 1:
			return Long.class;
		case 2:
			return String.class;
		case 3:
			return java.util.Date.class;
		case 4:
			return String.class;
		case 5:
			return String.class;
		case 6:
			return String.class;
		case 7:
			return String.class;
		default:
			return String.class;
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		try {
			if (this.remote) {
				// A list element of the wrong type throws ClassCastException here, which the catch
				// below turns into a null cell.
				RemoteEntry item = (RemoteEntry) model.getElementAt(row);
				switch (column) {
				case 0:
					return item;
				case 1:
					// Directories have no size cell.
					if (item.isDirectory())
						return null;
					return new Long(item.getLength());
				case 2:
					return AppContext.getInstance().getIconProvider()
							.getTypeName(item);
				case 3:
					return item.getModified();
				case 4:
					return item.getOwner();
				case 5:
					return item.getGroup();
				case 6:
					return item.getPermissions();
				case 7:
					return item.getAttributes();
				default:
					return null;
				}
			} else {
				QueueFile item = (QueueFile) model.getElementAt(row);
				switch (column) {
				case 0:
					return item;
				case 1:
					if ((item.isAvailable()) && (!item.isDirectory()))
						return new Long(item.getLength());
					else
						return null;
				case 2:
					if (!item.isAvailable())
						return null;
					return AppContext.getInstance().getIconProvider()
							.getTypeName(item);
				case 3:
					// Date and attributes are hidden for unavailable files and for file system
					// roots, unless the file is special.
					if ((item.isAvailable())
							&& ((item.isSpecial()) || (!AppContext.getInstance()
									.getFileChooser().getFileSystemView()
									.isFileSystemRoot(item.getFile()))))
						return item.getModified();
					else
						return null;
				case 7:
					if ((item.isAvailable())
							&& ((item.isSpecial()) || (!AppContext.getInstance()
									.getFileChooser().getFileSystemView()
									.isFileSystemRoot(item.getFile())))) {
						// Two flags: first "R" when unreadable, second "H" when hidden, "-"
						// otherwise; a readable hidden file gives "-H".
						String result = "";
						result = result
								+ (item.isReadable() ? "-" : "R");
						result = result
								+ (item.getFile().isHidden() ? "H" : "-");
						return result;
					} else
						return null;
				}
				// Local mode has no values for columns 4 to 6 or beyond 7.
				return null;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public void contentsChanged(javax.swing.event.ListDataEvent listDataEvent) {
		// Each list event, whatever its range, refreshes the whole table.
		this.fireTableDataChanged();
	}

	@Override
	public void intervalAdded(javax.swing.event.ListDataEvent listDataEvent) {
		this.fireTableDataChanged();
	}

	@Override
	public void intervalRemoved(javax.swing.event.ListDataEvent listDataEvent) {
		this.fireTableDataChanged();
	}
}
