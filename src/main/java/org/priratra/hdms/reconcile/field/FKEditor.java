package org.priratra.hdms.reconcile.field;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.priratra.hdms.export.GrayTextArea;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;
import org.priratra.hdms.reconcile.auditing.AuditingValue;
import org.priratra.util.LogUtil;

/**
 * Editor for foreign key field values.
 */
public class FKEditor
    extends AbstractFieldValueEditor
    implements ActionListener {

    /** Field to be edited.*/
    private Field _field;

    /** It saves the name and value of the field. */
    private GrayTextArea _textArea = new GrayTextArea(15, 2);

    /**The button to activate the edit dialogue to edit it.*/
    private JButton _editButton;

    /** The panel to contain the text area and edit button.*/
    private JPanel _panel = new JPanel(new BorderLayout());

    /**The given new ID-Value object after the user complete the edit dialogue.*/
    private Id_Value _newId_Value;

    /** The original imported data value of this field. */
    private String _dataValue = null;


    /**
     * Initialize the editor.
     * @param editDialog The editing dialog object.
     * @param field The field to be edited.
     */
    protected void init(EditFieldDialog editDialog, Field field) {

        super.init(editDialog);
        _field = field;
        _editButton = new JButton(
            "Edit (Select a value from the target database)");
        _editButton.setToolTipText(
            "Replace this incoming value with one selected from the target database");
        _editButton.setMnemonic('E');
        _editButton.addActionListener(this);
        // The button must be created before layOutGui places it in the panel.
        layOutGui();
        _textArea.setText(_field.getNewValue());
        // No new value until the user confirms one in a dialog. saveValue relies on this being set
        // before the editor is dirty.
        _newId_Value = null;
    }

    /**
     * Layout the layout and compoments in order.
     */
    private void layOutGui() {
        _panel.add(new JScrollPane(_textArea), BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(_editButton);
        _panel.add(buttonPanel, BorderLayout.CENTER);
    }

    /**
     *
     * @return JComponent the layout of  components.
     */
    public JComponent getGUI() {
        return _panel;
    }

    /**
     * Pop up the edit dialogue to edit the field value.
     * Based on whether its a domain table item or not, it
     * activates different dialogue.  If a new value is set from
     * the dialogue, the current display value of the field will
     * be replaced by new display value and its meaning can be
     * viedwed in the textArea.
     * @param e  Action event. When the button is activated,
     *          it captures the event and activates the listener.
     */
    public void actionPerformed(ActionEvent e) {
        Id_Value newVal = null;
        try {
            // Domain fields are picked from a list of allowed values. Other foreign keys are typed
            // as ids and checked against the referenced table.
            if (_field.isDomainField()) {
                newVal = new DomainEditDialog(_editingDialog).showEdit(_field);
            } else {
                newVal = new FKEditDialog(_editingDialog, this).showEdit(_field);
            }

            // if the new value equals null, the dialogue has
            // been cancelled and nothing changes
            if (newVal != null) {
                _newId_Value = newVal;
                if (_field.isDomainField()) {
                    _textArea.setText(_newId_Value.getDisplayVal());
                } else {
                    // For a plain foreign key, the display text is looked up from the database by
                    // id rather than shown as the typed digits.
                    _textArea.setText(_field.getFKDispvalFromDB(_newId_Value.
                        getId()));
                }

                // Also marks the editing dialog, so the new value is written on the next
                // saveValue.
                setDirty();
            }
        } catch (Exception ex) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
                .log(Level.SEVERE,
                     ex.getMessage() +
                     " error editing a foreign key field.", ex);
            super.showError(ex);
        }
    }

    /**
     * Check if it is dirty. If true, reset the new values of the fields.
     * Unless the empty FK is chosen, the imported data value is kept too.
     */
    public void saveValue() {

        if (_isDirty) {
            // The imported value is captured once, on the first save of a non-empty choice. Later
            // edits keep that first value. It stays null while the empty foreign key (-100) is the
            // only choice saved.
            if (_dataValue == null && _newId_Value.getId() !=
                EMPTY_FK) {
                _dataValue = _field.getValue();
            }
            _field.updateFKNewValue(_dataValue, _newId_Value.getDisplayVal(),
                                    _newId_Value.getId());
            _isDirty = false;
        }
    }

    public void setTextalue(String value) {
        _textArea.setText(value);
    }

    public void setNewValue(String newValue){
      // Splits an audit value into its data, id and display parts. The data part replaces any
      // imported value captured before.
      AuditingValue newVal = AuditingValue.parseValue(newValue);
      _dataValue = newVal.getDataValue();
      _newId_Value = newVal.getID_Value();
      _textArea.setText(newVal.getDispValue());
      setDirty();
    }

    /**
     * These are the values of the state of the foreignKey incoming field.
     */
    public static final int EMPTY = 0;
    /**
     * These states describe the incoming foreign key field as a whole and are separate from the id
     * values.
     */
    public static final int EXISTING = 1;
    public static final int NEW_COMMITED = 2;
    public static final int MATCHED = 3;
    public static final int NEW_ACCEPTED = 4;
    public static final int NEW_REJECTED = 5;
    public static final int MISSING = 6;
    /**
     * Equals the id of DomainValueLists.emptyValue and emptyItem, which marks the empty choice.
     */
    public static final int EMPTY_FK = -100;
}
