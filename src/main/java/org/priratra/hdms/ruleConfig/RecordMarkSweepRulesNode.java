/*
 * A rule-tree node for mark-and-sweep import rules. Its title names the node directly above the
 * nearest enclosing LogicalRecordRulesNode. Both its default and inherited rule lists get one
 * catch-all rule that rejects without confirmation, and rule XML is read through the base class's
 * mark-sweep unmarshaller.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

class RecordMarkSweepRulesNode extends RulesNode
{
	// ================================
	// Constructors...
	// ================================
	public RecordMarkSweepRulesNode (final org.jdom.Element initObject) {
	    super(initObject);
	    _nodeType = 11;
	}

	// ================================
	// Helper methods
	// ================================
	public String toString() {
	    return "MarkSweep (Unmatched Records from specified set of Target Records)";
	}


	public void addRuleConfigurationElements() {
		// Everything's ready.  Nothing to do.
	}

	/**
	 * Climbs to the nearest LogicalRecordRulesNode ancestor, then one level higher, and returns
	 * that node's toString. It returns "" when no such ancestor exists or that ancestor has no
	 * parent.
	 */
	public String calculateObjectName() {
	    String objectName = "";

        // Find the parent of the enclosing logical record node.
	    RuleTreeNode curNode = this;
	    while (curNode != null && !(curNode instanceof LogicalRecordRulesNode)) {
	        curNode = (RuleTreeNode) curNode.getParent();
	    }
	    if (curNode != null) {
	        curNode = (RuleTreeNode) curNode.getParent();
	        if (curNode != null) {
	            objectName = curNode.toString();
	        }
	    }
	    return objectName;
	}

	public String calculateRuleTitle() {
	    return "MarkSweep Rule for Logical Record: " + calculateObjectName();
	}

	// The inherited rule is the same catchall rule as the default rule.
	protected void calculateInherittedRules() {
		final ImportRule catchAllRule = new ImportRule();
		catchAllRule.setActionIsAccept(false);
		catchAllRule.setConfirm(false);
		catchAllRule.setName("Catchall Rule");
		catchAllRule.clearDirtyFlag();
		catchAllRule.addObserver(this);
		_ruleList.add(catchAllRule);
	}

	protected void calculateDefaultRules() {
		final ImportRule catchAllRule = new ImportRule();
		catchAllRule.setActionIsAccept(false);
		catchAllRule.setConfirm(false);
		catchAllRule.setName("Catchall Rule");
		catchAllRule.clearDirtyFlag();
		catchAllRule.addObserver(this);
		_ruleList.add(catchAllRule);
	}

	// Overridden to unmarshall the rules as mark-sweep import rules.
	public void unmarshallRules(final Element rulesElement) {
	    super.unmarshallMarkSweepImportRules(rulesElement);
	}

}
