/*
 * Shows a JDOM element as a tree in a modal dialog so the user can inspect it. The constructors
 * lay out the show/hide-empty radio buttons. showZoom then builds the JdomDataTreeModel tree,
 * sizes the dialog and shows it, so it must run before the buttons are used, because their handler
 * relies on the tree and the stored element. Toggling a button rebuilds the model with the new
 * empty-field setting. A double-click on a node that has detail opens a second modal dialog with
 * that element's trimmed text.
 */
package org.priratra.hdms.exchange;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import org.priratra.hdms.util.TreeRootCollapseInhibiter;
import org.priratra.util.ContainerBounds;
import org.jdom.Element;

/**
 * Dialog containing a  JTree with the contents of a JDOM element
 */
public class ZoomDialog extends JDialog implements ActionListener
{

	private JTree _tree;

	private JRadioButton _showEmpty = new JRadioButton("Show empty fields", true);
	private JRadioButton _hideEmpty = new JRadioButton("Hide empty fields");

	private Element _treeElement;

public ZoomDialog(Frame owner)
{
	// The final true makes the dialog modal, so showing it blocks the caller until it is closed.
	super( owner, "Zoom View", true);
	init();
}

public ZoomDialog(Dialog owner)
{
	super( owner, "Zoom View", true);
	init();
}

	public void init()
	{
		_showEmpty.addActionListener(this);
		_hideEmpty.addActionListener(this);

		JPanel btnPanel = new JPanel();
		btnPanel.add(_showEmpty);
		btnPanel.add(_hideEmpty);

		// The group makes the two buttons mutually exclusive, so checking _showEmpty alone tells
		// which mode is active.
		ButtonGroup group = new ButtonGroup();
		group.add(_showEmpty);
		group.add(_hideEmpty);

		this.getContentPane().add(btnPanel, "South");
	}

	/**
	 * A fresh model is built from the stored element instead of changing the current one, so the
	 * previous expansion state is lost and only row 1 is expanded again.
	 */
	public void actionPerformed(ActionEvent evt) {
		JdomDataTreeModel tModel = new JdomDataTreeModel(_treeElement);
		tModel.setShowEmpty(_showEmpty.isSelected());
		_tree.setModel(tModel);
		_tree.revalidate();
		_tree.expandRow(1);
		repaint();
	}
	
 	public void showZoom(Element element, int expandRow) {
 		_treeElement = element;
 		JdomDataTreeModel tModel = new JdomDataTreeModel(element);
 		_tree = new JTree(tModel);
 		
 		ToolTipManager.sharedInstance().registerComponent(_tree);
 		
 		_tree.addMouseListener(new MouseAdapter() {
 			public void mouseClicked(MouseEvent evt) {
 				showDetail(evt);
 			}
 		});
 		
 		JdomDataTreeModel.Renderer renderer = new JdomDataTreeModel.Renderer();
 		_tree.setCellRenderer(renderer);
 		
 		_tree.addTreeWillExpandListener(new TreeRootCollapseInhibiter(_tree));
 		
 		JScrollPane sPane = new JScrollPane(_tree);
 		this.getContentPane().add(sPane, "Center");
 
 		this.setBounds(ContainerBounds.getLargeCenterBounds());
 
		// The row is expanded before show because show on a modal dialog blocks until it closes;
		// the one-argument overload passes 0, the root row.
		_tree.expandRow(expandRow);

 		this.show();
 	}

 	public void showZoom(Element element) {
 		showZoom(element, 0);
 	}


    public void showDetail(MouseEvent evt)
    {
        // Single clicks only select, so a detail view needs at least a double-click.
        if (evt.getClickCount() < 2) 
   	        return;
   	        
		int x = evt.getX();
		int y = evt.getY();

		int row = _tree.getRowForLocation(x, y);

		// getRowForLocation returns -1 when the click falls outside every row.
		if (row < 0) return;

		TreePath tPath = _tree.getPathForRow(row);

		JdomDataTreeModel.Node node = (JdomDataTreeModel.Node)tPath.getLastPathComponent();
		if (node.hasDetail())
        	this.showDetail(node);
    }

    public void showDetail(JdomDataTreeModel.Node node)
    {
        Element element = node.getElement();
        
        // The detail dialog is modal, owned by this dialog, and titled with the element's name
        // attribute.
        final JDialog detailDialog = 
            new JDialog( this, element.getAttributeValue("name"), true);

        JTextArea ta = new JTextArea(4, 30);

        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setText(element.getTextTrim());

        JScrollPane tsp = new JScrollPane(ta);

        detailDialog.getContentPane().add(tsp, "Center");

        JButton okBtn = new JButton("close");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                detailDialog.setVisible(false);
                // dispose releases the dialog's native resources, since a new dialog is built for
                // each detail request.
                detailDialog.dispose();
            }
        });
        
        JPanel okPanel = new JPanel();
        okPanel.add(okBtn);

        detailDialog.getContentPane().add(okPanel, "South");

        detailDialog.setBounds(ContainerBounds.getSmallCenterBounds());
        detailDialog.show();
    }
}
