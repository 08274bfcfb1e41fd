package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;

import com.amazonaws.services.glacier.TreeHashGenerator;

/**
 * Parses lines of comma (or otherwise) separated values, and holds the small window,
 * icon and checksum helpers the program shares.
 */
public class CsvParser {

    public static final char DEFAULT_SEPARATOR = ',';

    public static final char QUOTE = '"';

    private final char separator;

    public CsvParser() {
        this(DEFAULT_SEPARATOR);
    }

    public CsvParser(char separator) {
        this.separator = separator;
    }

    /**
     * Splits one line into its fields. A field in double quotes may hold the separator,
     * and two double quotes inside it stand for one.
     * @throws IOException when a quoted field is not closed
     */
    public String[] parseLine(String line) throws IOException {
        if (line == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == QUOTE) {
                    if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                        field.append(QUOTE);
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == QUOTE) {
                quoted = true;
            } else if (c == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        if (quoted) {
            throw new IOException("Unterminated quoted field: " + line);
        }
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /** Centres a window on the screen. */
    public static void center(Window window) {
        center(null, window);
    }

    /** Centres a window over a component (usually its owner), or on the screen when that is null or not shown. */
    public static void center(Component parent, Window window) {
        Dimension size = window.getSize();
        Rectangle area;
        if (parent != null && parent.isShowing()) {
            area = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
        } else {
            area = window.getGraphicsConfiguration().getBounds();
        }
        int x = area.x + (area.width - size.width) / 2;
        int y = area.y + (area.height - size.height) / 2;
        window.setLocation(Math.max(x, 0), Math.max(y, 0));
    }

    /** Prepares the main window before it is first shown: title, size and position. */
    public static void install(JFrame frame) {
        if (frame.getTitle() == null || frame.getTitle().isEmpty()) {
            frame.setTitle("DalriNex");
        }
        if (frame.getWidth() == 0 || frame.getHeight() == 0) {
            Rectangle screen = frame.getGraphicsConfiguration().getBounds();
            frame.setSize(Math.min(1024, screen.width), Math.min(768, screen.height));
        }
        center(frame);
    }

    /** An icon that paints the overlay over the base icon. */
    public static Icon combineIcons(final Icon base, final Icon overlay) {
        if (base == null) {
            return overlay;
        }
        if (overlay == null) {
            return base;
        }
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                base.paintIcon(c, g, x, y);
                overlay.paintIcon(c, g, x, y);
            }

            public int getIconWidth() {
                return Math.max(base.getIconWidth(), overlay.getIconWidth());
            }

            public int getIconHeight() {
                return Math.max(base.getIconHeight(), overlay.getIconHeight());
            }
        };
    }

    /** The Glacier tree hash of a whole archive from the tree hashes (hex) of its parts. */
    public static String combineTreeHash(List<String> treeHashes) {
        List<byte[]> checksums = new ArrayList<byte[]>();
        for (String hex : treeHashes) {
            checksums.add(fromHex(hex));
        }
        return TreeHashGenerator.calculateTreeHash(checksums);
    }

    /**
     * The Glacier tree hash (hex SHA-256) of the stream's bytes; the monitor sees the bytes read and can cancel.
     * The stream is left open (the caller resets it to upload it).
     */
    public static String treeHash(InputStream in, TransferMonitor monitor) throws IOException {
        InputStream open = new FilterInputStream(in) {
            @Override
            public void close() {
            }
        };
        return TreeHashGenerator.calculateTreeHash(monitor == null ? open : new ProgressInputStream(open, monitor));
    }

    static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
