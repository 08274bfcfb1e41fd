package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import resources.images.ImageLoader;

class MessagesTest {

    @Test
    void fallsBackToTheKeyAndFormatsArguments() {
        assertEquals("This software has expired.", Messages.get("This software has expired."));
        assertEquals("OK", Messages.get("ok"));
        assertEquals("Site Manager", Messages.get("Site_Manager"));
        assertEquals("MKDIR at backup", Messages.get("MKDIR_at", "backup"));
        assertEquals("FXP from a to b", Messages.get("FXP from site1 to site2", "a", "b"));
        assertEquals("Unknown {0} sentence", Messages.get("Unknown {0} sentence"));
        assertEquals("Unknown 7 sentence", Messages.get("Unknown {0} sentence", 7));
        assertNull(Messages.get(null));
    }

    @Test
    void dialogKeysAndImagesExist() {
        ResourceBundle b = ResourceBundle.getBundle("resources/bundle/strings");
        for (String k : new String[] { "Content", "cancel", "Input_Password", "Password", "Update", "Later",
                "Purchase", "Thank_you_for_using_DalriNex", "Dont_show_again_for_this_version" }) {
            assertFalse(b.getString(k).isEmpty(), k);
        }
        assertNotNull(ImageLoader.installIcon("splash.png"));
        assertNotNull(ImageLoader.installIcon("sslpassword.gif"));
        assertNull(ImageLoader.installIcon("no-such.png"));
    }
}
