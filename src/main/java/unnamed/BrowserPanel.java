package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.ContainerAccess;


/**
 * A file pane (after the JDK's FilePane): the path combo, the file table with its ".." row (or the list view),
 * and the pane's status line. This class is the local pane; RemoteOwner is the pane of a connected site.
 * The commands below are also in the table's popup menu.
 */
public class BrowserPanel extends BrowserPane {

    public FileListingLoader loader;
    public ListSelectionModel selectionModel;
    /** The file to select after the next listing (a folder just made, the folder one came up from). */
    public QueueFile pendingSelection;
    public QueueFile[] roots;
    public QueueFile initialSelection;

    ParentDirTableModel model;
    BrowserList list;
    FolderComboModel comboModel;
    final JComboBox combo = new JComboBox();
    final JScrollPane scrollPane;
    final JLabel statusLabel = new JLabel(" ");
    QueueFile currentDirectory;
    private boolean syncing;

    /** The local pane, listing the user's home folder. */
    public BrowserPanel() {
        this(localRoots(), QueueFile.fromPath(System.getProperty("user.home")));
    }

    protected BrowserPanel(QueueFile[] roots, QueueFile initial) {
        setLayout(new BorderLayout());
        this.roots = roots;
        this.initialSelection = initial;
        this.currentDirectory = initial;
        if (this instanceof RemoteOwner) {
            remotePane = this;
        } else {
            localPane = this;
        }
        loader = new FileListingLoader(this);
        model = new ParentDirTableModel(this);
        table = new FileTable(model) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        selectionModel = table.getSelectionModel();
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        table.setFont(AppSettings.getInstance().getTableFont());
        Renderer renderer = new Renderer();
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultRenderer(Long.class, renderer);
        table.setDefaultRenderer(Date.class, renderer);
        table.setTransferHandler(new TableRowTransferHandler(table));
        table.setDragEnabled(true);
        model.addTableModelListener(new BrowserTableListener(this));
        MouseAdapter mouse = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    open(table.rowAtPoint(e.getPoint()));
                }
            }

            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        };
        table.addMouseListener(mouse);
        // the list shows the table's rows in the table's geometry, as BrowserList expects
        list = new BrowserList(this, new AbstractListModel() {
            {
                model.addTableModelListener(e -> {
                    fireContentsChanged(this, 0, getSize());
                    list.repaint(list.getVisibleRect()); // BrowserList.repaint() repaints the table
                });
            }

            public int getSize() {
                return model.getRowCount();
            }

            public Object getElementAt(int index) {
                return model.getValueAt(index, 0);
            }
        });
        list.setSelectionModel(selectionModel);
        list.setFixedCellHeight(table.getRowHeight());
        list.addMouseListener(mouse);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, value, index, sel, focus);
                setText(value == null ? ".." : ((QueueFile) value).getName());
                setIcon(value == null ? UIManager.getIcon("FileChooser.upFolderIcon") : AppContext.getInstance().getIconProvider().getIcon((QueueFile) value));
                return this;
            }
        });
        scrollPane = new JScrollPane(table);

        JPanel top = new JPanel(new BorderLayout());
        combo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, value, index, sel, focus);
                if (value instanceof QueueFile) {
                    setText(displayName((QueueFile) value));
                    int depth = index >= 0 && comboModel != null && index < comboModel.itemDepths.length ? comboModel.itemDepths[index] : 0;
                    setBorder(BorderFactory.createEmptyBorder(0, 10 * depth, 0, 0));
                }
                return this;
            }
        });
        top.add(combo, BorderLayout.CENTER);
        JButton up = new JButton("..");
        up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goUp();
            }
        });
        JButton refresh = new JButton(Messages.get("Refresh"));
        refresh.addActionListener(new RefreshButtonListener(this));
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(up, BorderLayout.WEST);
        buttons.add(refresh, BorderLayout.EAST);
        top.add(buttons, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        if (initial != null) {
            showFolders();
        }
    }

    static QueueFile[] localRoots() {
        File[] files = File.listRoots();
        QueueFile[] result = new QueueFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = QueueFile.fromFile(files[i]);
        }
        return result;
    }

    /** Fills the path combo from roots and initialSelection; this lists initialSelection. */
    void showFolders() {
        comboModel = null;
        FolderComboModel m = new FolderComboModel(this);
        comboModel = m;
        combo.setModel(m);
    }

    static String displayName(QueueFile f) {
        String name = f.getName();
        if (name.length() == 0) {
            return f.getSite() != null ? f.getSite().getDisplayName() + ":/" : f.getPath();
        }
        return name;
    }

    public QueueFile getCurrentDirectory() {
        return currentDirectory;
    }

    /** Goes to the folder (the path combo's choice). */
    public void setCurrentDirectory(QueueFile folder) {
        if (folder == null) {
            return;
        }
        boolean same = folder.equals(currentDirectory);
        currentDirectory = folder;
        if (!(same && syncing)) {
            model.requestReload(0, false);
        }
    }

    /** Shows the current folder and its parents in the path combo. */
    public void updateView() {
        if (comboModel != null && !syncing && currentDirectory != null
                && !currentDirectory.equals(comboModel.getSelectedItem())) {
            syncing = true;
            try {
                comboModel.addItemWithParents(currentDirectory);
            } finally {
                syncing = false;
            }
        }
        combo.repaint();
    }

    public void handleAction() {
        refresh();
    }

    /** Lists the folder again (read from the server, not from the folder cache), keeping the selection. */
    public void refresh() {
        model.requestReload(0, true);
    }

    public void openFolder(QueueFile folder) {
        setCurrentDirectory(folder);
        updateView();
    }

    /** Opens the parent folder and selects the folder one came from. */
    public void goUp() {
        QueueFile parent = currentDirectory == null ? null : currentDirectory.getParent();
        if (parent != null) {
            pendingSelection = currentDirectory;
            openFolder(parent);
        }
    }

    /** Double click: ".." goes up, a folder (or, in the local pane, a zip file) opens. */
    void open(int row) {
        if (row == 0) {
            goUp();
        } else if (row > 0) {
            QueueFile f = (QueueFile) table.getValueAt(row, 0);
            if (f != null && f.isDirectory()) {
                openFolder(f);
            } else if (f != null && !f.isRemote() && !f.isArchive() && f.getName().toLowerCase().matches(".*\\.(zip|jar)")) {
                openFolder(CacheStore.open(f.getPath()));
            }
        }
    }

    /** Shows the files as a list (true) or as the detailed table. */
    public void setListView(boolean listView) {
        scrollPane.setViewportView(listView ? (Component) list : table);
    }

    public void setStatusMessage(String message) {
        statusLabel.setText(message == null || message.length() == 0 ? " " : message);
    }

    /** BrowserTableListener: the listing changed. */
    void onTableChanged(TableModelEvent e) {
        setStatusMessage(loader.dirs.size() + " " + Messages.get("folders") + ", " + loader.files.size() + " "
                + Messages.get("files"));
    }

    /** The selected files and folders (never the ".." row). */
    public QueueFile[] getSelectedFiles() {
        List<QueueFile> result = new ArrayList<QueueFile>();
        for (int row : table.getSelectedRows()) {
            Object value = table.getValueAt(row, 0);
            if (value instanceof QueueFile) {
                result.add((QueueFile) value);
            }
        }
        return result.toArray(new QueueFile[result.size()]);
    }

    /** Upload (local pane to remote pane) or Download (remote to local): enqueues the selection like a drop. */
    public void transferTo(BrowserPanel target) {
        QueueFile[] items = getSelectedFiles();
        if (items.length == 0 || target == null || target.getCurrentDirectory() == null) {
            return;
        }
        try {
            AppContext.getInstance().queuePanel.addItems(items, this, target.getCurrentDirectory(), target, (short) 0, null, false);
        } catch (UnsupportedOperationException e) {
            AppContext.getInstance().getStatusBar(this).showError(e.getMessage());
            return;
        }
        startQueue();
    }

    /** Enqueues the server operations; the queue starts when "start after drop" is set. */
    void enqueue(List<TransferJob> jobs) {
        for (TransferJob job : jobs) {
            job.sourceConfig = this;
            job.targetConfig = this;
        }
        AppContext.getInstance().queuePanel.queue.insertItems(jobs.toArray());
        AppContext.getInstance().getStatusBar(this).showInfo(jobs.size() + " item(s) enqueued.");
        startQueue();
    }

    private void startQueue() {
        if (AppSettings.getInstance().queueOption == 1) {
            AppContext.getInstance().queuePanel.startQueue();
        }
    }

    private List<TransferJob> jobs(QueueFile[] items, short type) {
        List<TransferJob> jobs = new ArrayList<TransferJob>();
        for (QueueFile f : items) {
            TransferJob job = type == TransferJob.EXTENSION_TYPE_CHMOD ? new ChmodJob()
                    : type == TransferJob.EXTENSION_METADATA ? new MetadataJob()
                    : type == TransferJob.EXTENSION_MFMT ? new MfmtJob() : new TransferJob();
            job.type = type;
            job.source = f;
            jobs.add(job);
        }
        return jobs;
    }

    /** A new folder in the current folder: made at once locally, enqueued (MKDIR) on a site. */
    public void newFolder(String name) {
        QueueFile folder = QueueFile.child(currentDirectory, name);
        if (folder instanceof RemoteEntry) {
            pendingSelection = folder;
            folder = RemoteEntry.create(folder.getSite(), folder.getPath() + "/");
            enqueue(jobs(new QueueFile[] { folder }, TransferJob.EXTENSION_TYPE_MKDIR));
        } else if (currentDirectory.isArchive()) {
            folder = CacheStore.resolve((CacheStore) currentDirectory, name, true);
            pendingSelection = folder;
            try {
                java.nio.file.Files.createDirectories(((CacheStore) folder).resolvePath());
            } catch (java.io.IOException e) {
                AppContext.getInstance().getStatusBar(this).showError(e.getMessage());
            }
            refresh();
        } else {
            pendingSelection = folder;
            if (!folder.getFile().mkdirs() && !folder.getFile().isDirectory()) {
                AppContext.getInstance().getStatusBar(this).showError(Messages.get("Cannot create folder") + ": " + folder.getPath());
            }
            refresh();
        }
    }

    public void delete(QueueFile[] items) {
        enqueue(jobs(items, TransferJob.EXTENSION_TYPE_DELETE));
    }

    public void rename(QueueFile item, String newName) {
        List<TransferJob> jobs = jobs(new QueueFile[] { item }, TransferJob.EXTENSION_TYPE_MOVE_TO);
        jobs.get(0).target = QueueFile.child(item.getParent(), newName);
        enqueue(jobs);
    }

    public void chmod(QueueFile[] items, FileAttributes permission, boolean recursive) {
        List<TransferJob> jobs = jobs(items, TransferJob.EXTENSION_TYPE_CHMOD);
        for (TransferJob job : jobs) {
            ((ChmodJob) job).permission = permission;
            ((ChmodJob) job).recursive = recursive;
        }
        enqueue(jobs);
    }

    public void setMetadata(QueueFile[] items, Map<String, String> metadata) {
        List<TransferJob> jobs = jobs(items, TransferJob.EXTENSION_METADATA);
        for (TransferJob job : jobs) {
            ((MetadataJob) job).metadata.putAll(metadata);
        }
        enqueue(jobs);
    }

    public void setModificationTime(QueueFile[] items, long time) {
        List<TransferJob> jobs = jobs(items, TransferJob.EXTENSION_MFMT);
        for (TransferJob job : jobs) {
            ((MfmtJob) job).timestamp = time;
        }
        enqueue(jobs);
    }

    public void sendCommand(String command) {
        SendCommandJob job = new SendCommandJob();
        job.source = currentDirectory;
        job.command = command;
        List<TransferJob> jobs = new ArrayList<TransferJob>();
        jobs.add(job);
        enqueue(jobs);
    }

    /** The POSIX mode of a local file; 644 where the file system has none. */
    private static FileAttributes localMode(QueueFile item) {
        try {
            return FileAttributes.parse(PosixFilePermissions.toString(Files.getPosixFilePermissions(item.getFile().toPath())));
        } catch (Exception e) {
            return new FileAttributes(0644);
        }
    }

    private String ask(String title, String initial) {
        Object answer = JOptionPane.showInputDialog(this, Messages.get(title), Messages.get(title),
                JOptionPane.QUESTION_MESSAGE, null, null, initial);
        return answer == null || answer.toString().trim().length() == 0 ? null : answer.toString().trim();
    }

    /** The popup menu of the table: the pane's commands, each asking what it needs. */
    void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        if (row > 0 && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        JPopupMenu menu = new JPopupMenu();
        final QueueFile[] items = getSelectedFiles();
        final BrowserPanel other = this instanceof RemoteOwner ? localPane : remotePane;
        item(menu, this instanceof RemoteOwner ? "Download" : "Upload", items.length > 0 && other != null && other.currentDirectory != null, new Runnable() {
            public void run() {
                transferTo(other);
            }
        });
        item(menu, "Refresh", true, new Runnable() {
            public void run() {
                refresh();
            }
        });
        item(menu, "New Folder", currentDirectory != null, new Runnable() {
            public void run() {
                String name = ask("New Folder", "");
                if (name != null) newFolder(name);
            }
        });
        item(menu, "Delete", items.length > 0, new Runnable() {
            public void run() {
                if (JOptionPane.showConfirmDialog(BrowserPanel.this, Messages.get("Delete") + " " + items.length + " item(s)?",
                        Messages.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) delete(items);
            }
        });
        item(menu, "Rename", items.length == 1, new Runnable() {
            public void run() {
                String name = ask("Rename", items[0].getName());
                if (name != null) rename(items[0], name);
            }
        });
        item(menu, "Permissions", items.length > 0, new Runnable() {
            public void run() {
                if (BrowserPanel.this instanceof RemoteOwner && ((RemoteOwner) BrowserPanel.this).client instanceof BlobStoreClient) {
                    String[] access = { Messages.get("Private"), Messages.get("Public Read") };
                    int i = JOptionPane.showOptionDialog(BrowserPanel.this, Messages.get("Access"), Messages.get("Permissions"),
                            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, access, access[0]);
                    if (i >= 0) chmod(items, AbstractStorageProvider.getObjectKey(items[0].getPath()) == null
                            ? new BlobPermission(i == 0 ? ContainerAccess.PRIVATE : ContainerAccess.PUBLIC_READ)
                            : new BlobPermission(i == 0 ? BlobAccess.PRIVATE : BlobAccess.PUBLIC_READ), false);
                    return;
                }
                FileAttributes attrs = !(items[0] instanceof RemoteEntry) ? localMode(items[0])
                        : ((RemoteEntry) items[0]).getAttributes() != null ? ((RemoteEntry) items[0]).getAttributes() : new FileAttributes(0644);
                PermissionDialog dialog = new PermissionDialog(AppContext.getInstance().mainFrame, attrs, false);
                dialog.setVisible(true);
                if (dialog.confirmed) chmod(items, dialog.getFileAttributes(), dialog.recursiveCheck.isSelected());
            }
        });
        item(menu, "Metadata", items.length > 0, new Runnable() {
            public void run() {
                String pair = ask("Metadata (name=value)", "");
                if (pair != null && pair.indexOf('=') > 0) {
                    Map<String, String> md = new java.util.LinkedHashMap<String, String>();
                    md.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
                    setMetadata(items, md);
                }
            }
        });
        item(menu, "Set Modification Time", items.length > 0, new Runnable() {
            public void run() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String text = ask("Set Modification Time", format.format(new Date()));
                try {
                    if (text != null) setModificationTime(items, format.parse(text).getTime());
                } catch (java.text.ParseException ex) {
                    AppContext.getInstance().getStatusBar(BrowserPanel.this).showError(ex.getMessage());
                }
            }
        });
        item(menu, "Send Command", currentDirectory != null, new Runnable() {
            public void run() {
                String command = ask("Send Command", "");
                if (command != null) sendCommand(command);
            }
        });
        final boolean listView = scrollPane.getViewport().getView() == list;
        item(menu, listView ? "Details View" : "List View", true, new Runnable() {
            public void run() {
                setListView(!listView);
            }
        });
        if (this instanceof RemoteOwner && ((RemoteOwner) this).site != null && ((RemoteOwner) this).site.isS3Site()) {
            item(menu, "Static Website Hosting", items.length == 1 && items[0] instanceof RemoteEntry && items[0].isDirectory()
                    && AbstractStorageProvider.getObjectKey(items[0].getPath()) == null, new Runnable() {
                public void run() {
                    new WebsiteHostingDialog(AppContext.getInstance().mainFrame, ((RemoteOwner) BrowserPanel.this).client, (RemoteEntry) items[0]).setVisible(true);
                }
            });
        }
        if (this instanceof RemoteOwner) {
            item(menu, "Disconnect", ((RemoteOwner) this).client != null, new Runnable() {
                public void run() {
                    ((RemoteOwner) BrowserPanel.this).disconnect();
                }
            });
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private static void item(JPopupMenu menu, String text, boolean enabled, final Runnable command) {
        JMenuItem item = new JMenuItem(Messages.get(text));
        item.setEnabled(enabled);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                command.run();
            }
        });
        menu.add(item);
    }

    /** Draws ".." for the parent row, names with icons, sizes and dates. */
    final class Renderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int column) {
            super.getTableCellRendererComponent(t, value, sel, focus, row, column);
            setIcon(null);
            setHorizontalAlignment(SwingConstants.LEADING);
            if (column == 0 && row == 0 && value == null) {
                setText("..");
                setIcon(UIManager.getIcon("FileChooser.upFolderIcon"));
            } else if (value instanceof QueueFile) {
                setText(((QueueFile) value).getName());
                setIcon(AppContext.getInstance().getIconProvider().getIcon((QueueFile) value));
            } else if (value instanceof Long) {
                setText(TableUtils.formatSize(((Long) value).longValue()));
                setHorizontalAlignment(SwingConstants.TRAILING);
            } else if (value instanceof Date) {
                setText(AppSettings.getInstance().getDateFormat().format((Date) value));
            }
            return this;
        }
    }
}
