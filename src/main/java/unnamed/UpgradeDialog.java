/*
 * A modal prompt that asks the user to upgrade. It shows a logo, a thank-you message, a "don't
 * show again" checkbox and Later and Purchase buttons. Later and the key-bound CloseAction share
 * one rule: when the checkbox is ticked, they write a fixed version string into
 * AppSettings.lastVersion and save, then close. Purchase opens the buy URL and leaves the dialog
 * open. Closing through the window frame disposes without saving, because no window listener
 * repeats that rule.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class UpgradeDialog extends JDialog
{
	private JButton laterButton;
	private JButton purchaseButton;
	private JCheckBox dontShowCheckBox;
	private JLabel logoLabel;
	private JLabel thankYouLabel;
	private WrappedTextArea effortArea;
	private JPanel buttonPanel;
	private JPanel messagePanel;
	private JPanel logoPanel;
	private JPanel contentPanel;

    public UpgradeDialog(JFrame owner)
    {
        super(owner, Messages.get("Please Upgrade"), true);

        // WHEN_IN_FOCUSED_WINDOW makes the binding fire from any focused component inside the
        // dialog; the keystroke comes from the ActionItem setup.
        ActionItem.registerKeyBinding(getRootPane(), new CloseAction(), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

        final UpgradeDialog dialog = this;

        contentPanel = new JPanel();
        logoPanel = new JPanel();
        logoLabel = new JLabel();
        messagePanel = new JPanel();
        thankYouLabel = new JLabel();
        effortArea = new WrappedTextArea();
        dontShowCheckBox = new JCheckBox();
        buttonPanel = new JPanel();
        laterButton = new JButton();
        purchaseButton = new JButton();
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());
        logoLabel.setPreferredSize(new Dimension(64, 64));
        logoPanel.add(logoLabel);
        contentPanel.add(logoPanel, BorderLayout.WEST);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        messagePanel.setLayout(new BorderLayout());
        // Style 1 is Font.BOLD, at 13 points.
        thankYouLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        thankYouLabel.setText(bundle.getString("Thank_you_for_using_DalriNex"));
        thankYouLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        messagePanel.add(thankYouLabel, BorderLayout.NORTH);
        effortArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // These rows and columns only hint the preferred size; the later setSize call fixes the
        // final dialog size.
        effortArea.setColumns(20);
        effortArea.setRows(5);
        effortArea.setText(bundle.getString("It_takes_many_effort_to_develop_this_application"));
        messagePanel.add(effortArea, BorderLayout.CENTER);
        dontShowCheckBox.setText(bundle.getString("Dont_show_again_for_this_version"));
        messagePanel.add(dontShowCheckBox, BorderLayout.PAGE_END);
        contentPanel.add(messagePanel, BorderLayout.CENTER);
        this.getContentPane().add(contentPanel, BorderLayout.CENTER);
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        laterButton.setText(bundle.getString("Later"));
        laterButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // The version is recorded only when the checkbox is ticked; otherwise the dialog
                // just closes.
                if (dialog.dontShowCheckBox.isSelected())
                {
                    // This string must match the one written in CloseAction, since both paths set
                    // the same setting.
                    AppSettings.getInstance().lastVersion = "1.98.4";

                    AppSettings.getInstance().save();
                }

                dialog.dispose();
            }
        });
        buttonPanel.add(laterButton);
        purchaseButton.setText(bundle.getString("Purchase"));
        purchaseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // The dialog is not disposed, so the user can still choose Later afterwards.
                Browser.openUrl(AppContext.BUY_URL);
            }
        });
        buttonPanel.add(purchaseButton);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        this.pack();

        // If no big logo is available, the label stays empty but keeps its 64x64 preferred size.
        ImageIcon icon = (ImageIcon) AppContext.logoBigIcon;

        if (icon != null)
        {
            // Setting the size ensures getWidth and getHeight return 64, so the logo is scaled to
            // exactly 64x64.
            logoLabel.setSize(64, 64);
            logoLabel.setIcon(new ImageIcon(icon.getImage().getScaledInstance(logoLabel.getWidth(), logoLabel.getHeight(), java.awt.Image.SCALE_SMOOTH)));
        }

        purchaseButton.requestFocus();
        // This overrides the packed size with a fixed 400x350. Centering comes after it so the
        // dialog is positioned with that size.
        this.setSize(400, 350);
        CsvParser.center(this);
    }

    /**
     * Repeats the Later button's rule for the key binding. As an inner class, it reaches the outer
     * dialog's checkbox and disposes the enclosing UpgradeDialog.
     */
    public final class CloseAction extends ActionItem
    {
    	protected CloseAction()
		{
			super(Messages.get("Close"), null, null, null, "close");
		}

        @Override
        public final void actionPerformed(java.awt.event.ActionEvent actionEvent)
        {
            if (dontShowCheckBox.isSelected())
            {
                AppSettings.getInstance().lastVersion = "1.98.4";

                AppSettings.getInstance().save();
            }

            UpgradeDialog.this.dispose();
        }
    }
}
