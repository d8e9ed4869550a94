/*
 * Picks and initializes the value editor for a field in an edit dialog. Foreign-key fields are
 * checked first and always get an FKEditor, whatever their data type. Otherwise the field's SQL
 * type code decides: numeric codes get an IntEditor, TIMESTAMP gets a DateEditor, and all other
 * types get a CharEditor. Each create method builds the editor and calls init with the dialog and
 * field before returning it.
 */
package org.priratra.hdms.reconcile.field;

import org.priratra.hdms.reconcile.EditFieldDialog;
import org.priratra.hdms.reconcile.Field;

public class FieldValueEditorFactory {
	
	public static FieldValueEditor getFieldValueEditor(EditFieldDialog parentDialog, Field field) {
		if (field.isFkField())
			return createFKEditor(parentDialog, field);
		
		int type = field.getFieldDataType();
		if      (type == java.sql.Types.INTEGER
				|| type == java.sql.Types.DECIMAL
				|| type == java.sql.Types.BIGINT
				|| type == java.sql.Types.NUMERIC)
			return createIntEditor(parentDialog, field); 
		if (type == java.sql.Types.TIMESTAMP) 
			return createTimeEditor(parentDialog, field); 
		// Any type not matched above falls through to here; for example java.sql.Types.DATE, which
		// differs from TIMESTAMP, gets character editing.
		return createCharEditor(parentDialog, field);
	} 
	
	private static FieldValueEditor createCharEditor(EditFieldDialog parentDialog, Field field) {
		CharEditor editor = new CharEditor();
		editor.init(parentDialog, field);
		return editor;
	}
	private static FieldValueEditor createFKEditor(EditFieldDialog parentDialog, Field field) {
		FKEditor editor = new FKEditor();
		editor.init(parentDialog, field);
		return editor;
	}
	private static FieldValueEditor createIntEditor(EditFieldDialog parentDialog, Field field) {
		IntEditor editor = new IntEditor();
		editor.init(parentDialog, field);
		return editor;
	}
	private static FieldValueEditor createTimeEditor(EditFieldDialog parentDialog, Field field) {
		DateEditor editor = new DateEditor();
		editor.init(parentDialog, field);
		return editor;	}
}
