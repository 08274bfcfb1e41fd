/*
 * Builds the main output area. A tabbed pane at the bottom holds one text pane per tab, with a
 * main tab at index 0 and one tab per worker thread. Beside it sits a content panel with the queue
 * panel, a thread-info button and the word list, optionally joined to the tabs in a split pane.
 * The panes list runs parallel to the tabs, so tab i shows panes.get(i), and a change listener
 * publishes the selected pane to AppContext as currentPane. Construction registers this panel, the
 * word panel, the queue panel and the queue in AppContext. updateThreadTabs later adds tabs up to
 * the configured thread count and hands the panes to the queue controller, but it never removes
 * tabs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Tabbed pane and the Word List panel.
 */
public class ThreadTabPanel extends JPanel {

	private static Log log = LogFactory.getLog(ThreadTabPanel.class);
	
	public static final int TAB_ICON_SIZE = 9;
	
	private WordListPanel wordPanel = null;
	private BorderLayout layout = new BorderLayout();
	public QueuePanel queuePanel = null;
	private JTextPane currentPane = null;
	private JScrollPane scrollPane = null;
	JTabbedPane tabbedPane = null;
	
	JPanel contentPanel = null;
	JSplitPane splitPane = new JSplitPane();
	
	/**
	 * This can hold more panes than there are tabs. buildUi creates threadCount + 1 panes but
	 * wraps only pane 0 in a tab, and updateThreadTabs later puts the others into tabs.
	 */
	List<JTextPane> panes = new ArrayList<JTextPane>();
	
	JFrame frame = null;
	/**
	 * Stays 0 until the first resize, then stores the width that the divider proportion is
	 * measured against.
	 */
	int lastWidth;
	
	public ThreadTabPanel(JFrame frame) {
		this.frame = frame;
		try {
			this.buildUi();
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Only tab 0 changes. With multiThread, its title is the bundle's Main string followed by "
	 * [", the Thread string and " 1]", and it gets a tooltip. Otherwise the title is Main alone
	 * and the tooltip is empty.
	 */
	public final void updateTitles(boolean multiThread) {
		
		if (multiThread) {
			this.tabbedPane.setTitleAt(0,
				ResourceBundle.getBundle("resources/bundle/strings").getString("Main") + " [" +
				ResourceBundle.getBundle("resources/bundle/strings").getString("Thread") + " 1]");
			
			this.setTabTooltip(0,
					ResourceBundle.getBundle("resources/bundle/strings").getString("Bundled_with") + " " +
					ResourceBundle.getBundle("resources/bundle/strings").getString("Thread") + " 1"
				);
		}
		else {
			this.tabbedPane.setTitleAt(0, ResourceBundle.getBundle("resources/bundle/strings").getString("Main"));
			this.setTabTooltip(0, "");
		}
		
		this.tabbedPane.invalidate();
	}
	
	public final void setTabTooltip(int index, String text) {
		
		// Indexes at or past the tab count are ignored.
		if (index >= this.tabbedPane.getTabCount()) return;
		this.tabbedPane.setToolTipTextAt(index, text);
	}
	
	public final void layoutSplit(int position) {
		
		// Both components are removed first so that adding them again cannot leave duplicates in
		// the split pane.
		this.splitPane.remove(this.tabbedPane);
		this.splitPane.remove(this.contentPanel);
		
		// With position 2 the tabs go on the right and the content on the left; any other value
		// gives the reverse.
		if (position == 2) {
			this.splitPane.add(this.tabbedPane, JSplitPane.RIGHT);
			this.splitPane.add(this.contentPanel, JSplitPane.LEFT);
			
		} else {
			this.splitPane.add(this.tabbedPane, JSplitPane.LEFT);
			this.splitPane.add(this.contentPanel, JSplitPane.RIGHT);
		}
		
		this.splitPane.setBorder(null);
		
		ColumnSettings s = ColumnSettings.getInstance();
		int dl = s.dividerLocation;
		// A saved location of 0 means half the current width, for example 400 for a width of 800.
		// Before the panel is sized this gives 0, and the first resize then centres the divider.
		if (dl == 0) dl = this.splitPane.getWidth() / 2;
		
		this.splitPane.setDividerLocation(dl);
	}
	
	public final void updateThreadTabs() {
		
		int threadCount = AppSettings.getInstance().getThreadCount();
		int tabCount = this.tabbedPane.getTabCount();
		int paneCount = this.panes.size(); 
		// tabCount - 1 excludes the main tab. A smaller thread count is only logged, and its
		// surplus tabs stay in place.
		if (threadCount < tabCount - 1) {
			if (threadCount <= 0) log.error("Too few threads");
			else
				log.debug("The thread number is reduced.");
		
		} else if (threadCount > tabCount - 1) {
			
			// Adds panes only from the current pane count upward, so existing panes, including
			// those pre-made by buildUi, are reused.
			for (int i = paneCount; i < threadCount + 1; i ++) {
				this.currentPane = new JTextPane();
				this.panes.add(this.currentPane);
				AppContext.getInstance().setTextPaneDefault(this.currentPane, true);
				this.currentPane.setBorder(null);
			}
			// Adds one tab per missing index. For example, with 1 tab and 3 threads this adds tabs
			// 1 to 3 wrapping panes 1 to 3, and each takes thread colour i - 1 because tab 0 is
			// the main tab.
			for (int i = tabCount; i < threadCount + 1; i ++) {
				this.scrollPane = new JScrollPane();
				this.scrollPane.setBorder(null);
				JTextPane p = (JTextPane) this.panes.get(i);
				this.scrollPane.getViewport().setBackground(AppSettings.getInstance().getBackgroundColor());
				p.setBackground(AppSettings.getInstance().getBackgroundColor());
				this.scrollPane.getViewport().add(p, null);
				this.scrollPane.setBorder(null);
				this.tabbedPane.add(Messages.get("Thread") + " " + String.valueOf(i), this.scrollPane);
				this.tabbedPane.setIconAt(i, new ThreadIcon(AppSettings.getInstance().getThreadColor(i - 1), TAB_ICON_SIZE));
			}
		}
		
		// Icons are refreshed on every call so that colour changes apply even when no tab was
		// added, and tabs past the thread count lose their icon.
		for (int i = 1; i < threadCount + 1; i ++)
			this.tabbedPane.setIconAt(i, new ThreadIcon(AppSettings.getInstance().getThreadColor(i - 1), TAB_ICON_SIZE));
		
		for (int i = threadCount + 1; i < this.tabbedPane.getTabCount(); i ++)
			this.tabbedPane.setIconAt(i, null);
		
		AppContext instance = AppContext.getInstance();
		// The controller is updated only once the queue panel has been registered, and it receives
		// the whole panes list, including the main pane.
		if (instance.queuePanel != null) {
			instance = AppContext.getInstance();
			instance.queuePanel.queueController.updateThreads(AppSettings.getInstance().getThreadCount(), this.panes);
		}
	}
	
	private void buildUi() throws Exception {
		
		this.setLayout(layout);
		this.splitPane.setDividerSize(2);
				
		this.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		this.tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		
		this.tabbedPane.addMouseListener(new TabMouseHandler(this.tabbedPane));
		
		// Creates threadCount + 1 panes but adds only pane 0 as a tab; the thread tabs come from
		// updateThreadTabs.
		for (int i = 0; i < AppSettings.getInstance().getThreadCount() + 1; i ++) {
			this.currentPane = new JTextPane();
			this.panes.add(this.currentPane);
			AppContext.getInstance().setTextPaneDefault(this.currentPane, true);
			this.currentPane.setBorder(null);
			
			if (i == 0) {
				this.scrollPane = new JScrollPane();
				this.scrollPane.setBorder(null);
				this.scrollPane.getViewport().setBackground(AppSettings.getInstance().getBackgroundColor());
				this.currentPane.setBackground(AppSettings.getInstance().getBackgroundColor());
				this.scrollPane.getViewport().add(this.currentPane, null);
				this.scrollPane.setBorder(null);
				this.tabbedPane.add(this.scrollPane);
				// Pane 0 becomes both the main pane and the initial current pane.
				AppContext.getInstance().mainPane = this.currentPane;
				this.updateTitles(false);
				AppContext.getInstance().currentPane = this.currentPane;
			}
		}
		
		this.tabbedPane.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				JTabbedPane source = (JTabbedPane) e.getSource();
				// Relies on panes being ordered like the tabs, so the selected index picks the
				// matching pane.
				AppContext.getInstance().currentPane = panes.get(source.getSelectedIndex());
			}
		});

