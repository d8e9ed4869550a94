package org.priratra.hdms.ruleConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class used to handle the button events on the CriteriaPanel and redirect them
 * to appropriate saving and reloading methods.
 */
 public class CriteriaButtonActionAdapter implements ActionListener {
  private CriteriaPanel _criteriaPanel = null; // the panel whose buttons are handled
  
  public CriteriaButtonActionAdapter ( CriteriaPanel theParent ) {
    super();
    _criteriaPanel = theParent;
  } // constructor(CriteriaPanel)
  
  /**
   * Matches the exact action command text; any other command, or one differing only in case, does
   * nothing.
   */
  public void actionPerformed ( ActionEvent theEvent ) {
  	String cmd = theEvent.getActionCommand();
  	if ( "New".equals(cmd) )
  	  _criteriaPanel.newCriteria();
  	else if ( "Open".equals(cmd) )
  		_criteriaPanel.openCriteria();
  	else if ( "Save".equals(cmd) )
  		_criteriaPanel.saveCriteria();
  	else if ( "Save As".equals(cmd) )
  		_criteriaPanel.saveAsCriteria();
  	else if ( "Validate".equals(cmd) )
  	  _criteriaPanel.validateCriteria();
  } // actionPerformed(ActionEvent)
  
} // class CriteriaButtonActionAdapter
