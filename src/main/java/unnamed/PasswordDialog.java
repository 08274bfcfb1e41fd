/*
 * A modal dialog over the main frame asks for a password and, when showUpdate is set, a scope
 * chosen from Session or Site_Manager. It hands its result back through the public fields
 * password, updateType and cancelled. The OK button, Enter in either input and the Cancel button
 * set those fields and then dispose the dialog, so the caller reads them after setVisible returns.
 * Closing the window from its frame disposes it without touching them, which leaves password null
 * and cancelled false.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The dialog for password input.
 */
public final class PasswordDialog extends JDialog {
	
	/**
	 * Array of available Options.
	 */
	public static String[] UPDATE_OPTIONS = { Messages.get("Session"), Messages.get("Site_Manager") };
	
	/**
	 * These are indexes into UPDATE_OPTIONS, so the combo's selected index maps straight onto
	 * them.
	 */
	public static int UPDATE_TYPE_SESSION = 0;
	public static int UPDATE_TYPE_SITE_MANAGER = 1;
	
	public String password = null;
	public int updateType = UPDATE_TYPE_SESSION; 
	public boolean cancelled = false;
	
	private JButton cancelButton;
	private JButton okButton;
	private JPanel buttonPanel;
	private JPanel fieldPanel;
	private JLabel passwordLabel;
	private JLabel updateLabel;
	private JPasswordField passwordField;
	private JComboBox updateCombo;
	
	public PasswordDialog(String host, boolean showUpdate) {
		// With showUpdate the title reads as the Input_Password string, " : ", then the host;
		// without it the title is the host alone. The final true makes the dialog modal.
		super(AppContext.getInstance().mainFrame, (showUpdate ? ResourceBundle.getBundle("resources/bundle/strings").getString("Input_Password") + " : " : "") + host, true);
		
		this.buttonPanel = new JPanel();
		this.okButton = new JButton();
		this.cancelButton = new JButton();
		this.fieldPanel = new JPanel();
		this.passwordField = new JPasswordField();
		this.passwordLabel = new JLabel();
		this.updateLabel = new JLabel();
		this.updateCombo = new JComboBox(PasswordDialog.UPDATE_OPTIONS);
		
		// A close from the window frame skips both listeners, so the result fields keep their
		// defaults.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// OK action.
		this.okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
		this.okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				cancelled = false;
				password = String.valueOf(passwordField.getPassword());
				updateType = updateCombo.getSelectedIndex();
				// getSelectedIndex returns -1 when nothing is selected, and that falls back to the
				// session scope.
				if (updateType < 0) updateType = UPDATE_TYPE_SESSION;
				dispose();
			}
		});
		this.buttonPanel.add(this.okButton);
		
		// Cancel action.
		this.cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
		this.cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				password = null;
				cancelled = true;
				dispose();
			}
		});
		this.buttonPanel.add(this.cancelButton);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
		
		// Password field.
		this.fieldPanel.setLayout(new GridBagLayout());
		this.fieldPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		// Gives the password column a width of 200 pixels that the HORIZONTAL fill can stretch.
		this.passwordField.setPreferredSize(new Dimension(200, 24));
		GridBagConstraints gbc = new GridBagConstraints();
		// The grid puts labels in column 0, anchored to the right, and inputs in column 1. The
		// password is on row 0 and the update choice on row 1.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 3, 3, 3);
		this.fieldPanel.add(this.passwordField, gbc);
		this.passwordLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Password"));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(3, 3, 3, 3);
		this.fieldPanel.add(this.passwordLabel, gbc);
		
		// Update Combo Box.
		this.updateLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Update"));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(3, 3, 3, 3);
		this.fieldPanel.add(this.updateLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 3, 3, 3);
		this.fieldPanel.add(this.updateCombo, gbc);
		
		this.getContentPane().add(this.fieldPanel, BorderLayout.CENTER);
		this.pack();
		
		// Enter repeats the OK listener's steps, so the two must be changed together.
		KeyListener l = new KeyListener() {
			public final void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER) return;
				
				cancelled = false;
				password = String.valueOf(passwordField.getPassword());
				updateType = updateCombo.getSelectedIndex();
				if (updateType < 0) updateType = UPDATE_TYPE_SESSION;
				dispose();
			}
			public final void keyTyped(KeyEvent e) {}
			public final void keyReleased(KeyEvent e) {}
		};
		
		this.passwordField.addKeyListener(l);
		// Attached to the combo as well, so Enter confirms even when the combo has focus.
		this.updateCombo.addKeyListener(l);
		
		// A hidden combo still holds its first item, so updateType comes back as session.
		if (!showUpdate) {
			this.updateCombo.setVisible(false);
			this.updateLabel.setVisible(false);
		}
		
		// This fixed size replaces the size computed by pack just above, and the dialog is then
		// centred.
		this.setSize(350, 180);
		CsvParser.center(this);
	}
	
}
