package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class TextPopupHandlerTest {

    private static List<String> items(TextPopupHandler h) {
        List<String> names = new ArrayList<String>();
        for (Component c : h.popupMenu.getComponents()) {
            names.add(c instanceof JSeparator ? "-" : ((JMenuItem) c).getText());
        }
        return names;
    }

    private static TextPopupHandler popup(JTextComponent field, int id) throws Exception {
        JFrame frame = new JFrame();
        frame.add(field);
        frame.pack();
        frame.setVisible(true);
        TextPopupHandler h = new TextPopupHandler(field);
        field.addMouseListener(h);
        MouseEvent e = new MouseEvent(field, id, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3);
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.event.MouseListener l : field.getMouseListeners()) {
                if (l == h) {
                    if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e); else l.mouseReleased(e);
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> h.popupMenu.setVisible(false));
        frame.dispose();
        return h;
    }

    @Test
    void itemsAndTheirEnabling() throws Exception {
        JTextField field = new JTextField("hello world");
        TextPopupHandler h = popup(field, MouseEvent.MOUSE_PRESSED);
        assertEquals(List.of("Cut", "Copy", "Paste", "Delete", "-", "Select All"), items(h));
        assertFalse(h.cutAction.isEnabled());
        assertFalse(h.copyAction.isEnabled());
        assertFalse(h.deleteAction.isEnabled());
        assertTrue(h.selectAllAction.isEnabled());

        field.select(0, 5);
        assertTrue(h.cutAction.isEnabled());
        assertTrue(h.copyAction.isEnabled());
        assertTrue(h.deleteAction.isEnabled());
        new TextClipboard().copyToClipboard("pasted");
        assertTrue(h.pasteAction.isEnabled());
        h.pasteAction.actionPerformed(null);
        assertEquals("pasted world", field.getText());

        field.setEditable(false);
        field.select(0, 3);
        assertFalse(h.cutAction.isEnabled());
        assertFalse(h.pasteAction.isEnabled());
        assertTrue(h.copyAction.isEnabled());
        field.setText("");
        assertFalse(h.selectAllAction.isEnabled());
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), h.deleteAction.getValue(javax.swing.Action.ACCELERATOR_KEY));
    }

    @Test
    void passwordFieldHasNoCutOrCopyAndReleaseAlsoOpensTheMenu() throws Exception {
        TextPopupHandler h = popup(new JPasswordField("secret"), MouseEvent.MOUSE_RELEASED);
        assertEquals(List.of("Paste", "Delete", "-", "Select All"), items(h));
    }
}
