package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The upgrade notice at start and the dialog of a fatal start-up error. */
class StartNoticesTest {

    @Test
    void upgradeNoticeStaysAwayOnceLaterIsPressedWithDontShowAgain() throws Exception {
        AppPaths.setConfigDir(Files.createTempDirectory("dalrinex-notice").toString());
        AppSettings.load();
        AppContext.VERSION_URL = "http://127.0.0.1:9/version.txt";
        AppStarter.run();
        JDialog d = StartTest.find(x -> x instanceof UpgradeDialog);
        SwingUtilities.invokeAndWait(() -> {
            SwingFind.first(d.getContentPane(), JCheckBox.class).setSelected(true);
            SwingFind.button(d.getContentPane(), JButton.class, Messages.get("Later")).doClick();
        });
        assertFalse(d.isShowing());
        AppSettings.load();
        assertEquals("1.98.4", AppSettings.getInstance().lastVersion, "saved in the settings file");
        AppStarter.run();
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> { });
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            assertFalse(w instanceof UpgradeDialog && w.isShowing(), "shown again");
        }
    }

    @Test
    void errorDialogShowsTheErrorAndCopiesItsDetails() throws Exception {
        SwingUtilities.invokeLater(() -> new ErrorDialog("help@example.test", new IllegalStateException("no config")).setVisible(true));
        JDialog d = StartTest.find(x -> x instanceof ErrorDialog);
        String text = SwingFind.first(d.getContentPane(), JTextArea.class).getText();
        assertTrue(text.contains("no config") && text.contains("help@example.test"), text);
        SwingUtilities.invokeAndWait(() -> SwingFind.button(d.getContentPane(), JButton.class, Messages.get("Copy")).doClick());
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.startsWith("java.lang.IllegalStateException: no config") && copied.contains("StartNoticesTest"), copied);
        StartTest.close(d);
    }

    @Test
    void failedAssertionThrows() {
        assertThrows(AssertionFailure.class, () -> Assertions.fail(true));
    }
}
