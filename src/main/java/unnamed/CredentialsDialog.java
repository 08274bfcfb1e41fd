package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Asks the log-in of a site wizard (iDisk, Walrus, DreamObjects): user, password, optionally host, HTTPS. */
public class CredentialsDialog extends JDialog {

    public JLabel hintLabel = new JLabel(" ");
    public JCheckBox httpsCheck = new JCheckBox("HTTPS", true);
    public JTextField hostField = new JTextField(20);
    /** 0 = OK, 1 = cancelled. */
    public int result = 1;

    private final JLabel hostLabel = new JLabel(Messages.get("Host") + ":");
    private final JLabel userLabel = new JLabel(Messages.get("User Name") + ":");
    private final JLabel passwordLabel = new JLabel(Messages.get("Password") + ":");
    final JTextField userField = new JTextField(20);
    final JPasswordField passwordField = new JPasswordField(20);

    public CredentialsDialog(JFrame owner, String title) {
        super(owner, title, true);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JComponent[][] rows = {{hostLabel, hostField}, {userLabel, userField}, {passwordLabel, passwordField}};
        for (int i = 0; i < rows.length; i++) {
            form.add(rows[i][0], new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
            form.add(rows[i][1], new GridBagConstraints(1, i, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        }
        form.add(httpsCheck, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        form.add(hintLabel, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        setHostVisible(false);

        BaseDialog.addButtons(this, null, null, () -> {
            result = 0;
            return true;
        }, () -> result = 1);
        getContentPane().add(form, BorderLayout.CENTER);
        pack();
        CsvParser.center(owner, this);
    }

    public void setHostVisible(boolean visible) {
        hostLabel.setVisible(visible);
        hostField.setVisible(visible);
        pack();
    }

    public void setUserLabel(String text) {
        userLabel.setText(text + ":");
    }

    public void setPasswordLabel(String text) {
        passwordLabel.setText(text + ":");
    }

    public String getUser() {
        return userField.getText().trim();
    }

    public String getPassword() {
        return new String(passwordField.getPassword());
    }
}
