package org.priratra.hdms.ruleConfig;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.priratra.util.LogUtil;
import org.jdom.Element;

/**
 * Node representing one element from the schema document.
 * RuleTreeNode.java
 */

public abstract class RuleTreeNode extends DefaultMutableTreeNode {

   // -------------------
   // Class Variables
   // -------------------

   static Logger _log =
      LogUtil.getLogger( "org.priratra.hdms.ruleConfig.ImportRules" );


   // ----------------------
   // Instance Fields
   // ----------------------
   protected Element _nodeElement;
   /**
    * One of the constants below. The base constructor derives it from the element name, and
    * subclasses reassign the same value.
    */
   protected int _nodeType;


   // ------------------
   // Supported Node Types
   // ------------------
   public static final int TABLE                            = 1;
   /**
    * The values must stay distinct, because createNode switches on them. Each comes from exactly
    * one element name in determineNodeType.
    */
   public static final int FIELDS                           = 2;
   public static final int CHILDENTITIES                    = 3;
   public static final int FIELD                            = 4;
   public static final int LOGICAL_RECORD_RULES             = 5;
   public static final int CHILDTABLE_RULES                 = 6;
   public static final int FIELD_RULES                      = 7;
   public static final int RECORD_INSERT_RULES              = 8;
   public static final int RECORD_UPDATE_RULES              = 9;
   public static final int RECORD_DELETE_RULES              = 10;
   public static final int RECORD_MARK_SWEEP_RULES          = 11;
   public static final int FIELD_INSERT_RULES               = 12;
   public static final int FIELD_UPDATE_RULES               = 13;
   public static final int CHILDTABLE_CHILDGROUP_RULES      = 14;
   public static final int CHILDGROUP_INSERT_RULES          = 15;
   public static final int CHILDGROUP_UPDATE_RULES          = 16;
   public static final int CHILDTABLE_ADVANCED_RULES        = 17;
   public static final int CHILDTABLE_INSERT_RULES          = 18;
   public static final int CHILDTABLE_UPDATE_RULES          = 19;
   public static final int CHILDTABLE_DELETE_RULES          = 20;
   public static final int CHILDTABLE_MARKSWEEP_RULES       = 21;


   // ------------------
   // Static Variables
   // ------------------

   /**
    * _treeModel is the DefaultTreeModel that this node's tree is using to
    * control the way it changes over time.
    */
   private static DefaultTreeModel _treeModel = null;
   /**
    * These methods set and get the DefaultTreeModel shared by every
    * instance of this class.
    */
   public static void setDefaultTreeModel( DefaultTreeModel defaultTreeModel ) {
      // Static, so one model is shared by every node. It is null until this is called.
      _treeModel = defaultTreeModel;
   }
   public DefaultTreeModel getDefaultTreeModel() {return _treeModel;}


   /**
    * _rulesPanel is the JPanel that every RuleTreeNode writes when it becomes the
    * current path in the view that it can display for the user.  It is private and
    * only set and exposed to the sub-classes through access methods.
    */
   private static RulesPanel _rulesPanel = null;
   /**
    * These method sets and then gets the elements of the class that this
    * RuleTreeNode needs to provide it with what RulePanel it needs display
    * (sets and gets the _rulesPanel for the RuleTreeNode, which are all
    * the same for every instance of this class).
    */
   public static void setRulesPanel( RulesPanel rulesPanel ) { _rulesPanel = rulesPanel; }
   /**
    * An instance accessor for a static field. It returns null until setRulesPanel has been called.
    */
   public        RulesPanel getRulesPanel( )                 { return _rulesPanel;        }


   // ------------------
   // Instance Fields
   // ------------------

   /**
    * _dirtyChildCount is a private property of this RuleTreeNode subclasses
    * used to determine which icon is placed besides an entity in the tree.
    */
   private int _dirtyChildCount = 0;
   /** These access methods control the manipulation of the count of
    * dirty children that have ever/currently been added to this RuleTreeNode. */
   public  int getDirtyChildCount()           {return _dirtyChildCount;}
   /**
    * Together with getDirtyChildCount, this drives which icon RuleTreeCellRenderer draws for
    * non-rule nodes.
    */
   protected void incrementDirtyChildCount()  {_dirtyChildCount++; }
   /**
    * Clamps at zero and logs instead of going negative, so the renderer's zero/positive checks
    * always match one branch.
    */
   protected void decrementDirtyChildCount() {
      if ( _dirtyChildCount > 0 ) {
         _dirtyChildCount--;
      }
      else {
         _log.log( Level.WARNING, "Error: tried to decrement _dirtyChildCount below 0 in RuleTreeNode.decrementDirtyChildCount()" );
      }
   }


