package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the schedule of queue items: start time, and optionally a repeat interval.
 * After the modal dialog closes, {@link #confirmed} tells whether OK was pressed and {@link #schedule} holds
 * the result (null = no schedule).
 */
public class ScheduleDialog extends JDialog {
    /** Units in the order of Schedule.intervalType -1..4. */
    static final String[] UNITS = {"Minute(s)", "Hour(s)", "Day(s)", "Week(s)", "Month(s)", "Year(s)"};

    public boolean confirmed = false;
    public Schedule schedule = null;

    final JCheckBox enableBox = new JCheckBox(Messages.get("Start on"));
    final JSpinner startSpinner = new JSpinner(new SpinnerDateModel());
    final JCheckBox repeatBox = new JCheckBox(Messages.get("Repeat every"));
    final JSpinner intervalSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
    final JComboBox unitCombo = new JComboBox();
    final JButton okButton = new JButton(Messages.get("OK"));

    public ScheduleDialog(JFrame owner, Schedule initial) {
        super(owner, Messages.get("Schedule"), true);
        for (String unit : UNITS) unitCombo.addItem(Messages.get(unit));
        startSpinner.setEditor(new JSpinner.DateEditor(startSpinner, "yyyy-MM-dd HH:mm"));
        if (initial != null) {
            enableBox.setSelected(true);
            startSpinner.setValue(new Date(initial.startTime > 0 ? initial.startTime : System.currentTimeMillis()));
            repeatBox.setSelected(initial.repeatEnabled);
            intervalSpinner.setValue(Math.max(1, initial.interval));
            unitCombo.setSelectedIndex(Math.max(-1, Math.min(4, initial.intervalType)) + 1);
        } else {
            Calendar next = Calendar.getInstance();
            next.add(Calendar.HOUR_OF_DAY, 1);
            next.set(Calendar.MINUTE, 0);
            enableBox.setSelected(true);
            startSpinner.setValue(next.getTime());
            unitCombo.setSelectedIndex(2);
        }
        enableBox.addActionListener(e -> updateEnabled());
        repeatBox.addActionListener(e -> updateEnabled());
        BaseDialog.addButtons(this, okButton, null, this::onOk, null);

        JPanel fields = new JPanel(new GridLayout(2, 1, 4, 4));
        JPanel startRow = new JPanel(new FlowLayout(FlowLayout.LEADING));
        startRow.add(enableBox);
        startRow.add(startSpinner);
        JPanel repeatRow = new JPanel(new FlowLayout(FlowLayout.LEADING));
        repeatRow.add(repeatBox);
        repeatRow.add(intervalSpinner);
        repeatRow.add(unitCombo);
        fields.add(startRow);
        fields.add(repeatRow);
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        getContentPane().add(new JLabel(" " + Messages.get("Schedule the selected queue items")), BorderLayout.NORTH);
        getContentPane().add(fields, BorderLayout.CENTER);
        updateEnabled();
        pack();
        setLocationRelativeTo(owner);
    }

    private void updateEnabled() {
        boolean on = enableBox.isSelected();
        startSpinner.setEnabled(on);
        repeatBox.setEnabled(on);
        intervalSpinner.setEnabled(on && repeatBox.isSelected());
        unitCombo.setEnabled(on && repeatBox.isSelected());
    }

    private boolean onOk() {
        if (enableBox.isSelected()) {
            Schedule s = new Schedule();
            s.startTime = ((Date) startSpinner.getValue()).getTime();
            s.repeatEnabled = repeatBox.isSelected();
            s.interval = ((Number) intervalSpinner.getValue()).intValue();
            s.intervalType = unitCombo.getSelectedIndex() - 1;
            if (s.repeatEnabled && s.interval <= 0) {
                JOptionPane.showMessageDialog(this, Messages.get("Schedule interval should be larger than 0"));
                return false;
            }
            schedule = s;
        } else {
            schedule = null;
        }
        return confirmed = true;
    }
}
