/*
 * Shows the transfer queue as a Swing table backed by a QueueTableModel and drives it through a
 * QueueController that runs, pauses and aborts the transfers. The constructor builds every action
 * object first, then createTable creates the model, hands it to the controller and builds the
 * table, and only after that are the scroll pane, popup menu and key bindings wired to the table.
 * Most actions turn the table's selected row indexes into TransferJob entries of queue.items, or
 * pass the indexes straight to the model, then call the model or the controller. addItems turns
 * chosen source entries into new jobs and inserts them in one batch; editRow checks a selection
 * and opens the matching edit dialog. autoSaveQueue and the save, load and restore actions move
 * the queue to and from files in the queue directory.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The public action fields are the objects placed in the popup menu and, for most of them, bound
 * to keys on the table; Start and Pause are the only ones whose enabled flag is recomputed by
 * refreshActionStates.
 */
public class QueuePanel extends JPanel {
    /**
     * Assigned once in the static initializer below, before any instance exists.
     */
    public static Log log;
    FileTable queueTable;
    private JScrollPane scrollPane;
    /**
     * Null until the constructor calls createTable, which also gives the same model to
     * queueController.
     */
    public QueueTableModel queue; // the data
    // created before the model exists; the model is attached in createTable()
    public QueueController queueController = new QueueController(queue);
    JPopupMenu popupMenu;
    public AbortTransferAction abortTransferAction;
    public ClearQueueAction clearQueueAction; // Clear Queue
    public QueuePropertiesAction queuePropertiesAction;
    public AbortSelectedAction abortSelectedAction;
    public DeleteAction deleteAction;
    public EditAction editAction;
    public MarkFailedAction markFailedAction;
    public DeleteAllFailedAction deleteAllFailedAction;
    public ResetSelectionAction resetSelectionAction;
    public ResetAllFailedAction resetAllFailedAction;
    public MoveBottomAction moveBottomAction;
    public MoveTopAction moveTopAction;
    public MoveDownAction moveDownAction;
    public MoveUpAction moveUpAction;
    public LoadQueueAction loadQueueAction; // Load Queue...
    public PauseAction pauseAction;
    public RestoreQueueAction restoreQueueAction; // Restore Queue...
    public SaveQueueAction saveQueueAction; // Save Queue...
    public StartAction startAction;
    public ScheduleAction scheduleAction;
    /**
     * Extension for automatic store files written by autoSaveQueue when not recovering.
     */
    public static String QUEUE_STORE_POSTFIX = "cfq";
    /**
     * Extension for the recovery file written by autoSaveQueue(true).
     */
    public static String QUEUE_RECOVERY_STORE_POSTFIX = "crq";
    /**
     * Extension used by the file filters of the Save Queue and Load Queue choosers.
     */
    public static String QUEUE_POSTFIX = "que";
    /**
     * Parent window for the clear confirmation, the properties dialog and the centering of the
     * edit dialog.
     */
    JFrame frame;

