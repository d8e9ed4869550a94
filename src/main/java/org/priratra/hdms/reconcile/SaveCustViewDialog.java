package org.priratra.hdms.reconcile;

import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.util.ContainerBounds;

public class SaveCustViewDialog
	extends AbstractOkCancelDialog
{
	/**
	 * Replaced in getSaveAsName by a box filled with existing view names when there are any.
	 */
	private JComboBox _nameBox = new JComboBox();
	
	/**
	 *  constructor 
	 */
	public SaveCustViewDialog(JFrame parentF){
		super (parentF);
	}
	
	public SaveCustViewDialog(JDialog parentD){
		super (parentD);
	}
	
	/**
	 * called by AbstractOkCancelDialog when the ok button is clicked.
	 */
	protected void okClicked()
	{
		// check if the name field is empty.
		if (((String)_nameBox.getSelectedItem()).trim().length() < 1){
			JOptionPane.showMessageDialog( this, 
					                       "Name field is empty",
					                       "Empty Field", 
					                       JOptionPane.ERROR_MESSAGE );
		}else{ // no empty field.
			_ok = true;
			setVisible(false);
			return;
		}
	}
	
	/**
	 * After the input of the name, return the name of the customized view
	 */
	public String getSaveAsName(String tableName)
	throws IOException
	{
		this.setTitle("Enter or Select a Name For " + tableName + " Customized View");
		// Reset so that closing without OK returns null.
		_ok = false;
		
		// get a list of existing names
		String[] nameList = CustViewData.getViewNames(tableName);
		// only replace the box when there are existing names
		if ( nameList != null && nameList.length > 0)
			_nameBox = new JComboBox(nameList);
		
		_nameBox.setEditable(true);
		// A blank entry is added and selected so the box starts empty; the user types a new name
		// or picks an existing one.
		_nameBox.addItem("");
		_nameBox.setSelectedItem("");	
		
		
		JPanel contentPane = new JPanel();
		contentPane.add(_nameBox);
		
		getContentPane().add(contentPane);
		this.setBounds(ContainerBounds.getSizedCenter(400, 100));
		
		show();
		
		// The name is trimmed; null means OK was not accepted.
		return _ok ? ((String)_nameBox.getSelectedItem()).trim () : null;
	}
	
}
