package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** CHMOD-style editor of a FileAttributes: read/write/execute for owner, group and others, or the octal value. */
public class PermissionDialog extends JDialog {

    /** Options beyond the permission itself (apply to subfolders); callers may hide it. */
    public JComponent extraOptions;
    public boolean confirmed = false;
    final JCheckBox recursiveCheck = new JCheckBox(Messages.get("Apply to subfolders"));

    final JCheckBox[][] boxes = new JCheckBox[3][3];
    final JTextField octalField = new JTextField(4);
    private final FileAttributes attributes;
    private boolean updating;

    public PermissionDialog(JFrame owner, FileAttributes attributes, boolean recursive) {
        super(owner, Messages.get("Permission"), true);
        this.attributes = (FileAttributes) attributes.clone();
        JPanel grid = new JPanel(new GridLayout(4, 4, 4, 2));
        grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        String[] who = {"Owner", "Group", "Others"};
        String[] what = {"Read", "Write", "Execute"};
        int[] bits = {FileAttributes.READ, FileAttributes.WRITE, FileAttributes.EXECUTE};
        grid.add(new JLabel(""));
        for (String w : what) {
            grid.add(new JLabel(Messages.get(w)));
        }
        ActionListener fromBoxes = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateFromBoxes();
            }
        };
        for (int i = 0; i < 3; i++) {
            grid.add(new JLabel(Messages.get(who[i])));
            for (int j = 0; j < 3; j++) {
                boxes[i][j] = new JCheckBox();
                boxes[i][j].setSelected(this.attributes.isSet(i, bits[j]));
                boxes[i][j].addActionListener(fromBoxes);
                grid.add(boxes[i][j]);
            }
        }
        octalField.setText(this.attributes.getOctal());
        octalField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateFromOctal();
            }

            public void removeUpdate(DocumentEvent e) {
                updateFromOctal();
            }

            public void changedUpdate(DocumentEvent e) {
                updateFromOctal();
            }
        });
        JPanel octal = new JPanel(new FlowLayout(FlowLayout.LEFT));
        octal.add(new JLabel(Messages.get("Numeric value") + ":"));
        octal.add(octalField);
        recursiveCheck.setSelected(recursive);
        JPanel extra = new JPanel(new FlowLayout(FlowLayout.LEFT));
        extra.add(recursiveCheck);
        extraOptions = extra;
        JPanel center = new JPanel(new BorderLayout());
        center.add(grid, BorderLayout.NORTH);
        center.add(octal, BorderLayout.CENTER);
        center.add(extraOptions, BorderLayout.SOUTH);

        BaseDialog.addButtons(this, null, null, () -> confirmed = true, () -> confirmed = false);
        getContentPane().add(center, BorderLayout.CENTER);
        pack();
        CsvParser.center(owner, this);
    }

    private void updateFromBoxes() {
        if (updating) {
            return;
        }
        int[] bits = {FileAttributes.READ, FileAttributes.WRITE, FileAttributes.EXECUTE};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                attributes.set(i, bits[j], boxes[i][j].isSelected());
            }
        }
        updating = true;
        octalField.setText(attributes.getOctal());
        updating = false;
    }

    private void updateFromOctal() {
        if (updating || !octalField.getText().trim().matches("[0-7]{3}")) {
            return;
        }
        attributes.mode = Integer.parseInt(octalField.getText().trim(), 8);
        int[] bits = {FileAttributes.READ, FileAttributes.WRITE, FileAttributes.EXECUTE};
        updating = true;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                boxes[i][j].setSelected(attributes.isSet(i, bits[j]));
            }
        }
        updating = false;
    }

    /** The edited permission (same class as the one given). */
    public FileAttributes getFileAttributes() {
        return (FileAttributes) attributes.clone();
    }
}
