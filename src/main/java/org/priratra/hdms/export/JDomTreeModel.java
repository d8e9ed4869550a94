/*
 * Presents a JDOM Element tree to Swing as a tree model, treating elements without children as
 * fields and elements with children as tables. Each parent lists at most _fieldViewSize fields,
 * then the separator element _dummy, then its tables; the one node stored in _detailTable lists
 * all its children in document order instead. getChildCount, getChild and getIndexOfChild all
 * rebuild the field/table split on each call and must agree on this layout. Change notifications
 * build Element paths with getPathToRoot and go to listeners through the fire methods, while
 * showDetail and showDummy switch one node between the two layouts.
 */
package org.priratra.hdms.export;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.priratra.hdms.util.Debug;
import org.apache.log4j.Category;
import org.jdom.Element;

public class JDomTreeModel extends DefaultTreeModel {
	private Element _rootelement;        

	private Category DetailLog=Category.getInstance("detailLog");
	private Category _testErrorLog=Category.getInstance("errorLog");

/**
 * The node currently shown in full layout, or null when every node uses the shortened layout with
 * a separator.
 */
Element _detailTable = null;
/**
 * Number of fields listed before the separator when a node has more fields than this.
 */
private int _fieldViewSize = 6;

public JDomTreeModel(){
    // DefaultTreeModel needs a root node at construction, but getRoot is overridden, so this
    // placeholder is never returned.
    super(new DefaultMutableTreeNode("dummy"));
    _testErrorLog.debug("JDomTreeModel construct OK! Time is " + new Date());
	// Shared separator element returned by getChild at index _fieldViewSize; it has no children,
	// so isLeaf treats it as a leaf.
	_dummy = new Element("dummy");
	_dummy.setAttribute("property","dummy");
}
public void init(Element rootelement) {
    _rootelement = rootelement;	
    
}

public void setRoot(Element newRoot){
	_rootelement = newRoot;
    nodeStructureChanged(newRoot);
}

/**
 * Returns null until init or setRoot has supplied an element.
 */
public Object getRoot(){
    Debug.println("getRoot called");
    return _rootelement;
}


public boolean isLeaf(Object object) {
	Element el = (Element) object;
	return !el.hasChildren();
}

public int getChildCount(Object parent) {
	Element parentEl = (Element) parent;
	// In full layout the count is simply the number of children, with no separator.
	if ( (_detailTable != null) && _detailTable.equals(parentEl) ) {
	    return parentEl.getChildren().size();
	}
	ArrayList[] inArrays = getChildInIterators(parentEl);

	// With 8 fields and 2 tables the count is 2 + 6 + 1 = 9: six fields, the separator and two
	// tables; with 4 fields it is 4 + 2 = 6.
	if (inArrays[0].size() > _fieldViewSize) {
// add one because we want a separator dummy element in the tree 
	    return inArrays[1].size() + _fieldViewSize + 1;    
	}
	return inArrays[0].size() + inArrays[1].size();
}

/**
 * Splits the children, in document order, into fields (no children) at index 0 and tables (with
 * children) at index 1.
 */
private ArrayList[] getChildInIterators (Element parentEl) {

List children = parentEl.getChildren();
ListIterator iter = children.listIterator();

ArrayList fields = new ArrayList();
ArrayList tables = new ArrayList();

int count =0;
while(iter.hasNext()) {
    Element tmpElem = (Element) iter.next();
    if (tmpElem.hasChildren()) {
        tables.add(tmpElem);
    } else {
        fields.add(tmpElem);
        count++;
    }
}
return new ArrayList[] {fields, tables};
}

public Object getChild(Object parent, int index) {
	Element parentEl = (Element) parent;
	if ( (_detailTable != null) && _detailTable.equals(parentEl) ) {
	    return parentEl.getChildren().get(index);
	}
	ArrayList[] inArrays = getChildInIterators(parentEl);
	int fieldsize = inArrays[0].size();
	// With no separator, fields take indices 0 to fieldsize - 1 and tables follow directly.
	if (fieldsize <= _fieldViewSize) {
		if (index < fieldsize) {
	    	return inArrays[0].get(index);
		}
		return inArrays[1].get(index - fieldsize);
	}
	if (index == _fieldViewSize) { // we return a dummy element
		return _dummy;
	}	
	if (index < _fieldViewSize) {
	    	return inArrays[0].get(index);
	}
	// With 8 fields and 2 tables, index 7 maps to tables[0] and index 8 to tables[1].
	return inArrays[1].get(index - _fieldViewSize - 1); // minus dummy element before

}

public int getIndexOfChild(Object parent, Object child) {
    Element parentEl =	(Element) parent;
    Element childEl = (Element) child;	
	if ( (_detailTable != null) && _detailTable.equals(parentEl) ) {
	    return parentEl.getChildren().indexOf(childEl);
	}
    ArrayList[] inArrays = getChildInIterators(parentEl);
    if ( inArrays[0].size() <= _fieldViewSize) { // need no dummy element
        return getIndex(childEl, inArrays, false);
    }     
    // The separator sits at index _fieldViewSize whenever the node has more fields than that.
    if (_dummy.equals(childEl)) {
        return _fieldViewSize;
    }
    return getIndex(childEl, inArrays, true);    
    
}

/**
 * A field returns its own position among the fields; a table is placed after the fields, or after
 * the _fieldViewSize fields plus the separator, e.g. tables[1] with 8 fields gives 6 + 1 + 1 = 8.
 */
private int getIndex(Element childEl, ArrayList[] inArrays, boolean dummy) {
	int indexOfFields = inArrays[0].indexOf(childEl);
	if ( indexOfFields >= 0)
		return indexOfFields; 
	if (dummy)
	    return _fieldViewSize + 1 + inArrays[1].indexOf(childEl);
	else 
		return inArrays[0].size() + inArrays[1].indexOf(childEl);
}

/**
 * The new value is not stored; the last path element is only reported changed.
 */
public void valueForPathChanged(TreePath path, Object newValue) {
    Element aNode = (Element) path.getLastPathComponent();
    nodeChanged(aNode); 
}

public void nodeChanged(Element node) {
    if (listenerList != null && node != null) {
        Element		parent = node.getParent();

        // A node with a parent is reported through its index in that parent; a parentless node is
        // reported only if it is the root.
        if (parent != null) {
            int		anIndex = getIndexOfChild(parent, node);

            if (anIndex != -1) {
                int[]        cIndexs = new int[1];

                cIndexs[0] = anIndex;
                nodesChanged(parent, cIndexs);
            }
        }
        else if (node == getRoot()) {
            nodesChanged(node, null);
        }
    }
}

/**
 * Each listed index is resolved with getChild under the layout in effect, so the reported children
 * match what the tree shows; an empty array fires nothing.
 */
public void nodesChanged(Element node, int[] childIndices) {
    if (node != null) {
        if (childIndices != null) {
            int            cCount = childIndices.length;

            if (cCount > 0) {
                Object[]        cChildren = new Object[cCount];

                for (int counter = 0; counter < cCount; counter++)
                    cChildren[counter] = getChild(node, childIndices[counter]);
                fireTreeNodesChanged(this, getPathToRoot(node), childIndices,
                                     cChildren);
            }
        }
        else if (node == getRoot()) {
            fireTreeNodesChanged(this, getPathToRoot(node), null, null);
        }
    }
}

public void nodeStructureChanged(Element node) {
	if (node != null) {
	    fireTreeStructureChanged(this, getPathToRoot(node),null, null);
	}  
}

/**
 * For root R, child A and grandchild B, the recursion counts depth 3 at R, allocates three slots
 * and fills them from the top, giving [R, A, B].
 */
public Element[] getPathToRoot(Element node) {
	return getPathToRoot(node, 0);
}
protected Element[] getPathToRoot(Element aNode, int depth) {
	Element[]            retNodes;

	// Check for null, in case someone passed in a null node, or they passed in an element that isn't rooted at the root element.
	if (aNode == null) {
	    // A null reached with depth above 0 means the chain ended without meeting _rootelement;
	    // the array is sized to the elements seen, so the path starts at the topmost ancestor.
	    if (depth == 0)
	        return null;
	    else
	        retNodes = new Element[depth];
	} else {
	    depth++;
	    if (aNode.equals(_rootelement)) 
	        retNodes = new Element[depth];
	    else
	        retNodes = getPathToRoot(aNode.getParent(), depth);
	    // Slot length - depth places each element after its ancestors, since depth counts this
	    // element and those below it.
	    retNodes[retNodes.length - depth] = aNode;
	}
	return retNodes;
}


protected void fireTreeNodesChanged(Object source, Object[] path,int[] childIndices,Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==TreeModelListener.class) {
                // Lazily create the event:
                if (e == null)
                    e = new TreeModelEvent(source, path,
                                               childIndices, children);
                ((TreeModelListener)listeners[i+1]).treeNodesChanged(e);
            }
        }
}

