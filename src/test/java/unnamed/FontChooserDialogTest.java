package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class FontChooserDialogTest {

    @Test
    void attributesComeBackWithTheUsersChoices() {
        FontChooserDialog d = new FontChooserDialog(null);
        assertNull(d.getAttributes());

        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontFamily(a, "Serif");
        StyleConstants.setFontSize(a, 14);
        StyleConstants.setBold(a, true);
        StyleConstants.setForeground(a, java.awt.Color.RED);
        d.setAttributes(a);
        AttributeSet r = d.getAttributes();
        assertEquals("Serif", StyleConstants.getFontFamily(r));
        assertEquals(14, StyleConstants.getFontSize(r));
        assertTrue(StyleConstants.isBold(r));
        assertFalse(StyleConstants.isItalic(r));

        SwingFind.button(d.getContentPane(), JCheckBox.class, "Italic").doClick();
        SwingFind.button(d.getContentPane(), JCheckBox.class, "Bold").doClick();
        @SuppressWarnings("unchecked")
        JList<String> sizes = SwingFind.all(d.getContentPane(), JList.class).get(1);
        sizes.setSelectedValue("20", false);
        SwingFind.button(d.getContentPane(), JButton.class, "OK").doClick();

        assertEquals(JOptionPane.OK_OPTION, d.result);
        r = d.getAttributes();
        assertEquals(20, StyleConstants.getFontSize(r));
        assertTrue(StyleConstants.isItalic(r));
        assertFalse(StyleConstants.isBold(r));
        assertEquals(java.awt.Color.RED, StyleConstants.getForeground(r));

        d = new FontChooserDialog(null);
        SwingFind.button(d.getContentPane(), JButton.class, "Cancel").doClick();
        assertEquals(JOptionPane.CANCEL_OPTION, d.result);
    }
}
