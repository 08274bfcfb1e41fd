package unnamed;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

/**
 * A labelled text field over a list of choices: choosing in the list fills the field,
 * and typing a value that is in the list selects it.
 */
public class FontField extends JPanel {

    private final JLabel label;
    private final JTextField field = new JTextField();
    private final JList<String> list;
    private boolean adjusting;

    public FontField(String[] items, String title) {
        super(new BorderLayout(2, 2));
        label = new JLabel(title);
        label.setLabelFor(field);
        list = new JList<String>(items != null ? items : new String[0]);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(5);
        JPanel top = new JPanel(new BorderLayout());
        top.add(label, BorderLayout.NORTH);
        top.add(field, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);

        list.addListSelectionListener(e -> {
            String value = list.getSelectedValue();
            if (!adjusting && value != null) {
                adjusting = true;
                field.setText(value);
                adjusting = false;
            }
        });
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                selectText();
            }

            public void removeUpdate(DocumentEvent e) {
                selectText();
            }

            public void changedUpdate(DocumentEvent e) {
                selectText();
            }
        });
    }

    private void selectText() {
        if (adjusting) {
            return;
        }
        adjusting = true;
        list.setSelectedValue(field.getText(), true);
        adjusting = false;
    }

    public void setMnemonic(char mnemonic) {
        label.setDisplayedMnemonic(mnemonic);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        field.setToolTipText(text);
        list.setToolTipText(text);
    }

    public void setValue(String value) {
        field.setText(value);
    }

    public void setValue(int value) {
        setValue(String.valueOf(value));
    }

    public String getTextValue() {
        return field.getText();
    }

    /** @return the value as a number, or -1 when it is not one */
    public int getIntValue() {
        try {
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void addListSelectionListener(ListSelectionListener listener) {
        list.addListSelectionListener(listener);
    }
}
