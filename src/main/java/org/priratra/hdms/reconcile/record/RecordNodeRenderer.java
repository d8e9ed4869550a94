package org.priratra.hdms.reconcile.record;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.priratra.hdms.reconcile.Record;

public class RecordNodeRenderer extends DefaultTreeCellRenderer {
  private static ImageIcon flagIcon = null;
  private static ImageIcon brokenLinkIcon = null;
  private static ImageIcon okIcon = null;
  private boolean _hasFocus = false;
  private boolean _isSelected = false;

  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean sel, //selected
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus) {
    // Kept so that paint() can draw the selection fill and focus border for this cell.
    _hasFocus = hasFocus;
    _isSelected = sel;

    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    Object o =  (Object) node.getUserObject();
    // Nodes whose user object is not a Record use the default rendering.
    if (!(o instanceof Record)){
      return super.
        getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
    else
    {
      Record r = (Record) o;
      setText(r.toString());
      setFont(tree.getFont());
      // Not opaque, so the background comes only from the fill drawn in paint().
      setOpaque(false);
      return this;
    }
  }
  public void paint(Graphics g) {
    // Set the background color used to fill the text bounds.
    if (_isSelected)  g.setColor(Color.green);
    else  g.setColor(UIManager.getColor("Tree.textBackground"));

    Dimension size = getPreferredSize();
    int offset = 0;
    Icon    currentI = getIcon();

    // The fill starts after the icon and its gap, so only the text area is coloured.
    if(currentI != null)
      offset = currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);

    // Paint the width of the text bounds, not the component's width, to be
    // more consistent with how selected color is painted.
    g.fillRect(offset, 0, size.width - 1 - offset,
               size.height - 3);


    if (_hasFocus) {
      // Match native L&Fs for the border color when this is the lead
      // path selection.
      g.setColor(UIManager.getColor("Tree.selectionBorderColor"));
      g.drawRect(offset, 0, size.width - 1 - offset,
                 size.height - 4);
    }
    // The text is drawn last so that it sits on top of the fill and the border.
    super.paintComponent(g);
  }
}
