package unnamed;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The status line of the main window: the last message for the user, errors in red.
 * Messages are also logged, and may come from any thread.
 */
public class StatusBar extends JLabel {

    private static final Log log = LogFactory.getLog(StatusBar.class);

    public StatusBar() {
        super(" ");
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    public void showInfo(String message) {
        log.info(message);
        show(message, UIManager.getColor("Label.foreground"));
    }

    public void showError(String message) {
        log.warn(message);
        show(message, Color.RED.darker());
    }

    private void show(final String message, final Color color) {
        Runnable r = () -> {
            setForeground(color);
            setText(message == null || message.isEmpty() ? " " : message);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
