package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows a sample text in the chosen font.
 */
public class FontPreview extends JPanel {

    private final JLabel sample;

    public FontPreview(String text) {
        super(new BorderLayout());
        sample = new JLabel(text, SwingConstants.CENTER);
        add(sample, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200, 60));
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (sample != null) {
            sample.setFont(font);
        }
    }
}
