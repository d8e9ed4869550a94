package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Represents the Fields node under RuleConfigurationTree for Entity schema
 */
class RuleTreeFieldsNode extends RuleTreeNode {

   /**
    * RuleTreeFieldsNode constructor.
    */
   public RuleTreeFieldsNode( Element element ) {

      super( element );
      _nodeType = FIELDS;

   }

   /**
    * Return this node's display name for the Rules Config Tree.
    */
   public String toString() {
      // A pure grouping node that holds no rules. loadChildren recurses into its children.
      return "Fields (for Accepted records)";
   }



   /**
    * This method is used to display ImportRule configuration elements in the
    * node's RulePanel.
    *
    */
   public void addRuleConfigurationElements() {
      // do nothing
   }


} // end of class RuleTreeFieldsNode
