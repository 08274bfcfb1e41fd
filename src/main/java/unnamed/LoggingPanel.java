/*
 * Builds a form for access-logging settings: a checkbox that turns logging on, then a
 * target-bucket drop-down and a prefix field that are shown only while the checkbox is ticked.
 * Callers fill it from either a LoggingSettings or a BucketLoggingConfig. When no value is given,
 * both paths fall back to the constructor's bucket name and the "logs/" prefix, and both end by
 * matching control visibility to the checkbox.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public final class LoggingPanel extends JPanel
{
    private JLabel prefixLabel;
    private JLabel targetLabel;

    /**
     * Package-private, so code in the same package can read the chosen state straight from these
     * three controls.
     */
    JCheckBox enableCheckBox;

    JTextField prefixField;

    JComboBox targetBucketBox;
      
    public static final String LOGGING_PREFIX = "logs/";
    
    /**
     * Bucket selected when no configuration supplies a target; set once in the constructor.
     */
    String targetBucket = null;
    
    SiteInfo bucketSource = null;
    
    /**
     * bucketLabels fills the drop-down in array order, and a null array leaves it empty.
     * bucketName is only stored here; setSettings or setLoggingConfig select it when they fall
     * back to defaults.
     */
    public LoggingPanel(SiteInfo bucketSource, String checkBoxText, String[] bucketLabels, String bucketName)
    {
        enableCheckBox = new JCheckBox();
        targetLabel = new JLabel();
        targetBucketBox = new JComboBox();
        prefixLabel = new JLabel();
        prefixField = new JTextField();
                      
        setLayout(new GridBagLayout());
      
        // This text is replaced by checkBoxText near the end of the constructor.
        enableCheckBox.setText("Access Loggging");
        enableCheckBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Clicking the checkbox shows or hides the target and prefix rows at once.
					setControlsVisible(enableCheckBox.isSelected());
                }
			});
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 3, 6, 3);
        add(enableCheckBox, gridBagConstraints);
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
        targetLabel.setText(res.getString("Log_to"));
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(targetLabel, gridBagConstraints);

        targetBucketBox.setPreferredSize(new Dimension(300, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(targetBucketBox, gridBagConstraints);

        prefixLabel.setText(res.getString("Prefix"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(prefixLabel, gridBagConstraints);

        prefixField.setMaximumSize(new java.awt.Dimension(200, 28));
        prefixField.setPreferredSize(new java.awt.Dimension(11, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        add(prefixField, gridBagConstraints);
        this.bucketSource = bucketSource;
        
        enableCheckBox.setText(checkBoxText);
        
        this.targetBucket = bucketName;
        if (bucketLabels != null)
            for(int i = 0; i < bucketLabels.length; i++)
            	targetBucketBox.addItem(bucketLabels[i]);
    }
    
    public final void setSettings(LoggingSettings settings)
    {
        if(settings != null)
        {
            enableCheckBox.setSelected(settings.enabled);
            // A target given as a host name has the ".s3.amazonaws.com" suffix cut off so it
            // matches a bare bucket label, e.g. "mylogs.s3.amazonaws.com" becomes "mylogs"; a
            // target without that suffix is used unchanged. The combo box is not editable, so a
            // name that is not among its items leaves the current selection as it was.
            targetBucketBox.setSelectedItem(settings.targetBucket.endsWith(".s3.amazonaws.com") ? settings.targetBucket.substring(0, settings.targetBucket.length() - (".s3.amazonaws.com").length()) : settings.targetBucket);
            prefixField.setText(settings.prefix);
        }
        else
        {
            // With no settings, logging starts off, with the default bucket and the "logs/"
            // prefix.
            enableCheckBox.setSelected(false);
            targetBucketBox.setSelectedItem(this.targetBucket);
            prefixField.setText(LOGGING_PREFIX);
        }
        setControlsVisible(enableCheckBox.isSelected());
    }
    
    // applies a logging configuration; null means logging is off
    public final void setLoggingConfig(BucketLoggingConfig cfg)
    {
    	// Unlike setSettings, each value falls back on its own: a config with a null targetBucket
    	// or prefix still applies its enabled flag and its other value.
    	if(cfg != null)
        {
	       	 if (cfg.isEnabled()) enableCheckBox.setSelected(true);
	       	 else 
	       	 {
	       		 enableCheckBox.setSelected(false);
	       		 setControlsVisible(false);
	       	 }
	       	 if (cfg.targetBucket != null)
	       		 targetBucketBox.setSelectedItem(cfg.targetBucket);
	       	 else targetBucketBox.setSelectedItem(this.targetBucket);
	       	 
	       	 if (cfg.prefix != null)
	       		 prefixField.setText(cfg.prefix);
	       	 else prefixField.setText(LOGGING_PREFIX);
    	}
    	else
    	{
	       	enableCheckBox.setSelected(false);
	       	targetBucketBox.setSelectedItem(this.targetBucket);	    	                   		 
	      	prefixField.setText(LOGGING_PREFIX);
	      	setControlsVisible(false);
    	}
    	// In every branch, the four target and prefix controls end up visible exactly when the
    	// checkbox is ticked.
    	setControlsVisible(enableCheckBox.isSelected());
    }

    /**
     * Shows or hides both label-and-control rows together; the checkbox itself is never hidden.
     */
    private void setControlsVisible(boolean visible)
    {
        targetBucketBox.setVisible(visible);
        prefixField.setVisible(visible);
        targetLabel.setVisible(visible);
        prefixLabel.setVisible(visible);
    }
}
