package org.priratra.hdms.ruleConfig;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A TreeSelectionListener for a ruleConfigTree
 * RuleTreeSelectionListener.java
 */

public class RuleTreeSelectionListener implements TreeSelectionListener {


   // ----------------------
   // Instance Fields
   // ----------------------
   private JTree _tree;
   private RulesPanel _rulesPanel;



   // ------------
   // Constructor
   // ------------
   public RuleTreeSelectionListener() {}

   /**
    * The no-argument constructor leaves both fields null, so valueChanged would fail on a
    * selection.
    */
   public RuleTreeSelectionListener( JTree tree, RulesPanel treePanel ) {
      _tree = tree;
      _rulesPanel = treePanel;
   }


   // ---------------------
   // Interface Compliance
   // ---------------------

   /**
    * @see TreeSelectionListener#valueChanged( TreeSelectionEvent ).
    */
   public void  valueChanged ( TreeSelectionEvent event ) {


      TreePath selectedPath =   null;
      TreePath unselectedPath = null;
      boolean handled = true;

      // If several paths are added or removed in one event, only the last of each is handled.
      TreePath[] paths = event.getPaths();

      for ( int i = 0; i < paths.length; i++ ) {

         if ( event.isAddedPath( paths[ i ] ) ) {
            // somebody just selected the node
            // -------------------------------
            selectedPath = paths[ i ];
         }
         else {
            // somebody just unselected the node
            // ---------------------------------
            unselectedPath = paths[ i ];
         }

      } // end of p-l-o-o-p to determine selected and unselected paths

      // Only clear children on an unselected node
      // ------------------------------------------------------
      if ( null != unselectedPath ) {
         // The old node is handled before the new one is displayed, so an inherited node's rules
         // are cleared before the panel is rebuilt.
         handled = handleUnselected( unselectedPath );
      }


      // Display the newly selected node
      // -------------------------------
      if ( ( null != selectedPath ) && handled ) {
         handleSelected( selectedPath );
      }


   } // end of method valueChanged()


   /**
    * This method clears the loaded Rules of an inherited RulesNode on the
    * TreePath passed in.
    */
   private boolean handleUnselected( TreePath unselectedPath ) {

      // Cause only RulesNode instance fields to be cleared and UI/RuleTreeNode's (the NonRule ones ) to be untouched
      RuleTreeNode ruleTreeNode = ( RuleTreeNode )unselectedPath.getLastPathComponent();

      // Only inherited rule nodes are cleared. Configured rules and non-rule nodes keep their
      // state.
      if ( ( ruleTreeNode instanceof RulesNode )
           && ( ( RulesNode ) ruleTreeNode ).isInheritted() ) {
         ( ( RulesNode )ruleTreeNode ).clearRules();
      }

      return true;

   }


   /**
    * This method displays the RuleTreeNode on the Path passed in on the RulesPanel.
    */
   private void handleSelected(  TreePath path ) {

     // Every node in the tree is assumed to be a RuleTreeNode.
     RuleTreeNode node = ( RuleTreeNode )path.getLastPathComponent();

     // The panel is told its node before it is cleared and refilled by displayInfo.
     _rulesPanel.setRuleTreeNode( node );
     _rulesPanel.removeAll();
     node.displayInfo( _rulesPanel );

   }



} // end of class RuleTreeSelectionListener
