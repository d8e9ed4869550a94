package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * A Tree Node that with its children groups together the import rules for ChildGroups.
 *       
 */
class ChildGroupRulesNode extends RuleTreeNode {
	
	/**
	 * Grouping node only; the child group insert and update nodes take its parent as the owning
	 * object.
	 */
	public ChildGroupRulesNode( Element ruleElement ) {
		super(ruleElement);
		_nodeType = 14;
	} // constructor
	
	public String toString() {
		return "Import Rules - ChildGroup Level";
	} // toString()

	
	/**
	 * No configuration needed.
	 */
	public void addRuleConfigurationElements ( ) {
		// does nothing.
	} // addRuleConfigurationElements()
	
	
} // class ChildGroupRulesNode
