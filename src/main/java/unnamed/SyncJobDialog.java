package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the options of a synchronization item. The item is locked by the caller while the dialog is open
 * and unlocked when the dialog closes.
 */
public class SyncJobDialog extends JDialog {

    final JCheckBox[] flagBoxes = new JCheckBox[SyncJob.BOOLEAN_OPTIONS.length];
    final JTextField includeField = new JTextField(20);
    final JTextField excludeField = new JTextField(20);
    final JSpinner lastModifiedSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99999, 1));
    final JComboBox unitCombo = new JComboBox();
    final JButton okButton = new JButton(Messages.get("OK"));
    final JButton cancelButton = new JButton(Messages.get("Cancel"));

    /** @param newJob true when the item is being created, false when a queued item is edited */
    public SyncJobDialog(JFrame owner, SyncJob job, boolean newJob) {
        super(owner, Messages.get("Synchronize"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel flags = new JPanel(new GridLayout(0, 2));
        flags.setBorder(BorderFactory.createTitledBorder(Messages.get("Options")));
        for (int i = 0; i < flagBoxes.length; i++) {
            flagBoxes[i] = new JCheckBox(Messages.get(SyncJob.BOOLEAN_LABELS[i]), job.flags[i]);
            flags.add(flagBoxes[i]);
        }
        for (String unit : ScheduleDialog.UNITS) unitCombo.addItem(Messages.get(unit));
        includeField.setText(job.includeMask);
        excludeField.setText(job.excludeMask);
        lastModifiedSpinner.setValue(job.lastModifiedCount);
        unitCombo.setSelectedIndex(Math.max(-1, Math.min(4, job.lastModifiedType)) + 1);

        JPanel filters = new JPanel(new GridLayout(0, 2, 4, 4));
        filters.setBorder(BorderFactory.createTitledBorder(Messages.get("Filters")));
        filters.add(new JLabel(Messages.get("Include mask")));
        filters.add(includeField);
        filters.add(new JLabel(Messages.get("Exclude mask")));
        filters.add(excludeField);
        filters.add(new JLabel(Messages.get("Modified within")));
        JPanel within = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        within.add(lastModifiedSpinner);
        within.add(unitCombo);
        filters.add(within);

        okButton.addActionListener(e -> {
            for (int i = 0; i < flagBoxes.length; i++) job.flags[i] = flagBoxes[i].isSelected();
            job.includeMask = includeField.getText().trim();
            job.excludeMask = excludeField.getText().trim();
            job.lastModifiedCount = ((Number) lastModifiedSpinner.getValue()).intValue();
            job.lastModifiedType = unitCombo.getSelectedIndex() - 1;
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                job.unlock();
            }
        });

        JPanel center = new JPanel(new BorderLayout());
        center.add(flags, BorderLayout.CENTER);
        center.add(filters, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JLabel(" " + job.getDescription()), BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
    }
}
