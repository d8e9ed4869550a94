package org.priratra.hdms.reconcile.field;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.export.WrappedTextArea;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;

/**
 * Editor for character field values.
 */
public class CharEditor
  extends AbstractFieldValueEditor {

  /** Field to be edited.*/
  private Field _field;

  /** The gui component to hold the editor.*/
  private JTextArea _textArea=new WrappedTextArea(15, 80);

  /**
   * Initialize the editor. Save the editing panel. Add listener and check if the
   * field is editable.
   * @param editDialog  The editing dialog object.
   * @param field The field object to be edited.
   */
  protected void init (EditFieldDialog editDialog,
                       Field field) {
    super.init(editDialog);
    _field=field;
    // The listener is attached after setText, so loading the initial value leaves the editor and
    // the dialog clean.
    TextInputListener docListener=new TextInputListener();
    _textArea.setText(_field.getNewValue());
    _textArea.getDocument().addDocumentListener(docListener);
    setEditable();
  }

  /**
   * Get the editing area to draw in the incoming list.
   * @return The editing viewer.
   */
  public JComponent getGUI () {
    return _textArea;
  }

  /**
   * Check if the field is editable by the user.
   */
  private void setEditable () {
    if (_field.isEditable()) {
      _textArea.setEditable(true);
    } else {
      _textArea.setEditable(false);
    }
  }

  /**
   * Update the newvalue and make it as dirty.
   * @param newValue The new value to be set for the field.
   */
  public void setNewValue (String newValue) {
    // setText fires document events that also call setDirty. The explicit call covers the case of
    // no event, such as an empty value set into an empty area.
    _textArea.setText(newValue);
    setDirty();
  }

  /**
   * Check if it is dirty.  If it is ture, update the data record's
   * new value.
   */
  public void saveValue () {
    if (_isDirty) {
      // Leading and trailing blanks are dropped before saving. Clearing _isDirty makes a second
      // save with no new edit write nothing.
      _field.updateNewValue(_textArea.getText().trim());
      _isDirty=false;
    }
  }

  /**
   * Marks the editor dirty on any text insertion or removal.
   */
  private class TextInputListener
    implements DocumentListener {

    public void insertUpdate (DocumentEvent e) {
      setDirty();
    }
    public void removeUpdate (DocumentEvent e) {
      setDirty();
    }

    /**
     * Attribute changes leave the text as it is, so they do not mark the editor dirty.
     */
    public void changedUpdate (DocumentEvent e) {
    }

  }

}
