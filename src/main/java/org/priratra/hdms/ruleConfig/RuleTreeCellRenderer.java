/*
 * Chooses the tree icon for each rule-configuration node, leaving text and selection styling to
 * the standard Swing renderer. Eight icons are held in static fields shared by every renderer
 * instance and loaded together the first time any cell is drawn. Rule nodes are marked by whether
 * they are dirty and whether they are inherited; every other node by how many dirty and configured
 * children it counts.
 */
package org.priratra.hdms.ruleConfig;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class RuleTreeCellRenderer extends DefaultTreeCellRenderer {

   /**
    * Also serves as the loaded-yet flag: all eight icons are set in one block guarded by this
    * field being null.
    */
   private static ImageIcon _inheritedIcon                  = null;
   private static ImageIcon _configuredIcon                 = null;
   private static ImageIcon _dirtyInheritedIcon             = null;
   private static ImageIcon _dirtyConfiguredIcon            = null;
   private static ImageIcon _inheritedChildrenIcon          = null;
   private static ImageIcon _configuredChildrenIcon         = null;
   private static ImageIcon _dirtyInheritedChildrenIcon     = null;
   private static ImageIcon _dirtyConfiguredChildrenIcon    = null;


   public RuleTreeCellRenderer() {

   }



   public Component getTreeCellRendererComponent(
      JTree tree
      , Object value
      , boolean selected
      , boolean expanded
      , boolean leaf
      , int row
      , boolean hasFocus
   ) {

      // Called first so the standard label, colours and default icon are set; the setIcon calls
      // below then replace only the icon. The returned component is this renderer itself, so those
      // calls affect c.
      Component c = super.getTreeCellRendererComponent(
                  tree, value, selected, expanded, leaf, row, hasFocus
               );

      // Load the icons on first use
      // ---------------------------
      if ( null == _inheritedIcon ) {


         // Loaded through the class loader, so the path is relative to the classpath root with no
         // leading slash.
         URL imageURL = getClass().getClassLoader().getResource(
            "images/rule_images/inherited_rule.gif"
         );
         _inheritedIcon = new ImageIcon( imageURL );



         imageURL = getClass().getClassLoader().getResource(
           "images/rule_images/configured_rule.gif"
         );
         _configuredIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
             "images/rule_images/dirty_inherited_rule.gif"
         );
         _dirtyInheritedIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
            "images/rule_images/dirty_configured_rule.gif"
         );
         _dirtyConfiguredIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
             "images/rule_images/has_inherited_children.gif"
         );
         _inheritedChildrenIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
            "images/rule_images/has_configured_children.gif"
         );
         _configuredChildrenIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
             "images/rule_images/has_dirty_inherited_children.gif"
         );
         _dirtyInheritedChildrenIcon = new ImageIcon( imageURL );


         imageURL = getClass().getClassLoader().getResource(
            "images/rule_images/has_dirty_configured_children.gif"
         );
         _dirtyConfiguredChildrenIcon = new ImageIcon( imageURL );

      }


      // Four flag combinations map to four icons; for example a dirty node that is not inherited
      // gets the dirty-configured icon.
      if ( value instanceof RulesNode ) {

         boolean theNodeIsDirty       = ( ( RulesNode )value ).isDirty();
         boolean theNodeIsInherited   = ( ( RulesNode )value ).isInheritted();

         if ( theNodeIsDirty && theNodeIsInherited ) {
            setIcon( _dirtyInheritedIcon );
         }
         else if ( theNodeIsDirty && !theNodeIsInherited ) {
            setIcon( _dirtyConfiguredIcon );
         }
         else if ( !theNodeIsDirty && theNodeIsInherited ) {
            setIcon( _inheritedIcon );
         }
         else if ( !theNodeIsDirty && !theNodeIsInherited ) {
            setIcon( _configuredIcon );
         }

      }
      else {

         // Any value that is not a RulesNode is treated as a RuleTreeNode and judged by its child
         // counts.
         int nodesDirtyChildren       = ( ( RuleTreeNode )value ).getDirtyChildCount();
         int nodesConfiguredChildren  = ( ( RuleTreeNode )value ).getConfiguredChildCount();

         // Counts never drop below zero because the decrement methods refuse to, so these four
         // tests cover every case; for example 2 dirty and 0 configured children selects the
         // dirty-inherited-children icon.
         if ( ( nodesDirtyChildren == 0 ) && ( nodesConfiguredChildren == 0 ) ) {
            setIcon( _inheritedChildrenIcon );
         }
         else if ( ( nodesDirtyChildren == 0 ) && ( nodesConfiguredChildren > 0 ) ) {
            setIcon( _configuredChildrenIcon );
         }
         else if ( ( nodesDirtyChildren > 0 ) && ( nodesConfiguredChildren > 0 ) ) {
            setIcon( _dirtyConfiguredChildrenIcon );
         }
         else if ( ( nodesDirtyChildren > 0 ) && ( nodesConfiguredChildren == 0 ) ) {
            setIcon( _dirtyInheritedChildrenIcon );
         }

      }

      return c;

   } // end of method getTreeCellRendererComponent


} // end of class RuleTreeCellRenderer
