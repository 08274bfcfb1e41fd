/*
 * Starts move-only drags from a bookmark tree. The constructor registers a gesture recognizer on
 * the tree. dragGestureRecognized checks that the pressed node is selected and is not the root,
 * lets the tree's drag handler prepare it, and wraps its user object in a transferable. It also
 * stores the path in the tree's dragPath field, where the drop side reads it. The other listener
 * methods only log progress.
 */
package unnamed;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

final class TreeDragSource implements DragGestureListener, DragSourceListener {

    private BookmarkTree tree;

    public TreeDragSource(BookmarkTree tree) {
        this.tree = tree;
        DragSource ds = DragSource.getDefaultDragSource();
        // Passing ACTION_MOVE here means gestures on the tree only ever offer a move, never a
        // copy.
        ds.createDefaultDragGestureRecognizer(
            tree, DnDConstants.ACTION_MOVE, this
        );
    }

    public final void dragGestureRecognized(DragGestureEvent e) {
        Point ptDragOrigin = e.getDragOrigin();
        TreePath path = tree.getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
        
        // A path count of 1 is the root alone. Clearing dragPath means a later drop does not act
        // on a path left over from an earlier drag.
        if ( path == null || !tree.isPathSelected(path) || path.getPathCount() <= 1 ) {
            //  Not dragging a node that is currently selected or it is the root node
            tree.dragPath = null;
            return;
        }
        // work out which node is selected
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        // The handler prepares the node before the transferable is built and the drag starts.
        tree.dragHandler().prepareDrag(node);

        // Remember what we are dragging
        Object draggedItem = node.getUserObject();
        Transferable transferable = new BookmarkTransferable(draggedItem);
        // And the path to where we are dragging from
        tree.dragPath = path;
        // Start the drag operation
        e.startDrag(null, transferable, this);
    }

    public final void dragEnter(DragSourceDragEvent e) {
        DndLog.log("Drag Source: dragEnter, drop action = "+DndLog.actionName(e.getDropAction()));
    }

    public final void dragOver(DragSourceDragEvent e) {
        DndLog.log("Drag Source: dragOver, drop action = "+DndLog.actionName(e.getDropAction()));
    }

    public final void dragExit(DragSourceEvent e) {
        DndLog.log("Drag Source: dragExit");
    }

    public final void dropActionChanged(DragSourceDragEvent e) {
        DndLog.log("Drag Source: dropActionChanged, drop action = "+DndLog.actionName(e.getDropAction()));
    }

    public final void dragDropEnd(DragSourceDropEvent e) {
        DndLog.log("Drag Source: drop completed, drop action = "+DndLog.actionName(e.getDropAction())+", success: "+e.getDropSuccess());
        e.getDropAction();
    }

}
