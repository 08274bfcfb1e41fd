/*
 * A modal dialog for editing four site settings (a logging flag, a CloudFront flag, a DevPay flag
 * and a virtual path) taken from a SiteInfo. loadConfig copies a SiteInfo's values into the
 * controls and remembers that object. isModified compares the controls with any SiteInfo. OK only
 * closes the dialog, so edits stay in the controls. Cancel first reloads the remembered SiteInfo,
 * then closes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ApiSetDialog extends JDialog
{
	private JButton cancelButton;
    private JButton okButton;
    public JCheckBox loggingCheckBox;
	public JCheckBox cloudFrontCheckBox;
    public JCheckBox devPayCheckBox;
    private JLabel virtualPathLabel;
    private JPanel buttonPanel;
    private JPanel formPanel;
    /**
     * The SiteInfo last passed to loadConfig. It is null until then, and Cancel reads it.
     */
    private SiteInfo loaded;
    public JTextField virtualPathField;
  
    public ApiSetDialog(JFrame owner)
    {
        super(owner, Messages.get("API Set"), true);

        final ApiSetDialog dialog = this;

        formPanel = new JPanel();
        cloudFrontCheckBox = new JCheckBox();
        loggingCheckBox = new JCheckBox();
        devPayCheckBox = new JCheckBox();
        virtualPathField = new JTextField();
        virtualPathLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        formPanel.setLayout(new GridBagLayout());
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        cloudFrontCheckBox.setText(bundle.getString("CloudFront_Distribution"));
        // Layout: DevPay sits in row 0, logging in row 1 and CloudFront in row 2. Logging and
        // CloudFront span both columns. Row 3 holds the label in column 0 and the text field in
        // column 1, which fills horizontally.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(cloudFrontCheckBox, gridBagConstraints);
        loggingCheckBox.setText(bundle.getString("Bucket_Access_Logging"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(loggingCheckBox, gridBagConstraints);
        devPayCheckBox.setText(bundle.getString("DevPay"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(devPayCheckBox, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(virtualPathField, gridBagConstraints);
        virtualPathLabel.setText(bundle.getString("Virtual_path"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(virtualPathLabel, gridBagConstraints);
        this.getContentPane().add(formPanel, BorderLayout.CENTER);
        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Nothing is copied back on OK; the edited values remain in the controls and
                // public fields after disposal.
                dialog.dispose();
            }
        });
        buttonPanel.add(okButton);
        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            // If loadConfig was never called, loaded is null and Cancel closes without undoing any
            // edits.
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                if (loaded != null) loadConfig(loaded); // Cancel restores the loaded values
                dialog.dispose();
            }
        });
        buttonPanel.add(cancelButton);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Packing first gives the dialog its final size, so the centering call places it using
        // real dimensions.
        this.pack();
        CsvParser.center(owner, this);
    }

    /**
     * Pushes each SiteInfo field into its control and stores the object, so Cancel can later reset
     * to it. siteInfo must not be null, since its fields are read directly.
     */
    public final void loadConfig(SiteInfo siteInfo)
    {
        loaded = siteInfo;
        loggingCheckBox.setSelected(siteInfo.logging);
        cloudFrontCheckBox.setSelected(siteInfo.cloudFront);
        devPayCheckBox.setSelected(siteInfo.devPayApi);
        virtualPathField.setText(siteInfo.virtualPath);
    }

    /**
     * Returns true as soon as one control differs from siteInfo, and false only if all four match.
     * Only the typed text is trimmed before the path comparison. So a field holding " /docs "
     * equals a stored "/docs", but a stored " /docs" never matches.
     */
    public final boolean isModified(SiteInfo siteInfo)
    {
    	if (siteInfo.logging != loggingCheckBox.isSelected())
    		return true;
        	
    	if (siteInfo.cloudFront != cloudFrontCheckBox.isSelected())
    		return true;
      	
    	if (siteInfo.devPayApi != devPayCheckBox.isSelected())
    		return true;
        	
        if (!virtualPathField.getText().trim().equals(siteInfo.virtualPath))
        	return true;
            	
    	return false; 
    }
}
