package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class TextAreaDialogTest {

    @Test
    void okKeepsTheEditCancelKeepsTheOriginalAndTheButtonRestoresTheDefault() {
        TextAreaDialog d = new TextAreaDialog(null, "Commands", "LIST", "NOOP\nPWD", "Restore default");
        JTextArea area = SwingFind.first(d.getContentPane(), JTextArea.class);
        assertEquals("LIST", area.getText());
        area.setText("CWD /");
        SwingFind.button(d.getContentPane(), JButton.class, "Cancel").doClick();
        assertEquals("LIST", d.text);

        d = new TextAreaDialog(null, "Commands", "LIST", "NOOP\nPWD", "Restore default");
        area = SwingFind.first(d.getContentPane(), JTextArea.class);
        SwingFind.button(d.getContentPane(), JButton.class, "Restore default").doClick();
        assertEquals("NOOP\nPWD", area.getText());
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
        assertEquals("NOOP\nPWD", d.text);
        assertFalse(d.isDisplayable());

        d = new TextAreaDialog(null, "Commands", "x", null, null);
        for (JButton b : SwingFind.all(d.getContentPane(), JButton.class)) {
            assertTrue(b.isVisible() == (b.getText() != null), "only OK and Cancel show");
        }
    }
}
