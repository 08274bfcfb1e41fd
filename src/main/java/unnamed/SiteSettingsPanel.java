/*
 * Swing editor for one remote site's connection settings, laid out as tabs for general, actions,
 * security, FTP, WebDAV, S3 and bookmark options. loadSite copies a SiteInfo into the controls,
 * isModified compares the controls with a SiteInfo field by field, and saveSite writes the
 * controls back into one. saveSite acts on the modified and serverEncodingChanged flags, which
 * isModified sets (applySiteList also sets modified), so their effect depends on isModified having
 * run first. The protocol combo's listener reshapes the form for each protocol and runs the wizard
 * dialogs, and the host field's key listener fills other fields from a typed or pasted URL.
 * Metadata, default permissions and bookmarks are held in working copies in this panel until
 * saveSite stores them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The panel keeps no SiteInfo of its own apart from currentSite; every edit lives in the Swing
 * controls and in the working-copy fields declared at the end of the class until saveSite copies
 * it out.
 */
public class SiteSettingsPanel extends JPanel {
    public SiteSettingsPanel(JFrame parent) {
        parentFrame = parent;
        // Created before initComponents because the host field's key listener, the API button and
        // loadSite all call into this dialog.
        apiSetDialog = new ApiSetDialog(parentFrame);
        // initComponents builds the proxy combo's model from proxyNames, so the array has to be
        // filled before the controls are built.
        initProxyNames();
        initComponents();
        // if not professional, disable certain features
        if (!AppInfo.getInstance().pro) {
            // Each gated control is disabled and gets Messages.PRO_PREFIX in front of its caption;
            // for the account field and the commands area the prefix goes on their separate
            // labels, since those inputs have no caption of their own.
            dataCompressionCheck.setEnabled(false);
            dataCompressionCheck.setText(Messages.PRO_PREFIX + dataCompressionCheck.getText());
            enableEncryptionCheck.setEnabled(false);
            enableEncryptionCheck.setText(Messages.PRO_PREFIX + enableEncryptionCheck.getText());
            accountField.setEnabled(false);
            accountLabel.setText(Messages.PRO_PREFIX + accountLabel.getText());
            commandsArea.setEnabled(false);
            commandsLabel.setText(Messages.PRO_PREFIX + commandsLabel.getText());

            reducedRedundancyCheck.setEnabled(false);
            reducedRedundancyCheck.setText(Messages.PRO_PREFIX + reducedRedundancyCheck.getText());
            useDefaultMetadataCheck.setEnabled(false);
            useDefaultMetadataCheck.setText(Messages.PRO_PREFIX + useDefaultMetadataCheck.getText());
            enableSseCheck.setEnabled(false);
            enableSseCheck.setText(Messages.PRO_PREFIX + enableSseCheck.getText());
        }

        // The renderer picks an icon for each protocol family; see ProtocolCellRenderer.
        ProtocolCellRenderer renderer = new ProtocolCellRenderer();
        protocolCombo.setRenderer(renderer);

        // Each text input gets a TextPopupHandler constructed with that same component as its
        // mouse listener.
        nameField.addMouseListener(new TextPopupHandler(nameField));
        hostField.addMouseListener(new TextPopupHandler(hostField));
        localPathField.addMouseListener(new TextPopupHandler(localPathField));
        remotePathField.addMouseListener(new TextPopupHandler(remotePathField));
        userField.addMouseListener(new TextPopupHandler(userField));
        passwordField.addMouseListener(new TextPopupHandler(passwordField));
        portField.addMouseListener(new TextPopupHandler(portField));
        commentsArea.addMouseListener(new TextPopupHandler(commentsArea));
        accountField.addMouseListener(new TextPopupHandler(accountField));
        commandsArea.addMouseListener(new TextPopupHandler(commandsArea));

         //help link
         String helpUrl =AppContext.HOME_PAGE +"kb/entry/48/";
         // Both credential labels start with the same help URL; the protocol combo's listener
         // later swaps helpLink.url and helpLinkSecondary.url for a page matching the chosen
         // protocol family.
         helpLink= new HelpLinkListener(userNameLabel, 1, helpUrl);
         helpLinkSecondary= new HelpLinkListener(passwordLabel, 1, helpUrl);
         userNameLabel.addMouseListener(this.helpLink);
         passwordLabel.addMouseListener(this.helpLinkSecondary);
    }

    /**
     * Builds the proxy combo labels so that combo index = proxy list index + 1: index 0 is the
     * global-setting choice, index 1 stands for list entry 0, the last index is the add-proxy
     * action. Example with three proxies in settings: a five-slot array [global, none, p1, p2,
     * add], where p1 is list entry 1 at combo index 2. loadSite, saveSite and isModified all rely
     * on this offset of one.
     */
    private void initProxyNames() {
        List proxies = AppSettings.getInstance().proxies;
        proxyNames = new String[proxies.size() + 2];
        proxyNames[0] = Messages.get("Use Global Setting");
        proxyNames[1] = Messages.get("None_No_Proxy_Needed");
        // Starting the loop at 1 skips list entry 0, whose combo slot is the fixed "None" label
        // set just above.
        for (int i = 1; i < proxies.size(); i++) { // pos 0 is NONE
            ProxyEntry entry = (ProxyEntry) proxies.get(i);
            // Shown as name (host:port); loadSite matches a site's proxyName only against
            // entry.getName(), never against this label.
            proxyNames[i + 1] = entry.getName() + " (" + entry.getHost() + ":" + entry.getPort() + ")";
        }
        // The last slot is the add action; the proxy listener recognises it by position (item
        // count - 1), not by its text.
        proxyNames[proxyNames.length - 1] = Messages.get("Add Proxy Server") + "...";
    }

