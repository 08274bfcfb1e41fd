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
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Edits the common settings of queue items of one direction and type: what to do when the target exists,
 * and whether the source is moved. The constructor locks the items; {@link #confirmed} is true when all of them
 * could be locked, and the items are unlocked when the dialog closes.
 */
public class TransferJobDialog extends JDialog {
    /** Overwrite modes that are kept with an item, and their labels. */
    static final short[] MODES = {0, 1, 2, 3, 5};
    static final String[] MODE_LABELS = {"Use the site rules", "Overwrite", "Resume", "Skip", "Rename"};

    public boolean confirmed = false;
    final JComboBox modeCombo = new JComboBox();
    final JCheckBox moveBox = new JCheckBox(Messages.get("Move (delete the source afterwards)"));
    final JButton okButton = new JButton(Messages.get("OK"));

    public TransferJobDialog(JFrame owner, QueuePanel panel, TransferJob[] items, QueueTableModel queue) {
        super(owner, Messages.get("Edit"), true);
        int locked = 0;
        while (locked < items.length && items[locked].tryLock(false)) locked++;
        if (locked < items.length) {
            for (int i = 0; i < locked; i++) items[i].unlock();
            JOptionPane.showMessageDialog(owner, Messages.get("The item is locked"));
            return;
        }
        confirmed = true;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        for (String label : MODE_LABELS) modeCombo.addItem(Messages.get(label));
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == items[0].overwriteMode) modeCombo.setSelectedIndex(i);
        }
        moveBox.setSelected(items[0].isMove());
        short direction = items[0].getDirection();
        moveBox.setEnabled(direction <= TransferJob.DIRECTION_FXP);
        modeCombo.setEnabled(direction <= TransferJob.DIRECTION_FXP);

        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        if (items.length == 1) {
            fields.add(new JLabel(items[0].getDescription()));
            if (items[0].source != null) fields.add(new JLabel(Messages.get("Source") + ": " + items[0].source.getPath()));
            if (items[0].target != null) fields.add(new JLabel(Messages.get("Target") + ": " + items[0].target.getPath()));
        } else {
            fields.add(new JLabel(items.length + " " + Messages.get("items") + ": " + items[0].getDescription()));
        }
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        modeRow.add(new JLabel(Messages.get("If the target exists") + ": "));
        modeRow.add(modeCombo);
        fields.add(modeRow);
        fields.add(moveBox);

        BaseDialog.addButtons(this, okButton, null, () -> {
            for (TransferJob job : items) {
                if (modeCombo.isEnabled()) job.overwriteMode = MODES[modeCombo.getSelectedIndex()];
                if (moveBox.isEnabled()) job.setMove(moveBox.isSelected());
            }
            queue.fireTableDataChanged();
            return true;
        }, null);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                for (TransferJob job : items) job.unlock();
            }
        });
        getContentPane().add(fields, BorderLayout.CENTER);
        pack();
    }
}
