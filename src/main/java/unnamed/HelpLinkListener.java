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
    public String url = null;

    public HelpLinkListener(JComponent component, int mode, String url) {
        this.mode = mode;
        this.component = component;
        this.url = url;
    }

    public final void mouseClicked(MouseEvent e) {
        if (url != null) {
            if (mode == 1)
                Browser.openUrl(url);
            else if (mode == 2)
                TableUtils.openFile(url);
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
