package unnamed;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text area that wraps its text at word boundaries and looks like a label.
 */
public class WrappedTextArea extends JTextArea {

    public WrappedTextArea() {
        this("");
    }

    public WrappedTextArea(String text) {
        super(text);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setOpaque(false);
        setFocusable(false);
        setFont(UIManager.getFont("Label.font"));
    }
}
