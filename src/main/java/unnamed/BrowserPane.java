package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Base of the two file panes of the main window (a TaskStatus for the queue items it enqueues).
 * <p>
 * The main window creates its panes with {@link #create(boolean)}: {@code BrowserPane.create(true)} gives the local
 * pane (a {@link BrowserPanel} listing the home folder), {@code BrowserPane.create(false)} the remote pane (a
 * {@link RemoteOwner}, empty until {@code connect(SiteInfo)} or {@code connect(RemoteEntry)} is called). Each is a
 * JPanel to be placed as it is. The last created local and remote pane are {@link #localPane} and {@link #remotePane};
 * Upload and Download transfer between them.
 */
public abstract class BrowserPane extends JPanel implements TaskStatus {

    /** The panes of the main window (the last created ones). */
    public static BrowserPanel localPane, remotePane;

    /** The file table (model: ParentDirTableModel). */
    public FileTable table;

    /** Files to select again after the next listing (file -> file). */
    private final Map selectedItems = new HashMap();

    /** A local pane (true) or the remote pane of a connected site (false). */
    public static BrowserPanel create(boolean local) {
        return local ? new BrowserPanel() : new RemoteOwner();
    }

    public final Map getSelectedItems() {
        return selectedItems;
    }

    /** The folder the pane lists. */
    public abstract QueueFile getCurrentDirectory();

    /** The pane's action button: lists the folder again. */
    public abstract void handleAction();

    /** Shows a message in the pane's status line. */
    public abstract void setStatusMessage(String message);

    public boolean isActive() {
        return isShowing();
    }

    public boolean isDone() {
        return false;
    }

    public void clearStatus() {
        setStatusMessage(" ");
    }
}
