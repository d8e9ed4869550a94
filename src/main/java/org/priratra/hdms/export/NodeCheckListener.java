/*
 * Toggles checkbox-style selection on ElementNode tree rows when the mouse is pressed, choosing a
 * handler by the node's type code. Selecting a node also selects its ancestors along with their
 * required fields, and unselecting clears the enclosing table through unSelectParent or
 * unSelectTableParent. Alongside the selected flags, each handler keeps the full-selection counts
 * of ancestors in step through increaseParentFullStatus and decreaseParentFullStatus, which climb
 * only while the ElementNode counter calls return true. The tree is repainted after each change,
 * because the node flags change without model events.
 */
package org.priratra.hdms.export;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class NodeCheckListener extends MouseAdapter {
  JTree _tree;

  private boolean _selectParent = true;
  private boolean All_FIELDS = true;
  private boolean PARENT_All_FIELDS = false;

  NodeCheckListener( JTree _tree ) {
    this._tree = _tree;
  }

  /**
   * Flips a whole table subtree: when it was selected, everything below is cleared and the
   * enclosing table is unselected; otherwise everything below is selected and selection spreads to
   * its ancestors.
   */
  private void changeTableSelection( ElementNode node ) {

    if (node.isSelected()) { // selected before
      boolean allFieldOn = node.hasFullSelection();
      setAllTableSelection(node, !node.isSelected());
      if (allFieldOn) {
		decreaseParentFullStatus( node );
      }	      
    	node.unSelectTableParent(); // just in case that not required field selected
		return;
    }
    
      setAllTableSelection(node, !node.isSelected());      
      increaseParentFullStatus(node);
      // Ancestor selection starts at the parent, since the node itself was just selected with its
      // whole subtree.
      selectParents((ElementNode) node.getParent());
  }

  /**
   * Recursively sets the selected and full flags on the table, its fields node, its child-entities
   * node and every child table below it.
   */
  private void setAllTableSelection ( ElementNode node, boolean newStatus) {

    node.setSelected(newStatus);
    node.setFullSelection(newStatus) ;    
    node.getFieldsNode().setAllFieldsSelected(newStatus);
    ElementNode fullTables = node.getChildEntitiesNode();
    if ( fullTables == null)
    	return;
    fullTables.setSelected(newStatus);
    fullTables.setFullSelection(newStatus);    
    for (int i = 0; i < fullTables.getChildCount(); i++) {
        setAllTableSelection((ElementNode) fullTables.getChildAt(i),newStatus);
    }
  }
  
  /**
   * Gives every child table the opposite of this node's current selection, then updates ancestors
   * in the same direction.
   */
  private void changeChildTablesSelection(ElementNode node) { 
	boolean allFieldOn = node.hasFullSelection();
    boolean newStatus = !node.isSelected();
    for (int i = 0; i < node.getChildCount(); i++) {
        setAllTableSelection((ElementNode) node.getChildAt(i),newStatus);
    }
    node.setSelected(newStatus);
    node.setFullSelection(newStatus);    
    if (newStatus) {    
      selectParents(node);
	  increaseParentFullStatus(node);
    }
    else if (allFieldOn){
	  decreaseParentFullStatus(node);
    }
  }

  /**
   * Marks the node selected and climbs while ancestors are unselected; each newly selected
   * ancestor also gets its required fields selected, and the climb stops at the first ancestor
   * already selected.
   */
  private void selectParents (ElementNode node) {
    
  	if( node == null)
  		return;

	node.setSelected(true); // all its parents are Selected

	ElementNode eNode = (ElementNode)node.getParent(); //its parent

	if (eNode.isSelected()) {
		return;
	}

	eNode.setSelected(true);  //we need to set parent selected
	ElementNode fields = eNode.getFieldsNode();
    // A true result means the fields node has just become fully selected, so ancestor full counts
    // go up.
    if (fields.setRequiredFieldsSelected(true)) { // need to change parent's full status
 		 increaseParentFullStatus(fields);
	}

    ElementNode parentNode = (ElementNode)eNode.getParent(); //its grand parent
    if ( parentNode != null) {
      selectParents(parentNode);
    }
  }


  /**
   * Selects the table owning this fields node, then the rest of the ancestor chain through
   * selectParents.
   */
  private void selectFieldsParent(ElementNode node) {

	ElementNode eNode = (ElementNode) node.getParent();
    eNode.setSelected(true);

    ElementNode parentNode = (ElementNode)eNode.getParent();
	if ( parentNode != null) {		
		selectParents(parentNode);
	}

  }

  private void changeFieldsSelection(ElementNode node) {

    if (node.isSelected() ) { // selected before
	  // Unselection is refused whenever canUnSelectFields returns false, and nothing changes.
	  if (!node.canUnSelectFields(node))        
        return;
      
      boolean allFieldOn = node.hasFullSelection();   

      node.setAllFieldsSelected(false);
      
      if (allFieldOn) {
        decreaseParentFullStatus(node);
      }

      unSelectParent(node);       // need to unselect parent
	} else {
      node.setAllFieldsSelected(true);            
      selectFieldsParent(node);
      increaseParentFullStatus(node);
    } 

  }
  
  /**
   * Unselecting fields leaves their table without its required fields, so the table and its
   * enclosing table are unselected.
   */
  private void unSelectParent( ElementNode node ) {
   
	ElementNode parentNode = (ElementNode)node.getParent();

    parentNode.setSelected(false);

	parentNode.unSelectTableParent();
 
  }

  /**
   * A non-required field toggles only itself; selecting one under an unselected fields node also
   * selects the required fields and the ancestor chain.
   */
  private void changeNotRequiredSelection(ElementNode node) {
    
    ElementNode parent = (ElementNode) node.getParent(); 
     
    if (node.isSelected()) {
	  if( node.setNonReqFieldSelected(false))  //previous status is full, we need decrease all parents
        decreaseParentFullStatus(parent);
		return;
    } 

	if(node.setNonReqFieldSelected(true)) { // we need set parent full
      increaseParentFullStatus(parent);
	}

    if (!parent.isSelected()) { // need to select parent
	  parent.setRequiredFieldsSelected(true);
	  selectFieldsParent(parent);
    }

  }

  /**
   * Climbs one level per true result from increaseFullSelectedChild, stopping at the first parent
   * that does not become fully selected or at the top.
   */
  private void increaseParentFullStatus (ElementNode node) {
    ElementNode parentNode = (ElementNode) node.getParent();

    if ( parentNode == null )
		return;
	if (parentNode.increaseFullSelectedChild())  {
       increaseParentFullStatus(parentNode);
    }
  }

  /**
   * Mirror of increaseParentFullStatus, climbing while decreaseFullSelectedChild returns true.
   */
  private void decreaseParentFullStatus ( ElementNode node ) {
   
	ElementNode parentNode = (ElementNode)node.getParent();
	  
	if (parentNode == null )
		return;

	if (parentNode.decreaseFullSelectedChild() ) {
	  decreaseParentFullStatus(parentNode);
	}
  }

  /**
   * Toggling one required field switches all required fields of its fields node together, and the
   * table is unselected or its ancestors selected to match.
   */
  private void changeRequiredSelection(ElementNode node) {

    ElementNode parent = (ElementNode) node.getParent();   	
    if ( node.isSelected() ) { // selected before
      if (!node.canUnSelectField())
        return;
      if (parent.setRequiredFieldsSelected(false)) {
	    // need to display differently for parent since it is not full selected now
        decreaseParentFullStatus(parent);
      }
	  unSelectParent(parent);
    }
    else { // need to select parent also
	    selectFieldsParent(parent);
		if (parent.setRequiredFieldsSelected(true)) {
			increaseParentFullStatus(parent);
		}
    }
  }

  public void mousePressed(MouseEvent me) {

    if( me.isPopupTrigger() ) return;

    DefaultTreeModel model = (DefaultTreeModel) _tree.getModel();

    int x = me.getX();    int y = me.getY();
    TreePath path;
    int rowLocation = _tree.getRowForLocation(x,y);

    // A press outside any row gives -1 and is ignored.
    if( rowLocation < 0 ) return;
    path = _tree.getPathForRow(rowLocation);
    ElementNode node = (ElementNode) path.getLastPathComponent();
	
    if( node != null ) {
		changeSelection(node);
	}
  }

	/**
	 * Types 1 to 5 go to the table, fields, child-tables, required-field and non-required-field
	 * handlers; any other type changes nothing but still repaints.
	 */
	public void changeSelection(ElementNode node) {
      switch (node.getNodeType()) {
		case 1: 
		  	changeTableSelection(node);
		  	break;

		case 2:
		  	changeFieldsSelection(node);
		  	break;

		case 3:
		  	changeChildTablesSelection(node);
		  	break;

		case 4:
		  	changeRequiredSelection(node);
		    break;

		case 5:
		  	changeNotRequiredSelection(node);
            break;
  		}
  		_tree.repaint();
	}
}