    /**
     * An editIndex inside the list edits that single row; any index outside it (such as -1 from
     * EditAction or from a double click below the last row) makes the method use the table's
     * current selection instead.
     */
    protected final void editRow(int editIndex) {
        TransferJob xferItem;
        List items = this.queue.items;
        List selectedItems = new ArrayList();
        // The model is locked only while indexes are turned into jobs, so the list cannot change
        // between the size check and get; every dialog below opens after the lock is released.
        synchronized(this.queue) {

            if ((editIndex < 0) || (editIndex >= items.size())) {

                int[] selectedRows = this.queueTable.getSelectedRows();
                if (selectedRows.length == 0)
                    return;

                for (int i = 0; i < selectedRows.length; i++) {
                    // A selected index at or past the end stops collecting, but rows gathered
                    // before it are still edited.
                    if (selectedRows[i] >= items.size()) {
                        log.error("selected row bigger than the queue size");
                        break;
                    }
                    xferItem = (TransferJob) items.get(selectedRows[i]);
                    selectedItems.add(xferItem);
                }
            } else {
                xferItem = (TransferJob) items.get(editIndex);
                selectedItems.add(xferItem);
            }
        }
        // should atleast have one item selected
        if (selectedItems.isEmpty()) {
            return;
        }

        // validate items
        String error = null;
        // Every selected job must share the first job's direction and extension type; the loop
        // stops at the first mismatch with an error set. Example: two uploads then a download
        // stops at index 2 with the direction error.
        TransferJob[] jobs = new TransferJob[selectedItems.size()];
        short oldDirection = ((TransferJob) selectedItems.get(0)).getDirection();
        TransferJob referenceItem = (TransferJob) selectedItems.get(0);
        short oldType = referenceItem.type;
        for (int i = 0; i < jobs.length; i++) {
            jobs[i] = (TransferJob) selectedItems.get(i);
            if (oldDirection != jobs[i].getDirection()) {
                error = "Items cannot have different direction";
                break;
            }
            if (oldType != jobs[i].type) {
                error = "Items cannot have different extension type";
                break;
            }
        }

        // add support for sync item
        if (oldDirection == TransferJob.DIRECTION_SYNC) {
            // A sync job can only be edited alone, and only if tryLock(false) succeeds; it then
            // opens SyncJobDialog and returns, so the generic TransferJobDialog below is never
            // shown for it.
            if (jobs.length > 1) {
                error = "Cannot edit multiple sync items";
            } else {
                boolean locked = jobs[0].tryLock(false);
                if (locked) {
                    SyncJobDialog dialog = new SyncJobDialog(AppContext.getInstance().mainFrame, (SyncJob)jobs[0], false);
                    dialog.setVisible(true);
                    return;
                }
                error = "The item is locked";
            }
        }

        // Multipart upload parts and checksum jobs are not edited themselves: their taskId finds a
        // TaskGroup in the model's taskModel, and its representative must be a MultipartPlan to be
        // offered instead.
        if (jobs[0].type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD || jobs[0].type == TransferJob.EXTENSION_COMPUTE_CHECKSUM) { // multipart upload parts

            if (jobs[0].taskId != null) {
                TaskGroup group = this.queue.taskModel.findById(jobs[0].taskId);
                if (group != null) {
                    referenceItem = group.representative;
                    if (!(referenceItem instanceof MultipartPlan)) {
                        error = "Reference Item is not a multipart upload parent item";
                    } else {
                        int result = JOptionPane.showConfirmDialog(
                                AppContext.getInstance().mainFrame, "This is a multipart upload part.\nDo you want to edit the main item?",
                                Messages.get("Confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
                        // Any answer other than Yes, including No, Cancel or closing the dialog,
                        // leaves without editing anything.
                        if (result != JOptionPane.YES_OPTION) {
                            return;
                        }
                        // On Yes the whole selection is replaced by the single parent job.
                        jobs = new TransferJob[] { referenceItem };
                    }
                } else {
                    error = "Task Item is null";
                }
            } else {
                error = "Task ID is null";
            }
        }

        // Any error string set above is used as a Messages key, shown, and no edit dialog opens.
        if (error != null) {
            JOptionPane.showMessageDialog(AppContext.getInstance().mainFrame, Messages.get(error));
            return;
        }

        // The dialog is only centered and shown when its confirmed flag is already true right
        // after construction.
        TransferJobDialog dialog = new TransferJobDialog(
                AppContext.getInstance().mainFrame, this,
                jobs, this.queue);
        if (dialog.confirmed) {
            CsvParser.center(this.frame, dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Each of these three commands delegates to the controller and then calls refreshActionStates
     * so the Start and Pause items follow the controller's new state.
     */
    public final void startQueue() {
        this.queueController.start();
        refreshActionStates();
    }

    protected final void pauseQueue() {
        this.queueController.pause();
        refreshActionStates();
    }

    protected final void abortQueue() {
        this.queueController.abort(true);
        refreshActionStates();
    }

    /**
     * Starts a RestoreThread stamped with QueueTableModel.now(); the callback's accept ignores the
     * entries it gets, and its run opens the progress dialog centered on the main frame. Example:
     * frame at x 100 and 1000 wide, dialog 400 wide, gives dlgX 300 and a dialog x of 400.
     */
    public final void showRestoreDialog(boolean confirm) {
        long time = QueueTableModel.now();
        RestoreProgressDialog.RestoreThread thread = new RestoreProgressDialog.RestoreThread(
                time,
                new RestoreProgressDialog.RestoreCallback() {

                    public final void accept(List<QueueFile> entries) {
                    }

                    public final void run() {
                        RestoreProgressDialog dialog = new RestoreProgressDialog(QueuePanel.this);
                        int dlgX = (AppContext.getInstance().mainFrame.getWidth() - dialog.getWidth()) / 2;
                        int dlgY = (AppContext.getInstance().mainFrame.getHeight() - dialog.getHeight()) / 2;
                        dialog.setLocation(AppContext.getInstance().mainFrame.getX() + dlgX,
                                AppContext.getInstance().mainFrame.getY() + dlgY);
                        dialog.setVisible(true);
                    }
                }, confirm);
        // start returns at once, so the restore runs on its own thread and this method does not
        // wait for it.
        thread.start();
    }

    /**
     * Synchronized on the panel, so concurrent calls run one after another. Without recovery the
     * name is the current millisecond count with the store extension, and the loop draws a new
     * name while a file with that name exists; with recovery the name comes from
     * QueueTableModel.now() with the recovery extension and an existing file of that name is
     * reused.
     */
    public final synchronized void autoSaveQueue(boolean recover) {
        QueueFile toFile;
        if (!recover) {
            String fileName;
            do {
                fileName = String.valueOf(System.currentTimeMillis());
                String home = AppPaths.getQueueDirectory();
                File file = new File(home, fileName + "." + QUEUE_STORE_POSTFIX);
                toFile = QueueFile.fromFile(file);
                if ((toFile == null) || (!toFile.exists()))
                    break;
            } while (true);
        } else {
            String fileName = String.valueOf(QueueTableModel.now());
            String home = AppPaths.getQueueDirectory();
            File file = new File(home, fileName + "." + QUEUE_RECOVERY_STORE_POSTFIX);
            toFile = QueueFile.fromFile(file);
        }
        // A non-empty queue is written to the file; a save failure is logged and shown on the
        // status bar when one exists, and is not rethrown to the caller.
        if (this.queue.getRowCount() > 0) {
            try {
                this.queue.saveQueue(toFile);
            } catch (Exception e) {
                log.error("Queue auto-save error, " + e.getMessage(), e);
                if (AppContext.getInstance().getStatusBar(null) != null) {
                    AppContext.getInstance().getStatusBar(null).showError("Queue auto-save error, " + e.getMessage());
                }
            }
        } else if (toFile.exists())
            try {
                // An empty queue removes an existing file instead; since the non-recovery loop
                // only stops on a name with no existing file, this branch matters for the recovery
                // file. A cancelled delete is only logged.
                toFile.delete();
            } catch (TransferCanceledException e1) {
                log.error(e1);
            }
    }

    /**
     * Loads the file into the model with true as the second argument; file errors go to the status
     * bar and log, and ActionSet.update() runs after both success and failure.
     */
    public final void loadQueueFromFile(QueueFile qFile) { // when we load queue
        try {
            this.queue.loadQueue(qFile, true);
        } catch (FileNotFoundException e) {
            AppContext.getInstance().getStatusBar(null).showError(e.getMessage());
            log.error(e);
        } catch (IOException e) {
            AppContext.getInstance().getStatusBar(null).showError(e.getMessage());
            log.error(e);
        }
        ActionSet.update();
    }

    /**
     * Returns the scroll pane built by the constructor; either branch yields the field's value.
     */
    public final JScrollPane getScrollPane() {
        if (this.scrollPane != null) {
            return this.scrollPane;
        }
        return null;
    }

    /**
     * Guards are checked against source[0] only. A local-to-remote upload whose target site is a
     * root site and whose target path is a root path throws UnsupportedOperationException, so the
     * caller must handle it; a null or empty source array does nothing.
     */
    public final void addItems(QueueFile[] source, TaskStatus sourceConfig, QueueFile target, TaskStatus targetConfig, short act, Schedule schedule, boolean move) {
        if ((source != null) && (source.length != 0)) {
            if ((!source[0].isRemote() && (target.isRemote())) && (((SiteInfo) target.getSite()).isRoot()) && (AbstractStorageProvider.isRootPath(target.getPath()))) {
                String msg = Messages.get("Upload to the root folder is not allowed.");
                throw new UnsupportedOperationException(msg);
            }
            RestoreDialog restoreDialog = null;
            // A remote Glacier source shows RestoreDialog unless AppContext.skipPrompt is set;
            // declining returns with nothing queued, accepting supplies the retrieval tier copied
            // into the jobs below.
            if ((source[0].isRemote()) && (((SiteInfo) source[0].getSite()).isGlacierSite()) && (!AppContext.getInstance().skipPrompt)) {
                restoreDialog = new RestoreDialog(AppContext.getInstance().mainFrame);
                restoreDialog.setVisible(true);

                if (!restoreDialog.accepted) {
                    return;
                }
            }

            // sameSite is only computed when both ends are remote; when true every item becomes a
            // LocalFxpJob, whatever each source entry is.
            boolean sameSite = false;
            if ((source[0].isRemote()) && (target.isRemote())) {
                sameSite = TableUtils.sameSite((SiteInfo) source[0].getSite(), (SiteInfo) target.getSite());
            }

            List xferItems = new ArrayList(source.length);
            boolean toArchive = false;
            for (int i = 0; i < source.length; i++) {
                TransferJob xferItem;
                if (sameSite) {
                    xferItem = new LocalFxpJob();
                    if (restoreDialog != null)
                        ((LocalFxpJob) xferItem).retrievalTier = restoreDialog.retrievalTier;
                } else {
                    // Each remote Glacier source going to a local target becomes a GlacierJob;
                    // inventoryRetrieval is true when getObjectKey finds no object key in the
                    // source path.
                    if ((source[i].isRemote()) && (!target.isRemote()) && (((SiteInfo) source[i].getSite()).isGlacierSite())) {
                        xferItem = new GlacierJob();
                        if (restoreDialog != null) ((GlacierJob) xferItem).retrievalTier = restoreDialog.retrievalTier;
                        ((GlacierJob) xferItem).inventoryRetrieval = AbstractStorageProvider.getObjectKey(source[i].getPath()) == null;
                    } else {
                        xferItem = new TransferJob();
                    }
                }
                xferItem.source = source[i];
                xferItem.sourceConfig = sourceConfig;
                // A null name from resolveName skips this entry without queuing it and without an
                // error.
                String name = TableUtils.resolveName(source[i].getName(), source[i], target, sameSite);
                if (name != null) {
                    QueueFile destination;
                    // The destination is built per target kind: remote through
                    // RemoteEntry.resolve, archive through CacheStore.resolve, and otherwise as a
                    // plain child of the target.
                    if (target.isRemote()) {
                        destination = RemoteEntry.resolve((RemoteEntry) target, name);
                    } else if (target.isArchive()) {
                        // A remote source going into an archive is only marked here; after the
                        // loop that mark cancels the whole call. Example: three sources with one
                        // remote-into-archive entry insert zero jobs and show the error.
                        if (source[i].isRemote()) {
                            toArchive = true;
                            continue;
                        }
                        destination = CacheStore.resolve((CacheStore) target, name, false);
                    } else {
                        destination = QueueFile.child(target, name);
                    }
                    xferItem.target = destination;
                    xferItem.targetConfig = targetConfig;
                    // Each job starts with overwriteMode 0 and the shared schedule; setMove is
                    // only called when move is true, so otherwise the job keeps its default.
                    xferItem.overwriteMode = 0;
                    xferItem.setSchedule(schedule);
                    if (move) {
                        xferItem.setMove(move);
                    }
                    // Jobs whose direction comes out as -1 are dropped, and the enqueued count
                    // reported below leaves them out.
                    if (xferItem.getDirection() != -1) {
                        xferItems.add(xferItem);
                    }
                }
            }
            if (toArchive) {
                String msg = "FTP download to the archive file is not allowed.";
                AppContext.getInstance().getStatusBar(null).showError(msg);
                log.warn(msg);
                return;
            }
            // All kept jobs go to the model in one insertItems call, so the table is updated once
            // for the batch.
            this.queue.insertItems(xferItems.toArray());
            if (AppContext.getInstance().getStatusBar(null) != null)
                AppContext.getInstance().getStatusBar(null).showInfo(xferItems.size() + " item(s) enqueued.");
        }
    }

    /**
     * Must run before the controller is used: the controller was built while queue was still null,
     * and this is where it receives the model. The constructor relies on the queueTable field it
     * sets, not on the return value.
     */
    private JTable createTable() {
        this.queue = new QueueTableModel(this);
        this.queueController.queueModel = this.queue;

        this.queueTable = new FileTable(this.queue);
        this.queueTable.setFont(AppSettings.getInstance().getTableFont());
        this.queueTable.setBackground(AppSettings.getInstance().getBackgroundColor());
        this.queueTable.setComponentOrientation(AppContext.getInstance().mainFrame.getComponentOrientation());
        // Mode 0 is AUTO_RESIZE_OFF, so columns keep their preferred widths and the table may be
        // wider than the viewport; the one-time resize listener in the constructor widens a column
        // to fill spare space.
        this.queueTable.setAutoResizeMode(0);
        this.queueTable.setShowGrid(false);

        DefaultListSelectionModel selModel = new DefaultListSelectionModel();
        this.queueTable.setSelectionModel(selModel);
        this.queueTable.setRowMargin(0);
        TableColumnModel columnModel = this.queueTable.getColumnModel();
        columnModel.setColumnMargin(0);

        // queueColumnNames and QUEUE_COLUMN_WIDTHS are indexed in parallel here, and the model
        // must have at least that many columns for getColumn to succeed.
        TableColumn[] tableColumns = new TableColumn[AppContext.queueColumnNames.length];

        // The sorter starts with no sort columns and is driven only through the header click
        // listener.
        ColumnSorter sorter = new ColumnSorter(new int[0]);

        JTableHeader hdr = this.queueTable.getTableHeader();
        hdr.setMinimumSize(new Dimension(22, 10));
        hdr.addMouseListener(new HeaderClickListener(hdr, sorter));
        // With reordering off a column never changes position, so the fixed index used by the
        // constructor's resize listener always reaches the same column.
        hdr.setReorderingAllowed(false);

        // One renderer serves every column: it is registered for each column's class, and columns
        // sharing a class just register it again.
        TaskCellRenderer renderer = new TaskCellRenderer(this.queueTable);
        for (int i = 0; i < AppContext.queueColumnNames.length; i++) {
            this.queueTable.setDefaultRenderer(this.queueTable.getModel().getColumnClass(i), renderer);
        }

        for (int index = 0; index < AppContext.queueColumnNames.length; index++) {
            tableColumns[index] = columnModel.getColumn(index);
            tableColumns[index].setPreferredWidth(AppContext.QUEUE_COLUMN_WIDTHS[index]);
        }

        // The whole table is repainted when it loses focus, so the renderer draws every row again
        // under the new focus state.
        this.queueTable.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                QueuePanel.this.queueTable.repaint();
            }


            public void focusGained(FocusEvent e) {
            }
        });

        // Double clicks are handled here; the popup listener is added later in the constructor.
        this.queueTable.addMouseListener(new TableClickListener());

        return this.queueTable;
    }

    static {
        QueuePanel.log = LogFactory.getLog(unnamed.QueuePanel.class);
    }

    /**
     * Reacts only to a left-button click with a click count of at least two; rowAtPoint gives -1
     * below the last row, which editRow treats as a request to use the selection.
     */
    public final class TableClickListener extends MouseAdapter {
        protected TableClickListener() {
            super();
        }


        public final void mouseClicked(MouseEvent e) {
            if ((!SwingUtilities.isLeftMouseButton(e)) || (e.getClickCount() < 2))
                return;
            int rowIndex = QueuePanel.this.queueTable.rowAtPoint(e.getPoint());
            QueuePanel.this.editRow(rowIndex);
        }
    }

    /**
     * Checks both press and release because Swing reports isPopupTrigger on press on some
     * platforms and on release on others; the menu opens at the click point within the clicked
     * component.
     */
    final class PopupListener extends MouseAdapter {
        PopupListener() {
            super();
        }

        public final void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public final void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                QueuePanel.this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    // Save Queue
    public final class SaveQueueAction extends ActionItem {

        protected SaveQueueAction() {
            super(
                    Messages.get("Save Queue") + "...", null, null,
                    new Integer(83), "queue_save");
        }

        /**
         * On approval (a return of 0) an existing file is only replaced after a Yes on the YES_NO
         * overwrite prompt; a new file is written without asking. Save errors are logged and shown
         * on the status bar when one exists.
         */
        public final void actionPerformed(ActionEvent e) {
            FileChooserDialog saveDialog = new FileChooserDialog(AppContext.getInstance().mainFrame);
            ChooserFileFilter queueFileFilter = new ChooserFileFilter();
            saveDialog.setMode(0);
            queueFileFilter.setExtension(QueuePanel.QUEUE_POSTFIX);
            queueFileFilter.setDescription(Messages.get("Queue File"));
            saveDialog.addFilter(queueFileFilter);
            if (saveDialog.showSaveDialog(AppContext.getInstance().mainFrame) == 0) {
                QueueFile qFile = QueueFile.fromFile(saveDialog.getSelectedFile());
                if ((!qFile.exists()) || (JOptionPane.showConfirmDialog(QueuePanel.this, Messages.get("Overwrite the existing file") + "?", Messages.get("Overwrite Confirm"), 0) == 0)) {
                    try {
                        QueuePanel.this.queue.saveQueue(qFile);
                    } catch (Exception ex) {
                        QueuePanel.log.error("Queue Save error! " + ex.getMessage(), ex);
                        if (AppContext.getInstance().getStatusBar(null) != null)
                            AppContext.getInstance().getStatusBar(null).showError(ex.getMessage());
                    }
                }
            }
        }
    }

    // Restore Queue
    public final class RestoreQueueAction extends ActionItem {

        protected RestoreQueueAction() {
            super(Messages.get("Restore Queue") + "...", null, null, new Integer(82), "queue_restore");
        }

        /**
         * Passes true as the confirm flag, which showRestoreDialog hands to the RestoreThread.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.showRestoreDialog(true);
        }
    }

    // ClearQueue
    public final class ClearQueueAction extends ActionItem {

        protected ClearQueueAction() {
            super(Messages.get("Clear Queue") + "...", null, null, new Integer(67), "queue_clear");
        }

        /**
         * Does nothing on an empty queue; otherwise a YES_NO prompt must return Yes (0) before the
         * model's removeFinished is called.
         */
        public final void actionPerformed(ActionEvent e) {
            if (QueuePanel.this.queue.getRowCount() > 0) {
                final int answer = JOptionPane.showConfirmDialog(QueuePanel.this.frame, Messages.get("Are_you_sure_to_clear_the_items"), Messages.get("Confirm_Clear"), 0);
                if (answer == 0)
                    QueuePanel.this.queue.removeFinished();
            }
        }
    }

    // Abort Selected
    public final class AbortSelectedAction extends ActionItem {

        protected AbortSelectedAction() {

            super(Messages.get("Abort Selected"), AppContext.abortIcon, Messages.get("Abort the selected transfer"), new Integer(66), "queue_item_abort");
        }

        /**
         * Indexes past the end of the list stop collecting, as in editRow. Only jobs that are both
         * locked and in STATUS_TRANSFERING are touched; every other selected job is left as it is.
         */
        public final void actionPerformed(ActionEvent e) {
            List xferItems = QueuePanel.this.queue.items;
            int[] selectedRows = QueuePanel.this.queueTable.getSelectedRows();
            List selectedItems = new Vector(selectedRows.length);
            if (selectedRows.length != 0) {
                for (int i = 0; i < selectedRows.length; i++) {
                    if (selectedRows[i] >= xferItems.size()) {
                        QueuePanel.log.error("selected row bigger than the queue size");
                        break;
                    }
                    TransferJob xferItem = (TransferJob) xferItems.get(selectedRows[i]);
                    selectedItems.add(xferItem);
                }

                for (int i = 0; i < selectedItems.size(); i++) {
                    TransferJob xferItem = (TransferJob) selectedItems.get(i);
                    // only locked items that are running are aborted
                    if ((xferItem.locked) && (xferItem.status == TransferJob.STATUS_TRANSFERING)) {
                        // The thread index is read from the job and passed to the controller
                        // together with STATUS_SUCCESS and true, after the job's own status is set
                        // to STATUS_FAIL.
                        int threadIndex = xferItem.threadIndex;

                        xferItem.status = TransferJob.STATUS_FAIL;

                        QueuePanel.this.queueController.changeItemStatus(threadIndex, TransferJob.STATUS_SUCCESS, true);
                    }
                }
            }
        }


        /**
         * Always true, so this item stays usable whatever the controller state is.
         */
        public final boolean isEnabled() {
            return true;
        }
    }

    // Abort Transfer
    public final class AbortTransferAction extends ActionItem {

        protected AbortTransferAction() {
            super(Messages.get("Abort Transfer"), AppContext.abortIcon, Messages.get("Abort the queue operation"),
                    new Integer(66), "abort");
        }

        /**
         * Goes through abortQueue, so the controller aborts with true and the Start and Pause
         * states are refreshed.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.abortQueue();
        }
    }

    public final class PauseAction extends ActionItem {

        protected PauseAction() {
            super(Messages.get("Pause Transfer"), AppContext.pauseIcon, Messages.get("Pause the queue after current item"),
                    new Integer(80),"queue_pause");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.pauseQueue();
        }


        /**
         * Enabled when either the controller's state field or getCurrentState().state is RUNNING
         * and at least one row exists. Example: a running controller with an empty queue leaves
         * Pause disabled.
         */
        public final boolean isEnabled() {
            return ((QueuePanel.this.queueController.state == QueueController.STATE_RUNNING || QueuePanel.this.queueController.getCurrentState().state == QueueController.STATE_RUNNING) && QueuePanel.this.queue.getRowCount() > 0);
        }
    }

    // Start Transfer
    public final class StartAction extends ActionItem {

        protected StartAction() {
            super(Messages.get("Start Transfer"), AppContext.startIcon, Messages.get("Start the queue transfer"),
                    new Integer(84),"queue_start");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.startQueue();
        }


        public final boolean isEnabled() {
            // Enabled only while the controller exists and is STOPPED or PAUSED; any other state
            // disables Start.
            return ((QueuePanel.this.queueController != null) && ((QueuePanel.this.queueController.state == QueueController.STATE_STOPPED) || (QueuePanel.this.queueController.state == QueueController.STATE_PAUSED)));
        }
    }

    // Queue Properties
    public final class QueuePropertiesAction extends ActionItem {

        protected QueuePropertiesAction() {

            super(Messages.get("Queue Properties") + "...", null, null, new Integer(82),"queue_properties");
        }

        /**
         * The properties dialog is given the frame, true and this panel, and is centered over the
         * frame before it is shown.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePropertiesDialog propertiesDialog = new QueuePropertiesDialog(QueuePanel.this.frame, true, QueuePanel.this);
            CsvParser.center(QueuePanel.this.frame, propertiesDialog);
            propertiesDialog.setVisible(true);
        }
    }

    public final class MoveBottomAction extends ActionItem {

        protected MoveBottomAction() {

            super(Messages.get("Move to Bottom"), null, null, null, "queue_item_move_bottom");
        }

        /**
         * Each move action passes the current selection and a MOVE_ constant to moveSelected; the
         * model does the reordering.
         */
        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.queue.moveSelected(QueuePanel.this.queueTable.getSelectedRows(), QueueTableModel.MOVE_BOTTOM);
        }
    }

    public final class MoveTopAction extends ActionItem {

        protected MoveTopAction() {
            super(Messages.get("Move to Top"), null, null, null, "queue_item_move_top");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.queue.moveSelected(QueuePanel.this.queueTable.getSelectedRows(), QueueTableModel.MOVE_TOP);
        }
    }

    public final class MoveDownAction extends ActionItem {

        protected MoveDownAction() {
            super(Messages.get("Move Down"), null, null, null, "queue_item_move_down");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.queue.moveSelected(QueuePanel.this.queueTable.getSelectedRows(), QueueTableModel.MOVE_DOWN);
        }
    }

    public final class MoveUpAction extends ActionItem {

        protected MoveUpAction() {

            super(Messages.get("Move Up"), null, null, null, "queue_item_move_up");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.queue.moveSelected(QueuePanel.this.queueTable.getSelectedRows(), QueueTableModel.MOVE_UP);
        }
    }

    public final class DeleteAllFailedAction extends ActionItem {

        protected DeleteAllFailedAction() {

            super(Messages.get("Delete All Failed"), null, null, new Integer(67), "queue_item_fail_delete_all");
        }

        /**
         * Ignores the selection: after Yes (0) on a YES_NO prompt, every job with STATUS_FAIL is
         * deleted from the model.
         */
        public final void actionPerformed(ActionEvent e) {

            int answer = JOptionPane.showConfirmDialog(
                    AppContext.getInstance().mainFrame, Messages.get("Are you sure to delete all"), Messages.get("Confirm Delete"), 0);

            if (answer == 0)
                QueuePanel.this.queue.deleteItemsWithStatus(TransferJob.STATUS_FAIL);
        }
    }

    public final class MarkFailedAction extends ActionItem {

        protected MarkFailedAction() {

            super(Messages.get("Mark as Failed"), null, null, new Integer(77), "queue_item_fail_mark");
        }

        public final void actionPerformed(ActionEvent e) {
            // Passes the selected rows with STATUS_QUEUING then STATUS_FAIL; ResetSelectionAction
            // passes the same pair in reverse order.
            QueuePanel.this.queue.changeStatus(QueuePanel.this.queueTable.getSelectedRows(), TransferJob.STATUS_QUEUING, TransferJob.STATUS_FAIL);
        }
    }

    public final class ResetAllFailedAction extends ActionItem {

        protected ResetAllFailedAction() {

            super(Messages.get("Reset All Failed"), null, null, new Integer(65), "queue_item_fail_reset_all");
        }

        public final void actionPerformed(ActionEvent e) {
            // Applies to every row regardless of selection, passing STATUS_FAIL then
            // STATUS_QUEUING.
            QueuePanel.this.queue.changeStatusOfAll(TransferJob.STATUS_FAIL, TransferJob.STATUS_QUEUING);
        }
    }

    public final class ResetSelectionAction extends ActionItem {

        protected ResetSelectionAction() {

            super(Messages.get("Reset Selection"), null, null, new Integer(84), "queue_item_fail_reset");
        }

        public final void actionPerformed(ActionEvent e) {
            QueuePanel.this.queue.changeStatus(QueuePanel.this.queueTable.getSelectedRows(), TransferJob.STATUS_FAIL, TransferJob.STATUS_QUEUING);
        }
    }

    public final class EditAction extends ActionItem {

        protected EditAction() {

            super(Messages.get("Edit"), null, Messages.get("Edit selected queue item"),new Integer(69), "queue_item_edit"
            );
        }

        public final void actionPerformed(ActionEvent e) {
            // -1 is outside any list, so editRow falls back to the current selection.
            QueuePanel.this.editRow(-1);
        }
    }

    public final class DeleteAction extends ActionItem {

        protected DeleteAction() {

            super(Messages.get("Delete"), null, Messages.get("Delete selected queue item"), new Integer(127), "queue_item_delete");
        }

        public final void actionPerformed(ActionEvent e) {
            int[] selectedRows = QueuePanel.this.queueTable.getSelectedRows();
            int answer;
            // The prompt uses option type 0 (YES_NO) and message type 2 (WARNING); the selection
            // is read again after the dialog closes and that set is what gets deleted.
            if ((selectedRows.length > 0) && ((answer = JOptionPane.showConfirmDialog(
                    QueuePanel.this,
                    Messages.get("Do you want to delete the selected queue item(s)?"),
                    Messages.get("Confirm Deletion"), 0, 2)) == JOptionPane.YES_OPTION)) {
                QueuePanel.this.queue.deleteItems(QueuePanel.this.queueTable.getSelectedRows());
            }
        }
    }

    public final class ScheduleAction extends ActionItem {

        protected ScheduleAction() {
            // Without the pro flag the label gets PRO_PREFIX, and isEnabled below returns false.
            super((AppInfo.getInstance().pro ? "" : Messages.PRO_PREFIX) + Messages.get("Schedule"), AppContext.statusScheduledIcon, null, null, "queue_item_schedule");
        }

        public final void actionPerformed(ActionEvent e) {
            List xferItems = QueuePanel.this.queue.items;
            int[] selectedRows = QueuePanel.this.queueTable.getSelectedRows();
            List selectedItems = new ArrayList(selectedRows.length);
            // With no selection the user is told to pick items and nothing else happens.
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(AppContext.getInstance().mainFrame, Messages.get("Please select some queue items first") + "!");
                return;
            }
            for (int i = 0; i < selectedRows.length; i++) {
                if (selectedRows[i] >= xferItems.size()) {
                    QueuePanel.log.error("selected row bigger than the queue size");
                    break;
                }
                TransferJob xferItem = (TransferJob) xferItems.get(selectedRows[i]);
                selectedItems.add(xferItem);
            }

            if (selectedItems.size() != 0) {
                // The dialog opens with the first selected job's schedule; on confirmation
                // dialog.schedule is passed to setSchedule of every selected job.
                ScheduleDialog dialog = new ScheduleDialog(AppContext.getInstance().mainFrame, ((TransferJob) selectedItems.get(0)).getSchedule());
                dialog.setVisible(true);
                if (dialog.confirmed) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        TransferJob xferItem = (TransferJob) selectedItems.get(i);
                        xferItem.setSchedule(dialog.schedule);
                    }

                    // Scheduling only takes effect with a running queue, so a non-running
                    // controller prompts to start; Yes calls the controller's start directly
                    // rather than startQueue, so refreshActionStates is not run here.
                    QueueController queueController = AppContext.getInstance().queuePanel.queueController;
                    if (queueController.state != QueueController.STATE_RUNNING) {
                        if (JOptionPane.showConfirmDialog(QueuePanel.this, Messages.get("Do you want to start the queue transfer to enable scheduling?"), Messages.get("Start Transfer"), 0) == 0) {
                            AppContext.getInstance().queuePanel.queueController.start();
                        }
                    }
                }
            }
        }


