package unnamed;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * The keyboard shortcuts of the actions, by action command.
 */
public final class KeyStrokes {

    private static final Map<String, KeyStroke> KEYS = new HashMap<String, KeyStroke>();

    static {
        int menu;
        try {
            menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (Throwable e) {
            menu = InputEvent.CTRL_DOWN_MASK;
        }
        KEYS.put("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, menu));
        KEYS.put("cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, menu));
        KEYS.put("paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, menu));
        KEYS.put("select_all", KeyStroke.getKeyStroke(KeyEvent.VK_A, menu));
        KEYS.put("delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        KEYS.put("queue_item_delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        KEYS.put("cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        KEYS.put("close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    }

    private KeyStrokes() {
    }

    /** @return the shortcut of the action command, or null when it has none */
    public static KeyStroke parseKeyStroke(String command) {
        if (command == null) {
            return null;
        }
        KeyStroke key = KEYS.get(command);
        return key != null ? key : KeyStroke.getKeyStroke(command);
    }
}
