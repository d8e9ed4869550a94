package org.priratra.hdms.ruleConfig;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.priratra.hdms.export.AbstractOkCancelDialog;

/**
 * Dialog used to select and edit the criteria used by an import rule.
 * 
 * If OK is chosen, the filename of the criteria is returned by
 * showCriteriaDialog(ImportCriteria), otherwise null.
 *
 */
public class CriteriaDialog extends AbstractOkCancelDialog {
  private CriteriaPanel _criteriaPanel = new CriteriaPanel();  
  
  public CriteriaDialog( Frame owner, boolean modal ) {
    super( owner, modal );
    getContentPane().add( _criteriaPanel, BorderLayout.CENTER );
  } // constructor(Frame, boolean)

  public void showCriteriaDialog( ) {
    setTitle( "Import Rule Criteria" );
    setSize( 800, 400 );
    show();
  } // showCriteriaDialog()

  /**
   * Returns the criteria filename only when OK closed the dialog, otherwise null. This relies on a
   * modal dialog so that show() blocks until closing; otherwise _ok is read before the user
   * answers.
   */
  public String showCriteriaDialog( ImportCriteria criteria ) {
  	String retVal = null;
  	_criteriaPanel.initializeCriteriaSettings(criteria);
    showCriteriaDialog();
    if ( _ok )
    	retVal = _criteriaPanel.getCriteriaFilename();
    return retVal;
  } // showCriteriaDialog(ImportCriteria)

  public static void main ( String[] args ) {
    CriteriaDialog dnlDialog = new CriteriaDialog( new JFrame(), true ); 
    dnlDialog.showCriteriaDialog();
  } // for debugging purposes
  
  protected void okClicked() {
	
	// Refuse to close while the criteria name or text has unsaved changes.
    if ( _criteriaPanel.isDirtyName() ) {
    	// The name is checked first, so when both changed only the name message shows.
    	JOptionPane.showMessageDialog(null, "You have changed the criteria name. Please save first.");
    } else if ( _criteriaPanel.isDirtyCriteria() ) {
    	JOptionPane.showMessageDialog(null, "You have changed the criteria text. Please save first.");
    } else {
    	// _ok is set before hiding so the caller waiting in showCriteriaDialog sees it once show()
    	// returns.
    	_ok = true;
   	  setVisible( false );
    }
  } // okClicked();
    
} // class CriteriaDialog
