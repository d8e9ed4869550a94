package org.priratra.hdms.reconcile.field;

import javax.swing.JComponent;

/**
 * Editor for the value of a single field.
 */
public interface FieldValueEditor {

  /**
   * Save changes.
   */
  void saveValue();

  /**
   * Set a new value.
   * @param newValue The new value to set.
   */
  void setNewValue(String newValue);

  /**
   * Tell the Importer that the value has been changed.
   */
  void setDirty();

  /**
   * Returns the component that the editing dialog shows for this field.
   */
  JComponent getGUI();
}
