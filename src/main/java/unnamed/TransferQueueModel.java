/*
 * Swing list model over queue files whose names are millisecond timestamps, showing each as a date
 * formatted with the app's date format. Names ending in "." plus the recovery postfix get a
 * Recovery label in front. removeItem deletes the file as well as the row.
 */
package unnamed;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;

public final class TransferQueueModel extends AbstractListModel  {
    private List items = new ArrayList();

    public TransferQueueModel(List items) {
        setItems(items);
    }

    public final void setItems(List newItems) {
        items = newItems;
        fireContentsChanged(newItems, 0, newItems.size());
    }

    public final QueueFile getItem(int row) {
        // Rows at or past the end give null instead of throwing.
        return (row < items.size()) ? (QueueFile) items.get(row) : null;
    }

    public final Object getElementAt(int row) {
        if (row < items.size()) {
            String elem = ((QueueFile) items.get(row)).getName();
            boolean isRecoveryFile = false;
            if (elem.endsWith("." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX)) {
                isRecoveryFile = true;
            }
            String dateStr = elem;
            try {
                // Cuts at the first dot, so a name like 5000.ext reads as 5000 ms after the epoch;
                // a name that is not a number is shown as it is.
                int suffix = elem.indexOf('.');
                if (suffix >= 0) {
                    elem = elem.substring(0, suffix);
                }
                long millisec = Long.parseLong(elem);
                DateFormat format = AppSettings.getInstance().getDateFormat();
                Date date = new Date(millisec);
                dateStr = format.format(date);
            } catch (NumberFormatException nee) {
            }

            if (isRecoveryFile) {
                dateStr = "[" + Messages.get("Recovery") + "] " + dateStr;
            }

            return dateStr;
        }
        return "";
    }

    public final void removeItem(int row) {
        if (row < items.size()) {
            try {
                QueueFile qf = (QueueFile) items.get(row);
                qf.delete();
            } catch (TransferCanceledException e) {
            }
            items.remove(row);
        }
    }

    public final void fireContentsChanged(Object source, int index0, int index1) {
        super.fireContentsChanged(source, index0, index1);
    }

    public final int getSize() {
        return (items == null) ? 0 : items.size();
    }
}
