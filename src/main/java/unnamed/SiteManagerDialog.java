package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Site Manager: the tree of folders and sites on the left, the selected site's settings
 * on the right. A changed site is saved when another entry is chosen, on Connect and on Close.
 */
public class SiteManagerDialog extends JDialog {

    private static final Log log = LogFactory.getLog(SiteManagerDialog.class);

    /** The files are read in this encoding (WinSCP writes UTF-8). */
    static final String IMPORT_ENCODING = "UTF-8";

    final BookmarkTree tree = new BookmarkTree(SiteList.getModel());

    final SiteSettingsPanel settingsPanel;

    /** The node whose site the settings panel shows, or null. */
    private DefaultMutableTreeNode shownNode;

    /** Set while the dialog itself changes the tree, so selection events are not handled. */
    private boolean updating;

    final Action newSiteAction = action(Messages.get("New Site"), e -> newSite());
    final Action newFolderAction = action(Messages.get("New Folder"), e -> newFolder());
    final Action deleteAction = action(Messages.get("Delete"), e -> {
        DefaultMutableTreeNode node = tree.getSelectedNode();
        if (node != null && JOptionPane.showConfirmDialog(this, Messages.get("Delete") + " " + node + "?",
                Messages.get("Site_Manager"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            delete(node);
        }
    });
    final Action connectAction = action(Messages.get("Connect"), e -> connect());
    final Action closeAction = action(Messages.get("Close"), e -> close());

    public SiteManagerDialog(JFrame owner) {
        super(owner, Messages.get("Site_Manager"), true);
        settingsPanel = new SiteSettingsPanel(owner);
        settingsPanel.setSiteSelected(false);

        final JPopupMenu importMenu = new JPopupMenu();
        importMenu.add(action(Messages.get("WinSCP Session File") + "...", e -> chooseImport(true)));
        importMenu.add(action(Messages.get("URL List") + "...", e -> chooseImport(false)));
        final JButton importButton = new JButton(Messages.get("Import") + "...");
        importButton.addActionListener(e -> importMenu.show(importButton, 0, importButton.getHeight()));

        JPanel treeButtons = new JPanel(new GridLayout(2, 2, 4, 4));
        treeButtons.add(new JButton(newSiteAction));
        treeButtons.add(new JButton(newFolderAction));
        treeButtons.add(new JButton(deleteAction));
        treeButtons.add(importButton);
        JPanel left = new JPanel(new BorderLayout(0, 6));
        left.add(new JScrollPane(tree), BorderLayout.CENTER);
        left.add(treeButtons, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, settingsPanel);
        split.setDividerLocation(240);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(connectAction));
        buttons.add(new JButton(closeAction));
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(split, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        tree.addTreeSelectionListener(e -> {
            if (!updating) {
                showSelected();
            }
        });
        showSelected();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setSize(900, 620);
        CsvParser.center(owner, this);
    }

    /** Shows the selected site in the settings panel, after saving the one shown before. */
    void showSelected() {
        commit();
        DefaultMutableTreeNode node = tree.getSelectedNode();
        BookmarkNode item = node == null ? null : (BookmarkNode) node.getUserObject();
        if (item != null && !item.isFolder()) {
            shownNode = node;
            settingsPanel.loadSite(item.getSite());
            settingsPanel.setSiteSelected(true);
        } else {
            shownNode = null;
            settingsPanel.setSiteSelected(false);
        }
        settingsPanel.revalidate();
        settingsPanel.repaint();
        deleteAction.setEnabled(node != null);
        connectAction.setEnabled(shownNode != null);
    }

    /**
     * Saves the shown site when the panel says it was changed, and keeps the list.
     * @return true when it was saved
     */
    boolean commit() {
        if (shownNode == null || shownNode.getParent() == null) {
            return false;
        }
        SiteInfo site = ((BookmarkNode) shownNode.getUserObject()).getSite();
        if (!settingsPanel.isModified(site)) {
            return false;
        }
        settingsPanel.saveSite(site);
        boolean wasSelected = shownNode == tree.getSelectedNode();
        updating = true;
        try {
            SiteList.changed(shownNode);
            if (wasSelected) {
                tree.setSelectionPath(new TreePath(shownNode.getPath()));
            }
        } finally {
            updating = false;
        }
        SiteList.save();
        return true;
    }

    /** The selected entry, or null (the top folder). */
    private BookmarkNode selectedItem() {
        DefaultMutableTreeNode node = tree.getSelectedNode();
        return node == null ? null : (BookmarkNode) node.getUserObject();
    }

    private void select(DefaultMutableTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        tree.makeVisible(path);
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    /** Adds a site to the selected folder (or the selected site's folder) and shows it. */
    DefaultMutableTreeNode newSite() {
        commit();
        SiteInfo site = SiteInfo.createDefault();
        site.setName(Messages.get("New Site"));
        DefaultMutableTreeNode node = SiteList.add(selectedItem(), new SortableBookmarkNode(site));
        SiteList.save();
        select(node);
        return node;
    }

    /** Adds a folder and starts renaming it. */
    DefaultMutableTreeNode newFolder() {
        DefaultMutableTreeNode node = SiteList.add(selectedItem(), new SortableBookmarkNode(Messages.get("New Folder")));
        SiteList.save();
        select(node);
        if (isShowing()) {
            tree.startEditingAtPath(new TreePath(node.getPath()));
        }
        return node;
    }

    /** Removes a site or a folder with all it holds. */
    void delete(DefaultMutableTreeNode node) {
        if (node == shownNode || node.isNodeDescendant(shownNode)) {
            shownNode = null;
        }
        SiteList.remove(node);
        SiteList.save();
        showSelected();
    }

    private void chooseImport(boolean winScp) {
        FileChooserDialog chooser = new FileChooserDialog(this);
        chooser.setMode(FileChooserDialog.FILES_ONLY);
        if (chooser.showDialog(this) != FileChooserDialog.APPROVE_OPTION) {
            return;
        }
        BookmarkNode folder = selectedItem();
        try {
            importSites(winScp ? new SessionImporter(folder) : new UrlListImporter(folder), chooser.getSelectedFile());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, Messages.get("Import") + ": " + e.getMessage(),
                    Messages.get("Site_Manager"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Reads the sites of a file into the importer's folder and keeps the list. */
    void importSites(SiteImporter importer, File file) throws Exception {
        commit();
        try {
            importer.importFile(file, IMPORT_ENCODING);
        } finally {
            SiteList.save();
        }
        DefaultMutableTreeNode folder = SiteList.find(importer.parentNode);
        if (folder != null) {
            tree.expandPath(new TreePath(folder.getPath()));
        }
    }

    /** Connects the remote pane to a session copy of the shown site (keeping a password given this session) and closes. */
    void connect() {
        commit();
        if (shownNode == null) {
            return;
        }
        SiteInfo site = ((BookmarkNode) shownNode.getUserObject()).getSite().copy();
        SiteInfo session = AppContext.getInstance().sites.get(site.getKey());
        if (session != null && site.getPassword().isEmpty()) {
            site.setPassword(session.getPassword());
        }
        dispose();
        if (AppContext.getInstance().mainPanel == null) {
            log.warn("No main window to connect " + site.getName() + " in");
            return;
        }
        AppContext.getInstance().mainPanel.connect(true, false, RemoteEntry.create(site, site.remotePath), null, true);
    }

    void close() {
        commit();
        dispose();
    }

    private static Action action(String name, java.util.function.Consumer<ActionEvent> body) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                body.accept(e);
            }
        };
    }
}
