package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Tree Node class that groups the advanced rule configuration for a child table.
 *       
 */
class ChildTableAdvancedRulesNode extends RuleTreeNode {
	/**
	 * The insert, update, delete and mark-sweep child table nodes climb to this node and name
	 * their rules after its parent.
	 */
	public ChildTableAdvancedRulesNode( Element ruleElement ) {
		super(ruleElement);
		_nodeType = 17;		
	} // constructor
	
	public String toString() {
		return "Import Rules - Advanced Child Table Rules";
	} // toString()

	
	/**
	 * No configuration needed.
	 */
	public void addRuleConfigurationElements ( ) {
		// does nothing.
	} // addRuleConfigurationElements()

} // class ChildTableAdvancedRulesNode
