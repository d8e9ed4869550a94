package org.priratra.hdms.reconcile.field;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.exchange.IntTextField;
import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.GrayTextArea;
import org.priratra.hdms.reconcile.ErrorStrings;
import org.priratra.hdms.reconcile.Field;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.reconcile.TargetDataDialog;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

/**
 * The editing dialog for foreign keys. It MUST hold key values (number).  The
 * user enters a key value of the referenced table, which is checked against
 * the target database.
 */
public class FKEditDialog
    extends AbstractOkCancelDialog {

    /**
     * Logs under the import tool's logger name, so these warnings appear with the import log.
     */
    private static Logger _log = LogUtil.getLogger(
        "org.priratra.hdms.exchange.ImportTool");
    /**
     * The current (incoming) value of this FK field.  This is
     * shown as read only.
     */
    private GrayTextArea _currentValueField = new GrayTextArea(4, 40);

    /**
     * The grid bag panel to hold the screens elements.
     */
    private JPanel _holdPanel = new JPanel();

    /**
     * The holds the value for the new value field type and Id.
     */
    private IntTextField _intTextField = new IntTextField(40);

    /**
     * The value entered by the user.
     */
    private Id_Value _selectedValue = null;

    /**
     * The foreign key's referenced table name.
     */
    private String _refTableName = "";

    /**
     * Detail button to see current field's ref table's details.
     */
    private JButton _currentDetailButton = new JButton("Detail");

    /**
     * Detail button to see new field's ref table's details.
     */
    private JButton _newDetailButton = new JButton("Detail");

    /**
     * the importing record.
     */
    private Record _record;

    /**
     * the editing field.
     */
    private Field _field;

    /**
     * The FKEditor for this field.
     */
    private FKEditor _fKEditor;

    /**
     * Only the edit listener is attached here. The OK and new Detail buttons stay disabled until
     * the id text changes.
     */
    public FKEditDialog(JDialog jd, FKEditor fKEditor) {
        super(jd, true);
        _fKEditor = fKEditor;
        TextInputListener docListener = new TextInputListener();
        _intTextField.getDocument().addDocumentListener(docListener);
        init();

        _newDetailButton.setEnabled(false);
        _newDetailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Shows the target row for the id as it is typed, without checking it first.
                FKEditDialog.this.showRecordDetail(_intTextField.getText().
                    trim());
            }
        });

    }

    private void init() {
        _holdPanel.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.weighty = 0.0;
        gc.weightx = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 2, 2, 0);

        add(new JLabel("Current value: "), gc, 0, 0, 2, 1);

        add(new JLabel("new id (from target DB):"), gc, 0, 5, 2, 1);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 100.0;
        add(new JScrollPane(_currentValueField), gc, 2, 0, 6, 5);

        add(_intTextField, gc, 2, 5, 6, 1);

        gc.weightx = 0.0;
        add(_currentDetailButton, gc, 8, 0, 2, 1);

        add(_newDetailButton, gc, 8, 5, 2, 1);

        this.getContentPane().add(_holdPanel, BorderLayout.CENTER);
    }

    /** Add a component to the dialog panel.
     * @param comp Component to add.
     * @param con Contraints.
     * @param gridx X value of gridbag.
     * @param gridy  Y value of gridbag.
     * @param gridwidth Width of component
     * @param gridheight Height of component
     */
    protected void add(Component comp, GridBagConstraints con,
                       int gridx, int gridy,
                       int gridwidth, int gridheight) {
        con.gridx = gridx;
        con.gridy = gridy;
        con.gridwidth = gridwidth;
        con.gridheight = gridheight;
        _holdPanel.add(comp, con);

    }

    /**
     * Enable the OK and new detail buttons once the new id is edited.
     */
    private void setDirty() {
        // Any edit enables OK, including clearing the text, because a blank id is accepted as the
        // empty foreign key.
        _okButton.setEnabled(true);
        _newDetailButton.setEnabled(true);

    }

    /**
     * Show the record detail of the new reference table.
     * @param value The primary key id for the reference table.
     */
    private void showRecordDetail(String value) {

        new TargetDataDialog(this).showTargetValue(_field.getLinkerTableName(),
            value);

    }

    /**
     * Show detail information for the current reference table.
     */
    private void setCurrentButtonStatus() {
        // A link id of zero or less means there is no current referenced row, so its Detail button
        // is disabled.
        ActionListener[] oldListeners = _currentDetailButton.getActionListeners();
        for (int i = 0; i < oldListeners.length; i++) {
            _currentDetailButton.removeActionListener(oldListeners[i]);
        }
        if (_field.getLinkId() > 0) {
            _currentDetailButton.setEnabled(true);
            _currentDetailButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    FKEditDialog.this.showRecordDetail(_field.getLinkId() +
                        "");
                }

            });
        } else {
            _currentDetailButton.setEnabled(false);
        }
    }

