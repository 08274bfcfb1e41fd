/*
 * Builds a modal dialog of editable list panels whose contents come from the shared FilterSettings
 * instance. The constructor type picks what it shows: five filter lists (TYPE_FILTER) or one list
 * of extra allowed hostnames (TYPE_EXTRA_ALLOWED_HOSTNAMES). Edits stay in the panels until OK
 * copies each list back into FilterSettings, saves it and disposes the dialog. Cancel, the bound
 * cancel action and closing the window all dispose without writing. Help opens a help anchor that
 * depends on the type and, for filters, on the selected tab.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FiltersDialog extends JDialog {

    private static final Log log = LogFactory.getLog(FiltersDialog.class);
    /**
     * Chooses which tabs the constructor builds and which branch OK and Help take; any other value
     * builds no tabs, and OK then neither saves nor closes the dialog.
     */
    public static final int TYPE_FILTER = 0;
    public static final int TYPE_EXTRA_ALLOWED_HOSTNAMES = 1;
    /**
     * Only the panels for the chosen type are created and the rest stay null, so each OK branch
     * reads just the panels its own type built.
     */
    private ExtensionsPanel asciiFilter = null;
    private ExtensionsPanel priorityFilter = null;
    private ExtensionsPanel skipExtensionFilter = null;
    private ExtensionsPanel skipDirectoriesFilter = null;
    private ExtensionsPanel skipFilesFilter = null;
    private ExtensionsPanel extraHostnamesFilter = null;
    private int filterType = 0;

    /**
     * initComponents must run before either branch because it creates tabbedPane, which both
     * branches add their panels to.
     */
    public FiltersDialog(JFrame parent, int type) {
        super(parent, Messages.get("Filters"), true);
        filterType = type;
        initComponents();
        if (filterType == TYPE_FILTER) {
            // load runs before getInstance is read, in each branch that builds panels.
            FilterSettings.load();
            asciiFilter = new ExtensionsPanel(FilterSettings.getInstance().getAsciiFilter(), null, Messages.get("In auto mode all files"));
            priorityFilter = new ExtensionsPanel(FilterSettings.getInstance().getPriorityFilter(), null, Messages.get("Transfer the files with higher priority"));
            skipExtensionFilter = new ExtensionsPanel(FilterSettings.getInstance().getSkipExtensionFilter(), null, Messages.get("Skip the files in transfer when"));
            skipFilesFilter = new ExtensionsPanel(FilterSettings.getInstance().getSkipFilesFilter(), Messages.get("Pattern in RegEx"), Messages.get("Skip the files with pattern"));
            skipDirectoriesFilter = new ExtensionsPanel(FilterSettings.getInstance().getSkipDirectoriesFilter(), Messages.get("Pattern in RegEx"), Messages.get("Skip the directories with pattern"));

            // Tab order matters to Help, which builds its anchor from the selected index plus one,
            // so the fourth tab, Skip by Files at index 3, opens #2_7_4.
            tabbedPane.add("ASCII", asciiFilter);
            tabbedPane.add(Messages.get("Priority by Extension"), priorityFilter);
            tabbedPane.add(Messages.get("Skip by Extension"), skipExtensionFilter);
            tabbedPane.add(Messages.get("Skip by Files"), skipFilesFilter);
            tabbedPane.add(Messages.get("Skip by Directories"), skipDirectoriesFilter);
        } else if (filterType == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
            FilterSettings.load();
            List hosts = FilterSettings.getInstance().getExtraHostnamesFilter();
            extraHostnamesFilter = new ExtensionsPanel(hosts, Messages.get("Extra Allowed Hostnames"), Messages.get("You can specify which hostnames are allowed to access when they do not match their server certification's CN"));
            tabbedPane.add(Messages.get("Extra Allowed Hostnames"), extraHostnamesFilter);
        }
        // cancelAction is set by its field initializer, which runs before this constructor body,
        // so it is not null here; the binding applies while focus is anywhere inside the root
        // pane.
        ActionItem.registerKeyBinding(getRootPane(), cancelAction, javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        CsvParser.center(parent, this);
    }

    private void initComponents() {
        tabbedPane = new JTabbedPane();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tabbedPane.setPreferredSize(new Dimension(450, 300));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // Button labels come from the strings resource bundle, while the dialog title and tab
        // titles come from Messages.
        okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
        okButton.addActionListener(
                new ActionListener() {

                    public final void actionPerformed(ActionEvent evt) {
                        // Each setter receives its panel's current list; save then runs once, so
                        // nothing reaches FilterSettings until OK is pressed.
                        if (filterType == TYPE_FILTER) {
                            FilterSettings.getInstance().setAsciiFilter(asciiFilter.getExtensions());
                            FilterSettings.getInstance().setPriorityFilter(priorityFilter.getExtensions());
                            FilterSettings.getInstance().setSkipExtensionFilter(skipExtensionFilter.getExtensions());
                            FilterSettings.getInstance().setSkipFilesFilter(skipFilesFilter.getExtensions());
                            FilterSettings.getInstance().setSkipDirectoriesFilter(skipDirectoriesFilter.getExtensions());
                            FilterSettings.getInstance().save();
                            dispose();
                        } else if (filterType == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
                            FilterSettings.getInstance().setExtraHostnamesFilter(extraHostnamesFilter.getExtensions());
                            FilterSettings.getInstance().save();
                            dispose();
                        }
                    }
                });

        buttonPanel.add(okButton);

        cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
        cancelButton.addActionListener(
                new ActionListener() {

                    public final void actionPerformed(ActionEvent evt) {
                        dispose();
                    }
                });

        buttonPanel.add(cancelButton);

        helpButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("help"));
        helpButton.addActionListener(
                new ActionListener() {

                    public final void actionPerformed(ActionEvent evt) {
                        if (filterType == TYPE_FILTER) {
                            // Example: with the third tab selected, getSelectedIndex returns 2 and
                            // the anchor appended is #2_7_3.
                            Browser.openUrl(AppContext.HELP_URL + "#2_7_" + (tabbedPane.getSelectedIndex() + 1));
                        } else if (filterType == TYPE_EXTRA_ALLOWED_HOSTNAMES) {
                            Browser.openUrl(AppContext.HELP_URL + "#2_13");
                        }
                    }
                });

        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Bound to the dialog's root pane so the cancel binding closes the dialog without saving, the
     * same as the Cancel button.
     */
    public final class CancelAction extends ActionItem {

        private FiltersDialog owner;

        protected CancelAction() {
            super(Messages.get("cancel"), null, null,
                    null, "cancel");
            owner = FiltersDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent evt) {
            owner.dispose();
        }
    }
    private CancelAction cancelAction = new CancelAction();
    private JButton helpButton;
    private JButton cancelButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JTabbedPane tabbedPane;
}
