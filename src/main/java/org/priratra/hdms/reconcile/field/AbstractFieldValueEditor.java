package org.priratra.hdms.reconcile.field;

import javax.swing.JOptionPane;

import org.priratra.hdms.reconcile.EditFieldDialog;

/**
 * Abstract editor for field values.
 */
public abstract class AbstractFieldValueEditor
  implements FieldValueEditor {

  /** Is it true if the value is changed. */
  protected boolean _isDirty=false;

  /** The editing dialog.*/
  EditFieldDialog _editingDialog;


  /**
   * Save the editing panel references.
   * @param editingDialog  The editing dialog object.
   */
  protected void init (EditFieldDialog editingDialog) {
    // init must run before setDirty or showError, because both use this dialog.
    _editingDialog=editingDialog;
  }

  /**
   * Set is dirty.
   */
  public void setDirty(){
    // Marks the dialog as well as this editor. Subclass saveValue methods write only while
    // _isDirty is true.
    _editingDialog.setDirty();
    _isDirty=true;
  }

  /**
   * Show the exception infomation.
   * @param ex Excetpion that thrown.
   */
  protected void showError (Exception ex) {
    // The exception message is the only text shown to the user.
    JOptionPane.showMessageDialog(_editingDialog,
                                  ex.getMessage(),
                                  "Fatal Error",
                                  JOptionPane.ERROR_MESSAGE);
  }

}
