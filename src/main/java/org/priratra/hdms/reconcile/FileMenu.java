/*
 * Builds the File menu of a record dialog: an options submenu with the maximum display length
 * submenu appended below a separator, then a close item that hands closing to the dialog's exit
 * method.
 */
package org.priratra.hdms.reconcile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class FileMenu {
    private RecordDialog _recordDialog;
    private JMenu _fileMenu = new JMenu("File           ");
    private JMenuItem _exit;

    public FileMenu(RecordDialog recordDialog) {
        _recordDialog = recordDialog;
        _fileMenu.setMnemonic('F');
        
        // The length submenu is nested inside the options submenu, not placed directly under File.
        MaxDisplayLengthMenu lengthMenu = new MaxDisplayLengthMenu(recordDialog);
        OptionMenu optionMenuProc = new OptionMenu(recordDialog);
        JMenu options = optionMenuProc.getMenu();
        options.addSeparator();
        options.add(lengthMenu.getMenu());
        _fileMenu.add(options);
        _fileMenu.addSeparator();
        
        _exit = createMenuItem("Close View&Edit window", 'C', _fileMenu);
        _exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _recordDialog.exit();
            }
        });
        _fileMenu.add(_exit);
    }
    
    /**
     * Returns the new item with its mnemonic set and already added to the given menu.
     */
    private JMenuItem createMenuItem(String item, char mnemonic, JMenu menu) {
        JMenuItem jmenuItem = new JMenuItem(item);
        jmenuItem.setMnemonic(mnemonic);
        menu.add(jmenuItem);
        return jmenuItem;
    }
    
    public JMenu getMenu() {
        return _fileMenu;
    }
}
