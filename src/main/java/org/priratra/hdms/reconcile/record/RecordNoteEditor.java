/*
 * Edits a record's notes in an OK/Cancel dialog. showEditRecordNote loads the record's text into a
 * text area and enables OK only after the user inserts or removes text. On OK the dialog writes
 * the trimmed text back and marks the record dirty. Subclasses change which property is edited by
 * overriding setRecordData and okClicked.
 */
package org.priratra.hdms.reconcile.record;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.reconcile.Record;
import org.priratra.util.ContainerBounds;

public class RecordNoteEditor
    extends AbstractOkCancelDialog {
  protected JTextArea _note = new JTextArea(3, 50);
  protected Record _record;
  public RecordNoteEditor(JDialog jd) {
    super(jd, true);
    super.setOKButtonEnabled(false);
    TextInputListener listener = new TextInputListener();
    _note.getDocument().addDocumentListener(listener);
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

  protected void setRecordData() {
    _note.setText(_record.getNotes());
    setTitle("Editing Record Note of " + _record.getName());
  }

  public boolean showEditRecordNote(Record record) {
    _record = record;
    _ok = false;
    getContentPane().add(new JScrollPane(_note), BorderLayout.CENTER);
    setRecordData();
    // Disabled again after setRecordData because setText fires document insert/remove events,
    // which would otherwise enable OK through the listener before the user has typed anything.
    setOKButtonEnabled(false);
    this.pack();
    this.setLocation(ContainerBounds.getCenterPoint());
    show();
    // Read after show() returns; it is true only if okClicked ran, since it was reset to false
    // above.
    return _ok;
  }

  private void setDirty() {
    setOKButtonEnabled(true);
  }

  protected void okClicked() {
    _ok = true;
    _record.setNotes(_note.getText().trim());
    _record.setDirty();
    setVisible(false);
  }

}
