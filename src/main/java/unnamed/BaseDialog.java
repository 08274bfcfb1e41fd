package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog whose components are stacked from top to bottom, with OK and Cancel.
 * After it closes, {@link #cancelled} tells which button ended it.
 */
public class BaseDialog extends JDialog {

    /** False only when the dialog was closed with OK. */
    public boolean cancelled = true;

    protected final JPanel componentPanel = new JPanel();

    protected final JButton okButton = new JButton(Messages.get("OK"));

    protected final JButton cancelButton = new JButton(Messages.get("Cancel"));

    public BaseDialog(Frame owner, String title, ImageIcon icon) {
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
        componentPanel.setLayout(new BoxLayout(componentPanel, BoxLayout.Y_AXIS));
        componentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(componentPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton.addActionListener((ActionEvent e) -> {
            cancelled = false;
            dispose();
        });
        cancelButton.addActionListener((ActionEvent e) -> {
            cancelled = true;
            dispose();
        });
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
    }

    /** Adds the component below the ones added before. */
    public void addComponent(JComponent component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        componentPanel.add(component);
    }
}
