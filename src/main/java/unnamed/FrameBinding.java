/*
 * Abstract holder for an ActionSet controller and a JFrame; both stay null until the final setters
 * assign them.
 */
package unnamed;

import javax.swing.JFrame;

public abstract class FrameBinding {
	ActionSet controller;
	JFrame frame;

	public FrameBinding() {
		this.controller = null;
		this.frame = null;
	}

	public final void setFrame(final JFrame frame) {
		this.frame = frame;
	}

	public final void setController(final ActionSet controller) {
		this.controller = controller;
	}
}
