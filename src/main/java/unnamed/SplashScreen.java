package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The window shown while the program starts: an image with a status line below it.
 */
public final class SplashScreen {

    private static SplashScreen instance;

    private JWindow window;

    private JLabel imageLabel;

    private JLabel messageLabel;

    private SplashScreen() {
    }

    public static synchronized SplashScreen instance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    private void build() {
        if (window == null) {
            window = new JWindow();
            imageLabel = new JLabel();
            messageLabel = new JLabel(" ");
            messageLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            window.getContentPane().setBackground(Color.WHITE);
            window.getContentPane().add(imageLabel, BorderLayout.CENTER);
            window.getContentPane().add(messageLabel, BorderLayout.SOUTH);
        }
    }

    /** Shows the window with the image. */
    public void showImage(final Image image) {
        run(() -> {
            build();
            imageLabel.setIcon(new ImageIcon(image));
            window.pack();
            CsvParser.center(window);
            window.setVisible(true);
        });
    }

    /** Shows a status line under the image. */
    public void showMessage(final String message) {
        run(() -> {
            if (window != null) {
                messageLabel.setText(message);
                window.pack();
            }
        });
    }

    /** Closes the window. */
    public void close() {
        run(() -> {
            if (window != null) {
                window.dispose();
                window = null;
            }
        });
    }

    private static void run(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
