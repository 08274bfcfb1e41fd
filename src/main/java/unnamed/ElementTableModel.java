/*
 * Shows the entries of a ConfigDocument as a read-only table with three columns: name, type and
 * sub type, one row per entry. Row count, cell values and row removal all read the same document
 * field rather than DefaultTableModel's own row storage. loadModel parses a stream and appends its
 * entries to that document, and saveModel writes the document out. Each change fires a
 * table-data-changed event so attached views redraw.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a specific model which contains a Conifg Document.
 */

public class ElementTableModel extends DefaultTableModel {
	
	private static Log log = LogFactory.getLog(ElementTableModel.class);
	
	/**
	 * The order must match the COL_ indices that getValueAt switches on, and getColumnCount is
	 * taken from this array's length.
	 */
	public static final String[] COLUMN_NAMES = { Messages.get("Name"), Messages.get("Type"), Messages.get("Sub Type") };
	/**
	 * One width per entry of COLUMN_NAMES, in the same order.
	 */
	public static final int[] COLUMN_WIDTHS = {40, 30, 30};
	public static final int COL_NAME = 0;
	public static final int COL_TYPE = 1;
	public static final int COL_SUB_TYPE = 2;
	
	/**
	 * The running configuration document.
	 */
	ConfigDocument document = ConfigParser.createDocument();

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column]; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		return String.class; 
	} 

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#removeRow(int)
	 */
	public void removeRow(int rowIndex) {
		
		// An index out of range is ignored rather than thrown, and the row is removed only from
		// the document.
		if (rowIndex >= 0 && rowIndex < document.getEntries().size()) {
			document.getEntries().remove(rowIndex);
			this.fireTableDataChanged();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#getRowCount()
	 */
	public int getRowCount() {
		if (document == null)
			return 0;
		return document.getEntries().size();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		
		// A row or column out of range yields null instead of an exception.
		if (row >= 0 && row < document.getEntries().size()) {
			ConfigEntry e = document.getEntries().get(row);
			switch (column) {
				case COL_NAME:
					return e.getName();
				case COL_TYPE:
					return e.getType();
				case COL_SUB_TYPE:
					return e.getSubType();
				default:
					return null;
			}
		}
		return null;
	}

	/**
	 * Load a model;
	 */
	public final boolean loadModel(QueueFile r) {
		
		try {
			InputStream is = r.openStream();
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			ConfigDocument doc = null;
		
			boolean validation = false;
			// Validation is on only when the property equals "true" in any case, so
			// -Dorg.enhydra.zeus.validation=TRUE enables it and an absent property leaves it off.
			if (System.getProperty("org.enhydra.zeus.validation", "false").equalsIgnoreCase("true"))
				validation = true;
			
			// The validator is set on the parser before parse is called, and only when validation
			// is requested.
			if (validation)
				ConfigParser.setValidator(new ConfigValidator());
			doc = ConfigParser.parse(inputStreamReader, validation);
			
			// Entries are appended to the current document and nothing is cleared first, so
			// loading the same file twice lists every entry twice.
			for (int i = 0; i < doc.getEntries().size(); i++) {
				document.addEntry(doc.getEntries().get(i));
			}
			this.fireTableDataChanged();
			return true;
		} catch (FileNotFoundException e1) {
			// Both failures are only logged, and control falls through to return false.
			log.error(e1);
		} catch (IOException e2) {
			log.error(e2);
		}
		return false;
	}
	
	/**
	 * Save a model;
	 */
	public final boolean saveModel(QueueFile r) {
		// Returns true once write completes and false when opening or writing throws an
		// IOException.
		boolean result = true;
		try {
			document.write(r.openOutputStream());
			return true;
		} catch (IOException e) {
			log.error(e);
			result = false;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
}
