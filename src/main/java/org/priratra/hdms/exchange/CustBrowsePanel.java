/*
 * Extends the data browse panel so that the user can save the current column layout of its table.
 * The header listener it creates is kept as a field, and a "Save current table layout" item in the
 * edit menu calls saveAsdefault on that same object. That menu action relies on
 * createHeaderListener having run before the item is clicked.
 */
package org.priratra.hdms.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

// browse panel whose table layout can be saved through the header customizer
public class CustBrowsePanel extends DataBrowsePanel {

    private TableHeaderCustomizer _headerListener;

    public CustBrowsePanel(JFrame parent, DBJTableModel.SqlInfo sqlInfo, String tableName) {
        super(parent, sqlInfo, tableName);
    }

    public CustBrowsePanel(JDialog parent, DBJTableModel.SqlInfo sqlInfo, String tableName) {
        super(parent, sqlInfo, tableName);
    }

    protected TableHeaderMouseListener createHeaderListener() {
        // The instance is kept so that the menu action below can reach the same customizer the
        // header uses.
        _headerListener = new TableHeaderCustomizer(_table, _tableName);
        return _headerListener;
    }
    
    protected void createAutoResizeMenu(JMenu editMenu) {
        final JMenuItem menuItem = new JMenuItem("Save current table layout");
        editMenu.add(menuItem);
        menuItem.setMnemonic('S');
        // With auto-resize off, the JTable no longer stretches or shrinks columns to fit its
        // width, so the widths the user sets are what gets saved.
        _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _headerListener.saveAsdefault();
            }
        });
    }
}
