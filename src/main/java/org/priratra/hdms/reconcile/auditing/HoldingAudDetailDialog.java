/*
 * Variant of the audit detail dialog for holding-area entries that can write an old value back
 * into the field being edited. It swaps the comments box for a restore button. setComments
 * remembers the selected entry, so restore always uses the entry currently chosen in the list.
 */
package org.priratra.hdms.reconcile.auditing;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;

import org.priratra.hdms.reconcile.EditFieldDialog;

/**
 * This class is for showing audit data in the import screen (HoldingFieldAuditor)  
 * Have extended the AuditDetailDialog to allow for changing the data in the current import
 */

public class HoldingAudDetailDialog extends AuditingDetailDialog {

	
	private JList _list;
	private EditFieldDialog _editFieldDialog ;
	
	private AuditingInfo _auditingInfo;
	
  public HoldingAudDetailDialog(EditFieldDialog parent) {
    super(parent);
    _editFieldDialog = parent;
  }
  //---------------------------------------------------------------------------
  protected void addComments(GridBagConstraints gbc, JPanel panel) {		
		gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weighty = 0d;
    gbc.weightx = 0d;
    JButton _restoreButton = new JButton("Restore to above value");
	  _restoreButton.setMnemonic('R');
	  _restoreButton.addActionListener(new ActionListener() {
	  	public void actionPerformed(ActionEvent ae) {
	  		restoreOldValue();
	  	}
	  });
    
    // The button takes row 42 across all ten columns, where the base dialog puts the comments.
    add(_restoreButton, gbc, 0, 42, 10, 1, panel);
  }
  //-----------------------------------------------------
  private void restoreOldValue() {
  	// The raw stored string is restored, including the id and link parts of a foreign-key value,
  	// not only the displayed text.
  	_editFieldDialog.getFieldValueEditor().setNewValue(_auditingInfo.old_value);
  }
  //-----------------------------------------------------
  protected void setComments(AuditingInfo info) {		
  	if (_editFieldDialog.getField().isFkField()) {
  		AuditingValue av = AuditingValue.parseValue(info.old_value);
  		_oldValue.setText( av.getDispValue());	
  	}else
  		_oldValue.setText(info.old_value);	
  	  	
  	_auditingInfo = info;
  }
  //-----------------------------------------------------
}
