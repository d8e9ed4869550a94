/*
 * Rule tree node for the logical-record level, tagged node type 5, with a fixed display label.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

class LogicalRecordRulesNode extends RuleTreeNode {

  public LogicalRecordRulesNode(Element element) {
    super(element);
    _nodeType = 5;
  }

  public String toString() {
    return "Import Rules - Logical Record Level";
  }
}
