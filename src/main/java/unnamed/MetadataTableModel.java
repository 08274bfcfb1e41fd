package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Table model that shows four groups of header key/value pairs stacked in order: constant,
 * modifiable, to be removed and to be added. Each non-empty group begins with a label row. A row
 * index is resolved by subtracting, in turn, the height of every earlier group, which is its size
 * plus one, or zero when empty. getValueAt, setValueAt, isCellEditable, removeHeaderAt and the
 * section tests all repeat this arithmetic, so they must change together. Only rows of the added
 * group can be edited. removeHeaderAt moves a modifiable key into the removed group. The inner
 * renderer and span provider style label rows based on isSectionHeaderRow.
 */
public final class MetadataTableModel extends DefaultTableModel {

    public static final String[] METADATA_COL_NAMES = {Messages.get("Name"), Messages.get("Value")};
    public static final int METADATA_COL_KEY = 0;
    public static final int METADATA_COL_VALUE = 1;    
    public static final int METADATA_COL_WIDTHS[] = { 40, 80 }; // 0.33 : 0.67
    
    // Metadata Table
    public boolean headersEditable = true;
    /**
     * LinkedHashMap keeps insertion order, and that order fixes the row order within each group.
     */
    final Map constantHeaders = new LinkedHashMap();
    final Map modifiableHeaders = new LinkedHashMap();
    /**
     * removeHeaderAt stores keys here with an empty-string value.
     */
    public final Map removedHeaders = new LinkedHashMap();
    /**
     * Keys and values are changed in place by setValueAt.
     */
    public final Map addedHeaders = new LinkedHashMap();
    /**
     * Shares this model's section layout to decide row heights and spans.
     */
    final MetadataSpanProvider spanProvider = new MetadataSpanProvider();

    String constantHeadersLabel = Messages.get("Constant Headers");
    private String removedHeadersLabel = Messages.get("To be Removed Headers");
    String modifiableHeadersLabel = Messages.get("Modifiable Headers");
    private String addedHeadersLabel = Messages.get("To be Added_Updated Metadata Headers");
    
