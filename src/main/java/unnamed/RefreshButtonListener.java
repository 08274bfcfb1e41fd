/*
 * Forwards every action event it receives to the browser pane's handleAction, ignoring the event
 * itself.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshButtonListener implements ActionListener {
	private BrowserPane browserPane;

	RefreshButtonListener(BrowserPane browserPane) {
		this.browserPane = browserPane;
	}
	
	public final void actionPerformed(ActionEvent e) {
		browserPane.handleAction();
	}
}
