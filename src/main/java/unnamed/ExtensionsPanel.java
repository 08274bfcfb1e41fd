/*
 * A panel for editing a list of file extensions. The constructor copies the given list, and the
 * inner list model sorts that copy in place and then owns it. The "+" button appends the trimmed
 * text of the field. The "-" button removes the selected row. Selecting a row copies its value
 * back into the field. getExtensions reads the model into a new list and returns it sorted. A
 * notes pane beside the list shows the description text.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public final class ExtensionsPanel extends JPanel
{
	private JButton addButton;
	private JButton removeButton;
	private JLabel titleLabel;
	private JList extensionList;
	private JPanel buttonPanel;
	private JPanel formPanel;
	private JPanel notesPanel;
	private JScrollPane listScrollPane;
	private JScrollPane notesScrollPane;
	private JTextField extensionField;
	private JTextPane notesPane;
	/**
	 * The panel's own copy of the constructor list. The model keeps and mutates this same list, so
	 * it reflects every add and remove.
	 */
	private List extensions;
    private String descriptionText;
	private String labelText;

    public ExtensionsPanel(List extentions, String labelText, String descriptionText)
    {
        // Copying leaves the caller's list unsorted and unchanged by later edits.
        this.extensions = new ArrayList(extentions);
        this.descriptionText = descriptionText;
        this.labelText = labelText;

        final ExtensionsPanel panel = this;

        formPanel = new JPanel();
        titleLabel = new JLabel();
        listScrollPane = new JScrollPane();
        extensionList = new JList();
        extensionField = new JTextField();
        buttonPanel = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        notesPanel = new JPanel();
        notesScrollPane = new JScrollPane();
        notesPane = new JTextPane();
        this.setLayout(new BorderLayout());
        formPanel.setLayout(new java.awt.GridBagLayout());
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        titleLabel.setText(bundle.getString("File_Extensions"));
        // The title takes the first grid cell. The text field is in row 1, the list in row 2 and
        // the +/- buttons in row 3, all in column 0.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(titleLabel, gridBagConstraints);
        listScrollPane.setMinimumSize(new Dimension(200, 150));
        listScrollPane.setPreferredSize(new Dimension(200, 150));
        extensionList.setModel(new ExtensionListModel(extensions));
        listScrollPane.setViewportView(extensionList);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(listScrollPane, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        formPanel.add(extensionField, gridBagConstraints);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
        addButton.setText("+");
        addButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Blank or whitespace-only input is ignored. There is no duplicate check, so the
                // same extension can be added twice.
                if (!panel.extensionField.getText().trim().equals(""))
                {
                    ((ExtensionListModel)panel.extensionList.getModel()).addItem(panel.extensionField.getText().trim());
                    // New items are appended rather than inserted in sorted order, so the last
                    // index is the new row. For example, 3 items plus one gives size 4, and index
                    // 3 is selected and scrolled into view. Selecting it also fires the listener,
                    // which writes the value back into the field.
                    int position = panel.extensionList.getModel().getSize();
                    panel.extensionList.setSelectedIndex(position - 1);
                    panel.extensionList.scrollRectToVisible(panel.extensionList.getCellBounds(position - 1, position - 1));
                }
            }
        });
        buttonPanel.add(addButton);
        removeButton.setText("-");
        removeButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // getSelectedIndex returns -1 when nothing is selected, so the click does nothing
                // then.
                if (panel.extensionList.getSelectedIndex() >= 0)
                {
                    ((ExtensionListModel)panel.extensionList.getModel()).removeItem(panel.extensionList.getSelectedIndex());
                }
            }
        });
        buttonPanel.add(removeButton);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        formPanel.add(buttonPanel, gridBagConstraints);
        this.add(formPanel, BorderLayout.WEST);
        notesPanel.setLayout(new BorderLayout());
        // Inside BorderLayout.CENTER the pane is stretched to the space left beside the form, so
        // this mostly contributes a 200-pixel preferred width.
        notesScrollPane.setPreferredSize(new Dimension(200, 24));
        notesPane.setText(descriptionText);
        notesScrollPane.setViewportView(notesPane);
        notesPanel.add(notesScrollPane, BorderLayout.CENTER);
        this.add(notesPanel, BorderLayout.CENTER);
        notesPane.setBackground(this.getBackground());
        // A null labelText keeps the localized title set above.
        if (labelText != null)
            titleLabel.setText(labelText);

        extensionList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            public void valueChanged(javax.swing.event.ListSelectionEvent e)
            {
                // The value is null when the selection is cleared, and then the field keeps its
                // text. The cast assumes every list element is a String.
                Object val = panel.extensionList.getSelectedValue();

                if (val != null)
                {
                    panel.extensionField.setText((String)val);
                }
            }
        });
    }

    /**
     * Copies the model rows in display order into a new list and sorts only that copy. Appended
     * items therefore stay at the end of the visible list.
     */
    public final List getExtensions()
    {
        List exts = new ArrayList(extensionList.getModel().getSize());

        for (int i = 0; i < extensionList.getModel().getSize(); i++)
            exts.add(extensionList.getModel().getElementAt(i));

        Collections.sort(exts);

        return exts;
    }

    /**
     * A list model over a list it shares rather than copies. Every change goes through addItem or
     * removeItem, which fire the matching event so the JList repaints.
     */
    final class ExtensionListModel extends AbstractListModel
    {
        private List items = null;

        public ExtensionListModel(List items)
        {
            // Sorts the passed list in place, so the panel's extensions field is sorted too. The
            // elements must be mutually comparable, or the sort fails.
            Collections.sort(items);

            this.items = items;
        }

        public final Object getElementAt(int pos)
        {
            return items.get(pos);
        }

        public final void addItem(Object o)
        {
            items.add(o);
            // Fired after the append with the new last index; with 5 items the interval is 4..4.
            fireIntervalAdded(this, items.size() - 1, items.size() - 1);
        }

        public final void removeItem(int pos)
        {
            // Positions past the end are ignored; callers pass only non-negative selected indices.
            if (pos < items.size())
            {
                items.remove(pos);
                fireIntervalRemoved(this, pos, pos);
            }
        }

        public final int getSize()
        {
            return items.size();
        }
    }
}
