package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * RecordUpdateRulesNode is a grouping of the configured import rules for updates
 * for logical records.
 * This is an inner node and has no user configuration elements to be added to the
 * RulesPanel.
 */
class RecordUpdateRulesNode extends RulesNode {

   /**
    * RecordUpdateRulesNode constructor.
    * @param nodeElement is the JDOM element this node represents.
    */
   public RecordUpdateRulesNode( Element nodeElement ) {

      super( nodeElement );
      // Set explicitly after super(), to the same value determineNodeType gives for a
      // RecordUpdateRules element.
      _nodeType = RECORD_UPDATE_RULES;

   }


   /**
    * Return this node's display name for the Rules Config Tree.
    */
   public String toString() {
      return "Update (Matched Records)";
   }

   
   /**
    * This method is used to display ImportRule configuration elements in the
    * node's RulePanel.
    *
    */
   public void addRuleConfigurationElements() {
      // do nothing, no configurable options!
   }


   /**
    * This method returns the name of the Record whose Update rules are represented
    * by this node.
    */
   public String calculateObjectName() {
      // Stays empty if no LogicalRecordRulesNode is above this node, or if that node has no
      // parent.
      String recordName = "";
      RuleTreeNode node = this;
      
      // Walks up to the nearest LogicalRecordRulesNode, starting with this node itself.
      while ( ( null != node ) && !( node instanceof LogicalRecordRulesNode ) ) {
        node = (RuleTreeNode) node.getParent();
      }
      
      if ( null != node ) {
        RuleTreeNode parent = (RuleTreeNode) node.getParent();
        
        if ( null != parent ) {
          // The record name is the display name of the node one level above the
          // LogicalRecordRulesNode, not of that node itself.
          recordName = parent.toString();
        }
      }

      return recordName;
      
   }


   /**
    * This method returns the title of the Rules associated w/ this node,
    * to be displayed to the user.
    */
   public String calculateRuleTitle() {

      // For a record node shown as "Orders" this gives "Update Rule for Logical Record: Orders".
      StringBuffer title = new StringBuffer();

      title.append(                  "Update Rule" );
      title.append( " for Logical Record: " );
      title.append( calculateObjectName()      );

      return title.toString();
   }

   /**
    * This method adds the Catchall Rule to this node's rule list.
    */
   protected void calculateInherittedRules() {

      // There are no accessible parent Rules, but there must
      // be a base Rule to catchall the unexploded tails.
      // ----------------------------------------------------
      ImportRule catchall = new ImportRule();

      // The catchall rejects, without confirmation, every update that no earlier rule in the list
      // handled.
      catchall.setActionIsAccept( false );
      catchall.setConfirm( false );
      catchall.setName( "Catchall Rule" );

      // Clear the dirty flag (allows for future changes to be captured)
      // ---------------------------------------------------------------
      catchall.clearDirtyFlag();

      // Observe the catchall Rule.
      // --------------------------
      catchall.addObserver( this );

      // Appended after any rules already in the list, so it comes after them.
      _ruleList.add( catchall );

   }

   /**
    * This method adds the default Catchall Rule to this node's rule list.
    */
   protected void calculateDefaultRules() {

      // There are no accessible parent Rules, but there must
      // be a base Rule to catchall the unexploded tails.
      // ----------------------------------------------------
      ImportRule catchall = new ImportRule();

      // Same catchall as calculateInherittedRules: reject, no confirm, cleared dirty flag,
      // observed by this node.
      catchall.setActionIsAccept( false );
      catchall.setConfirm( false );
      catchall.setName( "Catchall Rule" );

      // Clear the dirty flag (allows for future changes to be captured)
      // ---------------------------------------------------------------
      catchall.clearDirtyFlag();

      // Observe the catchall Rule.
      // --------------------------
      catchall.addObserver( this );

      _ruleList.add( catchall );

   }

   /**
    * This method is used to interpret the Element passed in and construct a
    * ImportRules within this RuleTreeNode.
    * @param ruleElement is the JDOM element that represents the ImportRules
    * this RuleTreeNode will hold on to.
    */
   public void unmarshallRules( Element ruleElement ) {
     super.unmarshallImportRules(ruleElement);

   }

} // end of class RecordUpdateRulesNode
