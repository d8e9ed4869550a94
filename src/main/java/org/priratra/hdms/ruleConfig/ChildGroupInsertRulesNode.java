package org.priratra.hdms.ruleConfig;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

/**
 * Tree Node class used for configuring the rules for managing incoming records
 * that don't match any of the existing child records in the Hierarchical 
 * Relationship satisfied by its ancestor ChildGroupRulesNode.
 *       
 */
class ChildGroupInsertRulesNode extends RulesNode {
	public ChildGroupInsertRulesNode( Element ruleElement ) {
		super(ruleElement);
		_nodeType = 15;
	} // constructor
	
	public String toString() {
		return "Insert (When part of an Unmatched Incoming Record)";
	} // toString()

	/**
	 * No configuration needed.
	 */
	public void addRuleConfigurationElements ( ) {
		// does nothing.
	} // addRuleConfigurationElements()
	
	/**
	 * Returns the name of the object that owns the ancestor ChildGroupRulesNode,
	 * or an empty string if there is none.
	 */	
	public String calculateObjectName() {
		// Stays empty when no ChildGroupRulesNode ancestor exists or that ancestor is the tree
		// root.
		String objName = "";
		RuleTreeNode childGroupRulesNode = this;
		// must traverse up the tree to find the ChildGroupRulesNode
		// this node is part of...its parent must be the object we seek.
		while ( (childGroupRulesNode != null) && 
		        !( childGroupRulesNode instanceof ChildGroupRulesNode) )
			childGroupRulesNode = (RuleTreeNode)childGroupRulesNode.getParent();
		if ( (childGroupRulesNode != null) &&
		     (childGroupRulesNode.getParent() != null) )
		  objName = ((RuleTreeNode)childGroupRulesNode.getParent()).toString();
		return objName;
	} // calculateObjectName()

	public String calculateRuleTitle() {
		// Example: an owner whose toString is "Orders" gives "Insert Rule for ChildGroup: Orders".
		StringBuffer titleBuf = new StringBuffer( "Insert Rule for ChildGroup: ");
		titleBuf.append( calculateObjectName() );
		return titleBuf.toString();
	} // calculateRuleTitle()
	
	/**
	 * Copies insert rules from the table two RuleTreeTableNode levels up: its
	 * RecordInsertRulesNode at the root, otherwise its first ChildGroupInsertRulesNode in
	 * depthFirstEnumeration order.
	 */
	protected void calculateInherittedRules ( ) {
		// Use label convention to maintain that the Rules that
		// are 'inherited' by a Rule are clones of the rules provided for the
		// Setting/Objects.
		RecordInsertRulesNode parent = null;
		ChildGroupInsertRulesNode insertNode = null;
		ChildGroupRulesNode parentGroup = null;
		RuleTreeTableNode grandParentTable = null;
		
		// find the inherited rule via the parent node				
		int ancestorCount = 0;
		DefaultMutableTreeNode testNode = this;
		// Climbs until a second RuleTreeTableNode ancestor is reached; with fewer, testNode ends
		// null and nothing is copied.
		while ( (testNode != null) && (ancestorCount < 2) ) {
			testNode = (RuleTreeNode)testNode.getParent();
			if ( testNode instanceof RuleTreeTableNode )
				ancestorCount++;
		} // finding parent of the parent.
		
		if ( testNode != null ) {
			Enumeration existingNodes = testNode.depthFirstEnumeration();
			// At the root table the rules come from its RecordInsertRulesNode.
			if ( testNode.isRoot() ) {
				while( existingNodes.hasMoreElements() &&
				       ( !(testNode instanceof RecordInsertRulesNode) ) )
				  testNode = (RulesNode)existingNodes.nextElement();
			} else {
				while( existingNodes.hasMoreElements() &&
				       ( !(testNode instanceof ChildGroupInsertRulesNode) ) )
				  testNode = (RulesNode)existingNodes.nextElement();
			} // need to treat the Root table in a different fashion. 
		} // finding InsertRulesNode in PARENT table.
						
		// Copy the rules of the node found, calculating them first if needed.
		if ( testNode != null ) {
			RulesNode copyFrom = (RulesNode)testNode;
			// A source with no rules yet calculates its own inherited rules first, so inheritance
			// can chain up through several tables.
			if ( copyFrom._ruleList.isEmpty() )
				copyFrom.calculateInherittedRules();
			// Replaces this node's whole list with the list cloneRules returns.
			_ruleList = copyFrom.cloneRules(); 
		}
		
		// Only the last (catchall) rule keeps its name; all labels are cleared.
		for ( int i = 0; i < _ruleList.size(); i++ ) {
			ImportRule rule = (ImportRule)_ruleList.elementAt(i);
			// Example: with three rules, indexes 0 and 1 lose their names and index 2 keeps its
			// own.
			if ( i != (_ruleList.size() - 1) )
				rule.setName("");
			rule.setLabel("");
			// Copied rules start unmodified, and this node observes each one to hear of later
			// changes.
			rule.clearDirtyFlag();
			rule.addObserver(this);
		} // rule adjustment loop
	} // calculateInherittedRules()

	/**
	 * With nothing inherited, the node holds one named catchall rule that accepts without
	 * confirmation.
	 */
	protected void calculateDefaultRules () {
		ImportRule defaultRule = new ImportRule();
		defaultRule.setActionIsAccept(true);
		defaultRule.setConfirm(false);
		defaultRule.setName("Catchall Rule");
		defaultRule.clearDirtyFlag();
		defaultRule.addObserver(this);
		_ruleList.add( defaultRule );
	} // calculateDefaultRules()

	/**
	 * Reads plain import rules, unlike the update node, which reads null-handling rules.
	 */
	public void unmarshallRules( Element rulesElement ) {
		super.unmarshallImportRules( rulesElement );		
	} // unmarshallRules()

} // class ChildGroupInsertRulesNode
