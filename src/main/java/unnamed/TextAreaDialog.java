/*
 * Shows a modal dialog for editing a block of text. The text starts as the given content, and the
 * dialog offers OK, Cancel and an optional button that replaces the text with a supplied default.
 * The result is left in the package-visible text field: OK copies the area's contents into it,
 * while Cancel or closing the window leaves the initial content there. Because the dialog is
 * modal, a caller that shows it can read text after it closes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public final class TextAreaDialog extends JDialog
{
    /**
     * Holds the initial content until OK is pressed, then the edited text.
     */
    String text = null;
    private String defaultText = null; // text to copy from on copy to button
    private String buttonLabel = null;
    
    private JButton okButton;
    private JButton cancelButton;
    private JButton copyButton; // restores the default text into the text area
    private JLabel contentLabel;
    private JPanel buttonPanel;
    private JPanel labelPanel;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private JTextArea textArea;
    
    public TextAreaDialog(Dialog dialog, String title, String content, String defaultText, String buttonLabel)
    {
        // The third argument makes the dialog modal over its owner.
        super(dialog, title, true);
        
        this.text = content;
        this.defaultText = defaultText;
        this.buttonLabel = buttonLabel;
        
        mainPanel = new JPanel();
        scrollPane = new JScrollPane();
        textArea = new JTextArea();
        labelPanel = new JPanel();
        contentLabel = new JLabel();
        buttonPanel = new JPanel();
        copyButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        mainPanel.setLayout(new BorderLayout());
        scrollPane.setPreferredSize(new Dimension(320, 180));
        textArea.setColumns(20);
        textArea.setRows(5);
        scrollPane.setViewportView(textArea);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        labelPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        labelPanel.setLayout(new BorderLayout());
        
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
        
        contentLabel.setText(res.getString("Content"));
        labelPanel.add(contentLabel, BorderLayout.CENTER);
        mainPanel.add(labelPanel, BorderLayout.PAGE_START);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 1, 6, 1));
        
        copyButton.setText(this.buttonLabel);
        copyButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Overwrites whatever the user typed; a null defaultText just clears the area.
					textArea.setText(TextAreaDialog.this.defaultText);
                }
			});
        buttonPanel.add(copyButton);
                
        okButton.setText(res.getString("ok"));
        okButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Copied before dispose, so the edited value is still there after the window
					// closes.
					text = textArea.getText();
					dispose();
                }
			});        
        buttonPanel.add(okButton);
        
        cancelButton.setText(res.getString("cancel"));
        cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					dispose();
                }
			});
        buttonPanel.add(cancelButton);
        
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        
        // pack sizes the dialog first, and the fixed 500 by 320 size set below then replaces that
        // size.
        this.pack();
        textArea.setText(text);
        // With a null or empty label the copy button is hidden, leaving only OK and Cancel.
        if(this.buttonLabel == null || this.buttonLabel.equals("")) copyButton.setVisible(false);
        this.setSize(500, 320);
        // Positioned relative to the owner dialog passed to the constructor.
        CsvParser.center(dialog, this);
    }
}
