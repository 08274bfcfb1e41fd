package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

class PasswordDialogTest {

    @Test
    void okCancelAndEnterGiveTheResults() {
        PasswordDialog d = new PasswordDialog("ftp.example.org", true);
        assertEquals("Input Password : ftp.example.org", d.getTitle());
        SwingFind.first(d.getContentPane(), JPasswordField.class).setText("s3cret");
        SwingFind.first(d.getContentPane(), JComboBox.class).setSelectedItem("Site Manager");
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();
        assertEquals("s3cret", d.password);
        assertEquals(PasswordDialog.UPDATE_TYPE_SITE_MANAGER, d.updateType);
        assertFalse(d.cancelled);

        d = new PasswordDialog("h", false);
        assertEquals("h", d.getTitle());
        assertFalse(SwingFind.first(d.getContentPane(), JComboBox.class).isVisible());
        SwingFind.first(d.getContentPane(), JPasswordField.class).setText("x");
        SwingFind.button(d.getContentPane(), JButton.class, "Cancel").doClick();
        assertNull(d.password);
        assertTrue(d.cancelled);

        d = new PasswordDialog("h", true);
        JPasswordField field = SwingFind.first(d.getContentPane(), JPasswordField.class);
        field.setText("typed");
        KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
        for (KeyListener l : field.getKeyListeners()) {
            l.keyPressed(enter);
        }
        assertEquals("typed", d.password);
        assertEquals(PasswordDialog.UPDATE_TYPE_SESSION, d.updateType);
        assertFalse(d.isDisplayable());
    }
}
