package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Tree Node class used to manage the rules for handling a target record 
 * for a ChildTable when it was unmatched by the incoming set to its Parent
 * 
 *       
 */
class ChildTableMarkSweepRulesNode extends RulesNode {
	public ChildTableMarkSweepRulesNode( Element ruleElement ) {
		super(ruleElement);
		_nodeType = 21;
	} // constructor
	 
	public String toString() {
		return "MarkSweep (Unmatched Records from Target Records with Matching Parent)";
	} // toString()

	public void addRuleConfigurationElements ( ) {
		// does nothing.
	} // addRuleConfigurationElements() 

	public String calculateObjectName() {
		String objName = "";
		RuleTreeNode childTableRulesNode = this;
		// must traverse up the tree to find the ChildTableAdvancedRulesNode
		// this node is part of...its parent must be the object we seek.
		while ( (childTableRulesNode != null) && 
			      !( childTableRulesNode instanceof ChildTableAdvancedRulesNode) )
			childTableRulesNode = (RuleTreeNode)childTableRulesNode.getParent();
		// Stays empty when no ChildTableAdvancedRulesNode ancestor exists or that ancestor is the
		// root.
		if ( (childTableRulesNode != null) &&
			   (childTableRulesNode.getParent() != null) )
			objName = ((RuleTreeNode)childTableRulesNode.getParent()).toString();
		return objName;
	} // calculateObjectName()

	public String calculateRuleTitle() {
		// Example: owner "Orders" gives "MarkSweep Rule for Child Table: Orders (Advanced Rule
		// Configuration)".
		StringBuffer titleBuf = new StringBuffer( "MarkSweep Rule for Child Table: ");
		titleBuf.append( calculateObjectName() );
		titleBuf.append(" (Advanced Rule Configuration)");
		return titleBuf.toString();
	} // calculateRuleTitle()
	
	/**
	 * Takes nothing from other nodes: adds one new ImportRule and observes it.
	 */
	protected void calculateInherittedRules ( ) {
		ImportRule ruleToAdd = new ImportRule();
	  ruleToAdd.addObserver(this);
 	  _ruleList.add( ruleToAdd );
	} // calculateInherittedRules()

	
	/**
	 * The mark-sweep catchall rejects by default, as the delete catchall does, while insert and
	 * update accept.
	 */
	protected void calculateDefaultRules ( ) {
		ImportRule catchallRule = new ImportRule();
		catchallRule.setActionIsAccept( false );
		catchallRule.setConfirm(false);
		catchallRule.setName( "Catchall Rule" );
		catchallRule.clearDirtyFlag();
		catchallRule.addObserver(this);
		_ruleList.add( catchallRule );	
	} // calculateDefaultRules()
	
	public void unmarshallRules ( Element ruleElement ) {
		super.unmarshallImportRules(ruleElement);
	} // unmarshallRules()
	
} // class ChildTableMarkSweepRulesNode
