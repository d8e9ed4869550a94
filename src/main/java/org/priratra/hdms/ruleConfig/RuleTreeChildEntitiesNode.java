package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Represents the Child Tables node under RuleConfigurationTree for Entity schema.
 */
class RuleTreeChildEntitiesNode extends RuleTreeNode {

   /**
    * RuleTreeChildEntitiesNode constructor.
    */
   public RuleTreeChildEntitiesNode( Element element ) {

      super( element );
      // loadChildren drops ChildEntities elements that have no children, so this node exists only
      // when there are child tables.
      _nodeType = CHILDENTITIES;

   }
   /**
    * Return this node's display name for the Rules Config Tree.
    */
   public String toString() {
      return "Child Tables (for Accepted records)";
   }


   /**
    * This method is used to display ImportRule configuration elements in the
    * node's RulePanel.
    *
    */
   public void addRuleConfigurationElements() {
      // do nothing
   }

} // end of class RuleTreeChildEntitiesNode