		this.wordPanel = new WordListPanel();
		AppContext.getInstance().wordPanel = this.wordPanel;
		
		this.queuePanel = new QueuePanel(this.frame);
		AppContext.getInstance().queuePanel = this.queuePanel;
		AppContext.getInstance().queue = this.queuePanel.queue;
		AppContext.getInstance().threadPanel = this;
		
		this.contentPanel = new JPanel(new BorderLayout());
		
		this.contentPanel.add(this.queuePanel, BorderLayout.CENTER);
		JPanel p = new JPanel(new BorderLayout());
		ActionSet s = AppContext.getInstance().actions;
		JButton b = new JButton(s.threadInfoAction);
		b.setText("T");
		b.setToolTipText("Thread Worders Information");
		TableUtils.applyStyle(b);
		p.add(b, BorderLayout.NORTH);
		p.add(this.wordPanel, BorderLayout.CENTER);
		this.contentPanel.add(p, BorderLayout.EAST);
		
		AppSettings settings = AppSettings.getInstance();
		// In non-split mode the tabbed pane is never added to this panel, because only layoutSplit
		// places it.
		if (settings.splitLayout) {
			settings = AppSettings.getInstance();
			this.layoutSplit(settings.splitPosition);
			this.add(this.splitPane, BorderLayout.CENTER);
		} else {
			this.add(this.contentPanel, BorderLayout.CENTER);
		}
		
		this.addComponentListener(new ComponentListener() {
			
			public final void componentHidden(ComponentEvent e) {}
			
			public final void componentMoved(ComponentEvent e) {}
			
			public final void componentResized(ComponentEvent e) {
				// On the first resize, records the width and centres the divider if it has not
				// been placed yet.
				if (lastWidth == 0) {
					lastWidth = getWidth();
					if (splitPane.getDividerLocation() <= 0) splitPane.setDividerLocation(lastWidth / 2);
					return;
				}
					
				// Keeps the divider at the same fraction of the width: a divider at 300 of 600 is
				// a fraction of 0.5, so a resize to 1000 moves it to 500.
				int pos = splitPane.getDividerLocation();
				double prop = (double) pos / (double) lastWidth;
				
				lastWidth = getWidth();
				pos = (int) (lastWidth * prop);
				
				splitPane.setDividerLocation(pos);
			}
			
			public final void componentShown(ComponentEvent e) {}
		});
	}
	
	public final class TabMouseHandler extends MouseAdapter {
		public TabMouseHandler(JTabbedPane t) {
		}
		
		public final void mousePressed(MouseEvent e) {
			e.isPopupTrigger();
		}
		
		public final void mouseReleased(MouseEvent e) {
			e.isPopupTrigger();
		}
	};	
	
}
