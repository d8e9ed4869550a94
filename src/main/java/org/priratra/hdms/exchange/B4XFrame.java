package org.priratra.hdms.exchange;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.priratra.hdms.util.ConnectionInfoMenuItem;
import org.priratra.util.gui.IconUtil;
import org.priratra.util.gui.MenuUtil;

/**
 * <p>Base Frame for ExportTool and ImportTool</p>
 * <p>It contains the common part of menubar, which contains help menu and Abi Icon</p>
 */

public class B4XFrame extends JFrame {
    public final static Image DEFAULT_IMAGE  = IconUtil.getIconImage("ns_butterfly.gif");

    protected JMenuBar _menuBar         = new JMenuBar();
    protected JMenu _helpMenu;
    protected JMenuItem _helpAboutMenu;
    protected JMenuItem _helpContentsMenu;

    public B4XFrame() {
        this("Biotics Exchanger");
    }
    
    public B4XFrame(String title) {
        super(title);
        setIconImage(DEFAULT_IMAGE);
    }

    protected void createMenubar() {
        createHelpMenu();
        setJMenuBar(_menuBar);
    }

    protected void createHelpMenu() {
        _helpMenu = MenuUtil.createMenu("Help", 'H');
        _menuBar.add(_helpMenu);
        _helpContentsMenu = MenuUtil.createMenuItem(_helpMenu, "Contents", 'C');
        _helpContentsMenu.addActionListener(new ActionListener() { 
           public void actionPerformed(ActionEvent e) { helpContents(); }
        });

        _helpAboutMenu = MenuUtil.createMenuItem(_helpMenu, "About", 'A');
        _helpAboutMenu.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent e) { helpAbout(); }
        });

        new ConnectionInfoMenuItem().registMenu(this, _helpMenu);
    }

    protected void helpContents() {
        JOptionPane.showMessageDialog(this,
                                      "Sorry, on-line help is not yet available for this application.",
                                      "Option Not Yet Implemented",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    protected void helpAbout() {
        JOptionPane.showMessageDialog(this,
                                      "Sorry, this application is missing its description.",
                                      "Option Not Yet Implemented",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Add the given sub menu into the menu bar.
     * It will remove the Help menu and then re-add to menubar, so it is still the last one.
     * @param menu
     */
    protected void addToMenuBar(JMenu menu) {
        _menuBar.remove(_helpMenu);
        _menuBar.add(menu);
        _menuBar.add(_helpMenu);
    }
    
    /**
     * Add menu with given menuTitle at last of the menu bar.
     * @param menuTitle the Title of the menu to add
     * @param menuMnemonic menu mnemonic
     * @return menu add to the menu
     */
    protected JMenu addToMenuBar(String menuTitle, char menuMnemonic) {
        JMenu menu = MenuUtil.createMenu(menuTitle, menuMnemonic);
        addToMenuBar(menu);
        return menu;
    }
 }
