/*
 * Tree node for incoming new-record rules of a logical record, tagged node type 8; its inherited
 * and default rule calculations each add one catch-all rule that rejects without confirmation.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

class RecordInsertRulesNode extends RulesNode {
  public RecordInsertRulesNode(Element element) {
    super(element);
    _nodeType = 8;
  }

  public String toString() {
    return "Insert (New Incoming Records)";
  }

  /*
   * Walks up to the enclosing logical record node and returns the name
   * of its parent, or an empty string if there is none.
   */
  public String calculateObjectName() {
    RuleTreeNode node = this;
    String rootNodeName = "";
    // Stops at the first LogicalRecordRulesNode ancestor, or at null past the root when there is
    // none.
    while ( (node != null) && !(node instanceof LogicalRecordRulesNode)) {
      node = (RuleTreeNode) node.getParent();
    }
    if (node != null) {
      RuleTreeNode rootNode = (RuleTreeNode) node.getParent();
      if (rootNode != null) {
        rootNodeName = rootNode.toString();
      }
    }

    return rootNodeName;
  }

  public String calculateRuleTitle() {
    return "Insert Rule for Logical Record: " + calculateObjectName();
  }

  protected void calculateInherittedRules() {
    /* a catchall rule */
    ImportRule catchallRule = new ImportRule();
    catchallRule.setActionIsAccept(false);
    catchallRule.setConfirm(false);
    catchallRule.setName("Catchall Rule");
    // The flag is cleared after the setters so the generated rule does not count as an unsaved
    // change, and the node is registered as an observer to be notified of its changes.
    catchallRule.clearDirtyFlag();
    catchallRule.addObserver(this);
    _ruleList.add(catchallRule);
  }

  protected void calculateDefaultRules() {
    // Builds the same single catch-all rule as the inherited rules.
    ImportRule catchallRule = new ImportRule();
    catchallRule.setActionIsAccept(false);
    catchallRule.setConfirm(false);
    catchallRule.setName("Catchall Rule");
    catchallRule.clearDirtyFlag();
    catchallRule.addObserver(this);
    _ruleList.add(catchallRule);
  }

  public void unmarshallRules(Element element) {
    super.unmarshallImportRules(element);
  }
}
