package org.priratra.util.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JOptionPane;

import org.priratra.util.ContainerBounds;

/**
 * Static helpers for windows: error dialogs and sizing a window to a fraction of the screen.
 */
public final class WindowUtil {

   private WindowUtil() {
   }

   /**
    * Shows the exception's message in an error dialog over parent. A null message falls back to
    * the exception's toString, which starts with its class name.
    */
   public static void showException(Component parent, Exception e) {
      String msg = e.getMessage();
      if (msg == null) {
         msg = e.toString();
      }
      JOptionPane.showMessageDialog(parent, msg, "Error!", JOptionPane.ERROR_MESSAGE);
   }

   /** Sizes w to the given fraction of the screen in both directions and centres it. */
   public static void setSize(Window w, float fractionOfScreen) {
      setSize(w, fractionOfScreen, fractionOfScreen, true);
   }

   public static void setSize(Window w, float fractionOfScreen, boolean center) {
      setSize(w, fractionOfScreen, fractionOfScreen, center);
   }

   public static void setSize(Window w, float widthFraction, float heightFraction, boolean center) {
      Dimension screen = ContainerBounds.getScreenSize();
      w.setSize((int) (screen.width * widthFraction), (int) (screen.height * heightFraction));
      if (center) {
         w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
      }
   }
}
