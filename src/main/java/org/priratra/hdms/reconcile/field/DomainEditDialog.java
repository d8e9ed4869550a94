package org.priratra.hdms.reconcile.field;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.GrayTextField;
import org.priratra.hdms.reconcile.Field;
import org.priratra.util.ContainerBounds;

/**
 * This is the dialog for editing domain values.  It just presents a list of values for
 * the user to replace the incoming value with.  (There is no error checking for this
 * because it is valid by definition.)
 */
public class DomainEditDialog
    extends AbstractOkCancelDialog
    implements ListSelectionListener {

    /**
     * The contents of the domain list.
     */
    private JList _valueList = new JList();

    /**
     * The scrollable list box that holds the values.
     */
    private JScrollPane _ListPane = new JScrollPane();

    /**
     * The Current value of the target record.
     */
    private GrayTextField _currentValueField = new GrayTextField(20);

    /**
     * The gridbag panel to hold the screen fields.
     */
    private JPanel _holdPanel = new JPanel();

    /**
     * The value selected from the list.
     */
    private Id_Value _selectedValue;

    /**
     * Constructor.
     * @param jd Parent dialog.
     */
    public DomainEditDialog(JDialog jd) {
        // showEdit reads _selectedValue as soon as show() returns, which depends on this dialog
        // being modal.
        super(jd, true);
        init();
    }

    /**
     * Construct the box and layout the components.
     */
    private void init() {
        _holdPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.weighty = 0.0;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 0);

        // Labels take columns 0 to 1 and the value components start at column 3. The list row gets
        // all the extra height.
        add(new JLabel("Current value: "), gc, 0, 0, 2, 1);

        add(new JLabel("new value (from target DB):"), gc, 0, 1, 2, 1);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 100.0;
        add(_currentValueField, gc, 3, 0, 8, 1);

        gc.weighty = 100.0;
        add(_ListPane, gc, 3, 1, 8, 1);

        this.getContentPane().add(_holdPanel, BorderLayout.CENTER);

    }

    /**
     * Add a component to the dialog panel.
     * @param comp The component to add.
     * @param con The contraints.
     * @param gridx The x value of gridbag.
     * @param gridy The y value of gridbag.
     * @param gridwidth
     * @param gridheight
     */
    protected void add(Component comp,
                       GridBagConstraints con,
                       int gridx,
                       int gridy,
                       int gridwidth,
                       int gridheight) {
        con.gridx = gridx;
        con.gridy = gridy;
        con.gridwidth = gridwidth;
        con.gridheight = gridheight;
        _holdPanel.add(comp, con);
    }

    /**
     * Listener that handles changing the lists.
     * @param e The event.
     */
    public void valueChanged(ListSelectionEvent e) {
        // An index of -1 means no selection. OK stays disabled until a row is picked, so okClicked
        // always reads a selected item.
        if ( _valueList.getSelectedIndex() > -1) {
            _okButton.setEnabled(true);
        } else {
            _okButton.setEnabled(false);
        }
    }

    /**
     * Show the dialog and wait for the user's choice.
     * @param field The field to edit.
     * @return The Id_Value object for the target value.
     * @throws Exception If it has trouble talking to the target database
     *         or it cannot find the domain values for the table.
     */
    public Id_Value showEdit(Field field) throws Exception {
        _currentValueField.setText(field.getNewValue());
        // Reset so that a cancel returns null, which FKEditor treats as no change.
        _selectedValue = null;

        // Replaces the empty list created with the field. The new list comes from the domain table
        // named by the field and always ends with the Empty or null item.
        _valueList = DomainValueLists.getValueList(field.getDomainTableName());
        setTitle(field.getDomainTableName());
        _valueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _valueList.addListSelectionListener(this);
        _okButton.setEnabled(false);

        // The new list must be placed in the viewport, because the one from the field initializer
        // was never shown.
        _ListPane.getViewport().add(_valueList);

        this.pack();
        setLocation(ContainerBounds.getCenterPoint());
        this.show();
        // The list shows emptyItem with its label, but callers get emptyValue, whose display text
        // is empty. Both carry id -100. The identity test works because the list holds the same
        // static instance.
        if (_selectedValue == DomainValueLists.emptyItem) {
            _selectedValue = DomainValueLists.emptyValue;
        }
        return _selectedValue;
    }

    /**
     * Handler for the OK button.
     */
    protected void okClicked() {
        _selectedValue = (Id_Value) _valueList.getSelectedValue();
        this.setVisible(false);
    }

}
