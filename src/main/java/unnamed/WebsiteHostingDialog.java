/*
 * Shows a modal dialog that turns static website hosting on or off for one bucket and sets its
 * index and error documents. The constructor lays out the form, then starts a background thread.
 * That thread reads the bucket's metadata and current website configuration and fills in the
 * endpoint, the radio choice and the document names. Pressing OK hands the form state to
 * SaveWebsiteTask when hosting is enabled, or to DisableWebsiteTask otherwise, each on its own
 * thread; these tasks read the session field and dispose this dialog on success. The document and
 * endpoint fields are enabled only while the enable option is selected.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jclouds.blobstore.domain.StorageMetadata;

@SuppressWarnings("serial")
public final class WebsiteHostingDialog extends JDialog
{
	/**
	 * Host-style bucket name computed in the constructor; it is used in the description text and
	 * in the first endpoint value.
	 */
	private String bucketName = "";
	
	private RemoteEntry bucket = null;
	
	/**
	 * Package-visible because SaveWebsiteTask and DisableWebsiteTask read it through their dialog
	 * reference to open a client.
	 */
	CopyTarget session = null;
	 

    private ButtonGroup modeGroup;

    private JButton cancelButton;
    
    private JButton okButton;
    
    private JButton openButton;

    private JLabel endpointLabel;

    private JLabel errorLabel;

    private JLabel indexLabel;

    private JLabel headingLabel;

    private WrappedTextArea descriptionArea;

    private JPanel buttonPanel;

    private JPanel headerPanel;

    private JPanel contentPanel;

    private JPanel formPanel;

    private JPanel titlePanel;

    private JRadioButton disableRadio;

    private JRadioButton enableRadio;

    private JSeparator separator;

    private JTextField endpointField;

    private JTextField errorDocumentField;

    private JTextField indexDocumentField;

    public WebsiteHostingDialog(final Frame frame, CopyTarget session, RemoteEntry bucket)
    {
        super(frame, Messages.get("Static Website Hosting"), true);          
        
        this.bucket = bucket;
        this.session = session;
        
        modeGroup = new ButtonGroup();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        contentPanel = new JPanel();
        formPanel = new JPanel();
        disableRadio = new JRadioButton();
        enableRadio = new JRadioButton();
        indexLabel = new JLabel();
        indexDocumentField = new JTextField();
        errorLabel = new JLabel();
        errorDocumentField = new JTextField();
        endpointLabel = new JLabel();
        endpointField = new JTextField();
        openButton = new JButton();
        titlePanel = new JPanel();
        headerPanel = new JPanel();
        headingLabel = new JLabel();
        descriptionArea = new WrappedTextArea();
        separator = new JSeparator();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
        okButton.setText(res.getString("ok"));
        okButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					// The enable radio decides the action: if it is selected, a config built from
					// the two text fields exactly as typed (empty strings included) is saved;
					// otherwise hosting is disabled. The work runs on a new thread, so this
					// handler returns at once and the dialog stays open until the task disposes
					// it.
					WebsiteConfig cfg = enableRadio.isSelected() ? new WebsiteConfig(indexDocumentField.getText(), errorDocumentField.getText()) : null;
					if (cfg != null) new Thread(new SaveWebsiteTask(WebsiteHostingDialog.this, bucket, cfg)).start();
					else
					{
						new Thread(new DisableWebsiteTask(WebsiteHostingDialog.this, bucket)).start();
					}
                }
			});
        
        buttonPanel.add(okButton);
        cancelButton.setText(res.getString("cancel"));  
        cancelButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					dispose();
                }
			});
        
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());
        formPanel.setLayout(new GridBagLayout());
        modeGroup.add(disableRadio);
        // Disable is preselected, so the three fields start disabled until the loader thread or
        // the user selects enable.
        disableRadio.setSelected(true);
        errorDocumentField.setEnabled(enableRadio.isSelected());
        indexDocumentField.setEnabled(enableRadio.isSelected());
        endpointField.setEnabled(enableRadio.isSelected());
        disableRadio.setText(res.getString("Do_not_enable_website_hosting"));
        // Both radio buttons use the same handler body, so a click on either one brings the three
        // fields in line with the enable radio's state.
        disableRadio.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					 errorDocumentField.setEnabled(enableRadio.isSelected());
					 indexDocumentField.setEnabled(enableRadio.isSelected());
					 endpointField.setEnabled(enableRadio.isSelected());
                }
			});
        
        GridBagConstraints con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 0;
        con.gridwidth = 2;
        con.anchor = GridBagConstraints.WEST;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(disableRadio, con);
        modeGroup.add(enableRadio);
        enableRadio.setText(res.getString("Enable_website_hosting"));
        enableRadio.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					errorDocumentField.setEnabled(enableRadio.isSelected());
					indexDocumentField.setEnabled(enableRadio.isSelected());
					endpointField.setEnabled(enableRadio.isSelected());
                }
			});
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 1;
        con.gridwidth = 2;
        con.anchor = GridBagConstraints.LINE_START;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(enableRadio, con);
        indexLabel.setText(res.getString("Index_document"));
             
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 2;
        con.anchor = GridBagConstraints.LINE_END;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(indexLabel, con);
        // Default index document, shown until a loaded configuration replaces it.
        indexDocumentField.setText("index.html");
        indexDocumentField.setPreferredSize(new Dimension(80, 28));
        con = new GridBagConstraints();
        con.gridx = 1;
        con.gridy = 2;
        con.gridwidth = 2;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(indexDocumentField, con);
        errorLabel.setText(res.getString("Error_document"));

        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 3;
        con.anchor = GridBagConstraints.LINE_END;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(errorLabel, con); 

        con = new GridBagConstraints();
        con.gridx = 1;
        con.gridy = 3;
        con.gridwidth = 2;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(errorDocumentField, con);
        endpointLabel.setText(res.getString("Endpoint"));    
        
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 4;
        con.anchor = GridBagConstraints.LINE_END;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(endpointLabel, con);   
        // The endpoint is read-only; its text is set here, again from the bucket host name after
        // pack, and again from the loaded metadata.
        endpointField.setEditable(false);
        endpointField.setForeground(Color.blue);
        endpointField.setText("www.example-bucket.com.s3-website-us-east-1.amazonaws.com");

        con = new GridBagConstraints();
        con.gridx = 1;
        con.gridy = 4;
        con.gridwidth = 2;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(endpointField, con);  
        
        openButton.setText(res.getString("Open"));
        openButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					Browser.openUrl("http://" + endpointField.getText());
                }
			});    
        con = new GridBagConstraints();
        con.gridx = 3;
        con.gridy = 4;
        con.insets = new Insets(3, 3, 3, 3);
        formPanel.add(openButton, con);  
        
        contentPanel.add(formPanel, BorderLayout.CENTER);

        titlePanel.setLayout(new BorderLayout());
        headerPanel.setLayout(new BorderLayout());

        // Style 1 is Font.BOLD.
        headingLabel.setFont(new Font("Lucida Grande", 1, 13));
        headingLabel.setText(res.getString("Static_Website_Hosting"));
        headerPanel.add(headingLabel, BorderLayout.NORTH);

        descriptionArea.setColumns(20);
        descriptionArea.setRows(2);
        descriptionArea.setText(res.getString("Manage_static_website_hosting_settings_for_your_bucket"));
        headerPanel.add(descriptionArea, BorderLayout.CENTER);
        headerPanel.add(separator, BorderLayout.SOUTH);

        titlePanel.add(headerPanel, BorderLayout.CENTER);

        contentPanel.add(titlePanel, BorderLayout.NORTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        this.pack();
        
        // The derived host name fills the description and the first endpoint value; both are set
        // after pack, so the dialog keeps the size computed above.
        this.bucketName = BucketUtils.bucketHostName(bucket.getName());
        descriptionArea.setText(Messages.get("Manage_static_website_hosting_settings_for_your_bucket", this.bucketName));
        
        // later to infer location
        this.endpointField.setText(this.bucketName + ".s3-website-us-east-1.amazonaws.com");
        
        // Final copy of the bucket for the anonymous Runnable below to capture.
        final RemoteEntry target = bucket;
        
        // Loads the current settings off the calling thread; the constructor goes on to center the
        // dialog without waiting for this.
        new Thread(new Runnable()
			{
		        public void run()
		        {
		            ProgressDialog progressDlg = new ProgressDialog(WebsiteHostingDialog.this, Messages.get("Get website configuration"), Messages.get("Get website configuration"));
		            progressDlg.configure(false, true);
		            CsvParser.center(progressDlg);
		            progressDlg.setVisible(true);
		            
		            BlobStoreClient client = BlobStoreClient.open(target, WebsiteHostingDialog.this.session);
                    if(client != null)
                    {                
                        try
                        {
                        	// Metadata is read first so the endpoint is built from the bucket's
                        	// own name and location id; if this throws, the website lookup is
                        	// skipped and the error path below runs.
                        	StorageMetadata metadata = client.getMetadata(target.getName());
                        	WebsiteHostingDialog.this.endpointField.setText(HostNames.websiteEndpoint(metadata.getName(), metadata.getLocation().getId()));  	                    	
                            WebsiteConfigBase status = client.getWebsiteConfig(target);
                            // A null result means no website configuration, so disable is
                            // selected; otherwise the result is cast to WebsiteConfig to read its
                            // two document names.
                            if (status == null) WebsiteHostingDialog.this.disableRadio.setSelected(true);
                            else
                            {
                            	WebsiteHostingDialog.this.enableRadio.setSelected(true);
                            	WebsiteHostingDialog.this.indexDocumentField.setText(((WebsiteConfig) status).indexDocument);
                            	WebsiteHostingDialog.this.errorDocumentField.setText(((WebsiteConfig) status).errorDocument);
                            }
                            // Calling setSelected fires no action event, so the radio listeners do
                            // not run and the field states are set here by hand.
                            WebsiteHostingDialog.this.errorDocumentField.setEnabled(enableRadio.isSelected());
                            WebsiteHostingDialog.this.indexDocumentField.setEnabled(enableRadio.isSelected());
                            WebsiteHostingDialog.this.endpointField.setEnabled(enableRadio.isSelected());
                            progressDlg.setDone(true);
                            progressDlg.close();
                        }
                        catch(IOException e)
                        {
                            progressDlg.setMessage(Messages.get("Error") + ": " + e.getMessage());
                            progressDlg.setDone(true);
                            progressDlg.configure(true, true);
                        }
                        catch(GlacierException ge)
                        {
                        	// A 404 status counts as "no configuration": the form is set to
                        	// disabled and the progress dialog closes without an error message.
                        	// The return still runs the finally block, so the client is closed.
                        	if (ge.statusCode == 404)
                        	{
                        		// no config
                        		WebsiteHostingDialog.this.disableRadio.setSelected(true);
                        		WebsiteHostingDialog.this.errorDocumentField.setEnabled(false);
                        		WebsiteHostingDialog.this.indexDocumentField.setEnabled(false);
                        		WebsiteHostingDialog.this.endpointField.setEnabled(false);
                                progressDlg.setDone(true);
                                progressDlg.close();
                        		return;
                        	}
                            // Any other status is shown as an error, and the progress dialog stays
                            // open.
                            progressDlg.setMessage(Messages.get("Error") + ": " + ge.getMessage());
                            progressDlg.setDone(true);
                            progressDlg.configure(true, true);
                        }
                        finally
                        {
                            // Detaches the session and closes the client on every outcome,
                            // including the 404 return.
                            client.setSession(null);
                            client.close();
                        }                         
                    }    
		        }
			}).start();
        // Centers over the frame; the loader thread may already be running by this point.
        CsvParser.center(frame, this);
    }
}
