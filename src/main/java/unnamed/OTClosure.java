package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OTClosure implements ActionListener {
	private BrowserPane browserPane;

	OTClosure(BrowserPane browserPane) {
		this.browserPane = browserPane;
	}
	
	public final void actionPerformed(ActionEvent e) {
		browserPane.handleAction();
	}
}