    /**
     * Creates every control, lays them out in GridBag forms on seven tabs and wires the listeners;
     * no site values are set here, loadSite fills them later.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        generalPanel = new JPanel();
        generalForm = new JPanel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        hostLabel = new JLabel();
        hostField = new JTextField();
        portLabel = new JLabel();
        portField = new JTextField();
        anonymousCheck = new JCheckBox();
        userNameLabel = new JLabel();
        userField = new JTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        remotePathLabel = new JLabel();
        remotePathField = new JTextField();
        localPathLabel = new JLabel();
        localPathField = new JTextField();
        browseLocalButton = new JButton();
        commentsLabel = new JLabel();
        protocolCombo = new JComboBox();
        proxyCombo = new JComboBox();
        proxyLabel = new JLabel();
        commentsScroll = new JScrollPane();
        commentsArea = new JTextArea();
        cnameLabel = new JLabel();
        cnameField = new JTextField();
        protocolLabel = new JLabel();
        propertyLabel = new JLabel();
        propertyScroll = new JScrollPane();
        propertyArea = new JTextArea();
        actionsPanel = new JPanel();
        actionTogglesPanel = new JPanel();
        dataCompressionCheck = new JCheckBox();
        cacheDirectoriesCheck = new JCheckBox();
        sendAntiIdleCheck = new JCheckBox();
        actionsContent = new JPanel();
        caseRetryPanel = new JPanel();
        caseConversionPanel = new JPanel();
        uploadLabel = new JLabel();
        uploadCaseCombo = new JComboBox();
        downloadLabel = new JLabel();
        downloadCaseCombo = new JComboBox();
        retryPanel = new JPanel();
        retryDelaysLabel = new JLabel();
        retryDelayField = new JTextField();
        retryCountLabel = new JLabel();
        retryCountField = new JTextField();
        optionsPanel = new JPanel();
        timeZoneLabel = new JLabel();
        timeZoneHoursSpinner = new JSpinner();
        hoursLabel = new JLabel();
        timeZoneMinutesSpinner = new JSpinner();
        minutesLabel = new JLabel();
        defaultPermissionLabel = new JLabel();
        permissionInheritanceCombo = new JComboBox();
        maxLoginsCombo = new JComboBox();
        maxLoginsLabel = new JLabel();
        defaultPermissionButton = new JButton();
        siteOverwriteRulesButton = new JButton();
        siteOverwriteLabel = new JLabel();
        useSkiplistLabel = new JLabel();
        useSkiplistCombo = new JComboBox();
        multipartCombo = new JComboBox();
        multipartLabel = new JLabel();
        securityPanel = new JPanel();
        ftpsPanel = new JPanel();
        secureFileListCheck = new JCheckBox();
        secureFileTransfersCheck = new JCheckBox();
        sslFxpCheck = new JCheckBox();
        useCccCheck = new JCheckBox();
        sftpPanel = new JPanel();
        privateKeyLabel = new JLabel();
        keyFileField = new JTextField();
        browseKeyButton = new JButton();
        keyPassphraseLabel = new JLabel();
        keyPassphraseField = new JPasswordField();
        encryptionPanel = new JPanel();
        enableEncryptionCheck = new JCheckBox();
        algorithmCombo = new JComboBox();
        algorithmLabel = new JLabel();
        encryptionPasswordLabel = new JLabel();
        encryptionPasswordField = new JPasswordField();
        verifyPasswordButton = new JButton();
        ftpPanel = new JPanel();
        ftpForm = new JPanel();
        serverTypeLabel = new JLabel();
        serverTypeCombo = new JComboBox();
        connectionModeLabel = new JLabel();
        connectionModeCombo = new JComboBox();
        transferModeLabel = new JLabel();
        transferModeCombo = new JComboBox();
        serverEncodingLabel = new JLabel();
        // The available charset names are computed once and cached in AppContext.charsetKeys, so
        // later panels reuse the same set.
        if (AppContext.charsetKeys == null) {
            AppContext.charsetKeys = Charset.availableCharsets().keySet();
        }
        Iterator iter = AppContext.charsetKeys.iterator();
        // One extra slot at index 0 holds the global-setting label; saveSite and isModified treat
        // encoding index 0 as an empty server encoding.
        String[] charsetNames = new String[AppContext.charsetKeys.size() + 1];
        charsetNames[0] = strUseGlobalSetting;
        int i = 1;
        String charsetName = null;
        // Names keep the iteration order of the cached key set, which for
        // Charset.availableCharsets is sorted by name.
        while (iter.hasNext()) {
            charsetName = (String) iter.next();
            charsetNames[i++] = charsetName;
        }
        serverEncodingCombo = new JComboBox();
        endOfLineLabel = new JLabel();
        endOfLineCombo = new JComboBox();
        ftpCommandsPanel = new JPanel();
        commandsLabel = new JLabel();
        commandsScroll = new JScrollPane();
        commandsArea = new JTextArea();
        accountLabel = new JLabel();
        accountField = new JTextField();
        ftpTogglesPanel = new JPanel();
        keepDateCheck = new JCheckBox();
        substitutePasvCheck = new JCheckBox();
        resolveLinkCheck = new JCheckBox();
        sendListCheck = new JCheckBox();
        useRelativePathCheck = new JCheckBox();
        webdavPanel = new JPanel();
        webdavForm = new JPanel();
        send100ContinueCheck = new JCheckBox();
        s3Panel = new JPanel();
        apiPanel = new JPanel();
        apiSetLabel = new JLabel();
        apiButton = new JButton();
        devPayPanel = new JPanel();
        useDevPayCheck = new JCheckBox();
        devPayUserLabel = new JLabel();
        devPayProductLabel = new JLabel();
        devPayTokenField = new JTextField();
        productTokenField = new JTextField();
        s3TogglesPanel = new JPanel();
        reducedRedundancyCheck = new JCheckBox();
        useDefaultMetadataCheck = new JCheckBox();
        metadataButton = new JButton();
        enableSseCheck = new JCheckBox();
        requesterPayCheck = new JCheckBox();
        bookmarksPanel = new JPanel();
        bookmarkScroll = new JScrollPane();
        bookmarkList = new JList();
        bookmarkButtonPanel = new JPanel();
        newButton = new JButton();
        editButton = new JButton();
        deleteButton = new JButton();

        //======== this ========
        setLayout(new BorderLayout());

        //======== tabbedPane ========
        tabbedPane.setPreferredSize(new Dimension(500, 440));

        //======== generalPanel ========
        generalPanel.setLayout(new BorderLayout());

        //======== generalForm ========
        generalForm.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        generalForm.setLayout(new GridBagLayout());

        // Every tab caption and label comes from this bundle; a key missing from it makes
        // getString throw MissingResourceException while the panel is being built.
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");

        //---- nameLabel ----
        nameLabel.setText(res.getString("Label"));
        // Rows in generalForm: protocol 0, name 1, host 2, port and anonymous 3, user and password
        // 4, property 5, proxy 6, remote path 7, local path 8, CNAME 9, comments 10. The
        // components are added in a different order, but the gridy values fix the layout.
        generalForm.add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3),0,0));

        //---- nameField ----
        nameField.setFont(new Font("Dialog", Font.BOLD, 12));
        nameField.setPreferredSize(new Dimension(240, 22));
        generalForm.add(nameField, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- hostLabel ----
        hostLabel.setForeground(Color.blue);
        hostLabel.setText(res.getString("Host"));
        generalForm.add(hostLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- hostField ----
        hostField.setPreferredSize(new Dimension(240, 22));

        // Runs after every key release in the host field. It keeps the name field in step with the
        // host while typing, and when the text length jumps by more than two characters, as after
        // pasting, it parses the text as a URL and spreads its parts over the user, password, port
        // and remote path fields.
        hostField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {

                String host = hostField.getText();

                // Only letter and digit keys sync the name, and only while the current name is
                // contained in the host text. Example: name "ab" and host "abc" sets the name to
                // "abc"; an empty name is contained in any text, so an empty name always takes the
                // host.
                if (   (Character.isDigit(e.getKeyChar())||Character.isLetter(e.getKeyChar()))
                    && host.indexOf(nameField.getText())>=0
                   ) {
                    nameField.setText(host);
                }

                // lastHost holds the text from the previous pass. A null lastHost, a blank host or
                // a length change of at most two only updates lastHost (never with blank text) and
                // returns. Example: lastHost "abc" and text "abcd" differ by one and stop here; a
                // 25-character paste after "abc" differs by 22 and goes on to parsing.
                if (lastHost == null || host == null || host.trim().equals("") ||
                    Math.abs(lastHost.length() - host.length()) <=2) {
                    if (!host.trim().equals("")) {
                        lastHost = host;
                    }
                    return;
                }

                // A scratch SiteInfo used only to split the text; the site being edited is
                // untouched. When parsing fails, the text is still remembered, so the next small
                // edit does not start another parse.
                SiteInfo site = new SiteInfo();
                try {
                    site.parseUrl(host);
                } catch (MalformedURLException e1) {
                    lastHost = host;
                    return;
                }

                // A real user name from the URL replaces user and password and clears anonymous; a
                // URL without a user, or with the user "anonymous", only ticks anonymous when no
                // user has been typed yet.
                if (site.getUser() != null && !site.getUser().equals("anonymous") &&
                    !site.getUser().equals("")) {
                    userField.setText(site.getUser());
                    passwordField.setText(site.getPassword());
                    anonymousCheck.setSelected(false);
                } else if( userField.getText().equals("")){
                     anonymousCheck.setSelected(true);
                }

                // The field is replaced by the bare host from the URL, which is why lastHost is
                // read back from the field further down rather than from the typed text.
                hostField.setText(site.getHost());

                if (site.getPort() > 0) { // use port from URL
                    // When adjustPort gives no port to show for the URL's port (zero or less), the
                    // current port field is tried instead, with 21 passed as parseInt's fallback;
                    // only if that second call yields a positive value is the URL's own port
                    // written to the field.
                    int defaultPort = SiteInfo.adjustPort(site.protocol, site.getPort());
                    if (defaultPort<=0) {
                        int existingPort = ArgUtil.parseInt(portField.getText(), 21);
                        defaultPort = SiteInfo.adjustPort(site.protocol, existingPort);
                        if (defaultPort>0) {
                            portField.setText(String.valueOf(site.getPort()));
                        }
                    } else {
                        portField.setText(String.valueOf(defaultPort));
                    }

                }

                // A path equal to the separator alone is not copied, so an existing remote path
                // survives URLs that carry no deeper path.
                if (site.remotePath != null &&
                    !site.remotePath.equals(site.getSeparator())) {
                    remotePathField.setText(site.remotePath);
                }

                // A name beginning with "Quick " is replaced by the parsed host.
                if (nameField.getText().trim().startsWith("Quick ")) {
                    nameField.setText(site.getHost());
                }
                // Remember the rewritten field text, so the next pass measures length changes
                // against the bare host.
                lastHost = hostField.getText();

                // The protocol from the combo (index + 1) overwrites whatever parseUrl set, so the
                // S3 check below follows the protocol chosen in the form.
                site.protocol = protocolCombo.getSelectedIndex() + 1;
                //init ApiSetDialog
                if(site.isS3Site()){
                    // For S3 protocols on a host other than Constants.S3_DEFAULT_HOSTNAME,
                    // CloudFront is switched off in the scratch site before its settings seed the
                    // API dialog.
                    if(!Constants.S3_DEFAULT_HOSTNAME.equals(site.getHost())){
                        site.cloudFront=false;
                        apiSetDialog.loadConfig(site);
                    }
                }

            }
        });
        generalForm.add(hostField, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- portLabel ----
        portLabel.setForeground(Color.blue);
        portLabel.setText(res.getString("Port"));
        generalForm.add(portLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- portField ----
        portField.setPreferredSize(new Dimension(80, 22));
        generalForm.add(portField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- anonymousCheck ----
        anonymousCheck.setText(res.getString("anonymous"));
        anonymousCheck.setMargin(new Insets(0, 0, 0, 0));
        generalForm.add(anonymousCheck, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- userNameLabel ----
        userNameLabel.setForeground(Color.blue);
        userNameLabel.setText(res.getString("User_Name"));
        generalForm.add(userNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- userField ----
        userField.setPreferredSize(new Dimension(100, 22));
        // Anonymous is ticked exactly when both user and password are blank after trimming; typing
        // "a" into an empty user field unticks it.
        userField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (userField.getText().trim().equals("") &&
                    String.valueOf(passwordField.getPassword()).trim().equals("")) {
                    anonymousCheck.setSelected(true);
                } else {
                    anonymousCheck.setSelected(false);
                }

                // For GCS over HTTPS, a user value from which SiteInfo.parseProjectId returns a
                // project id hides the password row, otherwise the row is shown; the protocol
                // combo's listener applies the same rule when the protocol changes.
                if (e.getSource()== userField) {
                    int protoIndex = protocolCombo.getSelectedIndex() + 1;
                    if (protoIndex == SiteInfo.GCS_HTTPS) {
                        if (SiteInfo.parseProjectId(userField.getText().trim())!=null) {
                            passwordField.setVisible(false);
                            passwordLabel.setVisible(false);
                        } else {
                            passwordField.setVisible(true);
                            passwordLabel.setVisible(true);
                        }
                    }
                 }
            }
        });
        generalForm.add(userField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- passwordLabel ----
        passwordLabel.setForeground(Color.blue);
        passwordLabel.setText(res.getString("Password"));
        generalForm.add(passwordLabel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 0), 0, 0));

        //---- passwordField ----
        passwordField.setPreferredSize(new Dimension(100, 22));
        // Keeps the anonymous tick in step with both credential fields by the same rule as the
        // user field's listener.
        passwordField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (userField.getText().trim().equals("") &&
                    String.valueOf(passwordField.getPassword()).trim().equals("")) {
                    anonymousCheck.setSelected(true);
                } else {
                    anonymousCheck.setSelected(false);
                }

                if (e.getSource()== userField) {
                    int protoIndex = protocolCombo.getSelectedIndex() + 1;
                    if (protoIndex == SiteInfo.GCS_HTTPS) {
                        if (SiteInfo.parseProjectId(userField.getText().trim())!=null) {
                            passwordField.setVisible(false);
                            passwordLabel.setVisible(false);
                        } else {
                            passwordField.setVisible(true);
                            passwordLabel.setVisible(true);
                        }
                    }
                }
            }
        });
        generalForm.add(passwordField, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- remotePathLabel ----
        remotePathLabel.setText(res.getString("Remote_Path"));
        generalForm.add(remotePathLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- remotePathField ----
        remotePathField.setPreferredSize(new Dimension(240, 22));
        generalForm.add(remotePathField, new GridBagConstraints(1, 7, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- localPathLabel ----
        localPathLabel.setText(res.getString("Local_Path"));
        generalForm.add(localPathLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- localPathField ----
        localPathField.setPreferredSize(new Dimension(240, 22));
        generalForm.add(localPathField, new GridBagConstraints(1, 8, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- browseLocalButton ----
        browseLocalButton.setText("...");
        // Opens a directory-only chooser and stores the chosen directory as its canonical path.
        // Cancelling leaves the field alone; if the canonical path cannot be resolved the error is
        // logged and the field keeps its old text.
        browseLocalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileChooserDialog fileDialog = new FileChooserDialog(parentFrame);
                fileDialog.setMode(FileChooserDialog.DIRECTORIES_ONLY);
                int rc = fileDialog.showDialog(SiteSettingsPanel.this);
                if (rc == JFileChooser.APPROVE_OPTION) {
                    File file = fileDialog.getSelectedFile();
                    try {
                        localPathField.setText(file.getCanonicalPath());
                    } catch (IOException ex) {
                        log.error(ex);
                    }

                }

            }
        });

        generalForm.add(browseLocalButton, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                  new Insets(3, 3, 3, 3), 0, 0));

        //---- commentsLabel ----
        commentsLabel.setText(res.getString("Comments"));
        generalForm.add(commentsLabel, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- protocolCombo ----
        protocolCombo.setModel(new DefaultComboBoxModel(PROTOCOL_CHOICES));
        protocolCombo.setPreferredSize(new Dimension(260, 22));
        // Fires on user selection and on programmatic selection such as setSelectedIndex in
        // loadSite or in the wizard branches below. It first runs a wizard for entries 16 and up,
        // then adjusts port and host for the new protocol, resets every protocol-dependent control
        // to one baseline, and finally applies the per-protocol differences in the switch. The
        // reset is what restores, for example, the host row after leaving Azure.
        protocolCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // wizard entries
                if (protocolCombo.getSelectedIndex() >= 16) {
                    // Only iDisk, Walrus and DreamObjects reach this branch; the separator at
                    // index 15 skips it and falls through as code 16 to the default case of the
                    // switch.
                    if (protocolCombo.getSelectedItem() != null) {
                        String option = (String) protocolCombo.getSelectedItem();
                        CredentialsDialog credentialsDialog;
                        // On OK (result 0) the current form is first copied into a fresh default
                        // site through saveSite, so unrelated options carry over; then host,
                        // credentials, port and WebDAV protocol are overwritten and the site is
                        // loaded into the form. Example: user "u1" with HTTPS ticked gives name
                        // "u1 iDisk", port 443, protocol WEBDAV_HTTPS and remote path "/u1/" when
                        // the separator is "/".
                        if (option.equals("iDisk")) {
                            credentialsDialog = new CredentialsDialog(parentFrame, option);
                            credentialsDialog.hintLabel.setText(Messages.get(
                                    "User Name is your MobileMe member name without \"@me.com\""));
                            credentialsDialog.setVisible(true);
                            if (credentialsDialog.result == 0) {
                                SiteInfo newSite = SiteInfo.createDefault();
                                saveSite(newSite);
                                newSite.anonymous = false;
                                newSite.setName(credentialsDialog.getUser() + " iDisk");
                                ((RemoteHost) newSite).host = "idisk.me.com";
                                newSite.setUser(credentialsDialog.getUser());
                                newSite.setPassword(credentialsDialog.getPassword());
                                if (credentialsDialog.httpsCheck.isSelected()) {
                                    newSite.setPort(443);
                                    newSite.protocol = SiteInfo.WEBDAV_HTTPS;
                                } else {
                                    newSite.setPort(80);
                                    newSite.protocol = SiteInfo.WEBDAV;
                                }
                                newSite.remotePath = newSite.getSeparator() + credentialsDialog.getUser() +
                                              newSite.getSeparator();
                                // loadSite selects the new site's real protocol in this combo,
                                // which re-enters this listener with an ordinary index, so no
                                // wizard runs again; it also makes newSite the currentSite used by
                                // the overwrite-rules dialog.
                                loadSite(newSite);
                            } else {
                                // Cancelling falls back to index 6, the WebDAV over HTTPS entry,
                                // which fires this listener again for that protocol.
                                protocolCombo.setSelectedIndex(6);
                            }

                        } else if (option.equals("Walrus")) {
                            // Like iDisk, but the host is typed in the dialog; access key and
                            // secret go into user and password, logging, CloudFront, DevPay API
                            // and requester pays are switched off, and the virtual path
                            // "/services/Walrus" is set. HTTPS selects S3_HTTPS on port 443,
                            // otherwise S3 on port 80.
                            credentialsDialog = new CredentialsDialog(parentFrame, option);
                            credentialsDialog.setHostVisible(true);
                            credentialsDialog.setUserLabel(Messages.get("Access Key"));
                            credentialsDialog.setPasswordLabel(Messages.get("Secret"));
                            credentialsDialog.setVisible(true);
                            if (credentialsDialog.result == 0) {
                                SiteInfo newSite = SiteInfo.createDefault();
                                saveSite(newSite);
                                newSite.anonymous = false;
                                newSite.setName("Walrus");
                                ((RemoteHost) newSite).host = credentialsDialog.hostField.getText().trim();
                                newSite.setUser(credentialsDialog.getUser());
                                newSite.setPassword(credentialsDialog.getPassword());
                                newSite.logging = false;
                                newSite.cloudFront = false;
                                newSite.devPayApi = false;
                                newSite.requesterPays = false;
                                newSite.virtualPath = "/services/Walrus";
                                if (credentialsDialog.httpsCheck.isSelected()) {
                                    newSite.setPort(443);
                                    newSite.protocol = SiteInfo.S3_HTTPS;
                                } else {
                                    newSite.setPort(80);
                                    newSite.protocol = SiteInfo.S3;
                                }
                                loadSite(newSite);
                            } else {
                                // Cancelling returns to index 8, the S3 over HTTPS entry.
                                protocolCombo.setSelectedIndex(8);
                            }
                        } else if (option.equals("DreamObjects")) {
                            // Same S3 setup as Walrus but with a fixed host and no virtual path,
                            // so the dialog only asks for the key pair.
                            credentialsDialog = new CredentialsDialog(parentFrame, option);
                            credentialsDialog.setUserLabel(Messages.get("Access Key"));
                            credentialsDialog.setPasswordLabel(Messages.get("Secret"));
                            credentialsDialog.setVisible(true);
                            if (credentialsDialog.result == 0) {
                                SiteInfo newSite = SiteInfo.createDefault();
                                saveSite(newSite);
                                newSite.anonymous = false;
                                newSite.setName("DreamObjects");
                                ((RemoteHost) newSite).host = "objects.dreamhost.com";
                                newSite.setUser(credentialsDialog.getUser());
                                newSite.setPassword(credentialsDialog.getPassword());
                                newSite.logging = false;
                                newSite.cloudFront = false;
                                newSite.devPayApi = false;
                                newSite.requesterPays = false;
                                if (credentialsDialog.httpsCheck.isSelected()) {
                                    newSite.setPort(443);
                                    newSite.protocol = SiteInfo.S3_HTTPS;
                                } else {
                                    newSite.setPort(80);
                                    newSite.protocol = SiteInfo.S3;
                                }
                                loadSite(newSite);
                            } else {
                                protocolCombo.setSelectedIndex(8);
                            }
                        }
                    }

                }
                // The port text is parsed with 21 as the fallback; adjustPort decides from the
                // protocol code and that port whether another port should be shown, and only a
                // positive answer replaces the text.
                int port = ArgUtil.parseInt(portField.getText(), 21);
                int defaultPort = SiteInfo.adjustPort(protocolCombo.getSelectedIndex() + 1, port);
                if (defaultPort > 0) {
                    portField.setText(String.valueOf(defaultPort));
                }

                // adjust the host for the selected protocol
                String host = SiteInfo.adjustHost(protocolCombo.getSelectedIndex() + 1, hostField.getText().trim());
                // A null from adjustHost leaves the typed host as it is.
                if (host != null) {
                    hostField.setText(host);
                }
                // Baseline: host, port, proxy, anonymous and password rows visible and editable,
                // property row hidden, account caption reset, FTPS and SFTP options disabled and
                // every tab enabled. The switch below then changes only what differs for the
                // chosen protocol.
                hostLabel.setVisible(true);
                hostField.setVisible(true);
                hostField.setEditable(true);
                portLabel.setVisible(true);
                portField.setVisible(true);
                portField.setEditable(true);
                proxyLabel.setVisible(true);
                proxyCombo.setVisible(true);
                anonymousCheck.setVisible(true);
                passwordLabel.setVisible(true);
                passwordField.setVisible(true);
                propertyLabel.setVisible(false);
                propertyScroll.setVisible(false);
                accountLabel.setText(Messages.get("Account"));
                secureFileListCheck.setEnabled(false);
                secureFileTransfersCheck.setEnabled(false);
                sslFxpCheck.setEnabled(false);
                useCccCheck.setEnabled(false);

                privateKeyLabel.setEnabled(false);
                keyFileField.setEnabled(false);
                browseKeyButton.setEnabled(false);
                keyPassphraseLabel.setEnabled(false);
                keyPassphraseField.setEnabled(false);

                for(int i=0;i<tabbedPane.getTabCount();i++){
                    tabbedPane.setEnabledAt(i, true);
                }
                int protoIndex = protocolCombo.getSelectedIndex() + 1;
                // The help page defaults to the general entry and is replaced for the FTP and
                // FTPS, SFTP, WebDAV and S3 families; every other protocol keeps the default.
                String helpUrl=AppContext.HOME_PAGE+ "kb/entry/48/";
                switch(protoIndex){
                    case SiteInfo.FTP:
                    case SiteInfo.FTPS_IMPLICIT:
                    case SiteInfo.FTPS_SSL:
                    case SiteInfo.FTPS_TLS:
                        helpUrl=AppContext.HOME_PAGE+ "kb/entry/49/";
                        break;
                    case SiteInfo.SFTP:
                        helpUrl=AppContext.HOME_PAGE+ "kb/entry/50/";
                        break;
                    case SiteInfo.WEBDAV:
                    case SiteInfo.WEBDAV_HTTPS:
                        helpUrl=AppContext.HOME_PAGE+ "kb/entry/51/";
                        break;
                    case SiteInfo.S3:
                    case SiteInfo.S3_HTTPS:
                        helpUrl=AppContext.HOME_PAGE+ "kb/entry/38/";
                        break;
                    default:
                        break;
                }
                // The help listeners are only created at the end of the constructor, so these null
                // checks cover selection events that arrive before that.
                if(helpLink!=null){
                    helpLink.url = helpUrl;
                }
                if(helpLinkSecondary!=null){
                    helpLinkSecondary.url = helpUrl;
                }


                // Each case disables the tabs that do not apply, sets the credential captions and
                // shows or hides rows on the FTP tab. FTPS enables the secure FTPS options; SFTP
                // enables the private-key controls and hides connection mode, server type and PASV
                // substitution.
                switch (protoIndex) {
                    case SiteInfo.FTPS_IMPLICIT:
                    case SiteInfo.FTPS_SSL:
                    case SiteInfo.FTPS_TLS:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        userNameLabel.setText(Messages.get("User Name"));
                        passwordLabel.setText(Messages.get("Password"));
                        secureFileListCheck.setEnabled(true);
                        secureFileTransfersCheck.setEnabled(true);
                        sslFxpCheck.setEnabled(true);
                        useCccCheck.setEnabled(true);
                        connectionModeLabel.setVisible(true);
                        connectionModeCombo.setVisible(true);
                        serverTypeLabel.setVisible(true);
                        serverTypeCombo.setVisible(true);
                        endOfLineLabel.setVisible(true);
                        endOfLineCombo.setVisible(true);
                        serverEncodingLabel.setVisible(true);
                        serverEncodingCombo.setVisible(true);
                        resolveLinkCheck.setVisible(true);
                        sendListCheck.setVisible(true);
                        substitutePasvCheck.setVisible(true);
                        break;
                    case SiteInfo.SFTP:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        userNameLabel.setText(Messages.get("User Name"));
                        passwordLabel.setText(Messages.get("Password"));
                        privateKeyLabel.setEnabled(true);
                        keyFileField.setEnabled(true);
                        browseKeyButton.setEnabled(true);
                        keyPassphraseLabel.setEnabled(true);
                        keyPassphraseField.setEnabled(true);
                        connectionModeLabel.setVisible(false);
                        connectionModeCombo.setVisible(false);
                        serverTypeLabel.setVisible(false);
                        serverTypeCombo.setVisible(false);
                        endOfLineLabel.setVisible(true);
                        endOfLineCombo.setVisible(true);
                        serverEncodingLabel.setVisible(true);
                        serverEncodingCombo.setVisible(true);
                        resolveLinkCheck.setVisible(true);
                        sendListCheck.setVisible(true);
                        substitutePasvCheck.setVisible(false);
                        break;
                    // WebDAV renames the account caption to Domain and hides FTP-only rows except
                    // end-of-line, although the FTP tab itself is disabled.
                    case SiteInfo.WEBDAV:
                    case SiteInfo.WEBDAV_HTTPS:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        userNameLabel.setText(Messages.get("User Name"));
                        passwordLabel.setText(Messages.get("Password"));
                        accountLabel.setText(Messages.get("Domain"));
                        connectionModeLabel.setVisible(false);
                        connectionModeCombo.setVisible(false);
                        serverTypeLabel.setVisible(false);
                        serverTypeCombo.setVisible(false);

                        endOfLineLabel.setVisible(true);
                        endOfLineCombo.setVisible(true);

                        serverEncodingLabel.setVisible(false);
                        serverEncodingCombo.setVisible(false);
                        resolveLinkCheck.setVisible(false);
                        sendListCheck.setVisible(false);
                        substitutePasvCheck.setVisible(false);
                        break;
                    // S3 and GCS relabel the credentials as access key and secret and hide the
                    // anonymous tick; their extra options live on the S3 tab, which stays enabled.
                    case SiteInfo.S3:
                    case SiteInfo.S3_HTTPS:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        userNameLabel.setText(Messages.get("Access Key"));
                        passwordLabel.setText(Messages.get("Secret"));
                        anonymousCheck.setVisible(false);
                        break;
                    case SiteInfo.GCS:
                    case SiteInfo.GCS_HTTPS:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        anonymousCheck.setVisible(false);
                        userNameLabel.setText(Messages.get("Access Key"));
                        passwordLabel.setText(Messages.get("Secret"));
                        // For GCS over HTTPS the user caption also names the project number, and a
                        // user value holding a project id hides the password row, the same rule as
                        // in the user field's key listener.
                        if (protoIndex == SiteInfo.GCS_HTTPS) {
                            userNameLabel.setText(Messages.get("Project No.") + "/" +
                                                  Messages.get("Access Key"));
                        }
                        if (SiteInfo.parseProjectId(userField.getText().trim()) !=
                            null) {
                            passwordField.setVisible(false);
                            passwordLabel.setVisible(false);
                        } else {
                            passwordField.setVisible(true);
                            passwordLabel.setVisible(true);
                        }
                        break;
                    // Glacier disables the FTP, S3 and WebDAV tabs, leaving General, Actions,
                    // Security and Bookmarks usable.
                    case SiteInfo.GLACIER:
                    case SiteInfo.GLACIER_HTTPS:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        anonymousCheck.setVisible(false);
                        userNameLabel.setText(Messages.get("Access Key"));
                        passwordLabel.setText(Messages.get("Secret"));
                        break;
                    // Azure and Swift hide the host, port and proxy rows entirely and ask only for
                    // an account or user name plus a key; Swift also shows the property text area.
                    case SiteInfo.AZURE:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        hostLabel.setVisible(false);
                        hostField.setVisible(false);
                        portLabel.setVisible(false);
                        portField.setVisible(false);
                        proxyLabel.setVisible(false);
                        proxyCombo.setVisible(false);
                        anonymousCheck.setVisible(false);
                        userNameLabel.setText(Messages.get("Account Name"));
                        passwordLabel.setText(Messages.get("Access Key"));
                        break;
                    case SiteInfo.SWIFT:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_FTP, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        hostLabel.setVisible(false);
                        hostField.setVisible(false);
                        portLabel.setVisible(false);
                        portField.setVisible(false);
                        proxyLabel.setVisible(false);
                        proxyCombo.setVisible(false);
                        anonymousCheck.setVisible(false);
                        userNameLabel.setText(Messages.get("User Name"));
                        passwordLabel.setText(Messages.get("API Key"));
                        propertyLabel.setVisible(true);
                        propertyScroll.setVisible(true);
                        break;
                    // Covers plain FTP and the wizard separator (code 16): all FTP-tab rows
                    // visible, S3 and WebDAV tabs off.
                    default:
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_S3, false);
                        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_WEBDAV, false);
                        userNameLabel.setText(Messages.get("User Name"));
                        passwordLabel.setText(Messages.get("Password"));
                        connectionModeLabel.setVisible(true);
                        connectionModeCombo.setVisible(true);
                        serverTypeLabel.setVisible(true);
                        serverTypeCombo.setVisible(true);
                        endOfLineLabel.setVisible(true);
                        endOfLineCombo.setVisible(true);
                        serverEncodingLabel.setVisible(true);
                        serverEncodingCombo.setVisible(true);
                        resolveLinkCheck.setVisible(true);
                        sendListCheck.setVisible(true);
                        substitutePasvCheck.setVisible(true);
                        break;
                }

            }
        });
        generalForm.add(protocolCombo, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- proxyCombo ----
        proxyCombo.setModel(new DefaultComboBoxModel(proxyNames));
        proxyCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (proxyCombo.getSelectedIndex() == proxyCombo.getItemCount() - 1) { // "Add..." was selected
                    // On OK the new entry is appended to AppSettings.proxies, settings are saved,
                    // and the name is inserted just before the add item. Example: combo [global,
                    // none, p1, add] with a list of size 2 puts the new entry at list index 2 and
                    // combo index 3, keeping combo index = list index + 1. On cancel the selection
                    // stays on the add item, which saveSite stores as no proxy.
                    AppContext ctx = AppContext.getInstance();
                    AppSettings settings = AppSettings.getInstance();
                    ProxyEditDialog dialog = new ProxyEditDialog(ctx.mainFrame, true,
                            settings.proxies, null);
                    dialog.setVisible(true);
                    if (dialog.ok) {  // ok pressed
                        ProxyEntry entry = dialog.proxy;
                        settings = AppSettings.getInstance();
                        settings.proxies.add(entry);
                        AppSettings.getInstance().save();
                        proxyCombo.insertItemAt(entry.getName(), proxyCombo.getItemCount() - 1);
                        proxyCombo.setSelectedItem(entry.getName());
                    }
                }
            }
        });
        generalForm.add(proxyCombo, new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- proxyLabel ----
        proxyLabel.setText(res.getString("Proxy_Firewall"));
        generalForm.add(proxyLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //======== commentsScroll ========
        commentsScroll.setPreferredSize(new Dimension(162, 50));

        //---- commentsArea ----
        commentsArea.setColumns(20);
        commentsArea.setRows(2);
        commentsScroll.setViewportView(commentsArea);
        generalForm.add(commentsScroll, new GridBagConstraints(1, 10, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- cnameLabel ----
        cnameLabel.setText("CNAME");
        generalForm.add(cnameLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- cnameField ----
        cnameField.setPreferredSize(new Dimension(11, 22));
        generalForm.add(cnameField, new GridBagConstraints(1, 9, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- protocolLabel ----
        protocolLabel.setText(res.getString("Protocol"));
        generalForm.add(protocolLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- propertyLabel ----
        propertyLabel.setText("Property");
        // Row 5 holds the property editor, which the protocol listener hides except for Swift.
        generalForm.add(propertyLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

        //---- propertyArea ----
        propertyArea.setColumns(20);
        propertyArea.setRows(5);
        propertyScroll.setViewportView(propertyArea);

        generalForm.add(propertyScroll, new GridBagConstraints(1, 5, 3, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                   new Insets(3, 3, 3, 3), 0, 0));


        // The form sits at NORTH so it keeps its preferred height instead of stretching with the
        // tab.
        generalPanel.add(generalForm, BorderLayout.NORTH);

        tabbedPane.addTab(res.getString("General"), generalPanel);

        //======== actionsPanel ========
        actionsPanel.setLayout(new BorderLayout());

        //======== actionTogglesPanel ========
        actionTogglesPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Toggles")));
        actionTogglesPanel.setLayout(new GridBagLayout());

        //---- dataCompressionCheck ----
        dataCompressionCheck.setText(res.getString("Data_Compression"));
        dataCompressionCheck.setMargin(new Insets(0, 0, 0, 0));
        dataCompressionCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        actionTogglesPanel.add(dataCompressionCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- cacheDirectoriesCheck ----
        cacheDirectoriesCheck.setSelected(true);
        cacheDirectoriesCheck.setText(res.getString("Cache_Directories"));
        cacheDirectoriesCheck.setMargin(new Insets(0, 0, 0, 0));
        actionTogglesPanel.add(cacheDirectoriesCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- sendAntiIdleCheck ----
        sendAntiIdleCheck.setSelected(true);
        sendAntiIdleCheck.setText(res.getString("Send_Anti_Idle"));
        sendAntiIdleCheck.setMargin(new Insets(0, 0, 0, 0));
        actionTogglesPanel.add(sendAntiIdleCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        actionsPanel.add(actionTogglesPanel, BorderLayout.NORTH);

        //======== actionsContent ========
        actionsContent.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        actionsContent.setLayout(new BorderLayout());

        //======== caseRetryPanel ========
        caseRetryPanel.setLayout(new BorderLayout());

        //======== caseConversionPanel ========
        caseConversionPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Name_Case_Conversion")));
        caseConversionPanel.setLayout(new GridBagLayout());

        //---- uploadLabel ----
        uploadLabel.setText(res.getString("Upload"));
        // RELATIVE on both axes places this first component of the panel at column 0, row 0,
        // beside the upload combo.
        caseConversionPanel.add(uploadLabel, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- uploadCaseCombo ----
        uploadCaseCombo.setModel(new DefaultComboBoxModel(UPLOAD_CASE_CHOICES));
        // The selected index is what saveSite stores as uploadCase; index 0 is the global-setting
        // choice and the valid range is 0 to 4.
        caseConversionPanel.add(uploadCaseCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- downloadLabel ----
        downloadLabel.setText(res.getString("Download"));
        caseConversionPanel.add(downloadLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- downloadCaseCombo ----
        downloadCaseCombo.setModel(new DefaultComboBoxModel(DOWNLOAD_CASE_CHOICES));
        caseConversionPanel.add(downloadCaseCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        // Case conversion sits left of the retry options, and the pair goes below the options
        // panel.
        caseRetryPanel.add(caseConversionPanel, BorderLayout.WEST);

        //======== retryPanel ========
        retryPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Retry_Options")));
        retryPanel.setLayout(new GridBagLayout());

        //---- retryDelaysLabel ----
        retryDelaysLabel.setText(res.getString("Retry_Delays"));
        retryPanel.add(retryDelaysLabel, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- retryDelayField ----
        retryDelayField.setPreferredSize(new Dimension(50, 22));
        retryPanel.add(retryDelayField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- retryCountLabel ----
        retryCountLabel.setText(res.getString("Retry_Count"));
        retryPanel.add(retryCountLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- retryCountField ----
        retryCountField.setPreferredSize(new Dimension(50, 22));
        retryPanel.add(retryCountField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        caseRetryPanel.add(retryPanel, BorderLayout.CENTER);

        actionsContent.add(caseRetryPanel, BorderLayout.SOUTH);

        //======== optionsPanel ========
        optionsPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Options")));
        optionsPanel.setLayout(new GridBagLayout());

        //---- timeZoneLabel ----
        timeZoneLabel.setText(res.getString("Server_Time_Zone_Offset"));
        optionsPanel.add(timeZoneLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- timeZoneHoursSpinner ----
        timeZoneHoursSpinner.setPreferredSize(new Dimension(50, 22));
        optionsPanel.add(timeZoneHoursSpinner, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- hoursLabel ----
        hoursLabel.setText(res.getString("Hours"));
        optionsPanel.add(hoursLabel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- timeZoneMinutesSpinner ----
        timeZoneMinutesSpinner.setPreferredSize(new Dimension(50, 22));
        optionsPanel.add(timeZoneMinutesSpinner, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- minutesLabel ----
        minutesLabel.setText(res.getString("Minutes"));
        optionsPanel.add(minutesLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- defaultPermissionLabel ----
        defaultPermissionLabel.setText(res.getString("Default_Permission"));
        optionsPanel.add(defaultPermissionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- permissionInheritanceCombo ----
        permissionInheritanceCombo.setModel(new DefaultComboBoxModel(PERMISSION_INHERITANCE_CHOICES));
        permissionInheritanceCombo.setPreferredSize(new Dimension(122, 22));
        // The default-permission button follows the selection: enabled for index 4, or for index 0
        // when the global AppSettings.permissionInheritance is also 4. && binds tighter than ||,
        // so the test reads (index 0 and global 4) or index 4. Example: index 0 with a global
        // value of 2 disables the button.
        permissionInheritanceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // "Default Permission", directly or through the global setting
                if (permissionInheritanceCombo.getSelectedIndex() == 0 &&
                    AppSettings.getInstance().permissionInheritance == 4 ||
                    permissionInheritanceCombo.getSelectedIndex() == 4) {
                    defaultPermissionButton.setEnabled(true);
                } else {
                    defaultPermissionButton.setEnabled(false);
                }
            }
        });
        optionsPanel.add(permissionInheritanceCombo, new GridBagConstraints(1, 1, 4, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- maxLoginsCombo ----
        maxLoginsCombo.setEditable(true);
        maxLoginsCombo.setModel(new DefaultComboBoxModel(MAX_LOGINS_CHOICES));
        optionsPanel.add(maxLoginsCombo, new GridBagConstraints(1, 2, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- maxLoginsLabel ----
        maxLoginsLabel.setText(res.getString("Max_Logins"));
        optionsPanel.add(maxLoginsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- defaultPermissionButton ----
        defaultPermissionButton.setText("...");
        // Opens the permission dialog on the working fileAttributes, or on the protocol's defaults
        // when none are set; if neither exists nothing opens. Only a confirmed dialog replaces
        // fileAttributes, which saveSite later stores in the site.
        defaultPermissionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileAttributes attributes = fileAttributes;
                if (attributes == null) {
                    attributes = SiteInfo.defaultFileAttributes(protocolCombo.getSelectedIndex() + 1);
                }
                if (attributes != null) {
                    PermissionDialog dialog = new PermissionDialog(parentFrame, attributes, false);
                    dialog.extraOptions.setVisible(false);
                    dialog.setVisible(true);
                    if (dialog.confirmed) {
                        fileAttributes = dialog.getFileAttributes();
                    }
                }
            }
        });
        optionsPanel.add(defaultPermissionButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- siteOverwriteRulesButton ----
        siteOverwriteRulesButton.setText(Messages.get("Site Overwrite Rules") + " ...");
        // A new dialog is built for currentSite on every click and kept in overwriteDialog, so
        // saveSite and isModified can read its changed flag; loadSite clears it so rules from a
        // previously shown site are never applied.
        siteOverwriteRulesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                overwriteDialog = new SiteOverwriteRulesDialog(parentFrame, true, currentSite);
                CsvParser.center(parentFrame, overwriteDialog);
                overwriteDialog.setVisible(true);
            }
        });

        optionsPanel.add(siteOverwriteRulesButton, new GridBagConstraints(2, 0, 4, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- siteOverwriteLabel ----
        siteOverwriteLabel.setText(res.getString("Site_Overwrite_Rules"));
        optionsPanel.add(siteOverwriteLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- useSkiplistLabel ----
        useSkiplistLabel.setText(res.getString("Use_Skiplist"));
        optionsPanel.add(useSkiplistLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- useSkiplistCombo ----
        useSkiplistCombo.setModel(new DefaultComboBoxModel(YES_NO_USE_GLOBAL_SETTINGS));
        optionsPanel.add(useSkiplistCombo, new GridBagConstraints(1, 3, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        multipartCombo.setModel(new DefaultComboBoxModel(YES_NO_USE_GLOBAL_SETTINGS));
        // A gridwidth of -1 equals GridBagConstraints.RELATIVE, so the combo spans up to the
        // next-to-last cell of its row.
        optionsPanel.add(multipartCombo, new GridBagConstraints(1, 4, -1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                   new Insets(3, 3, 3, 3), 0, 0));

        multipartLabel.setText(res.getString("Multipart_Download"));
        optionsPanel.add(multipartLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0,
                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                    new Insets(3, 3, 3, 3), 0, 0));

        // Options fill the centre, with toggles above and the case and retry panels below.
        actionsContent.add(optionsPanel, BorderLayout.CENTER);

        actionsPanel.add(actionsContent, BorderLayout.CENTER);

        tabbedPane.addTab(res.getString("Actions"), actionsPanel);

        //======== securityPanel ========
        securityPanel.setLayout(new BorderLayout());

        //======== ftpsPanel ========
        ftpsPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Secure_Options_for_FTPS")));
        ftpsPanel.setLayout(new GridBagLayout());

        //---- secureFileListCheck ----
        secureFileListCheck.setText(res.getString("Secure_File_List"));
        // The FTPS options start disabled; the protocol listener and loadSite enable them only for
        // the three FTPS protocols.
        secureFileListCheck.setEnabled(false);
        secureFileListCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpsPanel.add(secureFileListCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- secureFileTransfersCheck ----
        secureFileTransfersCheck.setText(res.getString("Secure_File_Transfers"));
        secureFileTransfersCheck.setEnabled(false);
        secureFileTransfersCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpsPanel.add(secureFileTransfersCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- sslFxpCheck ----
        sslFxpCheck.setText(res.getString("SSL_FXP"));
        sslFxpCheck.setEnabled(false);
        sslFxpCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpsPanel.add(sslFxpCheck, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- useCccCheck ----
        useCccCheck.setText(res.getString("Use_Clear_Command_Channel_(CCC)_after_Login"));
        useCccCheck.setEnabled(false);
        ftpsPanel.add(useCccCheck, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        securityPanel.add(ftpsPanel, BorderLayout.NORTH);

        //======== sftpPanel ========
        sftpPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Secure_Options_for_SFTP")));
        sftpPanel.setLayout(new GridBagLayout());

        //---- privateKeyLabel ----
        privateKeyLabel.setText(res.getString("Private_Key_File"));
        // Label, key field and browse button all use RELATIVE on both axes, so each is placed
        // right after the previous one in row 0.
        sftpPanel.add(privateKeyLabel, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- keyFileField ----
        keyFileField.setColumns(15);
        sftpPanel.add(keyFileField, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- browseKeyButton ----
        browseKeyButton.setText("...");
        // File-only chooser; the chosen key file is stored as its canonical path, and a failure to
        // resolve that path is logged without touching the field.
        browseKeyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileChooserDialog fileDialog = new FileChooserDialog(parentFrame);
                fileDialog.setMode(FileChooserDialog.FILES_ONLY);
                int rc = fileDialog.showDialog(SiteSettingsPanel.this);
                if (rc == JFileChooser.APPROVE_OPTION) {
                    File file = fileDialog.getSelectedFile();
                    try {
                        keyFileField.setText(file.getCanonicalPath());
                    } catch (IOException ex) {
                        log.error(ex);
                    }

                }

            }
        });

        sftpPanel.add(browseKeyButton, new GridBagConstraints(GridBagConstraints.RELATIVE,
                                                 GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                 new Insets(3, 3, 3, 3), 0, 0));

        //---- keyPassphraseLabel ----
        keyPassphraseLabel.setText(res.getString("Private_Key_Passphrase"));
        sftpPanel.add(keyPassphraseLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- keyPassphraseField ----
        keyPassphraseField.setColumns(15);
        sftpPanel.add(keyPassphraseField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        securityPanel.add(sftpPanel, BorderLayout.SOUTH);

        //======== encryptionPanel ========
        encryptionPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Local_Encryption_for_File_Transfer")));
        encryptionPanel.setLayout(new GridBagLayout());

        //---- enableEncryptionCheck ----
        enableEncryptionCheck.setText(res.getString("Enable_encryption"));
        // Toggling encryption enables or disables the password field and the verify button.
        enableEncryptionCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEncryptionControls();
            }
        });
        encryptionPanel.add(enableEncryptionCheck, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- algorithmCombo ----
        algorithmCombo.setModel(new DefaultComboBoxModel(new String[] {
                "AES 256"
        }));
        // A single algorithm is offered and the combo stays disabled; saveSite never reads it.
        algorithmCombo.setEnabled(false);
        encryptionPanel.add(algorithmCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- algorithmLabel ----
        algorithmLabel.setText(res.getString("Algorithm"));
        encryptionPanel.add(algorithmLabel,
                            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(3, 3, 3, 3), 0, 0));

        //---- encryptionPasswordLabel ----
        encryptionPasswordLabel.setText(res.getString("Encryption_password"));
        encryptionPanel.add(encryptionPasswordLabel,
                            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(3, 3, 3, 3), 0, 0));

        //---- encryptionPasswordField ----
        encryptionPasswordField.setColumns(12);
        encryptionPanel.add(encryptionPasswordField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- verifyPasswordButton ----
        verifyPasswordButton.setText(res.getString("Verify"));
        // Asks for the password a second time in a plain message dialog and compares it with the
        // encryption password field. The comparison runs however the dialog is closed, so closing
        // it with an empty entry reports a mismatch unless the encryption password is empty too.
        verifyPasswordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 JPasswordField passwordField = new JPasswordField();
                 JComponent items[]= new JComponent[]{new JLabel(Messages.get("Input Password")),
                                                                      passwordField};

                 JOptionPane.
                    showMessageDialog(parentFrame, items,
                                      Messages.get("Verify"),
                                      JOptionPane.PLAIN_MESSAGE);

                 String oriPassword = new String(encryptionPasswordField.getPassword());
                 String newPassword = new String(passwordField.getPassword());

                 if (oriPassword.equals(newPassword)){
                      JOptionPane.showMessageDialog(parentFrame, Messages.get(
                            "Passwords match"));
                 }else{
                      JOptionPane.showMessageDialog(parentFrame, Messages.get(
                            "Passwords not match"));
                 }

            }
        });
        encryptionPanel.add(verifyPasswordButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        securityPanel.add(encryptionPanel, BorderLayout.CENTER);

        tabbedPane.addTab(res.getString("Security"), securityPanel);

        //======== ftpPanel ========
        ftpPanel.setLayout(new BorderLayout());

        //======== ftpForm ========
        ftpForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ftpForm.setLayout(new GridBagLayout());

        //---- serverTypeLabel ----
        serverTypeLabel.setText(res.getString("Server_Type"));
        ftpForm.add(serverTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- serverTypeCombo ----
        serverTypeCombo.setModel(new DefaultComboBoxModel(SERVER_TYPE_CHOICES));
        serverTypeCombo.setPreferredSize(new Dimension(130, 22));
        ftpForm.add(serverTypeCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- connectionModeLabel ----
        connectionModeLabel.setText(res.getString("Connection_Mode"));
        ftpForm.add(connectionModeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- connectionModeCombo ----
        connectionModeCombo.setModel(new DefaultComboBoxModel(CONNECTION_MODE_CHOICES));
        connectionModeCombo.setPreferredSize(new Dimension(130, 22));
        ftpForm.add(connectionModeCombo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- transferModeLabel ----
        transferModeLabel.setText(res.getString("Transfer_Mode"));
        ftpForm.add(transferModeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- transferModeCombo ----
        transferModeCombo.setModel(new DefaultComboBoxModel(TRANSFER_MODE_CHOICES));
        transferModeCombo.setPreferredSize(new Dimension(130, 22));
        ftpForm.add(transferModeCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- serverEncodingLabel ----
        serverEncodingLabel.setText(res.getString("Server_Encoding"));
        ftpForm.add(serverEncodingLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- serverEncodingCombo ----
        serverEncodingCombo.setModel(new DefaultComboBoxModel(charsetNames));
        serverEncodingCombo.setPreferredSize(new Dimension(130, 22));
        ftpForm.add(serverEncodingCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 2, 3, 2), 0, 0));

        //---- endOfLineLabel ----
        endOfLineLabel.setText(res.getString("Server_End-of-Line"));
        ftpForm.add(endOfLineLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- endOfLineCombo ----
        endOfLineCombo.setModel(new DefaultComboBoxModel(END_OF_LINE_CHOICES));
        ftpForm.add(endOfLineCombo, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 2, 3, 2), 0, 0));

        ftpPanel.add(ftpForm, BorderLayout.NORTH);

        //======== ftpCommandsPanel ========
        ftpCommandsPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Protocol_Options")));
        ftpCommandsPanel.setLayout(new GridBagLayout());

        //---- commandsLabel ----
        commandsLabel.setText(res.getString("Commands_after_login"));
        // The account row comes first and the commands after login area second; both are disabled
        // in the non-professional edition.
        ftpCommandsPanel.add(commandsLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

        //======== commandsScroll ========

        //---- commandsArea ----
        commandsArea.setColumns(20);
        commandsArea.setRows(2);
        commandsScroll.setViewportView(commandsArea);
        ftpCommandsPanel.add(commandsScroll, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                 GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                 new Insets(3, 3, 3, 3), 0, 0));

        //---- accountLabel ----
        accountLabel.setText(res.getString("Account"));
        ftpCommandsPanel.add(accountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- accountField ----
        accountField.setPreferredSize(new Dimension(11, 22));
        ftpCommandsPanel.add(accountField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        ftpPanel.add(ftpCommandsPanel, BorderLayout.SOUTH);

        //======== ftpTogglesPanel ========
        ftpTogglesPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Toggles")));
        ftpTogglesPanel.setLayout(new GridBagLayout());

        //---- keepDateCheck ----
        keepDateCheck.setText(res.getString("Keep_date"));
        ftpTogglesPanel.add(keepDateCheck, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- substitutePasvCheck ----
        substitutePasvCheck.setText(res.getString("Substitute_PASV_IP_with_Server_IP"));
        substitutePasvCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpTogglesPanel.add(substitutePasvCheck, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- resolveLinkCheck ----
        resolveLinkCheck.setText(res.getString("Attemp_to_Resolve_Link_Files"));
        resolveLinkCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpTogglesPanel.add(resolveLinkCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- sendListCheck ----
        sendListCheck.setSelected(true);
        sendListCheck.setText(res.getString("Send_LIST_al"));
        sendListCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpTogglesPanel.add(sendListCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- useRelativePathCheck ----
        useRelativePathCheck.setText(res.getString("Use_Relative_Path"));
        useRelativePathCheck.setMargin(new Insets(0, 0, 0, 0));
        ftpTogglesPanel.add(useRelativePathCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        ftpPanel.add(ftpTogglesPanel, BorderLayout.CENTER);

        tabbedPane.addTab("FTP", ftpPanel);

        //======== webdavPanel ========
        webdavPanel.setLayout(new BorderLayout());

        //======== webdavForm ========
        webdavForm.setLayout(new GridBagLayout());

        //---- send100ContinueCheck ----
        send100ContinueCheck.setSelected(true);
        send100ContinueCheck.setText(res.getString("Send_100-Continue_HTTP_Header"));
        webdavForm.add(send100ContinueCheck, new GridBagConstraints(GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        webdavPanel.add(webdavForm, BorderLayout.CENTER);

        tabbedPane.addTab("WebDAV", webdavPanel);

        //======== s3Panel ========
        s3Panel.setLayout(new BorderLayout());

        //---- apiSetLabel ----
        apiSetLabel.setText(res.getString("API_Set"));
        apiPanel.add(apiSetLabel);

        //---- apiButton ----
        apiButton.setText("...");
        // The API dialog was created in the constructor and filled by loadSite or the host
        // listener; saveSite copies its checkboxes and virtual path into the site only when the
        // dialog's isModified reports a difference.
        apiButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               apiSetDialog.setVisible(true);
            }
        });
        apiPanel.add(apiButton);

        s3Panel.add(apiPanel, BorderLayout.PAGE_START);

        // =================
        // ==== DevPay ====
        // =================
        devPayPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("DevPay")));
        devPayPanel.setLayout(new GridBagLayout());

        //---- useDevPayCheck ----
        useDevPayCheck.setText(res.getString("Use_DevPay"));
        useDevPayCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The token fields stay visible but turn read-only while DevPay is unticked.
                devPayTokenField.setEditable(useDevPayCheck.isSelected());
                productTokenField.setEditable(useDevPayCheck.isSelected());
            }
        });
        devPayPanel.add(useDevPayCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(6, 3, 3, 3), 0, 0));

        //---- devPayUserLabel ----
        devPayUserLabel.setText(res.getString("DevPay_User_Token"));
        devPayPanel.add(devPayUserLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- devPayProductLabel ----
        devPayProductLabel.setText(res.getString("DevPay_Product_Token"));
        devPayPanel.add(devPayProductLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(3, 3, 6, 3), 0, 0));

        //---- devPayTokenField ----
        devPayTokenField.setPreferredSize(new Dimension(100, 22));
        devPayPanel.add(devPayTokenField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- productTokenField ----
        productTokenField.setPreferredSize(new Dimension(100, 22));
        devPayPanel.add(productTokenField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 6, 3), 0, 0));

        s3Panel.add(devPayPanel, BorderLayout.CENTER);

        // ================
        // ==== Toggle ====
        // ================
        s3TogglesPanel.setBorder(BorderFactory.createTitledBorder(
                res.getString("Toggles")));
        s3TogglesPanel.setLayout(new GridBagLayout());

        //---- reducedRedundancyCheck ----
        reducedRedundancyCheck.setText(res.getString("Reduced_Redundancy_Storage"));
        s3TogglesPanel.add(reducedRedundancyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- useDefaultMetadataCheck ----
        useDefaultMetadataCheck.setText(res.getString("Use_default_metadata"));
        s3TogglesPanel.add(useDefaultMetadataCheck, new GridBagConstraints(0, 3, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- metadataButton ----
        metadataButton.setLabel("...");
        // Opens BookmarkDialog on the working metadata map with header editing on and its option
        // panel hidden. On OK the working map is cleared and refilled from the editor's added
        // headers, so removed entries disappear; the site sees the result only when saveSite
        // copies the map.
        metadataButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BookmarkDialog dialog =
                new BookmarkDialog(parentFrame, metadata, new HashMap());
                dialog.editor.headersEditable = true;
                dialog.optionPanel.setVisible(false);
                dialog.setVisible(true);
                if (dialog.ok) {
                    metadata.clear();
                    metadata.putAll(dialog.editor.addedHeaders);
                 }
            }
        });
        s3TogglesPanel.add(metadataButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- enableSseCheck ----
        enableSseCheck.setText(res.getString("Enable_server_side_encription"));
        s3TogglesPanel.add(enableSseCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //---- requesterPayCheck ----
        requesterPayCheck.setText(res.getString("Requester_Pay"));
        s3TogglesPanel.add(requesterPayCheck, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        s3Panel.add(s3TogglesPanel, BorderLayout.SOUTH);

        tabbedPane.addTab("S3", s3Panel);

        //======== bookmarksPanel ========
        bookmarksPanel.setLayout(new BorderLayout());

        //======== bookmarkScroll ========
        bookmarkScroll.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        //---- bookmarkList ----
        bookmarkList.setModel(new DefaultListModel());
        bookmarkScroll.setViewportView(bookmarkList);

        bookmarksPanel.add(bookmarkScroll, BorderLayout.CENTER);

        //======== bookmarkButtonPanel ========

        //---- newButton ----
        newButton.setText(res.getString("New"));
        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // showInputDialog returns null on cancel, so nothing is added; OK with an empty
                // entry still adds an empty string.
                String bmark = JOptionPane.showInputDialog(SiteSettingsPanel.this,
                        "Please input the bookmark", "Bookmark manager",
                        JOptionPane.QUESTION_MESSAGE);
                if (bmark != null) {
                    ((DefaultListModel)bookmarkList.getModel()).addElement(bmark);
                }
            }
        });
        bookmarkButtonPanel.add(newButton);

        //---- editButton ----
        editButton.setText(res.getString("Edit"));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Acts only with a selection; the edited text replaces the entry in place and a
                // cancel leaves it unchanged.
                if (bookmarkList.getSelectedIndex() >= 0) {
                    String newBmark = JOptionPane.showInputDialog("Edit Bookmark",
                            bookmarkList.getModel().getElementAt(bookmarkList.getSelectedIndex()));
                    if (newBmark != null) {
                        ((DefaultListModel) bookmarkList.getModel()).setElementAt(newBmark,
                                bookmarkList.getSelectedIndex());
                    }
                }
            }
        });
        bookmarkButtonPanel.add(editButton);

        //---- deleteButton ----
        deleteButton.setText(res.getString("Delete"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (bookmarkList.getSelectedIndex() >= 0) {
                    // Deletion needs both a selection and a Yes in the confirm dialog.
                    int result = JOptionPane.showConfirmDialog(SiteSettingsPanel.this,
                        "Are you sure to delete the bookmark?", "Bookmark manager", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                    if (result == JOptionPane.YES_OPTION) {
                        ((DefaultListModel) bookmarkList.getModel()).remove(
                                bookmarkList.getSelectedIndex());
                    }
                }
            }
        });
        bookmarkButtonPanel.add(deleteButton);

        bookmarksPanel.add(bookmarkButtonPanel, BorderLayout.NORTH);

        tabbedPane.addTab(res.getString("Bookmarks"), bookmarksPanel);

        // PAGE_START keeps the tabs at their preferred height; setSiteSelected swaps a placeholder
        // label into CENTER when no site is chosen.
        add(tabbedPane, BorderLayout.PAGE_START);
    }

    /**
     * Enables the password field and the verify button from the encryption tick; loadSite calls
     * this directly because setSelected on a check box fires no action event.
     */
    private void updateEncryptionControls() {
        encryptionPasswordField.setEnabled(enableEncryptionCheck.isSelected());
        verifyPasswordButton.setEnabled(enableEncryptionCheck.isSelected());
    }