        public final boolean isEnabled() {
            // Follows the pro flag.
            return AppInfo.getInstance().pro;
        }
    }

    /**
     * Actions are created first because the popup menu and key bindings below need them;
     * createTable must come before the scroll pane, since the pane wraps queueTable and the
     * listeners read it.
     */
    public QueuePanel(JFrame frame) {
        this.popupMenu = new JPopupMenu();

        this.abortTransferAction = new AbortTransferAction();
        this.clearQueueAction = new ClearQueueAction();
        this.queuePropertiesAction = new QueuePropertiesAction();
        this.abortSelectedAction = new AbortSelectedAction();
        this.deleteAction = new DeleteAction();
        this.editAction = new EditAction();
        this.markFailedAction = new MarkFailedAction();
        this.deleteAllFailedAction = new DeleteAllFailedAction();
        this.resetSelectionAction = new ResetSelectionAction();
        this.resetAllFailedAction = new ResetAllFailedAction();
        this.moveBottomAction = new MoveBottomAction();
        this.moveTopAction = new MoveTopAction();
        this.moveDownAction = new MoveDownAction();
        this.moveUpAction = new MoveUpAction();
        this.loadQueueAction = new LoadQueueAction(); // Load Queue...
        this.pauseAction = new PauseAction();
        this.restoreQueueAction = new RestoreQueueAction(); // Restore Queue...
        this.saveQueueAction = new SaveQueueAction(); // Save Queue...
        this.startAction = new StartAction();
        this.scheduleAction = new ScheduleAction();
        this.frame = null;
        this.frame = frame;
        createTable();
        this.scrollPane = new JScrollPane(this.queueTable);
        this.scrollPane.setComponentOrientation(
                AppContext.getInstance().mainFrame.getComponentOrientation());
        this.scrollPane.getViewport().setBackground(AppSettings.getInstance().getBackgroundColor());
        this.scrollPane.setBorder(null);

        // Runs once: on the first resize, if the table's preferred width is less than the viewport
        // width, the column at index 10 gains the difference, then the listener removes itself.
        // Example: viewport 900 and table 760 add 140 to that column.
        this.scrollPane.addComponentListener(new ComponentAdapter() {

            public final void componentResized(ComponentEvent e) {
                JScrollPane scrollPaneTemp = (JScrollPane) e.getComponent();
                int viewerWidth = scrollPaneTemp.getViewport().getSize().width;
                TableColumn column = QueuePanel.this.queueTable.getColumnModel().getColumn(10);
                int tableWidth;
                if ((tableWidth = QueuePanel.this.queueTable.getPreferredSize().width) < viewerWidth) {
                    column.setPreferredWidth(column.getPreferredWidth() + viewerWidth - tableWidth);
                }
                scrollPaneTemp.removeComponentListener(this);
            }
        });

        // Menu order is the run controls, a separator, the Failed submenu, Edit, the Move submenu,
        // Delete, a separator, the Manage Queue submenu and Properties; submenu titles come
        // straight from the strings resource bundle.
        this.popupMenu.add(new JMenuItem(this.startAction));
        this.popupMenu.add(new JMenuItem(this.pauseAction));
        this.popupMenu.add(new JMenuItem(this.abortTransferAction));
        this.popupMenu.add(new JMenuItem(this.abortSelectedAction));
        this.popupMenu.add(new JMenuItem(this.scheduleAction));

        this.popupMenu.addSeparator();

        JMenu menu = new JMenu(ResourceBundle.getBundle("resources/bundle/strings").getString("Failed"));
        this.popupMenu.add(menu);

        menu.add(new JMenuItem(this.resetSelectionAction));
        menu.addSeparator();
        menu.add(new JMenuItem(this.resetAllFailedAction));
        menu.add(new JMenuItem(this.deleteAllFailedAction));
        menu.add(new JMenuItem(this.markFailedAction));

        this.popupMenu.add(new JMenuItem(this.editAction));
        // One listener instance serves both the table and the scroll pane, so a popup also opens
        // on the empty viewport below the last row.
        MouseListener popupListener = new PopupListener();

        JMenu menu2 = new JMenu(ResourceBundle.getBundle("resources/bundle/strings").getString("Move"));
        this.popupMenu.add(menu2);
        menu2.add(new JMenuItem(this.moveUpAction));
        menu2.add(new JMenuItem(this.moveDownAction));
        menu2.add(new JMenuItem(this.moveTopAction));
        menu2.add(new JMenuItem(this.moveBottomAction));
        this.popupMenu.add(new JMenuItem(this.deleteAction));

        this.popupMenu.addSeparator();

        JMenu submenu = new JMenu(ResourceBundle.getBundle("resources/bundle/strings").getString("Manage_Queue"));
        this.popupMenu.add(submenu);

        submenu.add(new JMenuItem(this.restoreQueueAction));
        submenu.add(new JMenuItem(this.loadQueueAction));
        submenu.add(new JMenuItem(this.saveQueueAction));

        submenu.addSeparator();

        submenu.add(new JMenuItem(this.clearQueueAction));
        this.popupMenu.add(new JMenuItem(this.queuePropertiesAction));

        this.queueTable.addMouseListener(popupListener);
        this.scrollPane.addMouseListener(popupListener);
        // Sixteen actions get key bindings on the table; Abort Transfer, Clear Queue, Delete All
        // Failed and Schedule are reachable only through the menu.
        ActionItem.registerKeyBinding(this.queueTable, this.queuePropertiesAction);
        ActionItem.registerKeyBinding(this.queueTable, this.editAction);
        ActionItem.registerKeyBinding(this.queueTable, this.deleteAction);
        ActionItem.registerKeyBinding(this.queueTable, this.moveUpAction);
        ActionItem.registerKeyBinding(this.queueTable, this.moveDownAction);
        ActionItem.registerKeyBinding(this.queueTable, this.moveTopAction);
        ActionItem.registerKeyBinding(this.queueTable, this.moveBottomAction);
        ActionItem.registerKeyBinding(this.queueTable, this.restoreQueueAction);
        ActionItem.registerKeyBinding(this.queueTable, this.loadQueueAction);
        ActionItem.registerKeyBinding(this.queueTable, this.saveQueueAction);
        ActionItem.registerKeyBinding(this.queueTable, this.resetSelectionAction);
        ActionItem.registerKeyBinding(this.queueTable, this.markFailedAction);
        ActionItem.registerKeyBinding(this.queueTable, this.resetAllFailedAction);
        ActionItem.registerKeyBinding(this.queueTable, this.startAction);
        ActionItem.registerKeyBinding(this.queueTable, this.pauseAction);
        ActionItem.registerKeyBinding(this.queueTable, this.abortSelectedAction);

        setLayout(new BorderLayout());
        // The scroll pane fills the panel through the BorderLayout center.
        add(this.scrollPane, "Center");
    }

    public final void refreshActionStates() {
        // Only Start and Pause are refreshed: each overridden isEnabled is evaluated and fed back
        // through setEnabled so their stored enabled flag matches the controller.
        this.startAction.setEnabled(this.startAction.isEnabled());
        this.pauseAction.setEnabled(this.pauseAction.isEnabled());
    }

    public final class LoadQueueAction extends ActionItem {

        protected LoadQueueAction() {

            super((AppInfo.getInstance().pro ? "" : Messages.PRO_PREFIX) + Messages.get("Load Queue") + "...", null, null, new Integer(76), "queue_load");
        }

        /**
         * On approval (a return of 0) the chosen file is read into the model through
         * loadQueueFromFile, which reports any load error.
         */
        public final void actionPerformed(ActionEvent e) {
            FileChooserDialog openDialog = new FileChooserDialog(AppContext.getInstance().mainFrame);
            ChooserFileFilter queueFileFilter = new ChooserFileFilter();

            openDialog.setMode(0);
            queueFileFilter.setExtension(QueuePanel.QUEUE_POSTFIX);
            queueFileFilter.setDescription("Queue File");
            openDialog.addFilter(queueFileFilter);

            if (openDialog.showOpenDialog(AppContext.getInstance().mainFrame) == 0) {
                QueueFile qFile = QueueFile.fromFile(
                        openDialog.getSelectedFile());
                QueuePanel.this.loadQueueFromFile(qFile);
            }
        }

        public final boolean isEnabled() {
            // Follows the pro flag, matching the PRO_PREFIX added to the label in the constructor.
            return AppInfo.getInstance().pro;
        }
    }
}
