package unnamed;

import javax.swing.SwingUtilities;

/**
 * The last step of a start, once the main window is shown: the update check (unless the start
 * said -checkUpdate false) and, for the version without a licence, the upgrade notice.
 */
public final class AppStarter {

    private AppStarter() {
    }

    public static void run() {
        ActionSet actions = AppContext.getInstance().actions;
        if (actions == null || !"false".equalsIgnoreCase(actions.options.checkUpdate)) {
            new UpdateChecker(false).start();
        }
        if (!AppInfo.getInstance().pro && !"1.98.4".equals(AppSettings.getInstance().lastVersion)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new UpgradeDialog(AppContext.getInstance().mainFrame).setVisible(true);
                }
            });
        }
    }
}
