package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Lists the saved queues (auto-saved "*.cfq" and recovery "*.crq" files in the home folder), newest first,
 * and restores or deletes the chosen one.
 */
public class RestoreProgressDialog extends JDialog {

    /** Receives the saved queues found, then runs on the event thread to show the dialog. */
    public interface RestoreCallback extends Runnable {
        void accept(List<QueueFile> entries);
    }

    /** Lists the saved queues in the background; shows the dialog if asked to or if there is something to restore. */
    public static class RestoreThread extends Thread {
        private final long time;
        private final RestoreCallback callback;
        private final boolean confirm;

        public RestoreThread(long time, RestoreCallback callback, boolean confirm) {
            super("Restore queue");
            this.time = time;
            this.callback = callback;
            this.confirm = confirm;
        }

        @Override
        public void run() {
            List<QueueFile> entries = listSavedQueues(time);
            callback.accept(entries);
            if (confirm || !entries.isEmpty()) SwingUtilities.invokeLater(callback);
        }
    }

    final QueuePanel owner;
    final TransferQueueModel model;
    final JList list;
    final JButton restoreButton = new JButton(Messages.get("Restore"));
    final JButton deleteButton = new JButton(Messages.get("Delete"));
    final JButton closeButton = new JButton(Messages.get("Close"));

    public RestoreProgressDialog(QueuePanel owner) {
        super(AppContext.getInstance().mainFrame, Messages.get("Restore Queue"), false);
        this.owner = owner;
        this.model = new TransferQueueModel(listSavedQueues(Long.MAX_VALUE));
        this.list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (model.getSize() > 0) list.setSelectedIndex(0);
        restoreButton.addActionListener(e -> restoreSelected());
        deleteButton.addActionListener(e -> deleteSelected());
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(restoreButton);
        buttons.add(deleteButton);
        buttons.add(closeButton);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        getContentPane().add(new JLabel(" " + Messages.get("Saved queues") + ":"), BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(restoreButton);
        setSize(360, 300);
    }

    /** The saved queue files of the home folder not newer than time, newest first. */
    static List<QueueFile> listSavedQueues(long time) {
        List<QueueFile> result = new ArrayList<QueueFile>();
        File[] files = new File(AppPaths.getQueueDirectory()).listFiles();
        if (files == null) return result;
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || !(name.endsWith("." + QueuePanel.QUEUE_STORE_POSTFIX)
                    || name.endsWith("." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX))) continue;
            long millis = ArgUtil.parseLong(FileTypeResolver.stripExtension(name), -1);
            if (millis < 0 || millis > time) continue;
            QueueFile qf = QueueFile.fromFile(f);
            if (qf != null) result.add(qf);
        }
        Collections.sort(result, new DateNameComparator());
        return result;
    }

    /** Loads the selected saved queue into the queue and deletes its file. */
    void restoreSelected() {
        int row = list.getSelectedIndex();
        QueueFile qf = model.getItem(row < 0 ? 0 : row);
        if (qf == null) return;
        owner.loadQueueFromFile(qf);
        model.removeItem(row < 0 ? 0 : row);
        model.fireContentsChanged(model, 0, Math.max(0, model.getSize() - 1));
        dispose();
    }

    void deleteSelected() {
        int row = list.getSelectedIndex();
        if (row < 0) return;
        model.removeItem(row);
        model.fireContentsChanged(model, 0, Math.max(0, model.getSize()));
        if (model.getSize() > 0) list.setSelectedIndex(Math.min(row, model.getSize() - 1));
    }
}
