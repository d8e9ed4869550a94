/*
 * Reuses the note dialog to edit a record's label instead of its notes, storing the trimmed text
 * and marking the record dirty on OK.
 */
package org.priratra.hdms.reconcile.record;

import javax.swing.JDialog;

public class RecordLabelEditor
    extends RecordNoteEditor {
  public RecordLabelEditor(JDialog jd) {
    super(jd);
  }

  protected void setRecordData() {
    _note.setText(_record.getLabel());
    setTitle("Editing Record Label of " + _record.getName());
  }
  protected void okClicked(){

    _ok = true;
    _record.setLabel(_note.getText().trim());
    _record.setDirty();
    setVisible(false);
  }

}