    @Override
    public final int getRowCount() {
        try {
            // Example: 2 constant, 0 modifiable, 1 removed and 3 added headers give 3 + 0 + 2 + 4
            // = 9 rows. Any exception while summing gives 0 rows.
            return constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0)
                + modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0)
                + removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0)
                + addedHeaders.size() + (addedHeaders.size() > 0 ? 1 : 0);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public final int getColumnCount() {
        return METADATA_COL_NAMES.length;
    }

    @Override
    public final String getColumnName(int column) {
        return METADATA_COL_NAMES[column];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * Within the matching group, row 0 is the label and row k is the k-th entry counting from 1.
     * Example: with 2 constant and 3 modifiable headers, row 4 fails the constant test (4 >= 3).
     * It becomes 4 - 3 = 1, which is the first modifiable entry. A row below the last group leaves
     * entry null, so null is returned.
     */
    @Override
    public final Object getValueAt(int row, int column) {
        Map.Entry entry = null;
        if (row < constantHeaders.size() + 1 && constantHeaders.size() > 0) {
            if (row == 0) {
                return constantHeadersLabel;
            }

            // Headers
            int i = 0;
            // Walks entries up to index row-1, because a map gives no indexed access.
            Iterator hIter = constantHeaders.entrySet().iterator();
            while (hIter.hasNext()) {
                entry = (Map.Entry) hIter.next();
                if (i == row - 1)
                    break;
                i++;
            }
        }

        // After a match above, row becomes negative here, so the row >= 0 tests below skip the
        // later groups and entry is kept.
        row -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));

        if (row >= 0 && row < modifiableHeaders.size() + 1 && modifiableHeaders.size() > 0) {
            if (row == 0) {
                return modifiableHeadersLabel;
            }

            // Headers
            int i = 0;
            Iterator hIter = modifiableHeaders.entrySet().iterator();
            while (hIter.hasNext()) {
                entry = (Map.Entry) hIter.next();
                if (i == row - 1)
                    break;
                i++;
            }
        }
        row -= (modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0));

        if (row >= 0 && row < removedHeaders.size() + 1 && removedHeaders.size() > 0) {
            if (row == 0) {
                return removedHeadersLabel;
            }

            // Headers
            int i = 0;
            Iterator hIter = removedHeaders.entrySet().iterator();
            while (hIter.hasNext()) {
                entry = (Map.Entry) hIter.next();
                if (i == row - 1)
                    break;
                i++;
            }
        }
        row -= (removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0));

        if (row >= 0 && row < addedHeaders.size() + 1 && addedHeaders.size() > 0) {
            if (row == 0) {
                return addedHeadersLabel;
            }

            // Headers
            int i = 0;
            Iterator hIter = addedHeaders.entrySet().iterator();
            while (hIter.hasNext()) {
                entry = (Map.Entry) hIter.next();
                if (i == row - 1)
                    break;
                i++;
            }
        }
        if (entry != null) {
            if (column == METADATA_COL_KEY) {
                return entry.getKey();
            } else if (column == METADATA_COL_VALUE) {
                return entry.getValue();
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Writes only to rows inside the added group; offset > 0 excludes that group's label row.
     * Example: with 1 constant header and 2 added headers, row 3 gives offset 3 - 2 = 1, which is
     * the first added entry.
     */
    @Override
    public final void setValueAt(Object value, int row, int col)
    {
        int offset = row;
        offset -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));
        offset -= (modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0));
        offset -= (removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0));

        if (offset > 0 && offset < addedHeaders.size() + 1 && addedHeaders.size() > 0)
        {
            // Reads the current key before the map is changed.
            Object rowKey = getValueAt(row, 0);
            if(rowKey != null)
            {
                if (col == METADATA_COL_KEY) {
                    // The old value is re-inserted under the new key at the end of the
                    // LinkedHashMap, which reorders the rows, so a full data change is fired. If
                    // the new key already exists, its value is replaced and the group has one
                    // entry fewer.
                    addedHeaders.put(value, addedHeaders.remove(rowKey));
                    fireTableDataChanged();
                } else {
                    // Replacing a value keeps the key's position, so only this row is refreshed.
                    addedHeaders.put(rowKey, value);
                    fireTableRowsUpdated(row, row);
                }
            }
        }
    }

    @Override
    public final boolean isCellEditable(int row, int column)
    {
        // When editing is allowed, every row below the added group's label row is editable, using
        // the same offset arithmetic.
        if (!headersEditable) { return false; }

        row -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));
        row -= (modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0));
        row -= (removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0));
        if (row > 0 && addedHeaders.size() > 0)
            return true;

        return false;
    }
    
    /**
     * A modifiable entry is moved into the removed group. A removed or added entry is dropped from
     * its map. Any other row, such as a label, a constant entry or an index past the table,
     * prompts for a key to mark as removed, but only when a dialog is given.
     */
    public final void removeHeaderAt(Dialog dialog, int row) {
        Object rowKey = getValueAt(row, 0);
        int offset = row;
        
        offset -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));
        if (offset > 0 && offset < modifiableHeaders.size() + 1 && modifiableHeaders.size() > 0) {
            boolean updated = false;
            // Holds at most the one row key; the loop below drops it if it is no longer a
            // modifiable key, which leaves nothing to move.
            List rowKeys = new ArrayList();
            if (rowKey != null) {
                rowKeys.add(rowKey);
            }
            if (rowKeys.size() > 0) {
                for (int i = 0; i < rowKeys.size(); i++) {
                    if (!modifiableHeaders.containsKey(rowKeys.get(i))) {
                        rowKeys.remove(i);
                        i--;
                    }
                }
            }
            for (int i = 0; i < rowKeys.size(); i++) {
                modifiableHeaders.remove(rowKeys.get(i));
                // The moved key gets an empty-string value in the removed group.
                removedHeaders.put(rowKeys.get(i), ""); 
                updated = true;
            }
            if (updated) {
                fireTableDataChanged();
            }
            return;
        }
        
        offset -= (modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0));
        if (offset > 0 && offset < removedHeaders.size() + 1 && removedHeaders.size() > 0) {
            removedHeaders.remove(rowKey);
            fireTableDataChanged();
            return;
        }
        
        offset -= (removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0));
        if (offset > 0 && offset < addedHeaders.size() + 1 && addedHeaders.size() > 0) {
            addedHeaders.remove(rowKey);
            fireTableDataChanged();
            return;
        }
        
        if (dialog != null) {
            String removeKey = JOptionPane.showInputDialog(
                dialog,Messages.get("Input the key to be removed") + ":");
            // The typed key is trimmed; cancel (null) or blank input changes nothing.
            if (removeKey != null && !removeKey.trim().equals("")) {
                removedHeaders.put(removeKey.trim(), "");
                fireTableDataChanged();
            }
        }
    }

    /**
     * True only for entry rows of the modifiable group, not its label. Example: with 2 constant
     * headers, row 3 is the label and rows 4 onward are modifiable entries.
     */
    public final boolean isModifiableSection(int row) {
        row -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));
        if (row > 0 && row < modifiableHeaders.size() + 1 && modifiableHeaders.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Tests each group's first row after subtracting the heights of the groups before it. An empty
     * group has height 0 and no label, so it never matches.
     */
    public final boolean isSectionHeaderRow(int row) {
        if (row == 0 && constantHeaders.size() > 0) {
            return true;
        }
        row -= (constantHeaders.size() + (constantHeaders.size() > 0 ? 1 : 0));
        if (row == 0 && modifiableHeaders.size() > 0) {
            return true;
        }
        row -= (modifiableHeaders.size() + (modifiableHeaders.size() > 0 ? 1 : 0));
        if (row == 0 && removedHeaders.size() > 0) {
            return true;
        }
        row -= (removedHeaders.size() + (removedHeaders.size() > 0 ? 1 : 0));
        if (row == 0 && addedHeaders.size() > 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Maps each header name to an array whose first element is a description and whose other
     * elements are sample values.
     */
    public static void populateStandardHeaders(Map headerMap) {
        // HTTP Standard/General Headers
        headerMap.put("Allow", new String[] {
            "Valid actions for a specified resource", 
                "GET", "HEAD",            
        });
        headerMap.put("Cache-Control", new String[] {
            "Whether proxies/client may cache this object",
                "no-cache"
        });
        headerMap.put("Content-Language", new String[] {
            "The language the content is in"
        });
        Date now = new Date();        
        // Locale.US keeps day and month abbreviations in English whatever the default locale; the
        // time is formatted in GMT.
        SimpleDateFormat rfc822Date =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc822Date.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = rfc822Date.format(now);
        headerMap.put("Expires", new String[] {
            "Gives the date/time after which the response is considered stale", 
                dateString
        });
        headerMap.put("From", new String[] {
            "The email address of the user making the request"
        });
        
        headerMap.put("x-amz-storage-class", new String[] {
            "Storage Class", "REDUCED_REDUNDANCY", "STANDARD"
        });
    }
    
    public final MetadataCellRenderer createRenderer(Color sectionHeaderBackground) {
        return new MetadataCellRenderer(sectionHeaderBackground);
    }

    /**
     * Label rows are centered and painted with the given background and the table foreground,
     * whether selected or not. Other rows use the table's normal or selection colors. Text is
     * value.toString(), or empty for null, in the application's table font.
     */
    final class MetadataCellRenderer extends DefaultTableCellRenderer
    {
        private MetadataTableModel owner;
        private Color background = null;
        
        public MetadataCellRenderer(Color sectionHeaderBackground)
        {
            owner = MetadataTableModel.this;
            background = sectionHeaderBackground;            
        }
        
        @Override
        public final String getToolTipText()
        {
            // Falls back to the cell text when no tooltip is set; tooltips are reset to empty for
            // each cell below.
            if(super.getToolTipText() == null || super.getToolTipText().equals(""))
                return getText();
            else
                return super.getToolTipText();
        }
        
        @Override
        public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
        {
            // Reset for each call, because this one renderer instance paints every cell.
            setToolTipText("");
            setBorder(null);
            setIcon(null);
                        
            boolean isSectionHeader = owner.isSectionHeaderRow(row);
            if(isSectionHeader)
            {
                setHorizontalAlignment(CENTER);
            } else {                
                setHorizontalAlignment(LEADING);
            }
            
            if(!isSelected)
            {
                setForeground(table.getForeground());
                
                if(isSectionHeader)
                {
                    setBackground(background);
                } else {
                    setBackground(table.getBackground());
                }
            } else {                
                if(isSectionHeader)
                {
                    setForeground(table.getForeground());
                    setBackground(background);                   
                } else {
                    setForeground(table.getSelectionForeground());
                    setBackground(table.getSelectionBackground());
                }
            }
            
            setFont(AppSettings.getInstance().getTableFont());            
            
            if(value == null) {
                setText("");
            } else {                
                setText(value.toString());
            }
            
            return this;
        }
    }
    
    final class MetadataSpanProvider implements RowSpanProvider {
        private MetadataTableModel owner;
        
        MetadataSpanProvider() {
            owner = MetadataTableModel.this;
        }
        
        /**
         * Label rows report height 2 and span 0; entry rows report height 1 and their own column
         * as span.
         */
        public final int getRowHeight(int row) {
            if(owner.isSectionHeaderRow(row)) {
                return 2;
            } else {
                return 1;
            }
        }
        
        public final int getSpan(int row, int col) {
            if(owner.isSectionHeaderRow(row)) {
                return 0;
            } else {
                return col;
            }
        }
    }
}
