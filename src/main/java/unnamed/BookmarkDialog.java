package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Editor of metadata headers (the S3 default metadata of a site): the headers to add or
 * update are {@code editor.addedHeaders}; Add and Remove edit them.
 */
public class BookmarkDialog extends JDialog {

    public final MetadataTableModel editor = new MetadataTableModel();
    /** Further options (apply to subfolders); callers may hide it. */
    public JComponent optionPanel;
    public boolean ok = false;

    final JTable table;
    final JCheckBox recursiveCheck = new JCheckBox(Messages.get("Apply to subfolders"));

    /**
     * @param current headers to add or update (shown as added headers)
     * @param original headers the object has now (shown as modifiable headers)
     */
    public BookmarkDialog(JFrame owner, Map current, Map original) {
        super(owner, Messages.get("Metadata"), true);
        editor.modifiableHeaders.putAll(original);
        editor.addedHeaders.putAll(current);
        table = new JTable(editor);
        table.setDefaultRenderer(String.class, editor.createRenderer(AppSettings.getInstance().getBackgroundColor().darker()));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(420, 240));

        JButton add = new JButton(Messages.get("Add") + "...");
        JButton remove = new JButton(Messages.get("Remove"));
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                askHeader();
            }
        });
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                editor.removeHeaderAt(BookmarkDialog.this, table.getSelectedRow());
            }
        });
        JPanel side = new JPanel(new GridLayout(2, 1, 4, 4));
        side.add(add);
        side.add(remove);
        JPanel sideTop = new JPanel(new BorderLayout());
        sideTop.add(side, BorderLayout.NORTH);

        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        options.add(recursiveCheck);
        optionPanel = options;

        JPanel buttons = BaseDialog.addButtons(this, null, null, () -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            return ok = true;
        }, () -> ok = false);
        JPanel south = new JPanel(new BorderLayout());
        south.add(optionPanel, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(sideTop, BorderLayout.EAST);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        CsvParser.center(owner, this);
    }

    /** Asks a header name (standard headers offered) and value, and adds it. */
    private void askHeader() {
        Map standard = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        MetadataTableModel.populateStandardHeaders(standard);
        JComboBox nameCombo = new JComboBox(standard.keySet().toArray());
        nameCombo.setEditable(true);
        nameCombo.setSelectedItem("");
        JTextField valueField = new JTextField(24);
        JPanel form = new JPanel(new GridLayout(2, 2, 4, 4));
        form.add(new JLabel(Messages.get("Name") + ":"));
        form.add(nameCombo);
        form.add(new JLabel(Messages.get("Value") + ":"));
        form.add(valueField);
        if (JOptionPane.showConfirmDialog(this, form, Messages.get("Add"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            Object name = nameCombo.getEditor().getItem();
            addHeader(name == null ? "" : name.toString(), valueField.getText());
        }
    }

    /** Adds or updates a header to be set; a blank name is ignored. */
    void addHeader(String name, String value) {
        name = name.trim();
        if (name.isEmpty()) {
            return;
        }
        editor.removedHeaders.remove(name);
        editor.addedHeaders.put(name, value.trim());
        editor.fireTableDataChanged();
    }
}
