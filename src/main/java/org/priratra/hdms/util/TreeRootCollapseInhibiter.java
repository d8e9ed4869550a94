package org.priratra.hdms.util;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * Vetoes any collapse of the top row of a JTree, so that row's children always stay visible.
 */
public class TreeRootCollapseInhibiter implements TreeWillExpandListener {
	private JTree _tree;

	/**
	 * Instantiates this listener for <code>tree</code>.
	 * @param tree the tree whose root collapse is to be inhibited
	 */
	public TreeRootCollapseInhibiter(JTree tree) {
		_tree = tree;
	}

	/**
	 * This method is called during tree node expand events, and does nothing.
	 */
	public void treeWillExpand(TreeExpansionEvent event) {
	}

	/**
	 * This method is called during tree node collapse events, and
	 * only allows collapse events for non-root nodes.  Throws an exception
	 * for root nodes, inhibiting collapse.
	 */
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		// Row 0 is the topmost displayed row. It is the root only while the root is visible.
		if (_tree.getRowForPath(event.getPath()) == 0) {
			// Throwing the veto cancels the collapse.
			throw new ExpandVetoException(event);
		}
	}
}
