package org.priratra.hdms.ruleConfig;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import org.jdom.Element;

/** Tree Node class used for configuring the rules for managing incoming records that match
 * the existing child records in the Hierarchical Relationship satisfied by its ancestor
 * ChildGroupRulesNode.
 *       
 */
class ChildGroupUpdateRulesNode extends RulesNode implements NullHandlingNode {
	
	public ChildGroupUpdateRulesNode( Element ruleElement ) {
		super(ruleElement);
		_nodeType = 16;
	} // constructor
	
	public String toString() {
		return "Update (When Part of a Matched Record)";
	} // toString()

	public String calculateObjectName() {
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
		StringBuffer titleBuf = new StringBuffer( "Update Rule for ChildGroup: ");
		titleBuf.append( calculateObjectName() );
		return titleBuf.toString();
	} // calculateRuleTitle()
	
	public void addRuleConfigurationElements ( ) {
		// does nothing.
	} // addRuleConfigurationElements() 
	

	/**
	 * Copies rules from the table two RuleTreeTableNode levels up. At the root its
	 * RecordUpdateRulesNode rules are rebuilt as FieldUpdateRules; elsewhere its
	 * ChildGroupUpdateRulesNode rules are cloned and adjusted.
	 */
	protected void calculateInherittedRules ( ) {
		// Use label convention to maintain that the Rules that
		// are 'inherited' by a Rule are clones of the rules provided for the
		// Setting/Objects.
		RuleTreeNode parent = null;
		RecordUpdateRulesNode parentRecord = null;
		FieldUpdateRulesNode parentGroup = null;
		Vector optRecordCopiedRules = null;
		RuleTreeTableNode grandParentTable = null;
		
		// find the inherited rule via the parent node				
		int ancestorCount = 0;
		RuleTreeNode testNode = this;
		// With fewer than two table ancestors, testNode ends null and no rules are copied.
		while ( (testNode != null) && (ancestorCount < 2) ) {
			testNode = (RuleTreeNode)testNode.getParent();
			if ( testNode instanceof RuleTreeTableNode )
				ancestorCount++;
		} // finding parent of the parent.
	
		if ( testNode != null ) {
			Enumeration existingNodes = testNode.depthFirstEnumeration();

			// At the root table the rules come from its RecordUpdateRulesNode and
			// must be converted to FieldUpdateRules.
			if ( testNode.isRoot() ) {
				while( existingNodes.hasMoreElements() &&
            ( !(testNode instanceof RecordUpdateRulesNode) ) )
				  testNode = (RulesNode)existingNodes.nextElement();
				if ( testNode != null ) {
					RulesNode copyFrom = (RulesNode)testNode;
					// A source with no rules yet calculates its own first, so inheritance can
					// chain up the tree.
					if ( copyFrom._ruleList.isEmpty() )
						copyFrom.calculateInherittedRules();
					Vector cloned = copyFrom.cloneRules(); 
          // Each record rule becomes a new FieldUpdateRule; the null-handling accept and confirm
          // settings mirror the rule's main action and confirm.
          for( int i = 0; i < cloned.size(); i++ ) {
					  ImportRule rule = (ImportRule)cloned.elementAt(i);
					  FieldUpdateRule completeRule = new FieldUpdateRule();
					  
					  // Only the last rule takes the source name; the others keep whatever name a
					  // new FieldUpdateRule has.
					  if ( i == (cloned.size() - 1) )
						  completeRule.setName(rule.getName());
			      completeRule.setLabel("");
			      
			      // Example: a rejecting, confirmed source rule gives reject for the action and
			      // both null cases, with confirmation on all three.
			      if ( rule.getActionIsAccept() ) {
			      	completeRule.setActionIsAccept(true);
			      	completeRule.setIncomingNullActionIsAccept(true);
			      	completeRule.setTargetNullActionIsAccept(true);
			      } else {
			      	completeRule.setActionIsAccept(false);
			      	completeRule.setIncomingNullActionIsAccept(false);
			      	completeRule.setTargetNullActionIsAccept(false);
			      } // determine if default action (& null values) is/are accept or reject 	
				  
					  if( rule.getConfirm() ) {
					  	completeRule.setConfirm(true);
					  	completeRule.setConfirmIncomingNull(true);
					  	completeRule.setConfirmTargetNull(true);
					  } else {
					  	completeRule.setConfirm(false);
					  	completeRule.setConfirmIncomingNull(false);
					  	completeRule.setConfirmTargetNull(false);
					  } // determine if turning on manual confirmation for actions/null values
				    
					  // Criteria and response carry over unchanged from the record rule.
					  completeRule.setCriteriaName(rule.getCriteriaName());
					  completeRule.setResponse(rule.getResponse());
					  completeRule.clearDirtyFlag();
					  completeRule.addObserver(this);
					  _ruleList.add(completeRule);
				
				  }						
					return;
				} // Found parent (Record Update) for copy operation
				
			} else if ( testNode != null ) {
        while( existingNodes.hasMoreElements() &&
        		   ( !(testNode instanceof ChildGroupUpdateRulesNode) ) )
        	testNode = (RulesNode)existingNodes.nextElement();
        if ( testNode != null ) {
				  RulesNode copyFrom = (RulesNode)testNode;
		      if ( copyFrom._ruleList.isEmpty() )
		        copyFrom.calculateInherittedRules();
		      // The loop below casts every cloned rule to FieldUpdateRule, so the source node's
		      // list must hold only FieldUpdateRules.
		      _ruleList = copyFrom.cloneRules(); 
			
		      for ( int i = 0; i < _ruleList.size(); i++ ) {
		    	  FieldUpdateRule rule = (FieldUpdateRule)_ruleList.elementAt(i);
		        // Only the last (catchall) rule keeps its name; labels are cleared on all of them.
		        if ( i != (_ruleList.size() - 1) )
		          rule.setName("");
		        rule.setLabel("");
		        // we need to 'copy down' this rule's parent unresolved reference
						// decision to accept/reject to its null handling actions
				    if ( rule.getActionIsAccept() ) {
		      		rule.setIncomingNullActionIsAccept(true);
		      		rule.setTargetNullActionIsAccept(true);
		      	} else {
		      		rule.setIncomingNullActionIsAccept(false);
		        	rule.setTargetNullActionIsAccept(false);
		      	} // determine if default action (& null values) is/are accept or reject

				    // Confirmation is copied down to both null cases the same way.
				    if( rule.getConfirm() ) {
				    	rule.setConfirmIncomingNull(true);
				    	rule.setConfirmTargetNull(true);
				    } else {
				    	rule.setConfirmIncomingNull(false);
				    	rule.setConfirmTargetNull(false);
				    } // determine if turning on manual confirmation for actions/null values
		        
		        rule.clearDirtyFlag();
		        rule.addObserver(this);
		     	} // rule adjustment loop
		     	return;
			  } // found parent (ChildGroupUpdateRulesNode) for copy operation   
			  
  		} else {
		    RuleTreeNode._log.log(Level.WARNING, 
			      "Error: No RuleTreeTableNode was found as an ancestor for FieldUpdateRulesNode: "+toString());
    	}		
	  } // if found ancestor table node in which this exists
  } // calculateInherittedRules()
    
	/**
	 * Default is one catchall rule accepting the action and both null cases, with no confirmation
	 * anywhere.
	 */
	protected void calculateDefaultRules ( ) {
		FieldUpdateRule defaultRule = new FieldUpdateRule();
		defaultRule.setActionIsAccept(true);
		defaultRule.setConfirm(false);
		defaultRule.setIncomingNullActionIsAccept(true);
		defaultRule.setTargetNullActionIsAccept(true);
		defaultRule.setConfirmIncomingNull(false);
		defaultRule.setConfirmTargetNull(false);
		defaultRule.setName("Catchall Rule");
		defaultRule.clearDirtyFlag();
		defaultRule.addObserver(this);
		_ruleList.add( defaultRule );
	} // calculateDefaultRules()

	public void unmarshallRules( Element rulesElement ) {
		// Reads null-handling rules, matching the FieldUpdateRules this node builds.
		super.unmarshallNullHandlingImportRules( rulesElement );
	} // unmarshallRules()

} // class ChildGroupUpdateRulesNode
