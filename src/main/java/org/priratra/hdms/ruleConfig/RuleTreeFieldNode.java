package org.priratra.hdms.ruleConfig;

import java.util.List;

import org.jdom.Element;

/**
 * Represents the Field node under RuleConfigurationTree for Entity schema.
 */
class RuleTreeFieldNode extends RuleTreeNode {

   /**
    * RuleTreeFieldNode constructor.
    */
   public RuleTreeFieldNode( Element element ) {

      super( element );
      _nodeType = FIELD;

       // The name is cached with any required suffix, because toString is called on every repaint.
       _nodeName = getName(); //just get the name once
       //add required indicator if necessary
       if ("Y".equals(element.getAttributeValue("required"))) {
           // The suffix is added only when the attribute is exactly "Y".
           _nodeName = _nodeName + " (required)";
       }
       
     
      // make sure that the FieldInsert and FieldUpdate
      // rules are the first children
      // --------------------------------
      if ( null != element.getChild( "FieldInsertRules" ) ) {
         // bail out, it's already there
         return;
      }
      else {
          // This changes the schema element itself. It runs before loadChildren reaches this node,
          // so the two inserted elements become its first two child nodes. Only FieldInsertRules
          // is checked to decide whether both are already present.
          List childList = element.getChildren();
          childList.add(0, new Element("FieldInsertRules"));
          childList.add(1, new Element("FieldUpdateRules"));
      }

   }

   /**
    * Return this node's display name for the Rules Config Tree.
    */
   public String toString() {
      return _nodeName;
   }



} // end of class RuleTreeFieldNode