   /**
    * _configuredChildCount is a private property of this RuleTreeNode subclasses
    * used to determine which icon is placed besides an entity in the tree.
    */
   private int _configuredChildCount = 0;
   /** These access methods control the manipulation of the count of
    * configured children that have ever/currently been added to this RuleTreeNode. */
   public  int getConfiguredChildCount()           {return _configuredChildCount;}
   /**
    * Paired with decrementConfiguredChildCount, which clamps at zero the same way.
    */
   protected void incrementConfiguredChildCount()  {_configuredChildCount++;   }
   protected void decrementConfiguredChildCount()  {
      if ( _configuredChildCount > 0 ) {
         _configuredChildCount--;
      }
      else {
         _log.log( Level.WARNING, "Error: tried to decrement _configuredChildCount below 0 in RuleTreeNode.decrementConfiguredChildCount()" );
      }
   }


   protected String _nodeName = "";

   // ------------
   // Constructor
   // ------------



   public RuleTreeNode( Element element ) {
      _nodeElement = element;
      // Throws IllegalArgumentException for an element name not listed in determineNodeType, so no
      // node can exist with an unknown type.
      _nodeType = determineNodeType( element );
   }


   // ---------------------
   // Static factory method
   // ---------------------

   public static RuleTreeNode buildTree( Element element ) {

      // A LogicalSchema root is replaced by its first Entity child, so the tree always starts at a
      // table node. The name match ignores case.
      if ( element.getName().equalsIgnoreCase( "LogicalSchema" ) ) {
         element = element.getChild( "Entity" );
      }

      RuleTreeNode root = createNode( element );
      // Builds the whole subtree recursively before the root is returned.
      root.loadChildren();
      return root;

   }


   /**
    * This method creates the concrete sub-class of the RuleTreeNode for the
    * given element.
    */
   public static RuleTreeNode createNode( Element element ) {

      // Unknown element names throw inside determineNodeType before this switch is reached.
      switch ( RuleTreeNode.determineNodeType( element ) ) {

         case ( RuleTreeNode.TABLE ):
            return new RuleTreeTableNode( element );

         case ( RuleTreeNode.CHILDTABLE_ADVANCED_RULES ):
            return new ChildTableAdvancedRulesNode( element );

         case ( RuleTreeNode.CHILDTABLE_INSERT_RULES ):
            return new ChildTableInsertRulesNode( element );

         case ( RuleTreeNode.CHILDTABLE_UPDATE_RULES ):
            return new ChildTableUpdateRulesNode( element );

         case ( RuleTreeNode.CHILDTABLE_DELETE_RULES ):
            return new ChildTableDeleteRulesNode( element );

         case ( RuleTreeNode.CHILDTABLE_MARKSWEEP_RULES ):
            return new ChildTableMarkSweepRulesNode( element );

         case ( RuleTreeNode.RECORD_INSERT_RULES ):
            return new RecordInsertRulesNode( element );

         case ( RuleTreeNode.RECORD_UPDATE_RULES ):
            return new RecordUpdateRulesNode( element );

         case ( RuleTreeNode.RECORD_DELETE_RULES ):
            return new RecordDeleteRulesNode( element );

         case ( RuleTreeNode.RECORD_MARK_SWEEP_RULES ):
            // RecordMarkSweepRules elements get no node. loadChildren skips null results, so they
            // never appear in the tree.
            return null;

         case ( RuleTreeNode.FIELD_RULES ):
            return new FieldRulesNode( element );

         case ( RuleTreeNode.LOGICAL_RECORD_RULES ):
            return new LogicalRecordRulesNode( element );

         case ( RuleTreeNode.FIELD_INSERT_RULES ):
            return new FieldInsertRulesNode( element );

         case ( RuleTreeNode.FIELD_UPDATE_RULES ):
            return new FieldUpdateRulesNode( element );

         case ( RuleTreeNode.FIELDS ):
            return new RuleTreeFieldsNode( element );

         case ( RuleTreeNode.CHILDENTITIES ):
            return new RuleTreeChildEntitiesNode( element );

         case ( RuleTreeNode.FIELD ):
            return new RuleTreeFieldNode( element );

         case ( RuleTreeNode.CHILDTABLE_CHILDGROUP_RULES ):
            return new ChildGroupRulesNode( element );

         case ( RuleTreeNode.CHILDGROUP_INSERT_RULES ):
            return new ChildGroupInsertRulesNode( element );

         case ( RuleTreeNode.CHILDGROUP_UPDATE_RULES ):
            return new ChildGroupUpdateRulesNode( element );

         default:
            // Reached only for a type constant that has no case here.
            throw new IllegalArgumentException( element.toString() );

      } // end of switch to return the type of Node requested

   } // end of method createNode( Element )


   // ----------------
   // Behavior Methods
   // ----------------

