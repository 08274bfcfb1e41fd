/*
 * Turns off website hosting for one bucket on a background thread, which the hosting dialog's OK
 * button starts when the disable option is chosen. It shows a progress dialog, opens a client with
 * the dialog's session and asks it to disable hosting. On success it closes both the progress
 * dialog and the hosting dialog. On an IOException or GlacierException the progress dialog shows
 * the error text and the hosting dialog stays open.
 */
package unnamed;

import java.io.IOException;

final class DisableWebsiteTask implements Runnable
{
	private RemoteEntry bucket;
	private WebsiteHostingDialog dialog;
	DisableWebsiteTask(WebsiteHostingDialog dialog, RemoteEntry bucket)
	{
		this.dialog = dialog;
		this.bucket = bucket;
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
                    client.disableWebsite(bucket);
                    progressDlg.setDone(true);
                    progressDlg.close();
                    // The hosting dialog is disposed only when disableWebsite returns without
                    // throwing.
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
                // Runs after success and failure alike, so the client is detached from the session
                // and closed after every attempt.
                client.setSession(null);
                client.close();
            }                         
        }           
	}
}
