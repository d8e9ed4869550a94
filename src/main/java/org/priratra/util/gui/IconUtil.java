package org.priratra.util.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Static helpers that load icons from "images/" on the class path.
 */
public final class IconUtil {

   private IconUtil() {
   }

   /**
    * A missing file gives an empty icon instead of an exception, because B4XFrame loads its frame
    * icon in a static initialiser.
    */
   public static ImageIcon getImageIcon(String fileName) {
      URL url = IconUtil.class.getClassLoader().getResource("images/" + fileName);
      return url == null ? new ImageIcon() : new ImageIcon(url);
   }

   /** The image of getImageIcon, or null when the file is missing. */
   public static Image getIconImage(String fileName) {
      return getImageIcon(fileName).getImage();
   }

   /** An icon-only button; the caller adds it to its container. */
   public static JButton getIconButton(String iconFile, String toolTip) {
      JButton button = new JButton(getImageIcon(iconFile));
      button.setToolTipText(toolTip);
      return button;
   }
}
