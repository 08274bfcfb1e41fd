package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Build reader registry.
 */
public final class ImageReaderRegistry {
    private Map suffixToFormat;
    private Map formatToReaderSpi;

    public ImageReaderRegistry() {
        super();
        buildRegistry();
    }

    private void buildRegistry() {
        suffixToFormat = new TreeMap();
        formatToReaderSpi = new TreeMap();

        // Get list of available supported formats (e.g. png, jpg, gif etc)
        String[] formatNames = ImageIO.getReaderFormatNames();
        for (int k = 0; k < formatNames.length; k++) {
            // getImageReadersByFormatName()
            // Returns an Iterator containing all currently registered
            // ImageReaders that claim to be able to decode the named format.
            Iterator readerRegistryIt =
                ImageIO.getImageReadersByFormatName(formatNames[k]);
            while (readerRegistryIt.hasNext()) {
                ImageReader reader = (ImageReader)readerRegistryIt.next();
                // Get reader service provider interface, which holds information
                // about the reader e.g. file suffixes.
                ImageReaderSpi spi = reader.getOriginatingProvider();
                if (spi != null) {
                    String[] fileSuffixes = spi.getFileSuffixes();
                    for (int i = 0; i < fileSuffixes.length; ++i) {
                        suffixToFormat.put(fileSuffixes[i], formatNames[k]);
                    }
                }
            }
        }

        // Search and Put SPIs into map
        for (Iterator it = suffixToFormat.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            Iterator readerRegistryIt =
                ImageIO.getImageReadersByFormatName((String)entry.getValue());
            if (readerRegistryIt.hasNext()) {
                ImageReader reader = (ImageReader)readerRegistryIt.next();
                formatToReaderSpi.put((String)entry.getValue(),
                                      reader.getOriginatingProvider());
            }
        }
    }

    public final Map getReaderSpis() {
        return formatToReaderSpi;
    }

    private synchronized ImageReader createReaderForFormat(String format) {
        ImageReader reader = null;
        // Get reader
        ImageReaderSpi spi = (ImageReaderSpi)formatToReaderSpi.get(format);
        if (spi != null) {
            try {
                reader = spi.createReaderInstance();
            } catch (IOException ex) {
                // ignore
            }
        }
        return reader;
    }

    public final synchronized ImageReader getReaderForSuffix(String suffix) {
        String format;
        ImageReader reader = null;
        // Get format
        if ((format = (String)suffixToFormat.get(suffix)) != null)
            reader = createReaderForFormat(format);
        return reader;
    }
}
