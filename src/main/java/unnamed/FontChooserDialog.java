package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Font chooser dialog.
 */
public final class FontChooserDialog extends JDialog
{
    /** Dialog result code */
    protected int result;
    /** Font field */
    private FontField fontNameField = new FontField(fontNames, "Name:");
    /** Size field */
    private FontField fontSizeField = new FontField(fontSizes, "Size:");
    /** Initial attribute set of this font chooser */
    private MutableAttributeSet attributes;
    /** Bold face check box */
    private JCheckBox boldBox = new JCheckBox("Bold");
    /** Italic face check box */
    private JCheckBox italicBox = new JCheckBox("Italic");
    /** Preview panel */
    private FontPreview previewPanel;
    /** Font list */
    public static String fontNames[] = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    /** Size list */
    public static String fontSizes[] = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48", "72" };

    /** Open the font chooser dialog with the given parent frame */
    public FontChooserDialog(JFrame frame)
    {
        // Create modal dialog
        super(frame, "Font Chooser", true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Get content pane
        getContentPane().setLayout(new BoxLayout(getContentPane(),
                                                 BoxLayout.Y_AXIS));

        // Panel with the font box and the style box
        JPanel p;
        JPanel stylePanel;
        JPanel preview;
        JPanel buttons, buttons1;
        //
        // Font panel
        //
        p = new JPanel(new GridLayout(1,2,10,2));
        p.setBorder(new TitledBorder(new EtchedBorder(), "Font"));
        p.add(fontNameField);
        fontNameField.setMnemonic('n');
        fontNameField.setToolTipText("Font name");
        p.add(fontSizeField);
        fontSizeField.setMnemonic('s');
        fontSizeField.setToolTipText("Font size");
        getContentPane().add(p);

        //
        // Styles
        //
        stylePanel = new JPanel(new GridLayout(1,2,10,5));
        stylePanel.setBorder(new TitledBorder(new EtchedBorder(), "Effects"));
        boldBox.setMnemonic('b');
        boldBox.setToolTipText("Bold font");
        stylePanel.add(boldBox);
        italicBox.setMnemonic('i');
        italicBox.setToolTipText("Italic font");
        stylePanel.add(italicBox);
        getContentPane().add(stylePanel);

        //
        // Preview panel
        //
        preview = new JPanel(new BorderLayout());
        preview.setBorder(new TitledBorder(new EtchedBorder(), "Preview"));
        previewPanel = new FontPreview("aAbByYzZ");
        preview.add(previewPanel, BorderLayout.CENTER);
        getContentPane().add(preview);

        //
        // OK and Cancel
        //
        buttons1 = new JPanel(new FlowLayout());
        buttons = new JPanel(new GridLayout(1,2,10,2));
        JButton button;
        button = new JButton("OK");
        button.setToolTipText("Save and exit");
        getRootPane().setDefaultButton(button); // click on ENTER
        button.addActionListener(new ActionListener()
           {
            public final void actionPerformed(ActionEvent e)
               {
                result = JOptionPane.OK_OPTION;
                dispose();
               }
           });
        buttons.add(button);
        button = new JButton("Cancel");
        button.setToolTipText("Exit without save");
        button.addActionListener(new ActionListener()
           {
            public final void actionPerformed(ActionEvent e)
               {
                result = JOptionPane.CANCEL_OPTION;
                dispose();
               }
           });
        buttons.add(button);
        buttons1.add(buttons);
        getContentPane().add(buttons1);
        pack();
        setResizable(false);

        // Add font listeners
        ListSelectionListener fontListener = new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e)
               {
                updatePreview();
               }
           };
        fontNameField.addListSelectionListener(fontListener);
        fontSizeField.addListSelectionListener(fontListener);

        // Add effects listeners
        ActionListener styleListener = new ActionListener() {
                public final void actionPerformed(ActionEvent e)
                {
                    updatePreview();
                }
            };
        boldBox.addActionListener(styleListener);
        italicBox.addActionListener(styleListener);

        CsvParser.center(frame, this);
    }

    /** Set font face attributes */
    public final void setAttributes(AttributeSet a)
    {
        attributes = new SimpleAttributeSet(a);

        String name = StyleConstants.getFontFamily(a);
        fontNameField.setValue(name);

        int size = StyleConstants.getFontSize(a);
        fontSizeField.setValue(size);

        boolean isBold = StyleConstants.isBold(a);
        boldBox.setSelected(isBold);

        boolean isItalic = StyleConstants.isItalic(a);
        italicBox.setSelected(isItalic);

        updatePreview();
    }

    /** Returns the chosen font face value as an attribute set */
    public final AttributeSet getAttributes()
    {
        if (attributes == null)
            return null;

        StyleConstants.setFontFamily(attributes, fontNameField.getTextValue());
        StyleConstants.setFontSize(attributes, fontSizeField.getIntValue());
        StyleConstants.setBold(attributes, boldBox.isSelected());
        StyleConstants.setItalic(attributes, italicBox.isSelected());
        return attributes;
    }

    /** Updates the font preview field */
    protected final void updatePreview()
    {
        String name = fontNameField.getTextValue();
        int size = fontSizeField.getIntValue();
        if (size <= 0)
            return;

        int style = Font.PLAIN;
        if (boldBox.isSelected()) ++style;
        if (italicBox.isSelected()) style += Font.ITALIC;
        Font font = new Font(name, style, size);
        previewPanel.setFont(font);
        previewPanel.repaint();
    }
}