    /**
     * Copies every site value into the controls and resets the per-site working state:
     * currentSite, overwriteDialog, metadata, fileAttributes and the bookmark list. Any exception
     * is logged and ends the load, so controls after the failing step keep the previous site's
     * values.
     */
    public final void loadSite(SiteInfo site) {
        try {
            currentSite = site;
            // Dropping the dialog keeps saveSite from applying rules edited for the previously
            // shown site.
            overwriteDialog = null;

            apiSetDialog.loadConfig(site);
            nameField.setText(site.getName());
            hostField.setText(site.getHost());
            // lastHost matches the field, so the host listener does not reparse the loaded host on
            // the next small edit.
            lastHost = site.getHost();
            if (site.anonymous) {
                anonymousCheck.setSelected(true);
            } else {
                anonymousCheck.setSelected(false);
            }
            userField.setText(site.getUser());
            passwordField.setText(site.getPassword());
            // A port of zero or less is shown as an empty field.
            portField.setText(site.getPort() > 0 ? Integer.toString(site.getPort()) : "");
            // Codes 1 to 15 map to combo index code - 1; anything else selects the first entry,
            // FTP. Selecting fires the protocol listener, which may rewrite the port and host set
            // above, so those two must be loaded before this step.
            if (site.protocol > 0 &&
                site.protocol < 16) {
                protocolCombo.setSelectedIndex(site.protocol - 1);
            } else {
                protocolCombo.setSelectedIndex(0);
            }
            // Applies the FTPS enabling for the stored protocol code; a code outside the protocol
            // list takes the default branch and the options stay disabled.
            switch (site.protocol) {
            case SiteInfo.FTPS_IMPLICIT:
            case SiteInfo.FTPS_SSL:
            case SiteInfo.FTPS_TLS:
                secureFileListCheck.setEnabled(true);
                secureFileTransfersCheck.setEnabled(true);
                sslFxpCheck.setEnabled(true);
                useCccCheck.setEnabled(true);
                break;
            default:
                secureFileListCheck.setEnabled(false);
                secureFileTransfersCheck.setEnabled(false);
                sslFxpCheck.setEnabled(false);
                useCccCheck.setEnabled(false);
            }
            commentsArea.setText(site.comments);
            propertyArea.setText(site.properties);
            remotePathField.setText(site.remotePath);
            localPathField.setText(site.localPath);
            cnameField.setText(site.cname);
            // Retry values of zero or less show as blank; isModified treats a blank field as
            // matching the stored -1.
            retryDelayField.setText(site.retryDelay > 0 ? Integer.toString(site.retryDelay) : "");
            retryCountField.setText(site.retryCount > 0 ? Integer.toString(site.retryCount) : "");
            // The spinners hold Integer values, which saveSite and isModified cast back to int.
            timeZoneHoursSpinner.setValue(new Integer(site.timeZoneHours));
            timeZoneMinutesSpinner.setValue(new Integer(site.timeZoneMinutes));
            keepDateCheck.setSelected(site.keepDate);

            // The working copy is a clone, so changes in the permission dialog stay off the site
            // until saveSite stores the copy, and isModified can compare the two with equals.
            if(site.getFileAttributes()==null){
                fileAttributes = null;
            }else{
                fileAttributes = (site.getFileAttributes() instanceof OverwriteRule) ?
                                 (FileAttributes) site.getFileAttributes().clone() :
                                 (FileAttributes) site.getFileAttributes().clone();
            }
            // Valid case indices are 0 to 4, one per entry of the case choice arrays; an
            // out-of-range value, say 7, is reset to 0 on the site itself and logged.
            if (site.downloadCase < 0 || site.downloadCase > 4) {
                site.downloadCase = 0;
                downloadCaseCombo.setSelectedIndex(site.downloadCase);
                log.warn("Dowmload Case conversion option wrong.");
            } else {
                downloadCaseCombo.setSelectedIndex(site.downloadCase);
            }
            if (site.uploadCase < 0 || site.uploadCase > 4) {
                site.uploadCase = 0;
                uploadCaseCombo.setSelectedIndex(site.uploadCase);
                log.warn("Upload Case conversion option wrong.");
            } else {
                uploadCaseCombo.setSelectedIndex(site.uploadCase);
            }
            accountField.setText(site.account);
            commandsArea.setText(site.commands);

            send100ContinueCheck.setSelected(site.send100Continue);
            useDevPayCheck.setSelected(site.useDevPay);
            devPayTokenField.setText(site.devPayUserToken);
            productTokenField.setText(site.devPayProductToken);
            useDefaultMetadataCheck.setSelected(site.isUseDefaultMetadata());
            // The working map is refilled instead of replaced, so the metadata button's listener
            // keeps working on the same map object.
            metadata.clear();
            metadata.putAll(site.metadata);
            reducedRedundancyCheck.setSelected(site.isReducedRedundancy());
            enableSseCheck.setSelected(site.serverSideEncryption);
            requesterPayCheck.setSelected(site.requesterPays);
            secureFileTransfersCheck.setSelected(site.secureTransfers);
            secureFileListCheck.setSelected(site.secureList);
            sslFxpCheck.setSelected(site.isSslFxp());
            useCccCheck.setSelected(site.useCcc);
            keyFileField.setText(site.privateKeyFile);
            keyPassphraseField.setText(site.getKeyPassphrase());
            enableEncryptionCheck.setSelected(site.isEncryptionEnabled());
            updateEncryptionControls();
            encryptionPasswordField.setText(site.getEncryptionPassword());

            // A null or "AUTO" server type selects index 0; any other type is selected by its
            // text, and a text missing from SERVER_TYPE_CHOICES leaves the current selection since
            // the combo is not editable.
            if (site.serverType != null &&!site.serverType.equals("AUTO")) {
                serverTypeCombo.setSelectedItem(site.serverType);
            } else {
                serverTypeCombo.setSelectedIndex(0);
            }
            // An empty encoding means the global setting at index 0.
            if (site.getServerEncoding().equals("")) {
                serverEncodingCombo.setSelectedIndex(0);
            } else {
                serverEncodingCombo.setSelectedItem(site.getServerEncoding());
            }

            // These stored indices are used as they are; one beyond the combo's items makes
            // setSelectedIndex throw IllegalArgumentException, which the outer catch logs.
            useSkiplistCombo.setSelectedIndex(site.useSkiplist);
            multipartCombo.setSelectedIndex(site.multipartDownload);
            // set permission inheritance
            permissionInheritanceCombo.setSelectedIndex(site.permissionInheritance);

            endOfLineCombo.setSelectedIndex(site.endOfLine);
            // Connection mode has three choices (0 to 2) and transfer mode four (0 to 3); an
            // out-of-range value is reset to 0 on the site and logged.
            if (site.connectionMode <= 2 && site.connectionMode >= 0) {
                connectionModeCombo.setSelectedIndex(site.connectionMode);
            } else {
                connectionModeCombo.setSelectedIndex(0);
                site.connectionMode = 0;
                log.warn("Connection mode not know!");

            }

            if (site.transferMode <= 3 && site.transferMode >= 0) {
                transferModeCombo.setSelectedIndex(site.transferMode);
            } else {
                transferModeCombo.setSelectedIndex(0);
                site.transferMode = 0;
                log.warn("Transfer mode not know!");
            }

            // proxy
            proxyCombo.setSelectedIndex(0);
            // Finds the site's proxy by name in the global list and selects combo index list index
            // + 1, e.g. a match at list entry 2 selects index 3. If nothing matches, the loop ends
            // with i equal to the list size and a message is shown; with an empty list i stays 0
            // and no message appears. Without a proxy name the combo stays on index 0, the global
            // setting.
            if (site.proxyName != null && !site.proxyName.equals("")) {
                List proxies = AppSettings.getInstance().proxies;
                int i = 0;
                for (; i < proxies.size(); i++) {
                    ProxyEntry entry = (ProxyEntry) proxies.get(i);
                    if (site.proxyName.equals(entry.getName())) {
                        proxyCombo.setSelectedIndex(i + 1);
                        break;
                    }
                }
                // show an error when the proxy is not in the proxy list
                if(i>0 && i>=proxies.size()) {
                    JOptionPane.showMessageDialog(AppContext.getInstance().mainFrame,
                    Messages.get("Proxy not found"));
                }
            }

            sendAntiIdleCheck.setSelected(site.sendAntiIdle);
            cacheDirectoriesCheck.setSelected(site.isCacheDirectories());
            substitutePasvCheck.setSelected(site.substitutePasvIp);
            resolveLinkCheck.setSelected(site.resolveLinks);
            dataCompressionCheck.setSelected(site.isDataCompression());
            sendListCheck.setSelected(site.sendListAl);

            // When the global setting turns off LIST -al, the box is disabled while still showing
            // the site's value.
            if (!AppSettings.getInstance().sendListAlEnabled) {
                sendListCheck.setEnabled(false);
            }
            useRelativePathCheck.setSelected(site.useRelativePath);
            // max logins
            if (site.maxLogins != Integer.MAX_VALUE && site.maxLogins > 0) {
                maxLoginsCombo.getEditor().setItem(String.valueOf(
                        site.maxLogins));
            } else {
                maxLoginsCombo.getEditor().setItem(MAX_LOGINS_CHOICES[0]);
            }
            maxLoginsCombo.setEnabled(true);
            // load bookmark
            List bookmarks = ColumnSettings.getInstance().getBookmarks(site.getKey());
            // Bookmarks come from ColumnSettings under the site's key and are added last-first, so
            // a stored list [a, b, c] is shown as c, b, a.
            DefaultListModel bookmarkListModel = (DefaultListModel) bookmarkList.
                    getModel();
            bookmarkListModel.clear();
            for (int i = bookmarks.size() - 1; i >= 0; i--) {
                bookmarkListModel.addElement(bookmarks.get(i));
            }

        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Re-enables the General, Actions and Security tabs, then compares the shown bookmarks with
     * the session's list; on a difference the session list is cleared, refilled in display order
     * and ColumnSettings is saved. A size change or an entry missing from the session list counts
     * as a difference; a pure reorder of the same entries does not. The flag is left in modified
     * for saveSite.
     */
    public final void applySiteList(SessionCache session) {
        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_GENERAL,true);
        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_ACTIONS,true);
        tabbedPane.setEnabledAt(SiteSettingsPanel.TAB_SECURITY,true);
        modified = false;
        List bookmarks = session.getBookmarks();
        if (bookmarkList.getModel().getSize() == bookmarks.size()) {
            for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
                if (!bookmarks.contains(bookmarkList.getModel().getElementAt(i))) {
                    modified =  true;
                    break;
                }
            }
        } else {
            modified =  true;
        }
        if (modified) {
        }

