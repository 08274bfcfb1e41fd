package unnamed;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * This class implements a java.awt.event.MouseAdapter listener
 * which shows a context menu. The main functions are: cut, copy, paste.
 */
public class TextPopupHandler extends MouseAdapter {

	JPopupMenu popupMenu = null;
	
	JTextComponent textComponent = null;
	
	protected Action cutAction = null;
	protected Action copyAction = null;
	protected Action pasteAction = null;
	protected Action deleteAction = null;
	protected Action selectAllAction = null;
	
	/**
	 * Constructor.
	 * Instantiates a context menu
	 * @param component must be an instance of javax.swing.text.JTextComponent
	 */
	public TextPopupHandler(Component component) {
		// Any other component leaves textComponent null, and the handler then never shows a menu.
		if (component instanceof JTextComponent) {
			this.popupMenu = new JPopupMenu();
			this.textComponent = (JTextComponent)component;
		}
	}
	
	/**
	 * Invoked when a mouse button has been pressed on a component.
	 */
    public void mousePressed(MouseEvent event) {
        // The popup trigger is reported on press on some platforms and on release on others, so
        // both events are checked.
        showPopup(event);
    }

	/**
	 * Invoked when a mouse button has been released on a component.
	 */
	public void mouseReleased(MouseEvent event) {
		showPopup(event);
	}

	/**
	 * Shows the context menu when the event is a popup trigger.
	 */
	protected void showPopup(MouseEvent event) {
		if ((this.textComponent != null) && (event.isPopupTrigger())) {
			// The menu and actions are rebuilt on every trigger, so each item's enabled state is
			// taken from the current selection and clipboard when the menu opens.
			this.popupMenu = new JPopupMenu();
			
			copyAction = new CopyAction(this.textComponent);
			pasteAction = new PasteAction(this.textComponent);
			cutAction = new CutAction(this.textComponent);
			deleteAction = new DeleteAction(this.textComponent);
			selectAllAction = new SelectAllAction(this.textComponent);
			
			// JPasswordField does not cut or copy its text, so those entries are left out for it.
			if (!(this.textComponent instanceof JPasswordField)) {
				this.popupMenu.add(cutAction);
				this.popupMenu.add(copyAction);
			}
			this.popupMenu.add(pasteAction);
			this.popupMenu.add(deleteAction);
			this.popupMenu.addSeparator();
			this.popupMenu.add(selectAllAction);
			this.popupMenu.show(event.getComponent(), event.getX(), event.getY());			
		}
	}
	
	/**
	 * Implementation of the copy operation.
	 */
	final class CopyAction extends ActionItem {
		private JTextComponent c;
		public CopyAction(JTextComponent component) {
			super(Messages.get("Copy"), null, null, null, "copy");
			this.c = component;
		}
		public final void actionPerformed(ActionEvent e) {
			c.copy();
		}
		/**
		 * Copy needs a selection and an enabled component but, unlike cut, also works on a
		 * read-only one.
		 */
		public final boolean isEnabled() {
			
			// Check the component, the action is avaible only
			// id the corresponding component has some selected text,
			// if the component is not enabled the action is not avaible.
			if (c.getSelectedText() == null || !c.isEnabled())
				return false;
			return true;
		}
	};
	
	/**
	 * Implementation of the cut operation.
	 */
	final class CutAction extends ActionItem {
		private JTextComponent c;
		public CutAction(JTextComponent component) {
			super(Messages.get("Cut"), null, null, null, "cut");
			this.c = component;
		}
		public final void actionPerformed(ActionEvent e) {
			c.cut();
		}
		public final boolean isEnabled() {
			
			// The action is available only if the corresponding
			// component is editable and has some selected text.
			if (c.isEditable() && c.getSelectedText() != null)
				return true;
			return false;
		}
	};
	
	/**
	 * Implementation of the delete operation.
	 */
	final class DeleteAction extends ActionItem {
		private JTextComponent c;
		public DeleteAction(JTextComponent component) {
			super(Messages.get("Delete"), null, null, null, "delete");
			this.c = component;
		}
		public final void actionPerformed(ActionEvent e) {
			// Replacing the selection with null removes the selected text.
			c.replaceSelection(null);
		}
		public final boolean isEnabled() {
			
			// Check the component, the action is avaible only
			// id the corresponding component has some selected text,
			// if the component is not enabled the action is not avaible.
			if (c.isEditable() && c.isEnabled()) {
				if (c.getSelectedText() != null)
					return true;
			}
			return false;
		}
	};
	
	/**
	 * Implementation of the paste operation.
	 */
	final class PasteAction extends ActionItem {
		private JTextComponent c;
		public PasteAction(JTextComponent component) {
			super(Messages.get("Paste"), null, null, null, "paste");
			this.c = component;
		}
		public final void actionPerformed(ActionEvent e) {
			c.paste();
		}
		public final boolean isEnabled() {
			if (!c.isEditable() || !c.isEnabled())
				return false;
			// Paste is offered only when the system clipboard holds content readable as a string.
			Transferable data = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
			return data != null && data.isDataFlavorSupported(DataFlavor.stringFlavor);
		}
	};

	/**
	 * Made the SelectAll Action. 
	 */
	final class SelectAllAction extends ActionItem {
		protected JTextComponent component;
		public SelectAllAction(JTextComponent component) {
			super(Messages.get("Select All"), null, null, null, "select_all");
			this.component = component;
		}
		public final void actionPerformed(ActionEvent e) {
			this.component.selectAll();
			// The selection is applied again once pending events, such as those from closing the
			// menu, have run, so it holds after the popup is gone.
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					component.selectAll();
				}
			});
		}
		/**
		 * Depends only on the text being non-empty, not on the component being enabled or
		 * editable.
		 */
		public final boolean isEnabled() {
			// Select all is available only when there is some text.
			if (this.component.getText().length() > 0)
				return true;
			return false;
		}
	};

}