protected void fireTreeStructureChanged(Object source, Object[] path,int[] childIndices,Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==TreeModelListener.class) {
                // Lazily create the event:
                if (e == null)
                    e = new TreeModelEvent(source, path,
                                               childIndices, children);
                ((TreeModelListener)listeners[i+1]).treeStructureChanged(e);
            }
        }
}

/**
 * Always reports false after logging at error level; leaf status comes from isLeaf.
 */
public boolean asksAllowsChildren() {
	_testErrorLog.error("ERROR! asksAllowsChildren method called ");
	return false;
}

Element _dummy;

/**
 * Children are looked up with getChild, so the layout must already be switched before the inserted
 * positions are reported.
 */
private void insertNodesInto(Element parent, int[] childIndices) {
    if ((listenerList != null) && (parent != null) &&(childIndices != null) && (childIndices.length > 0)) {
        int            cCount = childIndices.length; 
        Object[]        newChildren = new Object[cCount];
        for (int counter = 0; counter < cCount; counter++)
            newChildren[counter] = getChild(parent, childIndices[counter]);
        fireTreeNodesInserted(this, getPathToRoot(parent), childIndices, newChildren);
    }
}

/**
 * Removed children are looked up before notification, under the layout still in effect, so
 * listeners receive the elements they were showing.
 */
