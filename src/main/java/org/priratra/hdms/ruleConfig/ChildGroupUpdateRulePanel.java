package org.priratra.hdms.ruleConfig;

/**
 * GUI used to provide dynamic update rule configuration for ChildGroups
 * 
 *
 */
public class ChildGroupUpdateRulePanel extends NullHandlingRulePanel {
	public ChildGroupUpdateRulePanel( ImportRule toDisplay ) {
		super( toDisplay );
	} // constructor
	
  /**
	 * method used to change the textual labels inherrited RulePanel
	 */
	protected void changeComponentLabels() {
		setAcceptLabel("Accept incoming child rows as a group (replace target child rows)");
		setRejectLabel("Reject incoming child rows as a group (preserve target child rows)");
		setConfirmLabels("manually confirm ");
	  // Update rules also choose what happens when the target or incoming side has no child rows,
	  // so both null-action choices get their own wording.
	  setTargetNullActionModel("Overwrite target lack of child rows (accept incoming child rows)", 
		  	                       "Preserve target lack of child rows (reject incoming child rows)");
		setIncomingNullActionModel("Accept incoming lack of child rows (delete target child rows)", 
			                         "Reject incoming lack of child rows (preserve target child rows)");		
	} // changeComponentLabels()

} // class ChildGroupUpdateRulePanel
