package resources.images;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the program's images from the class path folder resources/images.
 */
public class ImageLoader {

    private ImageLoader() {
    }

    /** @return the image as an icon, or null when there is no such image */
    public static ImageIcon loadIcon(String name) {
        if (name == null) {
            return null;
        }
        URL url = ImageLoader.class.getResource("/resources/images/" + name);
        return url == null ? null : new ImageIcon(url);
    }
}
