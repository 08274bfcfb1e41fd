package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import org.junit.jupiter.api.Test;

class ImageReaderRegistryTest {

    @Test
    void findsAReaderBySuffixThatReadsTheImage() throws Exception {
        ImageReaderRegistry registry = new ImageReaderRegistry();
        assertTrue(registry.getReaderSpis().values().stream()
                .anyMatch(spi -> java.util.Arrays.asList(((ImageReaderSpi) spi).getFileSuffixes()).contains("png")));
        assertNull(registry.getReaderForSuffix("nosuchsuffix"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageReader reader = registry.getReaderForSuffix("png");
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(png.toByteArray())));
        assertEquals(7, reader.read(0).getWidth());
        assertNotNull(registry.getReaderForSuffix("jpg"));
        assertNotSame(reader, registry.getReaderForSuffix("png"), "each call creates a fresh reader");
    }
}