private void removeNodesFromParent(Element parent, int[] childIndices) {
    if (childIndices == null) {
        return;
    }
    Object childRemoved[] = new Object[childIndices.length];
    for(int i = 0; i < childIndices.length; i++) {
        childRemoved[i] = getChild(parent, childIndices[i]);
    }

    if ((parent != null) && (childIndices != null)) {
        fireTreeNodesRemoved(this, getPathToRoot(parent), childIndices, childRemoved);
    }
}

/**
 * Order matters. The separator is reported removed while it is still shown. Then _detailTable
 * switches the node to its full layout, the positions of the extra fields are reported
 * inserted, and the node's structure is reported changed since the full layout may reorder
 * children. Only one node can be in detail mode at a time.
 */
public void showDetail(Element node) {
	int[] ind = new int[1];
	ind[0] = _fieldViewSize;
	// A separator is shown only when the node has more fields than _fieldViewSize.
	if (getDetailChildIndex(node) != null) {
		removeNodesFromParent(node, ind);
	}
	_detailTable = node;
    ind = getDetailChildIndex(node);
    insertNodesInto(node, ind);
    nodeStructureChanged(node);
    
}

/**
 * Reverse of showDetail. The extra positions are removed while the full layout holds, then the
 * separator, if shown, is reinserted and the node's structure is reported changed.
 */
public void showDummy() {
    Element node = _detailTable;
    int[] ind = getDetailChildIndex(_detailTable);
    removeNodesFromParent(_detailTable, ind);
    _detailTable = null;
    if (ind != null) {
        ind = new int[1];
        ind[0] = _fieldViewSize;
        insertNodesInto(node, ind);
    }
    nodeStructureChanged(node);
}

/**
 * With 8 fields and _fieldViewSize 6 there are 2 extras and the result is {6, 7}; with 6 or fewer
 * fields it is null.
 */
private int[] getDetailChildIndex(Element node) {
	ArrayList[] inArrays = getChildInIterators(node);
	int extras = inArrays[0].size() - _fieldViewSize;
	if (extras <= 0) {
		return null;
	}
	int[] childIndex = new int[extras];
	for (int i=0;i<childIndex.length;i++) {
		childIndex[i] = _fieldViewSize + i;
	}
	return childIndex;
}

/**
 * The TreeNode overloads only log at error level; notifications for Element nodes go through the
 * Element overloads.
 */
public void nodesChanged(TreeNode node, int[] childIndices) {
    _testErrorLog.error("ERROR! nodesChanged method called ");
}

public void nodeStructureChanged(TreeNode node) {
    _testErrorLog.error("ERROR! nodeStructureChanged method called ");
}

/**
 * Neither serialization hook writes or reads any state; each only logs at error level.
 */
private void writeObject(ObjectOutputStream s) {
    _testErrorLog.error("ERROR! writeObject method called ");
}

private void readObject(ObjectInputStream s) {
    _testErrorLog.error("ERROR! readObject method called ");
}

/**
 * Drops the root reference, so getRoot returns null afterwards.
 */
public void cleanUp() {
    _rootelement = null;
}

}
