/*
 * Builds a modal dialog of four checkboxes that choose which cached state to discard, and applies
 * the choice when OK is pressed. OK first clears the directory cache if its box is ticked, then
 * passes the other three boxes to the static clearCaches, then disposes the dialog; Cancel or
 * closing the window only disposes it. clearCaches can also be called on its own and walks the
 * application's site entries and the session cache singleton.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearSessionCacheDialog extends JDialog {
	private static Log log = LogFactory.getLog(ClearSessionCacheDialog.class);
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel optionsPanel;
	private JCheckBox cachedDirectoriesBox;
	private JCheckBox sessionPasswordsBox;
	private JCheckBox sessionFileOverwriteBox;
	private JCheckBox unmountArchivesBox;

	public ClearSessionCacheDialog(final JFrame frame) {
		super(frame, Messages.get("Clear Session Cache"), true);
		// Kept so the anonymous listeners can reach the checkboxes and dispose this dialog.
		final ClearSessionCacheDialog dialog = this;
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		optionsPanel = new JPanel();

		cachedDirectoriesBox = new JCheckBox();
		sessionPasswordsBox = new JCheckBox();
		sessionFileOverwriteBox = new JCheckBox();
		unmountArchivesBox = new JCheckBox();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		okButton.setText(ResourceBundle.getBundle("resources/bundle/strings")
				.getString("ok"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				if (dialog.cachedDirectoriesBox.isSelected()) {
					CacheManager.getInstance().clearDirectoryCache();
				}
				// An IOException from the archive step is handled inside clearCaches, so it does
				// not stop the dispose below.
				clearCaches(dialog.sessionPasswordsBox.isSelected(),
						dialog.sessionFileOverwriteBox.isSelected(),
						dialog.unmountArchivesBox.isSelected());
				dialog.dispose();
			}
		});
		buttonPanel.add(okButton);
		cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings")
				.getString("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				dialog.dispose();
			}
		});
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		optionsPanel.setLayout(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// Three boxes start ticked; the unmount box starts unticked, so the archive step runs only
		// when the user ticks it.
		cachedDirectoriesBox.setSelected(true);
		cachedDirectoriesBox.setText(ResourceBundle.getBundle(
				"resources/bundle/strings").getString("Cached_directories"));
		cachedDirectoriesBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
				0));
		cachedDirectoriesBox.setMargin(new Insets(0, 0, 0, 0));
		// Default gridx and gridy are RELATIVE, which puts this first box in the top-left cell;
		// the later boxes set gridy 1 to 3 to stack below it in one column.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(cachedDirectoriesBox, c);

		sessionPasswordsBox.setSelected(true);
		sessionPasswordsBox.setText(ResourceBundle.getBundle(
				"resources/bundle/strings").getString("Cached_session_passwords"));
		sessionPasswordsBox.setBorder(BorderFactory
				.createEmptyBorder(0, 0, 0, 0));
		sessionPasswordsBox.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints c10 = new GridBagConstraints();
		c10.gridx = 0;
		c10.gridy = 1;
		c10.anchor = GridBagConstraints.WEST;
		c10.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(sessionPasswordsBox, c10);

		sessionFileOverwriteBox.setSelected(true);
		sessionFileOverwriteBox.setText(ResourceBundle.getBundle(
				"resources/bundle/strings").getString(
				"Session_file_overwrite_rules"));
		sessionFileOverwriteBox.setBorder(BorderFactory.createEmptyBorder(0, 0,
				0, 0));
		sessionFileOverwriteBox.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints c11 = new GridBagConstraints();
		c11.gridx = 0;
		c11.gridy = 2;
		c11.anchor = GridBagConstraints.WEST;
		c11.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(sessionFileOverwriteBox, c11);

		unmountArchivesBox.setText(ResourceBundle.getBundle(
				"resources/bundle/strings").getString("Unmount_Archive_Files"));
		unmountArchivesBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
				0));
		unmountArchivesBox.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints c12 = new GridBagConstraints();
		c12.gridx = 0;
		c12.gridy = 3;
		c12.anchor = GridBagConstraints.WEST;
		c12.insets = new Insets(3, 3, 3, 3);
		optionsPanel.add(unmountArchivesBox, c12);

		getContentPane().add(optionsPanel, BorderLayout.CENTER);

		pack();
		// Overrides the packed size with a fixed 250 by 200 pixels.
		setSize(250, 200);

		CsvParser.center(frame, this);
	}

	/**
	 * Each flag acts independently; with all three false nothing is changed.
	 */
	public static void clearCaches(final boolean cachedSessionPasswords,
			final boolean sessionFileOverwriteRules, final boolean unmountArchives) {
		for (CacheEntry cacheEntry : AppContext.getInstance().sites.values()) {
			if (cachedSessionPasswords) {
				// Every site entry must be a SiteInfo when this flag is set, or the cast throws
				// ClassCastException; the stored password is then blanked.
				SiteInfo site = (SiteInfo) cacheEntry;
				site.password = "";
			}
			if (sessionFileOverwriteRules) {
				// Both clear overloads are called on each entry, and again on the session cache
				// below, for the overwrite-rules option.
				cacheEntry.clear();
				cacheEntry.clear(0);
			}
		}
		if (sessionFileOverwriteRules) {
			SessionCache.getInstance().clear();
			SessionCache.getInstance().clear(0);
		}
		if (unmountArchives) {
			try {
				CacheStore.writeAll();
			} catch (IOException e) {
				AppContext.getInstance()
						.getStatusBar(null).showError(
								e.getMessage());
				log.error(e.getMessage());
			}
		}
	}
}
