package unnamed;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree of the Site Manager: folders and sites (BookmarkNode user objects), moved by drag
 * and drop; folders are renamed in place.
 */
public class BookmarkTree extends JTree {

    /** The flavor of a dragged entry (only within this program). */
    static final DataFlavor bookmarkFlavor = createFlavor();

    /** The path being dragged; set by TreeDragSource. */
    TreePath dragPath;

    private final DragHandler dragHandler = new DragHandler();

    public BookmarkTree(DefaultTreeModel model) {
        super(model);
        setRootVisible(false);
        setShowsRootHandles(true);
        setEditable(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        new TreeDragSource(this);
        new TreeDropTarget(this);
    }

    private static DataFlavor createFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + BookmarkNode.class.getName(),
                    "Site Manager entry", BookmarkNode.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    DragHandler dragHandler() {
        return dragHandler;
    }

    /** Only folders are renamed in the tree; a site's name is edited with its settings. */
    public boolean isPathEditable(TreePath path) {
        Object item = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return super.isPathEditable(path) && item instanceof BookmarkNode && ((BookmarkNode) item).isFolder();
    }

    /** The selected tree node, or null. */
    DefaultMutableTreeNode getSelectedNode() {
        TreePath path = getSelectionPath();
        return path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
    }

    /** Moves the dropped entry and keeps the list. */
    final class DragHandler {

        void prepareDrag(DefaultMutableTreeNode node) {
            stopEditing();
        }

        /**
         * Moves the dragged node into the folder dropped on (or into the folder of the site dropped on).
         * @return false when nothing moved, e.g. a folder dropped into itself
         */
        boolean acceptDrop(TreePath dropPath, TreePath dragPath) {
            if (dropPath == null || dragPath == null) {
                return false;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) dragPath.getLastPathComponent();
            if (!SiteList.move(node, (DefaultMutableTreeNode) dropPath.getLastPathComponent())) {
                return false;
            }
            SiteList.save();
            makeVisible(new TreePath(node.getPath()));
            return true;
        }
    }
}
