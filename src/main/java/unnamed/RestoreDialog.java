package unnamed;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks for the retrieval tier before items are copied from an archive (Glacier) site.
 * After the modal dialog closes, {@link #accepted} tells whether OK was pressed and {@link #retrievalTier}
 * is the index of the chosen tier in GlacierJob.TIERS.
 */
public class RestoreDialog extends JDialog {
    public boolean accepted = false;
    public short retrievalTier = 0;

    final JRadioButton[] tierButtons = new JRadioButton[GlacierJob.TIERS.length];
    final JButton okButton = new JButton(Messages.get("OK"));

    public RestoreDialog(JFrame owner) {
        super(owner, Messages.get("Archive Retrieval"), true);
        String[] hints = {"3-5 hours", "1-5 minutes", "5-12 hours"};
        JPanel tiers = new JPanel(new GridLayout(0, 1));
        tiers.setBorder(BorderFactory.createTitledBorder(Messages.get("Retrieval tier")));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < tierButtons.length; i++) {
            tierButtons[i] = new JRadioButton(Messages.get(GlacierJob.TIERS[i]) + " (" + hints[i] + ")", i == 0);
            group.add(tierButtons[i]);
            tiers.add(tierButtons[i]);
        }
        BaseDialog.addButtons(this, okButton, null, () -> {
            for (int i = 0; i < tierButtons.length; i++) {
                if (tierButtons[i].isSelected()) retrievalTier = (short) i;
            }
            return accepted = true;
        }, null);
        getContentPane().add(new JLabel(" " + Messages.get("The files are archived and must be retrieved before the download.")), BorderLayout.NORTH);
        getContentPane().add(tiers, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(owner);
    }
}
