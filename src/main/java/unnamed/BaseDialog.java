package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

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

        addButtons(this, okButton, cancelButton, () -> {
            cancelled = false;
            return true;
        }, () -> cancelled = true);
    }

    /**
     * Puts OK and Cancel (new ones where null is given) at the bottom right of the dialog and returns their row.
     * OK and Enter run onOk, which closes the dialog when it returns true; Cancel and Escape run onCancel
     * (may be null) and close it.
     */
    public static JPanel addButtons(JDialog dialog, JButton ok, JButton cancel, BooleanSupplier onOk, Runnable onCancel) {
        JButton okButton = ok != null ? ok : new JButton(Messages.get("OK"));
        JButton cancelButton = cancel != null ? cancel : new JButton(Messages.get("Cancel"));
        okButton.addActionListener(e -> {
            if (onOk.getAsBoolean()) dialog.dispose();
        });
        ActionListener close = e -> {
            if (onCancel != null) onCancel.run();
            dialog.dispose();
        };
        cancelButton.addActionListener(close);
        dialog.getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.getRootPane().setDefaultButton(okButton);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        return buttons;
    }

    /** Adds the component below the ones added before. */
    public void addComponent(JComponent component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        componentPanel.add(component);
    }
}
