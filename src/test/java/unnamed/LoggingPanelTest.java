package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LoggingPanelTest {
    @Test
    void controlsFollowTheLoggingConfig() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            LoggingPanel panel = new LoggingPanel(null, "Enable logging", new String[] { "main", "logs" }, "main");
            JFrame frame = new JFrame();
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            panel.setLoggingConfig(null);
            assertFalse(panel.enableCheckBox.isSelected());
            assertFalse(panel.targetBucketBox.isShowing() || panel.prefixField.isShowing());
            assertEquals("logs/", panel.prefixField.getText());

            BucketLoggingConfig cfg = new BucketLoggingConfig();
            cfg.targetBucket = "logs";
            cfg.prefix = "access/";
            panel.setLoggingConfig(cfg);
            assertTrue(panel.enableCheckBox.isSelected());
            assertTrue(panel.targetBucketBox.isShowing() && panel.prefixField.isShowing());
            assertEquals("logs", panel.targetBucketBox.getSelectedItem());
            assertEquals("access/", panel.prefixField.getText());

            panel.setLoggingConfig(new BucketLoggingConfig());
            assertFalse(panel.enableCheckBox.isSelected() || panel.prefixField.isShowing());
            assertEquals("main", panel.targetBucketBox.getSelectedItem());

            LoggingSettings s = new LoggingSettings();
            s.enabled = true;
            s.targetBucket = "logs.s3.amazonaws.com";
            s.prefix = "cf/";
            panel.setSettings(s);
            assertTrue(panel.targetBucketBox.isShowing());
            assertEquals("logs", panel.targetBucketBox.getSelectedItem());
            panel.enableCheckBox.doClick();
            assertFalse(panel.prefixField.isShowing());
            frame.dispose();
        });
    }
}