   /**
    * This method recurses through the parsed Schema creating child nodes for
    * the tree.
    */
   public void loadChildren() {


      List children = _nodeElement.getChildren();

      Iterator iter = children.iterator();
      while ( iter.hasNext() ) {

         Element element = ( Element )iter.next();

         // An unrecognised child element name throws here and aborts loading of the whole tree.
         RuleTreeNode rtNode = createNode( element );

         // if the node can't be created (returns null)
         // or this is an empty Child Entities element
         // ---------------------------------------------------------------------
         if (
              ( rtNode == null )
              || (
                   ( rtNode instanceof RuleTreeChildEntitiesNode )
                   && !element.hasChildren()
                 )
            ) {
            continue;
         }
         else {
            // The node is attached before its rules are unmarshalled or its children loaded, so it
            // already has its parent during either step.
            add( rtNode );

            // Rule nodes end the recursion. Their element content is read as rules, not turned
            // into more tree nodes.
            if ( rtNode instanceof RulesNode ) {
               // tell the RulesNode to digest the Rules from this element
               // --------------------------------------------------------
               ( ( RulesNode )rtNode ).unmarshallRules( element );
            }
            else {
              // only add the rules children onto the SchemaElement nodes
              rtNode.loadChildren();
            }
         }

      } // end of p-l-o-o-p for each child Element

   } // end of loadChildren() method.


   /**
    * This method is used to determine the type from among the hierarchies of
    * RuleTreeNode objects.
    * @param element
    */
   private static int determineNodeType(  Element element    ) {

      String nodeName = element.getName();
      // -1 is never returned, because unmatched names throw below.
      int nodeType = -1;

      // Matching ignores case. Note that "ChildTableSweepRules" maps to CHILDTABLE_MARKSWEEP_RULES
      // and "AdvancedChildTableRules" maps to CHILDTABLE_ADVANCED_RULES.
      if      ( "Entity".equalsIgnoreCase( nodeName )                       ) { nodeType = TABLE;                   }
      else if ( "Field".equalsIgnoreCase( nodeName )                        ) { nodeType = FIELD;                   }
      else if ( "Fields".equalsIgnoreCase( nodeName )                       ) { nodeType = FIELDS;                  }
      else if ( "ChildEntities".equalsIgnoreCase( nodeName )                ) { nodeType = CHILDENTITIES;           }
      else if ( "LogicalRecordImportRules".equalsIgnoreCase( nodeName )     ) { nodeType = LOGICAL_RECORD_RULES;    }
      else if ( "RecordInsertRules".equalsIgnoreCase( nodeName )            ) { nodeType = RECORD_INSERT_RULES;     }
      else if ( "RecordUpdateRules".equalsIgnoreCase( nodeName )            ) { nodeType = RECORD_UPDATE_RULES;     }
      else if ( "RecordDeleteRules".equalsIgnoreCase( nodeName )            ) { nodeType = RECORD_DELETE_RULES;     }
      else if ( "RecordMarkSweepRules".equalsIgnoreCase( nodeName )         ) { nodeType = RECORD_MARK_SWEEP_RULES; }
      else if ( "FieldImportRules".equalsIgnoreCase( nodeName )             ) { nodeType = FIELD_RULES;             }
      else if ( "FieldInsertRules".equalsIgnoreCase( nodeName )             ) { nodeType = FIELD_INSERT_RULES;      }
      else if ( "FieldUpdateRules".equalsIgnoreCase( nodeName )             ) { nodeType = FIELD_UPDATE_RULES;      }
      else if ( "ChildGroupImportRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDTABLE_CHILDGROUP_RULES; }
      else if ( "ChildGroupInsertRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDGROUP_INSERT_RULES; }
      else if ( "ChildGroupUpdateRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDGROUP_UPDATE_RULES; }
      else if ( "AdvancedChildTableRules".equalsIgnoreCase( nodeName )      ) { nodeType = CHILDTABLE_ADVANCED_RULES; }
      else if ( "ChildTableInsertRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDTABLE_INSERT_RULES; }
      else if ( "ChildTableUpdateRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDTABLE_UPDATE_RULES; }
      else if ( "ChildTableDeleteRules".equalsIgnoreCase( nodeName )        ) { nodeType = CHILDTABLE_DELETE_RULES; }
      else if ( "ChildTableSweepRules".equalsIgnoreCase( nodeName )         ) { nodeType = CHILDTABLE_MARKSWEEP_RULES; }
      else {
         throw new IllegalArgumentException();
      }

      return nodeType;

   } // end of method determineNodeType( Element )


   /**
    * @return int is an index of a constant that identifies what type of node
    * this RuleTreeNode is.
    */
   public int getNodeType() {
      return _nodeType;
   }


   /**
    * This method gets the name of this RuleTreeNode.
    */
   public String getName() {
      // Null when the element has no name attribute.
      return _nodeElement.getAttributeValue( "name" );
   }


   /**
    * This method is used to display ImportRule configuration elements in the
    * node's RulePanel.
    *
    */
   public void displayInfo( RulesPanel rulesPanel ) {

      // Default panel content is a single prompt label, with no rule controls.
      JLabel header = new JLabel(
         "Please navigate the tree to select the level and type of rule you want to configure."
      );

      rulesPanel.add( header );

      // Added components are shown only after this call.
      rulesPanel.displayAllComponents();

   }


} // end of class RuleTreeNode
