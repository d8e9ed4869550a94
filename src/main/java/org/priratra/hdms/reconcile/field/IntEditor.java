/*
 * Edits a field's value as text in an IntTextField. init loads the field's current new value into
 * the text box and only then attaches a listener, so later inserts and removals mark the editor
 * dirty. saveValue writes the trimmed text back to the field only while dirty, then clears the
 * flag. setNewValue replaces the text from code and marks the editor dirty. getGUI wraps the same
 * text field in a new panel on each call.
 */
package org.priratra.hdms.reconcile.field;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.exchange.IntTextField;
import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;

public class IntEditor extends AbstractFieldValueEditor {
	private IntTextField _intTextField = new IntTextField(20);

	private Field _field;

	protected void init(EditFieldDialog parentDialog, Field field) {
		super.init(parentDialog);
		_field = field;		
		TextInputListener listener = new TextInputListener(); 
		// The listener is added after setText, so loading the stored value does not call setDirty.
		_intTextField.setText(_field.getNewValue());
		_intTextField.getDocument().addDocumentListener(listener);
		setEditable();
	}
	public JComponent getGUI() {
		JPanel panel = new JPanel();
		panel.add( _intTextField);
		return panel;
	}
	
	/**
	 * Insert and remove events both mark the editor dirty; changedUpdate reports only attribute
	 * changes, so it is left empty.
	 */
	private class TextInputListener implements DocumentListener {
		/**
		 * @see DocumentListener#insertUpdate(DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent e) {
			setDirty();
		}

		/**
		 * @see DocumentListener#removeUpdate(DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent e) {
			setDirty();
		}

		/**
		 * @see DocumentListener#changedUpdate(DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent e) {
		}

	}
	private void setEditable() {
	}
	public void setNewValue(String newValue) {
		_intTextField.setText(newValue);
		setDirty();
	}
	public void saveValue() {
		if (_isDirty) {
			// Surrounding spaces are dropped before storing, so " 42 " is saved as "42".
			_field.updateNewValue(_intTextField.getText().trim());
			// Clearing the flag makes a second saveValue with no edits in between do nothing.
			_isDirty = false;
		}
	}

}