        // store bookmark list
        List storedBookmarks = session.getBookmarks();
        if (modified) {
            storedBookmarks.clear();
            for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
                storedBookmarks.add(bookmarkList.getModel().getElementAt(i));
            }
            ColumnSettings.getInstance().save();
        }
    }

    /**
     * Writes every control back into the given site. Unparsable numbers get fallbacks: port 21,
     * retry count and delay -1, max logins 0. Bookmarks and the encoding cache reset depend on the
     * modified and serverEncodingChanged flags set earlier by isModified or applySiteList. Any
     * exception is logged and stops the copy, leaving later site fields untouched.
     */
    public final void saveSite(SiteInfo site) {
        try {
            // Overwrite rules are written only when the dialog was opened since the last load,
            // reports changed, and its hasChanges check against this site holds.
            if (overwriteDialog != null && overwriteDialog.changed && overwriteDialog.hasChanges(site)) {
                overwriteDialog.saveToSite(site);
            }
            // The API dialog's logging, CloudFront, DevPay API and trimmed virtual path are copied
            // only when the dialog reports a difference from this site.
            if(apiSetDialog!=null && apiSetDialog.isModified(site)){
                site.logging = apiSetDialog.loggingCheckBox.isSelected();
                site.cloudFront = apiSetDialog.cloudFrontCheckBox.isSelected();
                site.devPayApi = apiSetDialog.devPayCheckBox.isSelected();
                site.virtualPath = apiSetDialog.virtualPathField.getText().trim();
            }
            site.setName(nameField.getText());
            ((RemoteHost) site).host = hostField.getText();
            if (anonymousCheck.isSelected()) {
                site.anonymous = true;
            } else {
                site.anonymous = false;
            }
            site.setUser(userField.getText());
            site.setPassword(new String(passwordField.getPassword()));
            // Blank or non-numeric port text stores 21, the fallback passed to parseInt.
            site.setPort(ArgUtil.parseInt(portField.getText(), 21));
            // No selection (-1) stores plain FTP; otherwise the protocol code is the index plus
            // one.
            if (protocolCombo.getSelectedIndex() >= 0) {
                site.protocol = protocolCombo.getSelectedIndex() + 1;
            } else {
                site.protocol = SiteInfo.FTP;
            }
            site.comments = commentsArea.getText();
            site.properties = propertyArea.getText();
            site.remotePath = remotePathField.getText();
            site.localPath = localPathField.getText();
            site.cname = cnameField.getText();
            // Blank retry fields become -1, the value isModified accepts as matching a blank
            // field.
            site.retryCount = ArgUtil.parseInt(retryCountField.getText().trim(), -1);
            site.retryDelay = ArgUtil.parseInt(retryDelayField.getText().trim(), -1);
            site.uploadCase = uploadCaseCombo.getSelectedIndex();
            site.downloadCase = downloadCaseCombo.getSelectedIndex();
            site.timeZoneHours = ( (Integer) timeZoneHoursSpinner.getValue()).intValue();
            site.timeZoneMinutes = ( (Integer) timeZoneMinutesSpinner.getValue()).intValue();
            site.keepDate = keepDateCheck.isSelected();
            site.multipartDownload = (short) multipartCombo.getSelectedIndex();
            site.account = accountField.getText();
            site.commands = commandsArea.getText();
            // Stores the working object itself; the next loadSite clones from the site again, so
            // the panel never edits the stored object in place through the permission dialog.
            site.fileAttributes = fileAttributes;

            site.send100Continue = send100ContinueCheck.isSelected();
            site.useDevPay = useDevPayCheck.isSelected();
            site.devPayUserToken = devPayTokenField.getText();
            site.devPayProductToken = productTokenField.getText();
            site.useDefaultMetadata = useDefaultMetadataCheck.isSelected();
            // The site's own metadata map is cleared and refilled rather than replaced.
            site.metadata.clear();
            site.metadata.putAll(metadata);
            site.reducedRedundancy = reducedRedundancyCheck.isSelected();
            site.serverSideEncryption = enableSseCheck.isSelected();
            site.requesterPays = requesterPayCheck.isSelected();
            site.secureTransfers = secureFileTransfersCheck.isSelected();
            site.secureList = secureFileListCheck.isSelected();
            site.sslFxp = sslFxpCheck.isSelected();
            site.useCcc = useCccCheck.isSelected();
            site.privateKeyFile = keyFileField.getText();
            site.setKeyPassphrase(new String(keyPassphraseField.getPassword()));
            site.encryptionEnabled = enableEncryptionCheck.isSelected();
            site.setEncryptionPassword(new String(encryptionPasswordField.getPassword()));

            // Index 0 (auto detect) or no selection stores "AUTO", the marker loadSite maps back
            // to index 0.
            if (serverTypeCombo.getSelectedItem() == null ||
                serverTypeCombo.getSelectedIndex() == 0) {
                site.serverType = "AUTO";
            } else {
                site.serverType = (String) serverTypeCombo.getSelectedItem();
            }
            // Index 0, the global-setting entry, stores an empty encoding.
            if(serverEncodingCombo.getSelectedIndex()==0){
                site.serverEncoding = "";
            }else{
            site.serverEncoding = serverEncodingCombo.getSelectedItem().toString();
            }

            // Set by isModified on an encoding difference: the flag is cleared, CacheManager drops
            // the site's cache under its key and the user is told to reconnect. Without such an
            // isModified result beforehand, nothing happens here.
            if (serverEncodingChanged) {
                serverEncodingChanged = false;
                CacheManager.getInstance().clearSite(site.getKey());
                JOptionPane.showMessageDialog(this,
                        Messages.get("Please reconnect the site to take effect"),
                        Messages.get("Server Encoding"),
                        JOptionPane.INFORMATION_MESSAGE);
            }

            // No end-of-line selection stores 0.
            if (endOfLineCombo.getSelectedIndex() >= 0) {
                site.endOfLine = endOfLineCombo.getSelectedIndex();
            } else {
                site.endOfLine = 0;
            }
            // proxy
            if (proxyCombo.getSelectedIndex() == 0) {
                // Index 0 (the global setting) and the trailing add item both store a null proxy
                // name; any index n in between stores the name of list entry n - 1, e.g. combo
                // index 3 stores entry 2's name.
                site.proxyName = null;
            } else if (proxyCombo.getSelectedIndex() ==
                       proxyCombo.getItemCount() - 1) {
                // last pos is "Add..."
                site.proxyName = null;
            } else if (proxyCombo.getSelectedIndex() > 0) {
                AppSettings settings = AppSettings.getInstance();
                ProxyEntry entry = (ProxyEntry) settings.proxies.get(
                        proxyCombo.getSelectedIndex() - 1);
                if (entry != null) {
                    site.proxyName = entry.getName();
                }
            }
            // No selection stores 0, the global-setting choice.
            if (permissionInheritanceCombo.getSelectedIndex() >= 0) {
                site.permissionInheritance = (short) permissionInheritanceCombo.getSelectedIndex();
            } else {
                site.permissionInheritance = 0;
            }
            site.connectionMode = connectionModeCombo.getSelectedIndex();
            site.transferMode = transferModeCombo.getSelectedIndex();
            site.sendAntiIdle = sendAntiIdleCheck.isSelected();
            site.cacheDirectories = cacheDirectoriesCheck.isSelected();
            // Reads the value back through the site's getter, so the box shows what the site
            // reports after the store.
            cacheDirectoriesCheck.setSelected(site.isCacheDirectories());
            site.useSkiplist = (short) useSkiplistCombo.getSelectedIndex();

            site.substitutePasvIp = substitutePasvCheck.isSelected();
            site.resolveLinks = resolveLinkCheck.isSelected();
            site.dataCompression = dataCompressionCheck.isSelected();
            site.sendListAl = sendListCheck.isSelected();
            site.useRelativePath = useRelativePathCheck.isSelected();
            // The editor text is parsed with 0 as the fallback, so the global-setting text stores
            // 0, which loadSite shows as that text again.
            site.maxLogins = ArgUtil.parseInt(maxLoginsCombo.getEditor().
                                           getItem().toString(),
                                           0);

             // save the bookmarks
            List bookmarks = site.getBookmarks();
            // Bookmarks are rewritten in display order, and ColumnSettings saved, only when
            // modified was set by isModified or applySiteList.
            if (modified) {
                bookmarks.clear();
                for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
                    bookmarks.add(bookmarkList.getModel().getElementAt(i));
                }
                ColumnSettings.getInstance().save();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Treats null and empty strings as equal: (null, "") and ("", null) are true, anything else
     * falls to plain equals, so ("21", "21") is true and ("", "0") false. Every call here passes
     * form text, never null, as a.
     */
    private static boolean equalsOrBothEmpty(String a, String b) {
        if (a == null && (b == null || b.equals(""))) {
            return true;
        } else if (b == null && a.equals("")) {
            return true;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Compares each control with the site and returns true at the first difference, so later
     * checks do not run. Two checks have side effects: an encoding difference sets
     * serverEncodingChanged for saveSite, and reaching the end recomputes modified from the
     * bookmark list, the flag saveSite uses to rewrite bookmarks.
     */
    public final boolean isModified(SiteInfo site) {

       // Any edit in the overwrite-rules dialog since the last load counts as a change without
       // being compared with the site.
       if(overwriteDialog != null && overwriteDialog.changed){
            return true;
       }
       if(apiSetDialog!=null){
           if(apiSetDialog.isModified(site)){
                return true;
           }
       }
       if (!equalsOrBothEmpty(nameField.getText(), site.getName())) {
            return true;
        }

        if (!equalsOrBothEmpty(hostField.getText(), site.getHost())) {
            return true;
        }

        if (!equalsOrBothEmpty(userField.getText(), site.getUser())) {
            return true;
        }

        if (!equalsOrBothEmpty(new String(passwordField.getPassword()),
                               site.getPassword())) {
            return true;
        }

        if (anonymousCheck.isSelected() != site.anonymous) {
            return true;
        }

        // The port is compared as text: the trimmed field must equal the decimal form of the
        // stored port, so "21" matches 21.
        if (!equalsOrBothEmpty(portField.getText().trim(),
                               String.valueOf(site.getPort()))) {
            return true;
        }

        if (!equalsOrBothEmpty(commentsArea.getText(), site.comments)) {
            return true;
        }

        if (!equalsOrBothEmpty(propertyArea.getText(), site.properties)) {
            return true;
        }

        if (!equalsOrBothEmpty(remotePathField.getText(), site.remotePath)) {
            return true;
        }

        if (!equalsOrBothEmpty(localPathField.getText(), site.localPath)) {
            return true;
        }

        if (!equalsOrBothEmpty(cnameField.getText(), site.cname)) {
            return true;
        }
        // retry count
        if (retryCountField.getText().trim().equals("")) {
            // A blank retry field matches only the stored marker -1; otherwise the trimmed text
            // must equal the stored number, e.g. "3" matches 3. The retry delay below follows the
            // same rule.
            if (site.retryCount != -1) {
               return true;
            }
        } else if (!equalsOrBothEmpty(retryCountField.getText().trim(),
                                      String.valueOf(site.retryCount))) {
            return true;
        }

        if (retryDelayField.getText().trim().equals("")) {
            if (site.retryDelay != -1) {
              return true;
            }
        } else if (!equalsOrBothEmpty(retryDelayField.getText().trim(),
                                      String.valueOf(site.retryDelay))) {
            return true;
        }

        if (uploadCaseCombo.getSelectedIndex() != site.uploadCase) {
            return true;
        }

        if (downloadCaseCombo.getSelectedIndex() != site.downloadCase) {
            return true;
        }

        if ( ( (Integer) timeZoneHoursSpinner.getValue()).intValue() !=
            site.timeZoneHours) {
            return true;
        }

        if ( ( (Integer) timeZoneMinutesSpinner.getValue()).intValue() !=
            site.timeZoneMinutes) {
            return true;
        }

        if (keepDateCheck.isSelected() != site.keepDate) {
            return true;
        }

        if (multipartCombo.getSelectedIndex() != site.multipartDownload) {
            return true;
        }

        // A null working copy differs from a non-null site value; otherwise equals decides, which
        // is why loadSite keeps a clone rather than the site's own object.
        if (fileAttributes == null && site.getFileAttributes() != null) {
            return true;
        } else if (fileAttributes != null && !fileAttributes.equals(site.getFileAttributes())) {
            return true;
        }

        if (send100ContinueCheck.isSelected() != site.send100Continue) {
            return true;
        }

        if (useDevPayCheck.isSelected() != site.useDevPay) {
            return true;
        }

        if (!devPayTokenField.getText().trim().equals(site.devPayUserToken)) {
            return true;
        }

        if (!productTokenField.getText().trim().equals(site.devPayProductToken)) {
            return true;
        }

        if (useDefaultMetadataCheck.isSelected() != site.isUseDefaultMetadata()) {
            return true;
        }

        // Map equality: the same keys with the same values, regardless of entry order.
        if (!metadata.equals(site.metadata)) {
            return true;
        }

        if (reducedRedundancyCheck.isSelected() != site.isReducedRedundancy()) {
            return true;
        }

        if (enableSseCheck.isSelected() != site.serverSideEncryption) {
            return true;
        }

        if (requesterPayCheck.isSelected() != site.requesterPays) {
            return true;
        }

        // The protocol code is again the combo index plus one.
        if (protocolCombo.getSelectedIndex() + 1 != site.protocol) {
            return true;
        }

        if (secureFileTransfersCheck.isSelected() != site.secureTransfers) {
            return true;
        }

        if (secureFileListCheck.isSelected() != site.secureList) {
            return true;
        }

        if (sslFxpCheck.isSelected() != site.isSslFxp()) {
            return true;
        }

        if (useCccCheck.isSelected() != site.useCcc) {
            return true;
        }

        if (!equalsOrBothEmpty(keyFileField.getText(), site.privateKeyFile)) {
            return true;
        }

        if (!equalsOrBothEmpty(new String(keyPassphraseField.getPassword()),
                               site.getKeyPassphrase())) {
            return true;
        }

        if (enableEncryptionCheck.isSelected() != site.isEncryptionEnabled()) {
            return true;
        }

        if (!equalsOrBothEmpty(new String(encryptionPasswordField.getPassword()),
                               site.getEncryptionPassword())) {
            return true;
        }

        if (!accountField.getText().equals(site.account)) {
            return true;
        }

        if (!commandsArea.getText().equals(site.commands)) {
            return true;
        }

        // Index 0 must go with the stored "AUTO" marker; any other selection must equal the stored
        // type name.
        if (serverTypeCombo.getSelectedIndex() == 0) {
            if (!site.serverType.equals("AUTO")) {
                return true;
            }
        }

        if (serverTypeCombo.getSelectedIndex() != 0 &&
            serverTypeCombo.getSelectedItem() != null) {
            if (!serverTypeCombo.getSelectedItem().equals(site.serverType)) {
                return true;
            }
        }

        if (connectionModeCombo.getSelectedIndex() != site.connectionMode) {
            return true;
        }
        if (permissionInheritanceCombo.getSelectedIndex() != site.permissionInheritance) {
            return true;
        }

        // An encoding difference sets serverEncodingChanged before returning, so a following
        // saveSite clears the site's cache.
        if (serverEncodingCombo.getSelectedIndex() == 0) {
            if (!site.getServerEncoding().equals("")) {
                serverEncodingChanged = true;
               return true;
            }
        } else {
            if (!serverEncodingCombo.getSelectedItem().toString().equals(
                    site.getServerEncoding())) {
                serverEncodingChanged = true;
                return true;
            }
        }

        if (transferModeCombo.getSelectedIndex() != site.transferMode) {
            return true;
        }

        if (endOfLineCombo.getSelectedIndex() != site.endOfLine) {
            return true;
        }
        if (useSkiplistCombo.getSelectedIndex() != site.useSkiplist) {
            return true;
        }

        // The selection maps back through index - 1 into the global list as in saveSite; the size
        // check skips the comparison for the add item. Example: a list of 3 gives [global, none,
        // p1, p2, add]; the add item is index 4, proxyIndex 3, which fails 3 > 3 and is not
        // compared.
        if (proxyCombo.getSelectedIndex() == 0) {
            if (site.proxyName != null && !site.proxyName.equals("")) {
                return true;
            }
        } else if (proxyCombo.getSelectedIndex() > 0) {
            AppSettings settings = AppSettings.getInstance();
            List proxies = settings.proxies;
            int proxyIndex = proxyCombo.getSelectedIndex() - 1;
            if(proxies.size()>proxyIndex){
               ProxyEntry entry = (ProxyEntry) proxies.get( proxyIndex );
               if( !entry.getName().equals( site.proxyName ) ){
                   return true;
               }
            }
        }
        if (sendAntiIdleCheck.isSelected() != site.sendAntiIdle) {
            return true;
        }
        if (cacheDirectoriesCheck.isSelected() != site.isCacheDirectories()) {
            return true;
        }
        if (substitutePasvCheck.isSelected() != site.substitutePasvIp) {
            return true;
        }
        if (resolveLinkCheck.isSelected() != site.resolveLinks) {
            return true;
        }
        // Max logins compare as numbers after the same parse as saveSite, so the global-setting
        // text matches a stored 0.
        if (ArgUtil.parseInt(maxLoginsCombo.getEditor().getItem().toString(),
                                0) !=
            site.maxLogins) {
            return true;
        }
        // data compression
         if (dataCompressionCheck.isSelected() != site.isDataCompression()) {
           return true;
        }
        if (sendListCheck.isSelected() != site.sendListAl) {
            return true;
        }
        if (useRelativePathCheck.isSelected() != site.useRelativePath) {
            return true;
        }

        // Reached only when every setting matched; modified is recomputed here for saveSite. Like
        // applySiteList, a size change or an entry missing from the site's list counts, a reorder
        // does not.
        modified = false;
        // check bookmarks to see if they were modified
        List bookmarks = site.getBookmarks();
        if (bookmarkList.getModel().getSize() == bookmarks.size()) {
            for (int i = 0; i < bookmarkList.getModel().getSize(); i++) {
                if (!bookmarks.contains(bookmarkList.getModel().getElementAt(i))) {
                    modified = true;
                    break;
                }
            }
        } else {
        	modified = true;
        }

        if (modified) {
            return true;
        }

        // Nothing has changed - maybe the user just want to have
        // a quick look on this site.
        return false;
    }

    /**
     * Shows the tabs when a site is selected; otherwise hides them and puts the placeholder label
     * in the centre. Removing the label when it was never added does nothing.
     */
    public final void setSiteSelected(boolean value) {
        if (value) {
            remove(selectSiteLabel);

        } else {
            add(selectSiteLabel, BorderLayout.CENTER);
        }
        tabbedPane.setVisible(value);
    }

    /**
     * Returns the 1-based position of a label in PROTOCOL_CHOICES, which equals the SiteInfo
     * protocol code for the first fifteen entries; null or an unknown label gives -1. Example: the
     * separator label returns 16 and "iDisk" returns 17.
     */
    protected static int indexOfProtocol(String value) {
    	if(value == null) return -1;
        for (int i = 0; i < PROTOCOL_CHOICES.length; i++) {
            if (value.equals(PROTOCOL_CHOICES[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Renders protocol combo entries as a label with a family icon; one instance serves every
     * cell, so each call resets border, icon, text and colours.
     */
    final class ProtocolCellRenderer extends JLabel implements ListCellRenderer {
        private Border border;

        public ProtocolCellRenderer() {
            super();
            setOpaque(true);
            setHorizontalAlignment(JLabel.LEFT);
            setVerticalAlignment(JLabel.CENTER);
            // Three pixels of padding on the top, left and bottom, none on the right.
            border = BorderFactory.createEmptyBorder(3, 3, 3, 0);
        }

        public final Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            this.setBorder(border);
            String name = (String) value;
            // Labels are mapped back to protocol codes so the icon follows the protocol family:
            // the FTPS variants share the SFTP icon, Azure and Swift use the FTP icon, the
            // separator (16) gets none, and the wizard entries are recognised by their text.
            int protocol = SiteSettingsPanel.indexOfProtocol(name);
            if (protocol == SiteInfo.FTP) {
                this.setIcon(AppContext.protocolFTP);
            } else if (protocol == SiteInfo.FTPS_IMPLICIT || protocol == SiteInfo.FTPS_SSL || protocol == SiteInfo.FTPS_TLS || protocol == SiteInfo.SFTP) {
            	this.setIcon(AppContext.protocolSFTP);
            } else if (protocol == SiteInfo.WEBDAV || protocol == SiteInfo.WEBDAV_HTTPS) {
                this.setIcon(AppContext.protocolWebDav);
            } else if (protocol == SiteInfo.S3 || protocol == SiteInfo.S3_HTTPS) {
                this.setIcon(AppContext.protocolS3);
            } else if (protocol == SiteInfo.GCS || protocol == SiteInfo.GCS_HTTPS) {
                this.setIcon(AppContext.protocolGS);
            } else if (protocol == SiteInfo.GLACIER || protocol == SiteInfo.GLACIER_HTTPS) {
                this.setIcon(AppContext.protocolGlacier);
            } else if (protocol == SiteInfo.AZURE) {
            	this.setIcon(AppContext.protocolFTP);
            } else if (protocol == SiteInfo.SWIFT) {
            	this.setIcon(AppContext.protocolFTP);
            } else if (protocol == 16) {
              	this.setIcon(null);
            } else if("iDisk".equals(name)){
            	this.setIcon(AppContext.protocolMobileMeIDisk);
            } else if("Walrus".equals(name)){
            	this.setIcon(AppContext.protocolWalrus);
            }else if("DreamObjects".equals(name)){
            	this.setIcon(AppContext.protocolDreamObjects);
            }

            this.setText(name);
            // Selection colours come from the list, so the popup matches the look of a standard
            // list.
            this.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            this.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

            return this;
        }
    }

    /**
     * Indices into tabbedPane for setEnabledAt; initComponents adds the tabs in the order General,
     * Actions, Security, FTP, WebDAV, S3, Bookmarks.
     */
    public static final int TAB_GENERAL = 0;
    public static final int TAB_ACTIONS = 1;
    public static final int TAB_SECURITY = 2;
    public static final int TAB_FTP = 3;
    public static final int TAB_WEBDAV = 4;
    public static final int TAB_S3 = 5;
    public static final int TAB_BOOKMARKS = 5;

    private static Log log = LogFactory.getLog(SiteSettingsPanel.class);

    /**
     * Choice lists shared by every panel. The position of an entry is what saveSite stores in
     * SiteInfo and what loadSite selects, so inserting or reordering entries changes the meaning
     * of stored values; seven of these lists put a global-setting choice at index 0.
     */
    public static final String strUseGlobalSetting = Messages.get(
            "Use_Global_Setting"),
            UPLOAD_CASE_CHOICES[] =
            {Messages.get("Use Global Setting"), Messages.get("Dont_convert"), Messages.get("Lowercase"), Messages.get("Uppercase"), Messages.get("First Letter Uppercase")},
            DOWNLOAD_CASE_CHOICES[] =
            {Messages.get("Use Global Setting"), Messages.get("Dont_convert"), Messages.get("Lowercase"), Messages.get("Uppercase"), Messages.get("First Letter Uppercase")},
            MAX_LOGINS_CHOICES[] = {strUseGlobalSetting, "1", "2", "3", "4"},
            YES_NO_USE_GLOBAL_SETTINGS[] =
            {Messages.get("Use Global Setting"), Messages.get("Yes"), Messages.get("No")},
            PROTOCOL_CHOICES[] = {
            Messages.get("FTP"),
            Messages.get("FTPS_Implicit"),
            Messages.get("FTPS_SSL"),
            Messages.get("FTPS_TLS"),
            Messages.get("SFTP_SSH"),
            Messages.get("WebDav"),
            Messages.get("WebDav_HTTPS"),
            Messages.get("S3"),
            Messages.get("S3_HTTPS"),
            Messages.get("Google Cloud Storage"),
            Messages.get("Google Cloud Storage_HTTPS"),
            Messages.get("Amazon Glacier"),
            Messages.get("Amazon Glacier_HTTPS"),
            Messages.get("Microsoft Azure HTTPS"),
            Messages.get("OpenStack Swift HTTPS"),
    		"-------"+Messages.get("Wizard")+"-------",
            "iDisk",
            "Walrus",
            "DreamObjects"
            },

            END_OF_LINE_CHOICES[] =
            {Messages.get("Same_as_Server_Type"), "Unix (LF)", "Window (CR+LF)"},
            CONNECTION_MODE_CHOICES[] =
            {strUseGlobalSetting, "PASV", "PORT"},
            TRANSFER_MODE_CHOICES[] =
            {strUseGlobalSetting,
            Messages.get("Auto_Detect"), Messages.get("Binary"),Messages.get("ASCII")},
            PERMISSION_INHERITANCE_CHOICES[] =
            {Messages.get("Use Global Setting"),
            Messages.get("No Inheritance"),
            Messages.get("from Parent"),
            Messages.get("from Source")+" (FXP)",
            Messages.get("Default Permission")
            },
            SERVER_TYPE_CHOICES[] = {
            Messages.get("Auto_Detect"), "UNIX", "WINDOWS", "VMS", "OS/2",
            "OS/400", "AS/400", "MVS", "NETWARE"};

    private JFrame parentFrame = null;
    /**
     * Site most recently passed to loadSite; the overwrite-rules dialog is opened on it.
     */
    private SiteInfo currentSite = null;
    /**
     * Dialog from the last overwrite-rules click since loadSite, null otherwise; saveSite and
     * isModified read its changed flag.
     */
    private SiteOverwriteRulesDialog overwriteDialog = null;
	private ApiSetDialog apiSetDialog = null;

    /**
     * True when the shown bookmark list differs from the stored one; set by isModified and
     * applySiteList, read by saveSite.
     */
    private boolean modified = false;

    /**
     * Proxy combo labels from initProxyNames: global choice first, add action last, and combo
     * index = global proxy list index + 1 in between.
     */
    private String proxyNames[] = null;

    /**
     * Working copy of the site's metadata, refilled by loadSite and the metadata dialog and copied
     * into the site by saveSite; LinkedHashMap keeps the entries in insertion order.
     */
    private Map<String, String> metadata = new LinkedHashMap<>();
    /**
     * Working copy of the default file permissions, cloned from the site on load; null means the
     * site has none.
     */
    private FileAttributes fileAttributes = null;

    /**
     * Set by isModified on an encoding difference and cleared by saveSite once it has cleared the
     * site's cache.
     */
    private boolean serverEncodingChanged = false;
    /**
     * Help listeners on the user and password labels; the protocol listener points both at the
     * page for the chosen protocol.
     */
    private HelpLinkListener helpLink = null;
    private HelpLinkListener helpLinkSecondary = null;
    /**
     * Host text from the last host-listener pass, compared by length to decide whether the field
     * should be parsed as a URL.
     */
    private String lastHost=""; //for auto complete

    private JButton deleteButton;
    private JButton editButton;
    private JButton newButton;
    private JButton browseLocalButton;
    private JButton browseKeyButton;
    private JButton metadataButton;
    private JButton defaultPermissionButton;
    private JButton verifyPasswordButton;
    private JButton siteOverwriteRulesButton;
    private JButton apiButton;
    private JCheckBox anonymousCheck;
    private JCheckBox sendAntiIdleCheck;
    private JCheckBox cacheDirectoriesCheck;
    private JCheckBox enableSseCheck;
    private JCheckBox keepDateCheck;
    private JCheckBox sendListCheck;
    private JCheckBox enableEncryptionCheck;
    private JCheckBox reducedRedundancyCheck;
    private JCheckBox resolveLinkCheck;
    private JCheckBox useCccCheck;
    private JCheckBox sslFxpCheck;
    private JCheckBox secureFileListCheck;
    private JCheckBox secureFileTransfersCheck;
    private JCheckBox substitutePasvCheck;
    private JCheckBox useDefaultMetadataCheck;
    private JCheckBox useDevPayCheck;
    private JCheckBox send100ContinueCheck;
    private JCheckBox useRelativePathCheck;
    private JCheckBox requesterPayCheck;
    private JCheckBox dataCompressionCheck;
    private JComboBox connectionModeCombo;
    private JComboBox downloadCaseCombo;
    private JComboBox algorithmCombo;
    private JComboBox maxLoginsCombo;
    private JComboBox multipartCombo;
    private JComboBox permissionInheritanceCombo;
    private JComboBox protocolCombo;
    private JComboBox proxyCombo;
    private JComboBox serverEncodingCombo;
    private JComboBox endOfLineCombo;
    private JComboBox serverTypeCombo;
    private JComboBox transferModeCombo;
    private JComboBox uploadCaseCombo;
    private JComboBox useSkiplistCombo;
    private JLabel accountLabel;
    private JLabel timeZoneLabel;
    private JLabel commentsLabel;
    private JLabel connectionModeLabel;
    private JLabel commandsLabel;
    private JLabel devPayProductLabel;
    private JLabel devPayUserLabel;
    private JLabel downloadLabel;
    private JLabel hostLabel;
    private JLabel hoursLabel;
    private JLabel nameLabel;
    private JLabel algorithmLabel;
    private JLabel encryptionPasswordLabel;
    private JLabel localPathLabel;
    private JLabel maxLoginsLabel;
    private JLabel minutesLabel;
    private JLabel multipartLabel;
    private JLabel passwordLabel;
    private JLabel defaultPermissionLabel;
    private JLabel portLabel;
    private JLabel propertyLabel;
    private JLabel protocolLabel;
    private JLabel proxyLabel;
    private JLabel remotePathLabel;
    private JLabel retryCountLabel;
    private JLabel retryDelaysLabel;
    private JLabel apiSetLabel;
    private JLabel keyPassphraseLabel;
    private JLabel privateKeyLabel;
    private JLabel serverEncodingLabel;
    private JLabel endOfLineLabel;
    private JLabel serverTypeLabel;
    private JLabel siteOverwriteLabel;
    private JLabel transferModeLabel;
    private JLabel uploadLabel;
    private JLabel useSkiplistLabel;
    private JLabel userNameLabel;
    private JLabel cnameLabel;
    /**
     * Placeholder shown instead of the tabs while no site is selected; see setSiteSelected.
     */
    private JLabel selectSiteLabel =
            new JLabel("  " + Messages.get("Please choose a site") + " \"" +
            Messages.get("New Site") + "\" " +
            Messages.get("button"));
    /**
     * Public, and its model must stay a DefaultListModel because the buttons, loadSite and
     * applySiteList cast it.
     */
    public JList bookmarkList;
    private JScrollPane bookmarkScroll;
    private JPanel actionsPanel;
    private JPanel actionsContent;
    private JPanel bookmarksPanel;
    private JPanel bookmarkButtonPanel;
    private JPanel caseRetryPanel;
    private JPanel caseConversionPanel;
    private JPanel generalPanel;
    private JPanel generalForm;
    private JPanel encryptionPanel;
    private JPanel ftpPanel;
    private JPanel ftpForm;
    private JPanel ftpTogglesPanel;
    private JPanel actionTogglesPanel;
    private JPanel ftpCommandsPanel;
    private JPanel retryPanel;
    private JPanel s3Panel;
    private JPanel s3TogglesPanel;
    private JPanel devPayPanel;
    private JPanel ftpsPanel;
    private JPanel sftpPanel;
    private JPanel securityPanel;
    private JPanel optionsPanel;
    private JPanel apiPanel;

    private JPanel webdavPanel;
    private JPanel webdavForm;
    private JPasswordField encryptionPasswordField;
    private JPasswordField keyPassphraseField;
    private JScrollPane commentsScroll;
    private JScrollPane commandsScroll;
    private JScrollPane propertyScroll;
    private JSpinner timeZoneHoursSpinner;
    private JSpinner timeZoneMinutesSpinner;
    /**
     * Public tab pane; the TAB_ constants index its tabs for enabling and disabling.
     */
    public JTabbedPane tabbedPane;
    private JTextArea commentsArea;
    private JTextArea commandsArea;
    private JTextArea propertyArea;
    private JTextField accountField;
    JTextField hostField;
    private JTextField productTokenField;
    private JTextField devPayTokenField;
    private JTextField localPathField;
    private JPasswordField passwordField;
    private JTextField portField;
    private JTextField remotePathField;
    private JTextField retryDelayField;
    private JTextField retryCountField;
    private JTextField keyFileField;
    private JTextField nameField;
    private JTextField userField;
    private JTextField cnameField;
}
