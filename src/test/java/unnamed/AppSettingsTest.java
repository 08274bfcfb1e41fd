package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppSettingsTest {

    @Test
    void settingsSurviveSaveAndLoad() throws Exception {
        File dir = Files.createTempDirectory("dalrinex-settings").toFile();
        AppPaths.setConfigDir(dir.getPath());
        AppSettings.load();
        AppSettings s = AppSettings.getInstance();
        assertEquals("", s.keystorePass);
        assertFalse(AppInfo.getInstance().pro);

        s.restoreQueue = false;
        s.lastVersion = "1.98.4";
        s.connectTimeout = 45;
        s.fileExistMatrix[2][3] = 4;
        s.protocols = List.of("TLSv1.2", "TLSv1.3");
        s.keystorePass = "changeit";
        s.save();
        assertTrue(new File(dir, "settings.properties").isFile());

        AppSettings.load();
        AppSettings t = AppSettings.getInstance();
        assertNotSame(s, t);
        assertFalse(t.restoreQueue);
        assertEquals("1.98.4", t.lastVersion);
        assertEquals(45, t.connectTimeout);
        assertEquals(4, t.getFileExistIndex(2, 3));
        assertEquals(1, t.getFileExistIndex(0, 0));
        assertEquals(List.of("TLSv1.2", "TLSv1.3"), t.protocols);
        assertEquals(1, t.proxies.size(), "the no-proxy entry");
        assertEquals("", t.keystorePass, "start-up appends the default, so it is never saved");
        assertTrue(AppSettings.acquireLock());
        assertTrue(new File(AppPaths.logConfigFile()).isFile());
    }
}
