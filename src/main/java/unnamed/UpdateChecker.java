/*
 * Runs on its own thread, fetches a published version text and compares it with a fixed version. A
 * newer version shows a dialog offering to open the download page; otherwise a notice is shown
 * only when notifyIfCurrent was set.
 */
package unnamed;

import java.io.IOException;
import java.lang.module.ModuleDescriptor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class UpdateChecker extends Thread {
	private boolean notifyIfCurrent = false;

	public UpdateChecker(final boolean notifyIfCurrent) {
		this.notifyIfCurrent = notifyIfCurrent;
	}

	@Override
	public final void run() {
		try {
			// Only the first whitespace-separated token is compared, so "2.0 notes" is read as
			// 2.0; a null text or an equal version goes to the no-update branch.
			String latestVersion = ActionSet.fetchText(AppContext.VERSION_URL);
			// compare the published version, number by number, with the running version
			if (latestVersion != null
					&& ModuleDescriptor.Version.parse(latestVersion.split("\\s")[0])
							.compareTo(ModuleDescriptor.Version.parse("1.98.4")) > 0) {
				JOptionPane optionPane = new JOptionPane(Messages.get("A new version is available")
						+ ": " + latestVersion);
				String[] options = {Messages.get("close"), Messages.get("Go to website") };
				optionPane.setOptions(options);
				JDialog dialog = optionPane.createDialog(AppContext.getInstance().mainFrame,
						Messages.get("There are new updates available."));
				dialog.setVisible(true);
				Object selection = optionPane.getValue();
				// Stays -1 if the dialog is closed without a button, so nothing is opened.
				int option = -1;
				for (int i = 0; i < options.length; i++) {
					if (options[i].equals(selection)) {
						option = i;
					}
				}
				if (option == 1) {
					Browser.openUrl(AppContext.DONWLOAD_URL);
				}
			} else {
				if (notifyIfCurrent) {
					JOptionPane
							.showMessageDialog(
									AppContext
											.getInstance().mainFrame,
									Messages.get("There are no new updates available."));
				}
			}
		} catch (IOException | IllegalArgumentException ex) {
			// a failed update check, or a version text that is no version, is ignored
		}
	}
}
