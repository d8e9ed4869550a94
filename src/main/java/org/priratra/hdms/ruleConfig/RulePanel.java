package org.priratra.hdms.ruleConfig;

/**
 * Interface RulePanel is the generic interface that declares the void contract
 * to achieve the Dynamic Translation between the type of RuleTreeNode selected
 * and the RulesPanel that is shown to the user as appropriate.
 */
public interface RulePanel {

   // ----------------
   // Behavior Methods
   // ----------------

   /**
    * This method returns the order that this RulePanel's Rule is in, in the
    * list of rules.
    */
   public int getRuleOrder();


   /**
    * This method is used to change the assigned order of this RulePanel's Rule
    * in the RuleTreeNode.ruleList.
    * @param newRuleOrder is the new index in the list that this Rule should have.
    */
   public void setRuleOrder( int newRuleOrder );


   /**
    * This method adds the Observer passed in as an ActionListener to all buttons
    * in the RuleTreePanel, in order to capture evensts real time and react accordingly.
    */
   public void addRuleButtonActionAdapterToAllButtons(
      RulesNode rulesNode
      , RulesPanel ruleTreePanel
      , RulePanel rulePanel
   );


   /**
    * This method is used to set the main part of the title of the RulePanel.
    * Note: This part is set with the order of this Rule in the List of Rules
    * and then added to the main portion of this String.
    */
   public void setTitleMainPart( String mainTitle );


   /**
    * This method is used to update the title of the RulePanel after the users
    * performs any valid changes (changes that modify the dirty state).
    * Note: This method is called from the RulesPanel with the index of the Rule
    * as an input.
    */
   public void changeTitle( int ruleIndex );
   
   
   /**
    * Same as changeTitle( int ), but also passes whether the rule shown is inherited, so one panel
    * type can title both inherited and configured rules.
    */
   public void changeTitle( int ruleIndex, boolean isInherited );


   /**
    * This methods sets whether not the MoveUp Button of the RulePanel is enabled.
    */
   public void enableMoveUp( boolean enableIt );



   /**
    * This methods sets whether not the MoveDown Button of the RulePanel is enabled.
    */
   public void enableMoveDown( boolean enableIt );



   /**
    * This methods sets whether not the Delete Button of the RulePanel is enabled.
    */
   public void enableDelete( boolean enableIt );



   /**
    * This methods sets whether not Criteria Fields of the RulePanel are enabled.
    */
   public void enableCriteria( boolean enableIt );

   /**
    * This methods sets whether the Name components are enabled.
    */
   public void enableName( boolean enableIt );


   /**
    * This method disables all active buttons in RulesPanel and allTreeNodesPanel.
    */
   public void disableAll();

   /**
    * Returns the ImportRule behind this panel. The ordering, enabling and title methods above act
    * on the panel that shows this rule.
    */
   public ImportRule getImportRule();

} // end of interface RulePanel

// end of file RulePanel.java
