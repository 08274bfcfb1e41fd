/*
 * Relays each table model change event unchanged to the owner panel's onTableChanged, so the panel
 * can react to row updates.
 */
package unnamed;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Forwards table model changes to the BrowserPanel.
 */
final class BrowserTableListener implements TableModelListener
{
    private BrowserPanel owner;

    BrowserTableListener(BrowserPanel owner)
    {
        this.owner = owner;
    }
    public final void tableChanged(TableModelEvent e)
    {
        owner.onTableChanged(e);
    }
}
