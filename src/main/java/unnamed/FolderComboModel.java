package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JComboBox model used by the BrowserPanel encapsulating the current directory tree and
 * requesting file item updates when the selected item changes.
 */
public class FolderComboModel extends AbstractListModel implements ComboBoxModel {

    private static Log log = LogFactory.getLog(FolderComboModel.class);

    private java.util.List items = new ArrayList();
    int[] itemDepths = null;
    QueueFile selectedFile = null;
    private BrowserPanel owner = null;
    boolean inSync = false;
    
    QueueFile[] rootItems;
    
    public static String selectFolderLabel = null;

    public FolderComboModel(BrowserPanel owner) {
        super();
        // Static and reset by each constructor, so all instances share the label of the latest
        // one.
        selectFolderLabel = "<" + Messages.get("Select a Folder") + "...>";
        this.owner = owner;
        this.rootItems = owner.roots;
        QueueFile initialItem = this.owner.initialSelection;
        if (initialItem != null) {
            addItemWithParents(initialItem);
        }
    }

    /**
     * Rebuilds the list from the roots plus the chain down from the item's nearest listed
     * ancestor. Example: item C with parents B and A, A a root at index 2: parents is [C, B, A], B
     * goes in at 3 and C at 4. If no ancestor is listed, only the roots remain, but the item is
     * still selected.
     */
    protected final void addItemWithParents(QueueFile item) {
        if (item == null) { return; }
        log.debug("Combobox add item: " + item.getName());
        items.clear();
        items.addAll(Arrays.asList(rootItems));

        // Create a list of the item's parents
        List parents = new ArrayList(10);
        QueueFile parent = item;
        // A do-while, so the item itself is always the first entry.
        do {
            parents.add(parent);
        } while ((parent = parent.getParent()) != null);

        // Add the item and its parent tree to the combo list
        int parentsLength = parents.size();
        for (int i = 0; i < parentsLength; i++) {
            QueueFile listElem = (QueueFile) parents.get(i);
            if (items.contains(listElem))
            {
                int index = items.indexOf(listElem);
                for (int j = i-1; j >= 0; j--) {
                    items.add(index + i - j, parents.get(j));
                }
                break;
            }
        }
        updateDepths();
        setSelectedItem(item);
    }

    /**
     * Update the store of item depths, which is used when rendering the items.
     * This should be called whenever an item is added or removed from the list.
     */
    private void updateDepths() {
        // A depth is one more than that of the nearest earlier entry equal to the item's parent,
        // else 0. Example: [A, B, C] with A a root: depths 0, 1, 2.
        itemDepths = new int[items.size()];
        for (int i = 0; i < itemDepths.length; i++) {
            QueueFile item = (QueueFile) items.get(i);
            QueueFile itemParent = item.getParent();
            itemDepths[i] = 0;
            if (itemParent != null) {
                for (int j = i-1; j >= 0; j--) {
                    if (itemParent.equals(items.get(j))) {
                        itemDepths[i] = itemDepths[j] + 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set the item that is now selected.
     * The item must be a #QueueFile or else the select-folder label, indicating that the user
     * wishes to browse for an unlisted folder using a dialog. In a sandboxed environment a
     * non-local #QueueFile is picked through a folder chooser as well.
     */
    public void setSelectedItem(Object anItem) {
        if (anItem instanceof QueueFile) {
            // In a sandbox a remote folder cannot be listed directly, so the user picks a local
            // one. Cancelling keeps the old selection, unless the initial selection is remote;
            // then the dialog is shown again.
            if (AppEnvironment.isSandboxed() && ((QueueFile) anItem).isRemote()) {
                FileChooserDialog chooser = new FileChooserDialog(AppContext.getInstance().mainFrame);
                chooser.setInitialPath(((QueueFile) anItem).getPath());
                
                chooser.setMode(FileChooserDialog.DIRECTORIES_ONLY);
                if (chooser.showDialog(AppContext.getInstance().mainFrame) == FileChooserDialog.APPROVE_OPTION
                    && chooser.getSelectedFile() != null)
                {
                    selectedFile = QueueFile.fromPath(chooser.getSelectedFile().getAbsolutePath());
                    owner.setCurrentDirectory(selectedFile);
                } else {
                    if (owner.initialSelection != null
                            && owner.initialSelection.isRemote()) {
                        // Ask again while the initial selection is not local
                        setSelectedItem(anItem);
                        return;
                    }
                }
                owner.updateView();
                // Indices -1, -1 report a change of the selection, not of a range of items.
                fireContentsChanged(this, -1, -1);
            } else {
                selectedFile = (QueueFile) anItem;
                owner.setCurrentDirectory(selectedFile);
                owner.updateView();
                fireContentsChanged(this, -1, -1);
            }
        } else if (selectFolderLabel != null && selectFolderLabel.equals(anItem)) {
            FileChooserDialog chooser = new FileChooserDialog(AppContext.getInstance().mainFrame);            
            chooser.setMode(FileChooserDialog.DIRECTORIES_ONLY);

            if (chooser.showDialog(AppContext.getInstance().mainFrame) == FileChooserDialog.APPROVE_OPTION
                && chooser.getSelectedFile() != null)
            {                
                // addItemWithParents also selects the chosen folder, which runs this method again
                // with a QueueFile.
                addItemWithParents(QueueFile.fromPath(chooser.getSelectedFile().getAbsolutePath()));
            }
        }
    }

    /**
     * Returns the current selection.
     */
    public Object getSelectedItem() {
        // With no folder chosen, the combo shows the select-folder label.
        if (selectedFile == null) { return selectFolderLabel; }
        return selectedFile;
    }

    /**
     * Returns the number of listed folders, plus one for the select-folder entry if present.
     */
    public int getSize() {
        if (selectFolderLabel != null) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    /**
     * Returns the folder at the given index.
     * @param index should range from 0 to <tt>getSize()</tt>-1
     * @return the folder at that index, or the select-folder entry after the last folder
     */
    public Object getElementAt(int index) {
        if (selectFolderLabel != null) {
            // The label always occupies the index just after the last folder.
            if (index >= items.size()) {
                return selectFolderLabel;
            } else {
                return items.get(index);
            }
        } else {
            return items.get(index);
        }
    }
}