/**
 * Show the dialog and wait for the user's input.
 * @param field The reconciling Field object.
 * @throws Exception if cannot construct the screen.
 * @return A Id_Value object will be returned for new values.
 */
    public Id_Value showEdit(Field field) throws Exception {
        // The record is kept along with the field, but only _field is used when viewing details.
        _record = (Record) field.getRecord();
        _field = field;
        _selectedValue = null;
        _currentValueField.setText(field.getNewValue());
        _refTableName = field.getRefTableName();
        setTitle(_refTableName);

        setCurrentButtonStatus();
        // OK stays disabled until the user edits the id, so pressing it without changes is not
        // possible.
        _okButton.setEnabled(false);

        this.pack();
        setLocation(ContainerBounds.getCenterPoint());
        this.show();
        // Null means the dialog was cancelled. An id not found in the table keeps the dialog open
        // and sets nothing.
        return _selectedValue;

    }

    /**
     * This gets called when the OK button is pressed.
     */
    protected void okClicked() {
        String strVal = _intTextField.getText().trim();
        // "".endsWith(strVal) is true only when strVal is empty, so a blank entry selects the
        // empty foreign key with id -100.
        if ("".endsWith(strVal)) {
            _selectedValue = DomainValueLists.emptyValue;
        } else {
            // If the text does not parse as a long, id stays -1. The error is only logged, and
            // validId then looks up -1.
            long id = -1;

            try {
                id = Long.parseLong(strVal);
            } catch (Exception e) {
                _log.log(Level.WARNING,
                    e.getMessage() +
                    " exception in FKEditDialog.okClicked()", e);
            }
            // Returning without hiding keeps the dialog open so the user can correct the id.
            if (!this.validId(id)) {
                return;
            }

            // The typed text serves as the display value. FKEditor replaces it with the display
            // text it looks up from the database.
            _selectedValue = new Id_Value(id, strVal);
        }
        this.setVisible(false);
    }

    /**
     * Validate to ensure that the id is in target database.
     * @param id the id to validate.
     * @return true if the id is valid and false if not.
     */
    private boolean validId(long id) {

        Statement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            String pkField = DbSchemaCache.getInstance().getTableInfo(_refTableName)
                .getPrimaryKeyColumnName();
            // For example, table STATE with key STATE_ID and id 12 gives: select * from STATE
            // where STATE_ID=12.
            String sql = "select * from " + _refTableName + " where " +
                pkField + "=" + id;
            con = DbUtils.getConnectionInstance();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            // Any matching row is enough to accept the id.
            if (rs.next()) {
                return true;
            } else {
                JOptionPane.showMessageDialog(this,
                                              ErrorStrings.
                                              getNoRecordString(_refTableName,
                    pkField, id + ""),
                                              "Invalid PrimaryKey Id!",
                                              JOptionPane.ERROR_MESSAGE);

                return false;
            }
        } catch (Exception e) {
            // Any exception, such as a failed query or schema lookup, is shown to the user and
            // counts as an invalid id.
            _log.log(Level.WARNING,
                     e.getMessage() +
                     " exception caught in FKEditDialog.validId", e);
            super.showException(e, this);
            return false;
        } finally {
            // Runs on every path, including the early returns above.
            DbUtils.close(stmt, rs);
            DbUtils.releaseConnectionInstance(con);
        }
    }


    private class TextInputListener
        implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            setDirty();
        }

        public void removeUpdate(DocumentEvent e) {
            setDirty();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    }

}
