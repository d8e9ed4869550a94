package org.priratra.util.gui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Static helpers that build menus and menu items with a mnemonic. Every method that takes a parent
 * adds the new item to it, so callers only keep the returned item.
 */
public final class MenuUtil {

   private MenuUtil() {
   }

   /** A menu with no parent: the caller adds it to its menu bar. */
   public static JMenu createMenu(String text, char mnemonic) {
      JMenu menu = new JMenu(text);
      menu.setMnemonic(mnemonic);
      return menu;
   }

   /** A sub-menu added at the end of parent. */
   public static JMenu createMenu(JMenu parent, String text, char mnemonic) {
      JMenu menu = createMenu(text, mnemonic);
      parent.add(menu);
      return menu;
   }

   public static JMenuItem createMenuItem(JMenu parent, String text, char mnemonic) {
      JMenuItem mi = new JMenuItem(text);
      mi.setMnemonic(mnemonic);
      return parent.add(mi);
   }

   public static JMenuItem createMenuItem(JPopupMenu parent, String text, char mnemonic) {
      JMenuItem mi = new JMenuItem(text);
      mi.setMnemonic(mnemonic);
      return parent.add(mi);
   }

   public static JCheckBoxMenuItem createCheckBoxMenuItem(JMenu parent, String text, char mnemonic) {
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(text);
      mi.setMnemonic(mnemonic);
      parent.add(mi);
      return mi;
   }
}
