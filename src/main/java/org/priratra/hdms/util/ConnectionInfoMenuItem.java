package org.priratra.hdms.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.priratra.hdms.util.db.DbConnector;
import org.priratra.util.LogUtil;

/**
 * This class adds a menu item ("Database connection info")
 * to a given JMenu of the hdmsExchange app, which displays
 * the current connection settings from the database.
 * 
 */
public class ConnectionInfoMenuItem {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.util");
    
    /**
     * Owner frame for the dialogs; registMenu sets it, so registMenu must run before the item
     * fires.
     */
    private JFrame _frame;
    
    /**
     * Errors are logged and shown in a dialog instead of escaping the Swing event handler.
     */
    private void connectionInfo() {
        try {
            DbConnector con = DbConnector.getInstance();
            String info = con.getConnectionInfo();
            JOptionPane.showMessageDialog(_frame, 
                "Connected to " + info,
                "Database Connection Info", 
                JOptionPane.INFORMATION_MESSAGE);
           
        } catch (Exception e) {
            _log.log(Level.SEVERE, 
                e.getMessage() + " exception caught in ConnectionInfoMenuItem.connectionInfo()", 
                e);
            JOptionPane.showMessageDialog(_frame, 
                "Error in get connection info  " + e, 
                "Error in Getting Connection Info", 
                JOptionPane.ERROR_MESSAGE);
            
        }
    }
    
    /**
     * Appends the item to fileMenu with mnemonic 'D'. Each call adds another item.
     */
    public void registMenu(JFrame frame, JMenu fileMenu) {
        _frame = frame;
	JMenuItem item;
	item = createMenuItem(fileMenu, "Database connection info", 'D');
	item.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
                    connectionInfo();
		}
	    });
    }
    
    /**
     * This method Creates and returns a menu item
     * @return  the return value
     * @param   JMenu menu
     * @param   String menuItemName
     * @param   char letter
     */
    private JMenuItem createMenuItem(JMenu menu, String menuItemName,
                                     char letter) {
	// The new item goes at the end of the menu.
	JMenuItem mi = new JMenuItem(menuItemName);
	menu.add(mi);
	mi.setMnemonic(letter);
	return (mi);
    }
}
