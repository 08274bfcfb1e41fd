package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A non-modal window showing the step a worker thread is at: a message, a progress bar and, once the step failed, a
 * close button. Its methods may be called from any thread.
 */
@SuppressWarnings("serial")
public class ProgressDialog extends JDialog {
    private final JLabel messageLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton closeButton = new JButton(Messages.get("Close"));

    public ProgressDialog(Dialog owner, String title, String message) {
        super(owner, title, false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        messageLabel.setText(message);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(closeButton);
        panel.add(buttons, BorderLayout.SOUTH);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        getContentPane().add(panel);
        setSize(360, 140);
    }

    /** closable: the close button is shown (after a failure); indeterminate: the bar runs without a known end. */
    public void configure(final boolean closable, final boolean indeterminate) {
        onEdt(new Runnable() {
            public void run() {
                closeButton.setVisible(closable);
                progressBar.setIndeterminate(indeterminate && progressBar.getValue() < progressBar.getMaximum());
            }
        });
    }

    public void setMessage(final String message) {
        onEdt(new Runnable() {
            public void run() {
                messageLabel.setText(message);
            }
        });
    }

    /** Stops the bar at its end (done) or at its start. */
    public void setDone(final boolean done) {
        onEdt(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setValue(done ? progressBar.getMaximum() : progressBar.getMinimum());
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        onEdt(new Runnable() {
            public void run() {
                ProgressDialog.super.setVisible(visible);
            }
        });
    }

    public void close() {
        onEdt(new Runnable() {
            public void run() {
                dispose();
            }
        });
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
