/*
 * Tree node for incoming delete-command rules of a logical record, tagged node type 10; its
 * inherited and default rule calculations each add one catch-all rule that rejects without
 * confirmation.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

class RecordDeleteRulesNode extends RulesNode {

  public RecordDeleteRulesNode(Element element) {
    super(element);
    _nodeType = 10;
  }

  public String toString() {
    return "Delete (Incoming Delete Command)";
  }

  /**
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
    return "Delete Rule for Logical Record: " + calculateObjectName();
  }

  protected void calculateInherittedRules() {
    /* a catchall rule */
    ImportRule catchAllRule = new ImportRule();
    catchAllRule.setActionIsAccept(false);
    catchAllRule.setConfirm(false);
    catchAllRule.setName("Catchall Rule");
    // The flag is cleared after the setters so the generated rule does not count as an unsaved
    // change, and the node is registered as an observer to be notified of its changes.
    catchAllRule.clearDirtyFlag();
    catchAllRule.addObserver(this);
    _ruleList.add(catchAllRule);
  }

  protected void calculateDefaultRules() {
    // Builds the same single catch-all rule as the inherited rules.
    ImportRule catchAllRule = new ImportRule();
    catchAllRule.setActionIsAccept(false);
    catchAllRule.setConfirm(false);
    catchAllRule.setName("Catchall Rule");
    catchAllRule.clearDirtyFlag();
    catchAllRule.addObserver(this);
    _ruleList.add(catchAllRule);
  }

  public void unmarshallRules(Element element) {
    super.unmarshallImportRules(element);
  }

  public void addRuleConfigurationElements() {}
}
