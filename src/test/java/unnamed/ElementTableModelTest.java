package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElementTableModelTest {
    @Test
    void documentWrittenAndReadBack(@TempDir Path dir) throws Exception {
        ElementTableModel model = new ElementTableModel();
        model.document.addEntry(new ConfigEntry("index", "text", "html"));
        model.document.addEntry(new ConfigEntry("odd\tname\\x", "binary", ""));
        model.document.addEntry(new ConfigEntry("gone", "t", "s"));
        model.removeRow(2);
        File f = dir.resolve("doc.cfg").toFile();
        assertTrue(model.saveModel(QueueFile.fromPath(f.getPath())));
        assertEquals(Arrays.asList("index\ttext\thtml", "odd\\tname\\\\x\tbinary\t"), Files.readAllLines(f.toPath()));

        ElementTableModel back = new ElementTableModel();
        assertTrue(back.loadModel(QueueFile.fromPath(f.getPath())));
        assertEquals(2, back.getRowCount());
        assertEquals(Arrays.asList("index", "text", "html"), Arrays.asList(back.getValueAt(0, 0), back.getValueAt(0, 1), back.getValueAt(0, 2)));
        assertEquals("odd\tname\\x", back.getValueAt(1, 0));
        assertEquals("", back.getValueAt(1, 2));
    }

    @Test
    void validationRejectsMalformedLines(@TempDir Path dir) throws Exception {
        File f = dir.resolve("bad.cfg").toFile();
        Files.write(f.toPath(), Arrays.asList("a\tb\tc", "only-a-name"));
        assertTrue(new ElementTableModel().loadModel(QueueFile.fromPath(f.getPath())));
        System.setProperty("org.enhydra.zeus.validation", "true");
        try {
            ElementTableModel model = new ElementTableModel();
            assertFalse(model.loadModel(QueueFile.fromPath(f.getPath())));
            assertEquals(0, model.getRowCount());
        } finally {
            System.clearProperty("org.enhydra.zeus.validation");
        }
    }
}
