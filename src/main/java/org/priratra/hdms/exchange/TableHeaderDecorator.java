package org.priratra.hdms.exchange;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import org.priratra.util.gui.IconUtil;

/**
 * A custom cell renderer that decorates the table header.
 */
 public class TableHeaderDecorator implements TableCellRenderer
  {    
    // get the icons
    static final Icon arrowUp = IconUtil.getImageIcon("up.gif");
    /**
     * Loaded once and shared by every decorator.
     */
    static final Icon arrowDown = IconUtil.getImageIcon("down.gif");

    /**
     * One label is reused for every header cell this renderer paints.
     */
    private JLabel _label = new JLabel();

    public TableHeaderDecorator()
    {
      _label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }
    
    /**
     * { @inheritDoc }
     *
     * If the specified column in the specified table is the one that
     * determines the sort order, place an appropriate icon next to the header.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      // The table model must be a DBJTableModel.
      DBJTableModel model = (DBJTableModel)table.getModel();

      _label.setText(value.toString());
      _label.setToolTipText(value.toString());

      // Converts the view index to a model index, since columns can be moved or hidden.
      if (model.isSortedCol(table.convertColumnIndexToModel(column))) {
        if (model.isDescending()) {
          _label.setIcon(arrowDown);
        }
        else {
          _label.setIcon(arrowUp);
        }
      }
      
      return _label;
    }
  }
