package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Edits one named proxy server of AppSettings.proxies; the caller adds {@link #proxy} when {@link #ok}. */
public class ProxyEditDialog extends JDialog {

    /** Proxy types offered, in the order of ProxyEntry.USE_HTTP_PROXY ... USE_FTP_SITE_PROXY. */
    static final String[] TYPE_NAMES = {"HTTP", "SOCKS4", "SOCKS5", "FTP OPEN", "FTP SITE"};

    public boolean ok = false;
    /** The edited entry (a new one, or a copy of the one given). */
    public ProxyEntry proxy = null;

    final JTextField nameField = new JTextField(20);
    final JComboBox typeCombo = new JComboBox(TYPE_NAMES);
    final JTextField hostField = new JTextField(20);
    final JTextField portField = new JTextField("8080", 6);
    final JTextField userField = new JTextField(20);
    final JPasswordField passwordField = new JPasswordField(20);
    final JTextField domainField = new JTextField(20);

    private final List proxies;
    private final ProxyEntry existing;

    public ProxyEditDialog(Frame owner, boolean modal, List proxies, ProxyEntry existing) {
        super(owner, Messages.get("Proxy Server"), modal);
        this.proxies = proxies;
        this.existing = existing;
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        String[] labels = {"Name", "Type", "Host", "Port", "User Name", "Password", "Domain"};
        JComponent[] fields = {nameField, typeCombo, hostField, portField, userField, passwordField, domainField};
        for (int i = 0; i < labels.length; i++) {
            form.add(new JLabel(Messages.get(labels[i]) + ":"), new GridBagConstraints(0, i, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
            form.add(fields[i], new GridBagConstraints(1, i, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        }
        if (existing != null) {
            nameField.setText(existing.getName());
            int t = existing.getProxyType() - ProxyEntry.USE_HTTP_PROXY;
            typeCombo.setSelectedIndex(t >= 0 && t < TYPE_NAMES.length ? t : 0);
            hostField.setText(existing.getHost());
            portField.setText(String.valueOf(existing.getPort()));
            userField.setText(existing.getUser());
            passwordField.setText(existing.getPassword());
            domainField.setText(existing.getDomain());
        }
        BaseDialog.addButtons(this, null, null, () -> {
            String error = accept();
            if (error != null) {
                JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            return error == null;
        }, () -> ok = false);
        getContentPane().add(form, BorderLayout.CENTER);
        pack();
        CsvParser.center(owner, this);
    }

    /** Checks the form and fills {@link #proxy}; returns the error to show, or null when accepted. */
    String accept() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            return Messages.get("Please enter a name");
        }
        for (Object o : proxies) {
            ProxyEntry other = (ProxyEntry) o;
            if (other != existing && name.equalsIgnoreCase(other.getName())) {
                return Messages.get("The name is already used") + ": " + name;
            }
        }
        String host = hostField.getText().trim();
        if (host.isEmpty()) {
            return Messages.get("Please enter the host");
        }
        int port = ArgUtil.parseInt(portField.getText().trim(), -1);
        if (port <= 0 || port > 65535) {
            return Messages.get("Invalid port") + ": " + portField.getText();
        }
        ProxyEntry entry = existing == null ? new ProxyEntry() : (ProxyEntry) existing.clone();
        entry.setName(name);
        entry.setProxyType(ProxyEntry.USE_HTTP_PROXY + typeCombo.getSelectedIndex());
        entry.setHost(host);
        entry.setPort(port);
        entry.setUser(userField.getText().trim());
        entry.setPassword(new String(passwordField.getPassword()));
        entry.setDomain(domainField.getText().trim());
        proxy = entry;
        ok = true;
        return null;
    }
}
