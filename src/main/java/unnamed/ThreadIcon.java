package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A filled square in the colour of a worker thread (thread tabs). */
public class ThreadIcon implements Icon {
    private final Color color;
    private final int size;

    public ThreadIcon(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, size, size);
        g.setColor(Color.GRAY);
        g.drawRect(x, y, size - 1, size - 1);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
