package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Help panel link listener
 */
public final class HelpLinkListener implements MouseListener {
    /** text component */
    private JComponent component = null;
    /** action mode: 1 opens the URL, 2 opens the file */
    private int mode = 1;
    /** file/URL */
    public String target = null;

    public HelpLinkListener(JComponent c, int m, String t) {
        this.mode = mode;
        this.component = c;
        this.target = t;
    }

    public final void mouseClicked(MouseEvent e) {
        if (target != null) {
            if (mode == 1)
                Browser.openUrl(target);
            else if (mode == 2)
                TableUtils.openFile(target);
        }
    }

    public final void mousePressed(MouseEvent e) {
        // nothing
    }

    public final void mouseReleased(MouseEvent e) {
        // nothing
    }

    public final void mouseEntered(MouseEvent e) {
        component.setCursor(AppContext.handCursor);
    }

    public final void mouseExited(MouseEvent e) {
        component.setCursor(AppContext.normalCursor);
    }
}
