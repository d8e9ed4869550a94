/*
 * Tree cell renderer for ElementNode trees that draws a checkbox-style icon for each node and
 * paints its own background. getTreeCellRendererComponent records the selection and focus flags
 * and picks the icon from the node's selection state and type. paint then uses those flags to fill
 * the area to the right of the icon and to draw a focus rectangle.
 */
package org.priratra.hdms.export;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class checkNodeRenderer extends DefaultTreeCellRenderer
{
  /**
   * These static icons are shared by all renderer instances and are loaded from the class path on
   * first use.
   */
  private static ImageIcon selectedIcon       = null;
  private static ImageIcon partialSelectedIcon= null;
  private static ImageIcon unSelectedIcon     = null;
  private static ImageIcon disabledIcon       = null;
  private boolean _hasFocus = false;
  private boolean _isSelected = false;

  public Component getTreeCellRendererComponent(
    JTree tree,
    Object value,
    boolean isSelected,
    boolean isOpen,
    boolean isLeaf,
    int row,
    boolean hasFocus)
  {
    _hasFocus=hasFocus;
    _isSelected = isSelected;
    ElementNode treeNode = (ElementNode) value;

    // Image loading should occur only once
    if ((selectedIcon == null) || (unSelectedIcon == null))
    {
      URL imageURL = this.getClass().getClassLoader().getResource("images/graychecked.gif");
      partialSelectedIcon= new ImageIcon(imageURL);
      imageURL = this.getClass().getClassLoader().getResource("images/checked.gif");
      selectedIcon= new ImageIcon(imageURL);
      // Disabled Icon
      imageURL = this.getClass().getClassLoader().getResource("images/checked-disabled.gif");
      disabledIcon= new ImageIcon(imageURL);
      imageURL = this.getClass().getClassLoader().getResource("images/unchecked.gif");
      unSelectedIcon= new ImageIcon(imageURL);
    }

    setText( treeNode.toString());
    // Unselected nodes always get the unchecked icon. Selected nodes start with the checked icon.
    // Type 2 nodes rejected by canUnSelectFields and type 4 nodes rejected by canUnSelectField get
    // the disabled icon. Only types 1, 2 and 3 can switch to the gray partial icon when
    // hasFullSelection is false.
    if (treeNode.isSelected() == false)
    {
      setIcon( unSelectedIcon);
    }
    else
    {
      setIcon(selectedIcon);

      switch (treeNode.getNodeType())
      {
        case 1:
        case 3:
          break;

        case 2:
          if (treeNode.canUnSelectFields(treeNode) == false)
          {
            // Cannot unselect this
            setIcon(disabledIcon);
            // This is true even if the sub items are not checked !
            setFont(tree.getFont());
            setOpaque(false);
            return this;
          }
          break;

        case 4:
          if (treeNode.canUnSelectField() == false)
          {
            // Cannot unselect this
            setIcon(disabledIcon);
          }

          setFont(tree.getFont());
          setOpaque(false);
          return this;

        default:
        {
          setFont(tree.getFont());
          setOpaque(false);
          return this;
        }
      }

      if (!treeNode.hasFullSelection())
      {
        setIcon(partialSelectedIcon); // Graying
      }

    }
    setFont(tree.getFont());
    setOpaque(false);
    return this;
  }

  public void paint( Graphics g)
  {
    if( _isSelected)
      g.setColor( Color.green);
    else
      g.setColor( UIManager.getColor( "Tree.textBackground"));

    Dimension d = getPreferredSize();
    int imageOffset = 0;
    Icon currentI = getIcon();
    if( currentI != null)
    {
      // Example: a 16-pixel icon with a 4-pixel gap gives an offset of 19, so the fill starts just
      // past the icon and leaves the icon itself unfilled.
      imageOffset = currentI.getIconWidth() +
        Math.max(0,getIconTextGap() -1);
    }
    g.fillRect( imageOffset, 0, d.width -1 - imageOffset, d.height - 3);
    if( _hasFocus)
    {
      g.setColor( UIManager.getColor("Tree.selectionBorderColor"));
      g.drawRect(imageOffset, 0, d.width -1 -imageOffset, d.height - 4);
    }
    super.paintComponent( g);
  }
}
