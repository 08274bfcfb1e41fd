package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tells the user about an error the program cannot recover from, with the details
 * to send to the support address.
 */
public class ErrorDialog extends JDialog {

    public ErrorDialog(String supportEmail, Exception error) {
        super((Frame) null, Messages.get("Error"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }

        WrappedTextArea message = new WrappedTextArea(Messages.get("An unexpected error occurred: {0}",
                error == null ? "" : String.valueOf(error.getMessage())) + "\n"
                + Messages.get("Please send the details below to {0}.", supportEmail));
        message.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(message, BorderLayout.NORTH);

        final JTextArea details = new JTextArea(trace.toString());
        details.setEditable(false);
        JScrollPane scroll = new JScrollPane(details);
        scroll.setPreferredSize(new Dimension(520, 220));
        getContentPane().add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton copy = new JButton(Messages.get("Copy"));
        copy.addActionListener(e -> new TextClipboard().copyToClipboard(details.getText()));
        JButton close = new JButton(Messages.get("Close"));
        close.addActionListener(e -> dispose());
        buttons.add(copy);
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(close);

        pack();
        CsvParser.center(this);
    }
}
