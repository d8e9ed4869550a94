/*
 * Edits a field's new value as free text in a wrapped text area and tracks whether the user
 * changed it. init must run first: it loads the field's current new value, then attaches a
 * listener so later insertions or removals mark this editor and its dialog dirty. The area is
 * read-only for non-editable fields.
 */
package org.priratra.hdms.reconcile.field;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.export.WrappedTextArea;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;

/**
 * Editor for date field values.
 */
public class DateEditor
  extends AbstractFieldValueEditor {
  private JTextArea _textArea=new WrappedTextArea(15, 80);
  private Field _field;

  protected void init (EditFieldDialog editDialog,
                       Field field) {
    super.init(editDialog);
    _field=field;
    // Because the listener is attached after setText, the initial value does not mark the
    // editor dirty.
    TextInputListener docListener=new TextInputListener();
    _textArea.setText(_field.getNewValue());
    _textArea.getDocument().addDocumentListener(docListener);
    setNewAreaProperty();
  }

  public JComponent getGUI () {
    return _textArea;
  }

  private void setNewAreaProperty () {

    if (_field.isEditable()) {
      _textArea.setEditable(true);
    } else {
      _textArea.setEditable(false);
    }
  }

  /**
   * Calling setDirty here marks the editor dirty even when replacing the text fires no document
   * event.
   */
  public void setNewValue (String newValue) {

    _textArea.setText(newValue);
    setDirty();
  }

  /**
   * Only a dirty editor writes back, and the text is trimmed, so " abc " is saved as "abc".
   */
  public void saveValue () {
    if (_isDirty) {
      _field.updateNewValue(_textArea.getText().trim());
      _isDirty=false;
    }
  }

  private class TextInputListener
    implements DocumentListener {

    public void insertUpdate (DocumentEvent e) {
      setDirty();
    }
    public void removeUpdate (DocumentEvent e) {
      setDirty();
    }

    /**
     * Attribute-only changes leave the text as it was, so they do not mark the editor dirty.
     */
    public void changedUpdate (DocumentEvent e) {
    }

  }

}
