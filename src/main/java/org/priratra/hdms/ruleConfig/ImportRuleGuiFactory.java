/*
 * Turns a node of the import-rules tree into a Swing component for editing one import rule.
 * getComponent tests the node's runtime type and hands the rule, node and position to a matching
 * builder. Each builder wraps the rule in a panel, takes the panel's title from
 * node.calculateRuleTitle() and stores the rule's order number. Nodes that match no test get a
 * placeholder panel instead. One eagerly created instance serves all callers.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ImportRuleGuiFactory {

   /**
    * Created during class initialization, so every getInstance call returns this same object; the
    * private constructor prevents any other instance.
    */
   private static ImportRuleGuiFactory _singleton = new ImportRuleGuiFactory();

   private ImportRuleGuiFactory () {}

   public static ImportRuleGuiFactory getInstance(){
      return _singleton;
   }

   /**
    * The instanceof tests run top to bottom and the first match wins, so if a node type were a
    * subtype of two tested classes, the earlier test would decide. The insert, update, delete and
    * mark-sweep branches each accept both a record-level and a child-table node type and build the
    * same panel class for either. A null node fails every instanceof test and reaches the fallback
    * branch, where node.getClass() throws NullPointerException.
    */
   public Component getComponent(ImportRule rule, RulesNode node, int ruleOrder){
      Component component = null;
      if ((node instanceof RecordInsertRulesNode) || (node instanceof ChildTableInsertRulesNode)){
         component = createRecordInsertRulePanel(rule, node, ruleOrder);
      }else if (((node instanceof RecordUpdateRulesNode)) || (node instanceof ChildTableUpdateRulesNode)){
         component = createRecordUpdateRulePanel(rule, node, ruleOrder);
      }else if (((node instanceof RecordDeleteRulesNode)) || (node instanceof ChildTableDeleteRulesNode)){
         component = createRecordDeleteRulePanel(rule, node, ruleOrder);
      }else if (((node instanceof RecordMarkSweepRulesNode)) || (node instanceof ChildTableMarkSweepRulesNode)){
         component = createRecordMarkSweeepRulePanel(rule, node, ruleOrder);
      }else if (node instanceof FieldUpdateRulesNode){
         component = createFieldUpdateRulePanel(rule, node, ruleOrder);
      }else if (node instanceof FieldInsertRulesNode){
         component = createFieldInsertRulePanel(rule, node, ruleOrder);
      }else if (node instanceof ChildGroupInsertRulesNode){
         component = createChildGroupInsertRulePanel(rule, node, ruleOrder);
      }else if (node instanceof ChildGroupUpdateRulesNode){
          component = createChildGroupUpdateRulePanel(rule, node, ruleOrder);
       }else {
         // The label text ends with the node's class, for example "...class
         // org.priratra.hdms.ruleConfig.SomeNode", so the message shows which node type has no
         // panel yet.
         JPanel panel = new JPanel();
         panel.add(new JLabel("A Panel for this type of rule is coming soon..." + node.getClass()));
         component  = panel;
      }
      return component;
   }
   /**
    * Every builder follows the same order: construct the panel around the rule, set the main title
    * part from the node, then record ruleOrder.
    */
   private Component createRecordInsertRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
    RecordInsertRulePanel panel = new RecordInsertRulePanel(rule);
    panel.setTitleMainPart(node.calculateRuleTitle());
    panel.setRuleOrder(ruleOrder);
    return panel;
  }

   private Component createRecordUpdateRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
      RecordUpdateRulePanel panel = new RecordUpdateRulePanel(rule);
      panel.setTitleMainPart(node.calculateRuleTitle());
      panel.setRuleOrder(ruleOrder);
      return panel;
   }


   private Component createRecordDeleteRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
     RecordDeleteRulePanel panel = new RecordDeleteRulePanel(rule);
     panel.setTitleMainPart(node.calculateRuleTitle());
     panel.setRuleOrder(ruleOrder);
     return panel;
  }

   private Component createRecordMarkSweeepRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
     RecordMarkSweepRulePanel panel = new RecordMarkSweepRulePanel(rule);
     panel.setTitleMainPart(node.calculateRuleTitle());
     panel.setRuleOrder(ruleOrder);
     return panel;
  }

   private Component createFieldUpdateRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
     FieldUpdateRulePanel panel = new FieldUpdateRulePanel(rule);
     panel.setTitleMainPart(node.calculateRuleTitle());
     panel.setRuleOrder(ruleOrder);
     return panel;
  }

   private Component createFieldDeleteRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
     RecordDeleteRulePanel panel = new RecordDeleteRulePanel(rule);
     // Unlike the other builders, this one sets the border directly rather than calling
     // setTitleMainPart. The border is a 2-pixel black line, and the title is in bold 11-point
     // Dialog. The order number appears in parentheses before the title, so ruleOrder 3 with title
     // "X" gives " (3) X".
     panel.setBorder(new TitledBorder(new LineBorder(Color.black, 2), " (" + ruleOrder + ") " + node.calculateRuleTitle(), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 11)));
     panel.setRuleOrder(ruleOrder);
     return panel;
  }

   private Component createFieldInsertRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
    FieldInsertRulePanel panel = new FieldInsertRulePanel(rule);
    panel.setTitleMainPart(node.calculateRuleTitle());
    panel.setRuleOrder(ruleOrder);
    return panel;
 }
 private Component createChildGroupInsertRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
    ChildGroupInsertRulePanel panel = new ChildGroupInsertRulePanel(rule);
    panel.setTitleMainPart(node.calculateRuleTitle());
    panel.setRuleOrder(ruleOrder);
    return panel;
 }
 
 /**
  * Same steps as the other builders, here for child-group update nodes.
  */
 private Component createChildGroupUpdateRulePanel(ImportRule rule, RulesNode node, int ruleOrder) {
    ChildGroupUpdateRulePanel panel = new ChildGroupUpdateRulePanel(rule);
    panel.setTitleMainPart(node.calculateRuleTitle());
    panel.setRuleOrder(ruleOrder);
    return panel;
 }
}
