/*
 * Applies a website configuration to one bucket on a background thread, which the hosting dialog's
 * OK button starts when hosting is enabled. It shows a progress dialog, opens a client with the
 * dialog's session and sends the index and error document settings held in config. An IOException
 * or GlacierException is reported in the progress dialog instead of closing anything.
 */
package unnamed;

import java.io.IOException;

final class SaveWebsiteTask implements Runnable
{
	private RemoteEntry bucket;
	private WebsiteConfig config;
	private WebsiteHostingDialog dialog;
	SaveWebsiteTask(WebsiteHostingDialog dialog, RemoteEntry bucket, WebsiteConfig config)
	{
		this.dialog = dialog;
		this.bucket = bucket;
		this.config = config;
	}

	@Override
    public void run()
	{
		ProgressDialog progressDlg = new ProgressDialog(dialog, Messages.get("Set website configuration"), Messages.get("Set website configuration"));
        progressDlg.configure(false, true);
        CsvParser.center(progressDlg);
        progressDlg.setVisible(true);    
        
		BlobStoreClient client = BlobStoreClient.open(bucket, dialog.session);
        if(client != null)
        {                
            try
            {
                	client.setWebsiteConfig(bucket, config);
                    // Reached only when setWebsiteConfig returns without throwing, so after an
                    // error the hosting dialog remains open with its fields unchanged.
                    progressDlg.setDone(true);
                    progressDlg.close();
                    dialog.dispose();
            }
            catch(IOException e)
            {
                progressDlg.setMessage(Messages.get("Error") + ": " + e.getMessage());
                progressDlg.setDone(true);
                progressDlg.configure(true, true);
            }
            catch(GlacierException ge)
            {
                progressDlg.setMessage(Messages.get("Error") + ": " + ge.getMessage());
                progressDlg.setDone(true);
                progressDlg.configure(true, true);
            }
            finally
            {
                // Runs whether the request succeeded or threw, detaching the session and closing
                // the client after each attempt.
                client.setSession(null);
                client.close();
            }                         
        }           
	}
}
