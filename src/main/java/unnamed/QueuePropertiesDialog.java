package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The queue settings kept in AppSettings: number of transfer threads, start the queue after a drop,
 * offer the saved queue at start, and the split layout of the log tabs and the queue.
 */
public class QueuePropertiesDialog extends JDialog {
    public static final int MAX_THREADS = 10;

    final JSpinner threadSpinner;
    final JCheckBox startAfterDropBox = new JCheckBox(Messages.get("Start the queue after items are dropped"));
    final JCheckBox restoreBox = new JCheckBox(Messages.get("Offer to restore the saved queue at start"));
    final JCheckBox splitBox = new JCheckBox(Messages.get("Show the log tabs beside the queue"));
    final JComboBox splitSideCombo = new JComboBox(new String[]{Messages.get("Log tabs on the left"), Messages.get("Log tabs on the right")});
    final JButton okButton = new JButton(Messages.get("OK"));

    public QueuePropertiesDialog(JFrame owner, boolean modal, QueuePanel panel) {
        super(owner, Messages.get("Queue Properties"), modal);
        AppSettings settings = AppSettings.getInstance();
        threadSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(MAX_THREADS, settings.getThreadCount())), 1, MAX_THREADS, 1));
        startAfterDropBox.setSelected(settings.queueOption == 1);
        restoreBox.setSelected(settings.restoreQueue);
        splitBox.setSelected(settings.splitLayout);
        splitSideCombo.setSelectedIndex(settings.splitPosition == 2 ? 1 : 0);

        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel threads = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        threads.add(new JLabel(Messages.get("Transfer threads") + ": "));
        threads.add(threadSpinner);
        fields.add(threads);
        fields.add(startAfterDropBox);
        fields.add(restoreBox);
        fields.add(splitBox);
        fields.add(splitSideCombo);

        BaseDialog.addButtons(this, okButton, null, () -> {
            apply();
            return true;
        }, null);
        getContentPane().add(fields, BorderLayout.CENTER);
        pack();
    }

    /** Stores the settings; a new thread count adds the thread tabs and resizes the workers. */
    void apply() {
        AppSettings settings = AppSettings.getInstance();
        int threads = ((Number) threadSpinner.getValue()).intValue();
        boolean threadsChanged = threads != settings.threadCount;
        settings.threadCount = threads;
        settings.queueOption = startAfterDropBox.isSelected() ? 1 : 0;
        settings.restoreQueue = restoreBox.isSelected();
        settings.splitLayout = splitBox.isSelected();
        settings.splitPosition = splitSideCombo.getSelectedIndex() == 1 ? 2 : 0;
        settings.save();
        ThreadTabPanel threadPanel = AppContext.getInstance().threadPanel;
        if (threadPanel != null) {
            if (threadsChanged) threadPanel.updateThreadTabs();
            // a change between split and plain layout shows at the next start
            if (settings.splitLayout && threadPanel.splitPane.getParent() == threadPanel) threadPanel.layoutSplit(settings.splitPosition);
        }
    }
}
