package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

class GlacierInventoryTest {

    static String line(String id, String description, String hash) {
        return id + ",\"" + description.replace("\"", "\"\"") + "\",2012-03-16T22:22:47Z,10," + hash + "\n";
    }

    @Test
    void snapshotNamesDuplicatesAndDumpRoundTrip() throws Exception {
        String a = DownloadHandlers.buildDescription("docs/a.txt", new Date(0), true);
        String fast = "<m><v>2</v><p>" + Base64.getEncoder().encodeToString("docs/b.txt".getBytes(StandardCharsets.UTF_8))
                + "</p><lm>20120316T222247Z</lm></m>";
        File csv = File.createTempFile("inventory", ".csv");
        Files.write(csv.toPath(), ("ArchiveId,ArchiveDescription,CreationDate,Size,SHA256TreeHash\n" + line("A", a, "aa")
                + line("B", a, "bb") + line("B", a, "bb") + line("F", fast, "ff") + line("X", "hello", "xx")
                + line("D1", DownloadHandlers.buildDescription("docs/", new Date(0), true), "d1")
                + line("D2", DownloadHandlers.buildDescription("docs/", new Date(0), true), "d2")).getBytes(StandardCharsets.UTF_8));
        SiteInfo site = StubProcess.site(SiteInfo.GLACIER, "127.0.0.1:1", "id", "key");
        GlacierInventory inventory = new GlacierInventory();
        assertTrue(inventory.loadCsvSnapshot(site, csv));
        // the same archive read twice keeps its name; another archive under a taken name gets a suffix
        assertEquals("[/.trash/duplicated_folder_placeholder_D2, X, docs/, docs/a.txt, docs/a.txt.duplicated1, docs/b.txt]",
                inventory.archives.keySet().toString());
        assertEquals("bb", inventory.archives.get("docs/a.txt.duplicated1").checksum);
        assertEquals(new Date(1331936567000L), inventory.archives.get("docs/b.txt").lastModified);
        assertEquals("hello", inventory.archives.get("X").metadata().get("description"));

        File dump = File.createTempFile("inventory", ".dump");
        assertTrue(inventory.save(dump));
        assertFalse(inventory.save(new File("/dev/full")));
        GlacierInventory copy = new GlacierInventory();
        assertTrue(copy.loadDump(site, dump));
        assertEquals(inventory.archives.keySet(), copy.archives.keySet());
        assertEquals("B", copy.archives.get("docs/a.txt.duplicated1").archiveId);
        assertEquals(new Date(0), DateFormats.parseDate((String) copy.archives.get("docs/a.txt").metadata().get("lastModified")));
    }
}
