package unnamed;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Accepts bookmark drops on the tree. While dragging, it highlights the row under the cursor, and
 * afterwards it puts back the user's own selection.
 */
final class TreeDropTarget implements DropTargetListener, PropertyChangeListener
{
	private boolean acceptableType;
	private BookmarkTree tree;
	private DropTarget dropTarget;
	private BookmarkNode hoverNode = null;
	private long hoverStartTime = 0L;
	private TreePath[] savedSelection;
	private TreePath savedLeadSelection;

	public TreeDropTarget(BookmarkTree tree) {
		this.tree = tree;
		tree.addPropertyChangeListener(this);
		// The drop target starts active only if the tree is enabled; propertyChange keeps the two
		// in step.
		dropTarget = new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this, tree.isEnabled(), null);
	}

	public final void dragEnter(DropTargetDragEvent e) {
		DndLog.log("dragEnter, drop action = "+DndLog.actionName(e.getDropAction()));
		// The user's selection is saved and cleared because updateSelection reuses the selection
		// to highlight the hovered row; dragExit restores it.
		saveSelection();
		acceptableType = false;
		// acceptableType is decided once per entry and then read by canAccept on every later
		// event.
		if ( e.isDataFlavorSupported(BookmarkTree.bookmarkFlavor) ) {
			acceptableType = true;
		}
		DndLog.log("Data type acceptable - "+acceptableType);
		updateSelection(e,canAccept(e));
	}

	public final void dragExit(DropTargetEvent e) {
		DndLog.log("DropTarget dragExit");
		updateSelection(null,false);
		restoreSelection();
	}

	public final void dragOver(DropTargetDragEvent e) {
		// Work out node we are hovering over
		Point p = e.getLocation();
		TreePath path = tree.getPathForLocation(p.x, p.y);
		if ( path != null ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			// See if this is a bookmark
			Object item = node.getUserObject();
			if ( item instanceof BookmarkNode ) {
				// Hovering over the same bookmark for at least 1000 ms expands it. For example, if
				// the hover starts at t=5000, the first child is made visible from t=6000. Moving
				// to another bookmark restarts the timer.
				if ( item.equals(hoverNode) ) {
					if ((System.currentTimeMillis() - hoverStartTime) >= 1000L && node.getChildCount() > 0 ) {
                        TreeNode firstNode = node.getFirstChild();
                        TreePath expandPath=path.pathByAddingChild(firstNode);
                        tree.makeVisible(expandPath);
					}
				} else {
					hoverNode = (BookmarkNode)item;
					hoverStartTime = System.currentTimeMillis();
				}
			}
		}
		DndLog.log("DropTarget dragOver, drop action = "+DndLog.actionName(e.getDropAction()));
		updateSelection(e,canAccept(e));
	}

	public final void dropActionChanged(DropTargetDragEvent e) {
		DndLog.log("DropTarget dropActionChanged, drop action = "+DndLog.actionName(e.getDropAction()));
		updateSelection(e,canAccept(e));
	}

	public final void drop(DropTargetDropEvent e) {
		DndLog.log("DropTarget drop, drop action = "+DndLog.actionName(e.getDropAction()));
		// Accept only copy or move drags
		if ( (e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0 ) {
			DndLog.log("Drop target rejected drop");
			e.dropComplete(false);
			return;
		}
		// We will be accepting the drop
		e.acceptDrop(e.getDropAction());
		Transferable transferable = e.getTransferable();
		boolean dropSuccess = false;
		try {
			tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			saveSelection();
			e.getDropAction();
			Point p = e.getLocation();
			// See if it is one our bookmarks
			Object draggedItem;
			// If the bookmark flavour is unsupported, getTransferData throws; the catch logs it
			// and the drop completes unsuccessfully.
			if ((draggedItem = transferable.getTransferData(BookmarkTree.bookmarkFlavor)) != null) {
				// Drop is for bookmarks
				// see which node we were dragging
				TreePath dragPath = tree.dragPath;
				// see where we want to drop it
				TreePath dropPath = tree.getPathForLocation(p.x, p.y);
				// dropPath is null when the drop lands over empty space, and it is passed on as
				// is.
				dropSuccess = tree.dragHandler().acceptDrop(dropPath, dragPath);
			}
		
			DndLog.log("Drop completed, success: "+dropSuccess);
		} 
		catch (Exception ex) {
			DndLog.log("Exception while handling drop "+ex);
		} 
		finally {
			// The cursor reset, selection restore and dropComplete run even if the transfer
			// throws.
			tree.setCursor(Cursor.getDefaultCursor());
			restoreSelection();
			e.dropComplete(dropSuccess);
		}
	}

	public final void propertyChange(PropertyChangeEvent e) {
		// If the tree's ENABLED property changes, activate/deactivate
		// the drop target correspondingly...
		String propertyName = e.getPropertyName();
		// Only the enabled property matters here; other tree property changes are ignored.
		if ( propertyName.equals("enabled") ) {
			dropTarget.setActive(tree.isEnabled());
		}
	}

	/**
	 * Calls exactly one of acceptDrag or rejectDrag and reports which. Acceptance needs the
	 * bookmark flavour, a copy or move source action, an editable tree and a non-root node under
	 * the cursor.
	 */
	private boolean canAccept(DropTargetDragEvent e) {
		boolean canAccept;
		int dropAction = e.getDropAction();
		int sourceActions = e.getSourceActions();
		boolean onNode;
		DndLog.log("\tSource actions are "+DndLog.actionName(sourceActions)+", drop action is "+DndLog.actionName(dropAction));
		onNode = isOnNode(e.getLocation());
		// We only accept BOOKMARK flavours and only if we are over
		// a node
		if (acceptableType && ((sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) != 0) ) {
			if (tree.isEditable() == false) {
				// Tree is not editable so reject
				DndLog.log("Drop target rejecting drag #2");
				e.rejectDrag();
				canAccept = false;
			} else if(onNode) {
				// Accept the drag
				if ( (dropAction & DnDConstants.ACTION_COPY_OR_MOVE) == 0 ) {
					// Drop action is neither copy nor move,
					// so offer a COPY action
					DndLog.log("Drop target offering COPY");
					e.acceptDrag(DnDConstants.ACTION_COPY);
					canAccept = true;
				} else {
					// Accept original action
					DndLog.log("Drop target accepting drag");
					e.acceptDrag(dropAction);
					canAccept = true;
				}
			} else {
				// Not dragged over a valid drop location
				// Reject it
				DndLog.log("Drop target rejecting drag #3");
				e.rejectDrag();
				canAccept = false;
			}
		} else {
			// Wrong data type or no copy/move source action, reject it.
			DndLog.log("Drop target rejecting drag #1, acceptableType: "+acceptableType);
			e.rejectDrag();
			canAccept = false;
		}
		return canAccept;
	}

	private void updateSelection(DropTargetDragEvent e, boolean canAccept) {
		if ( e != null && canAccept ) {
			// if over a node highlight just it
			Point p = e.getLocation();
			if ( isOnNode(p) == false ) {
				tree.clearSelection();
			} else {
				// Selecting the row under the cursor serves as the drop-location highlight.
				int row = tree.getRowForLocation(p.x, p.y);
				tree.setSelectionRow(row);
			}
		} else {
			tree.clearSelection();
		}
	}

	private boolean isOnNode(Point location) {
		TreePath path = tree.getPathForLocation(location.x, location.y);
		// A path of length 1 is the root alone, which is not a drop location.
		if ( path != null && path.getPathCount() > 1 ) {
			// More than simply the root
			return true;
		}
		return false;
	}

	private void saveSelection() {
		// Save the current selection good and proper
		// so that we can restore it
		savedSelection = tree.getSelectionPaths();
		savedLeadSelection = tree.getLeadSelectionPath();
		tree.clearSelection();
	}

	private void restoreSelection() {
		tree.setSelectionPaths(savedSelection);
		if ( savedLeadSelection != null ) {
			// Make it the lead selection
			tree.removeSelectionPath(savedLeadSelection);
			tree.addSelectionPath(savedLeadSelection);
		}
	}

}
