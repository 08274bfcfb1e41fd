/*
 * Edits a table of overwrite rules (rows Smaller, Same, Larger by four transfer columns) for the
 * global settings and, when a site is given, for that site, plus a metadata mode for each. Each
 * table's RulesTableModel holds the rules as display strings taken from FILE_EXIST_STRINGS, and a
 * ComboCellEditor offers only the strings that AppContext.isAllowed accepts for each cell. The
 * constructor calls initComponents to build the widgets and then populate to style them, fill the
 * metadata combos and set the site tab's state. OK writes global changes straight into AppSettings
 * and saves them, but only records whether site rules differ in the public changed flag.
 * saveToSite and hasChanges convert between the site table and a SiteInfo.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteOverwriteRulesDialog extends JDialog {
    /**
     * May be null; then the site table starts from the global matrix and populate removes the site
     * tab.
     */
    SiteInfo site = null;
    /**
     * OK sets this to true only when a site exists and hasChanges finds a difference; saveToSite
     * sets it back to false.
     */
    public boolean changed = false;

    private static final Log log = LogFactory.getLog(SiteOverwriteRulesDialog.class);

    /**
     * Column 0 shows the row label from rowNames, and columns 1 to 4 map to indices 0 to 3 of each
     * values row, which is why the model and editor subtract one from the column.
     */
    public static final String[] columnNames = {
        Messages.get("Destination"), Messages.get("Downloading"),
        Messages.get("Uploading"), Messages.get("Local to Local"),
        Messages.get("Fxp Site to Site")
    };

    /**
     * Three rows, matching the first dimension of the 3 by 4 rule matrices.
     */
    public static final String[] rowNames = {
        Messages.get("Smaller"), Messages.get("Same"), Messages.get("Larger")
    };

    /** Creates new form SiteOverwriteRulesDialog */
    public SiteOverwriteRulesDialog(java.awt.Frame parent, boolean modal, SiteInfo site) {
        super(parent, Messages.get("Site Overwrite Rules"), true);

        this.site = site;
        // populate must follow initComponents because it configures the tables, combos and tab
        // pane created there; setSize then replaces the size that pack chose.
        initComponents();
        setSize(450, 290);
        populate();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        globalPanel = new JPanel();
        globalSettingCheckBox = new JCheckBox();
        globalScrollPane = new JScrollPane();
        globalTable = new JTable();
        globalMetadataPanel = new JPanel();
        globalMetadataLabel = new JLabel();
        globalMetadataCombo = new JComboBox();
        sitePanel = new JPanel();
        siteUseGlobalCheckBox = new JCheckBox();
        siteScrollPane = new JScrollPane();
        siteTable = new JTable();
        siteMetadataPanel = new JPanel();
        siteMetadataLabel = new JLabel();
        siteMetadataCombo = new JComboBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        globalPanel.setLayout(new BorderLayout());

        // Cannot be clicked; it only mirrors the site check box so the global tab shows whether
        // the site uses it.
        globalSettingCheckBox.setSelected(true);
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        globalSettingCheckBox.setText(bundle.getString("Use_Global_Setting"));
        globalSettingCheckBox.setEnabled(false);
        globalSettingCheckBox.setMargin(new Insets(0, 0, 0, 0));
        globalPanel.add(globalSettingCheckBox, BorderLayout.NORTH);

        globalScrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        globalScrollPane.setPreferredSize(new Dimension(350, 150));
        globalTable.setBackground(AppSettings.getInstance().getBackgroundColor());
        // Non-site mode leaves every rule column editable, and ComboCellEditor(true) always uses
        // mode 1.
        globalTable.setModel(new RulesTableModel(AppSettings.getInstance().fileExistMatrix, false));
        globalTable.setDefaultEditor(String.class, new ComboCellEditor(true));
        globalTable.getTableHeader().setReorderingAllowed(false);

        globalScrollPane.setViewportView(globalTable);

        globalPanel.add(globalScrollPane, BorderLayout.CENTER);

        globalMetadataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        globalMetadataLabel.setText(bundle.getString("Metadata"));
        globalMetadataPanel.add(globalMetadataLabel);
        globalMetadataPanel.add(globalMetadataCombo);
        globalPanel.add(globalMetadataPanel, BorderLayout.SOUTH);

        tabbedPane.addTab(bundle.getString("Global"), globalPanel);
        sitePanel.setLayout(new BorderLayout());

        siteUseGlobalCheckBox.setSelected(true);
        siteUseGlobalCheckBox.setText(bundle.getString("Use_Global_Setting"));
        siteUseGlobalCheckBox.setMargin(new Insets(0, 0, 0, 0));
        siteUseGlobalCheckBox.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent evt) {

                    // A pending edit is committed to the model before the table is disabled, so
                    // the value being chosen is not lost.
                    if (siteTable.isEditing()) {
                        siteTable.getCellEditor().stopCellEditing();
                    }
                    globalSettingCheckBox.setSelected(siteUseGlobalCheckBox.isSelected());
                    siteTable.setEnabled(!siteUseGlobalCheckBox.isSelected());
                    siteMetadataCombo.setEnabled(!siteUseGlobalCheckBox.isSelected());
                }
            });

        sitePanel.add(siteUseGlobalCheckBox, BorderLayout.NORTH);

        siteScrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        siteTable.setBackground(AppSettings.getInstance().getBackgroundColor());
        // Site mode makes column 3 read-only and shows the global rule there instead of the site's
        // own value.
        siteTable.setModel(new RulesTableModel((site != null) ? site.fileExistMatrix : AppSettings.getInstance().fileExistMatrix, true));
        siteTable.setDefaultEditor(String.class, new ComboCellEditor(false));
        siteTable.getTableHeader().setReorderingAllowed(false);

        siteScrollPane.setViewportView(siteTable);

        sitePanel.add(siteScrollPane, BorderLayout.CENTER);

        siteMetadataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        siteMetadataLabel.setText(bundle.getString("Metadata"));
        siteMetadataPanel.add(siteMetadataLabel);
        siteMetadataPanel.add(siteMetadataCombo);
        sitePanel.add(siteMetadataPanel, BorderLayout.PAGE_END);

        bundle = ResourceBundle.getBundle("resources/bundle/strings");
        tabbedPane.addTab(bundle.getString("Site") + ":" + ((site != null) ? site.getName() : ""), sitePanel);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent evt) {
                    // Site rules are not written here; only the changed flag is set, and
                    // saveToSite does the writing.
                    if ((site != null) && hasChanges(site)) {
                        changed = true;
                    }
                    // Committing a pending edit first lets the comparison below see the value
                    // still open in the combo.
                    if (globalTable.isEditing()) {
                        globalTable.getCellEditor().stopCellEditing();
                    }
                    boolean globalChanged = false;
                    RulesTableModel model = (RulesTableModel) globalTable.getModel();
                    String[][] values = model.values;
                    // Each global cell is compared with the string for the current global index,
                    // stopping at the first mismatch; the metadata combo is checked only when no
                    // cell differed.
                    outer:
                    for (int i = 0; i < values.length; i++) {
                        for (int j = 0; j < values[0].length; j++) {
                            if (!values[i][j].equals(AppContext.FILE_EXIST_STRINGS[AppSettings.getInstance().fileExistMatrix[i][j]])) {
                                globalChanged = true;
                                break outer;
                            }
                        }
                    }
                    if (!globalChanged) {
                        if (!AppContext.FILE_EXIST_STRINGS[AppSettings.getInstance().metadataIndex].equals(globalMetadataCombo.getSelectedItem())) {
                            globalChanged = true;
                        }
                    }

                    if (globalChanged) {
                        // Each cell string is turned back into its index by linear search in
                        // FILE_EXIST_STRINGS; a cell equal to FILE_EXIST_STRINGS[2] stores 2, and
                        // one matching no string keeps the default 0.
                        int[][] newMatrix = new int[3][4];
                        model = (RulesTableModel) globalTable.getModel();
                        values = model.values;
                        for (int i = 0; i < values.length; i++) {
                            for (int j = 0; j < values[0].length; j++) {
                                for (int k = 0; k < AppContext.FILE_EXIST_STRINGS.length; k++) {
                                    if (AppContext.FILE_EXIST_STRINGS[k].equals(values[i][j])) {

                                        newMatrix[i][j] = k;
                                        break;
                                    }
                                }
                            }
                        }
                        // The global matrix and metadata index are replaced and saved once; when
                        // nothing differed, no save happens.
                        AppSettings.getInstance().fileExistMatrix = newMatrix;
                        String metadata = (String) globalMetadataCombo.getSelectedItem();
                        for (int k = 0; k < AppContext.FILE_EXIST_STRINGS.length; k++) {
                            if (AppContext.FILE_EXIST_STRINGS[k].equals(metadata)) {
                                AppSettings.getInstance().metadataIndex = k;
                                break;
                            }
                        }
                        AppSettings.getInstance().save();
                    }
                    dispose();
                }
            });

        buttonPanel.add(okButton);

        // setAction gives the button cancelAction's label and disposal; the field initializer has
        // already run before this constructor body.
        cancelButton.setAction(cancelAction);
        cancelButton.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent evt) {
                    dispose();
                }
            });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

    private void populate() {
        // Condition 1 is JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the cancel binding
        // works while focus is in either table or a cell editor inside it.
        ActionItem.registerKeyBinding(globalTable, cancelAction, 1);
        ActionItem.registerKeyBinding(siteTable, cancelAction, 1);

        // One lowered bevel built from the look-and-feel toolbar colors is shared by both scroll
        // panes and replaces the empty borders set in initComponents.
        BevelBorder border2 = new BevelBorder(BevelBorder.LOWERED, UIManager.getColor("ToolBar.highlight"), UIManager.getColor("ToolBar.background"),
                                              UIManager.getColor("ToolBar.darkShadow"), UIManager.getColor("ToolBar.shadow"));

        globalScrollPane.setComponentOrientation(AppContext.getInstance().mainFrame.getComponentOrientation());

        globalScrollPane.getViewport().setBackground(AppSettings.getInstance().getBackgroundColor());

        globalScrollPane.setBorder(border2);

        // Widens column 0 by any gap between the viewport and the table; with a viewport 400 wide
        // and a table preferring 350, column 0 grows by 50.
        globalScrollPane.addComponentListener(new ComponentAdapter() {
                @Override
                public final void componentResized(ComponentEvent evt) {
                    JScrollPane comp = (JScrollPane) evt.getComponent();
                    final int pw = comp.getViewport().getSize().width;
                    TableColumn column = globalTable.getColumnModel().getColumn(0);
                    int width = globalTable.getPreferredSize().width;
                    if (width < pw) {
                        column.setPreferredWidth(column.getPreferredWidth() + (pw - width));
                    }
                    // The listener removes itself, so only the first resize widens the column and
                    // later resizes leave the widths as they are.
                    comp.removeComponentListener(this);
                }
            });

        globalTable.setFont(AppSettings.getInstance().getTableFont());
        siteTable.setFont(AppSettings.getInstance().getTableFont());

        siteScrollPane.setComponentOrientation(AppContext.getInstance().mainFrame.getComponentOrientation());
        siteScrollPane.getViewport().setBackground(AppSettings.getInstance().getBackgroundColor());
        siteScrollPane.setBorder(border2);

        siteScrollPane.addComponentListener(new ComponentAdapter() {
                @Override
                public final void componentResized(ComponentEvent evt) {
                    JScrollPane comp = (JScrollPane) evt.getComponent();
                    final int pw = comp.getViewport().getSize().width;
                    TableColumn column = siteTable.getColumnModel().getColumn(0);
                    int width = siteTable.getPreferredSize().width;
                    if (width < pw) {
                        column.setPreferredWidth(column.getPreferredWidth() + (pw - width));
                    }
                    comp.removeComponentListener(this);
                }
            });

        // Both combos get the same items, the modes 0 to 4 that isAllowed(0, 8, 0, i) accepts;
        // selecting a string not in the list leaves a non-editable combo's selection unchanged.
        for (int i = 0; i < 5; i++) {
            if (AppContext.isAllowed(0, 8, 0, i)) {
                String mode = AppContext.FILE_EXIST_STRINGS[i];
                globalMetadataCombo.addItem(mode);
                siteMetadataCombo.addItem(mode);
            }
        }

        // With a site, both check boxes and the enabled state follow site.useGlobal, and the tab
        // the user needs first is selected: global when the site uses global rules, otherwise the
        // site tab.
        if (site != null) {
            siteUseGlobalCheckBox.setSelected(site.useGlobal);
            globalSettingCheckBox.setSelected(site.useGlobal);
            siteTable.setEnabled(!site.useGlobal);
            siteMetadataCombo.setEnabled(!site.useGlobal);

            if (site.useGlobal) {
                tabbedPane.setSelectedIndex(0);
            } else {
                tabbedPane.setSelectedIndex(1);
            }
            globalMetadataCombo.setSelectedItem(AppContext.FILE_EXIST_STRINGS[AppSettings.getInstance().metadataIndex]);
            siteMetadataCombo.setSelectedItem(AppContext.FILE_EXIST_STRINGS[site.metadataIndex]);
        } else {
            // Without a site only the global tab remains, and OK skips the site comparison.
            tabbedPane.remove(1);
        }
    }

    /**
     * Uses the same string-to-index search as the OK handler, writes useGlobal, the matrix and the
     * metadata index into the given site, and clears changed. Values at index 2 are still the
     * site's original values because that column is read-only in site mode, so they are saved back
     * unchanged.
     */
    public final void saveToSite(SiteInfo site) {

        site.useGlobal = siteUseGlobalCheckBox.isSelected();
        int[][] newMatrix = new int[3][4];
        RulesTableModel model = (RulesTableModel) siteTable.getModel();
        String[][] values = model.values;
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[0].length; j++) {
                for (int k = 0; k < AppContext.FILE_EXIST_STRINGS.length; k++) {
                    if (AppContext.FILE_EXIST_STRINGS[k].equals(values[i][j])) {
                        newMatrix[i][j] = k;
                        break;
                    }
                }
            }
        }
        site.fileExistMatrix = newMatrix;
        String metadata = (String) siteMetadataCombo.getSelectedItem();
        for (int k = 0; k < AppContext.FILE_EXIST_STRINGS.length; k++) {
            if (AppContext.FILE_EXIST_STRINGS[k].equals(metadata)) {
                site.metadataIndex = k;
                break;
            }
        }
        changed = false;
    }

    /**
     * Returns true at the first difference found, checked in order: the use-global check box, the
     * rule cells, then the metadata combo. A pending edit is committed first so the open combo's
     * value counts.
     */
    public final boolean hasChanges(SiteInfo site) {
        if (siteTable.isEditing()) {
            siteTable.getCellEditor().stopCellEditing();
        }
        if (siteUseGlobalCheckBox.isSelected() != site.useGlobal) {
            return true;
        }
        RulesTableModel model = (RulesTableModel) siteTable.getModel();
        String[][] values = model.values;
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[0].length; j++) {
                // Index 2 is column 3, which in the site table is read-only and shows the global
                // rule, so it cannot differ from what the user chose.
                if (j == 2) {
                    continue;
                }
                if (!values[i][j].equals(AppContext.FILE_EXIST_STRINGS[site.fileExistMatrix[i][j]])) {
                    return true;
                }
            }
        }
        if (!AppContext.FILE_EXIST_STRINGS[site.metadataIndex].equals(siteMetadataCombo.getSelectedItem())) {
            return true;
        }
        return false;
    }

    /**
     * Holds one combo box per rule cell, 3 by 4, each listing only the modes k in 0 to 4 that
     * isAllowed(mode, j, i, k) accepts for that cell. mode is 1 for the global editor or when
     * there is no site, and site.editMode otherwise.
     */
    final class ComboCellEditor extends AbstractCellEditor implements TableCellEditor {
        private JComboBox[][] editors = new JComboBox[3][4];
        private JComboBox activeEditor = null;

        public ComboCellEditor(boolean local) {
            int mode = 1;
            if (!local) {
                mode = (site == null) ? 1 : site.editMode;
            }
            for (int i = 0; i < editors.length; i++) {
                for (int j = 0; j < editors[0].length; j++) {
                    JComboBox editor = new JComboBox();
                    editor.setFont(AppSettings.getInstance().getTableFont());
                    editor.setBackground(AppSettings.getInstance().getBackgroundColor());
                    editors[i][j] = editor;
                    for (int k = 0; k < 5; k++) {
                        if (AppContext.isAllowed(mode, j, i, k)) {
                            editor.addItem(AppContext.FILE_EXIST_STRINGS[k]);
                        }
                    }
                }
            }
        }

        @Override
        public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            // Table column col maps to editor index col - 1; row 1, column 2 uses editors[1][1].
            // Column 0 is never edited, so the index never goes below zero.
            activeEditor = editors[row][col - 1];
            activeEditor.setSelectedItem((String) value);
            return activeEditor;
        }

        /**
         * Returns null until some cell has been edited; afterwards it returns the last active
         * combo's selection.
         */
        public final Object getCellEditorValue() {
            if (activeEditor != null) {
                return activeEditor.getSelectedItem();
            }
            return null;
        }
    }

    /**
     * Overrides every accessor and keeps its own 3 by 4 string array, so DefaultTableModel's own
     * storage is not used. values is read directly by the dialog's OK handler, saveToSite and
     * hasChanges.
     */
    final class RulesTableModel extends DefaultTableModel {
        String[][] values = new String[3][4];
        private boolean siteMode = true;

        public RulesTableModel(int[][] matrix, boolean siteMode) {
            this.siteMode = siteMode;
            for (int i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix[0].length; j++) {
                    // Each matrix entry must be a valid index into FILE_EXIST_STRINGS.
                    values[i][j] = AppContext.FILE_EXIST_STRINGS[matrix[i][j]];
                }
            }
        }

        @Override
        public final int getRowCount() {
            return rowNames.length;
        }

        @Override
        public final int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public final String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public final Class getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public final boolean isCellEditable(int rowIndex, int columnIndex) {
            // The label column is never editable, and in site mode neither is column 3, which
            // mirrors the global rule.
            if (columnIndex == 0) {
                return false;
            }
            if ((siteMode) && (columnIndex == 3)) {
                return false;
            }
            return true;
        }

        @Override
        public final Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return SiteOverwriteRulesDialog.rowNames[rowIndex];
            }

            // In site mode the local-to-local column always shows the global rule
            if ((siteMode) && (columnIndex == 3)) {
                // The global index is read live from AppSettings, so values[rowIndex][2] in a site
                // model is never shown.
                return AppContext.FILE_EXIST_STRINGS[AppSettings.getInstance().getFileExistIndex(rowIndex, columnIndex - 1)];
            }

            return values[rowIndex][columnIndex - 1];
        }

        @Override
        public final void setValueAt(Object value, int row, int col) {
            // Shifts the column by one like getValueAt; column 0 never reaches here because
            // isCellEditable refuses it.
            values[row][col - 1] = (String) value;
        }
    }

    private CancelAction cancelAction = new CancelAction();

    /**
     * Gives the Cancel button and the key bindings on both tables one shared action that disposes
     * the dialog without saving.
     */
    public final class CancelAction extends ActionItem {
        private SiteOverwriteRulesDialog owner;

        protected CancelAction() {
            super(Messages.get("cancel"), null, null,
                  null, "cancel");
            owner = SiteOverwriteRulesDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent evt) {
            owner.dispose();
        }
    }

    // Variables declaration
    private JButton cancelButton;
    private JButton okButton;
    private JCheckBox globalSettingCheckBox;
    private JCheckBox siteUseGlobalCheckBox;
    private JComboBox globalMetadataCombo;
    private JComboBox siteMetadataCombo;
    private JLabel globalMetadataLabel;
    private JLabel siteMetadataLabel;
    private JPanel buttonPanel;
    private JPanel globalPanel;
    private JPanel globalMetadataPanel;
    private JPanel sitePanel;
    private JPanel siteMetadataPanel;
    private JScrollPane globalScrollPane;
    private JScrollPane siteScrollPane;
    private JTabbedPane tabbedPane;
    private JTable globalTable;
    private JTable siteTable;
    // End of variables declaration
}
