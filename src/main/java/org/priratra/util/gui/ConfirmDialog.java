/*
 * Shows an HTML message in a Yes/No dialog and reports whether Yes was chosen. The static helpers
 * build a modal dialog and size it either to 400 by 300 centred or to bounds from ContainerBounds.
 * They then call showConfirm, which blocks in show() until a button or the close box hides the
 * dialog. Yes sets _ok before closing; No and the close box leave it false.
 */
package org.priratra.util.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.priratra.util.ContainerBounds;

public class ConfirmDialog extends JDialog {
   private JEditorPane _detailArea = new JEditorPane();
   /**
    * Set true only by the Yes handler and reset to false at the start of each showConfirm.
    */
   private boolean _ok;

   public ConfirmDialog(JDialog owner, boolean showModal) {
      super(owner, showModal);
      init();
   }

   public ConfirmDialog(JFrame owner, boolean showModal) {
      super(owner, showModal);
      init();
   }

   public static boolean showConfirmDialog(JDialog owner,
                                           String message,
                                           String title)
   {
      ConfirmDialog cd = new ConfirmDialog(owner, true);
      // Sized before centring, since the centred position depends on the dialog's size.
      cd.setSize(400, 300);
      ContainerBounds.setCenter(cd);
      return cd.showConfirm(message,  title);
   }

   public static boolean showConfirmDialog(JFrame owner,
                                           String message,
                                           String title)
   {
      ConfirmDialog cd = new ConfirmDialog(owner, true);
      cd.setSize(400, 300);
      ContainerBounds.setCenter(cd);
      return cd.showConfirm(message,  title);
   }

   public static boolean showLargeConfirmDialog(JDialog owner,
                                                String message,
                                                String title)
   {
      ConfirmDialog cd = new ConfirmDialog(owner, true); // true --> show modal
      cd.setBounds(ContainerBounds.getMidCenterBounds());
      return cd.showConfirm(message,  title);
   }

   public static boolean showLargeConfirmDialog(JFrame owner,
                                                String message,
                                                String title)
   {
      ConfirmDialog cd = new ConfirmDialog(owner, true); // true --> show modal
      cd.setBounds(ContainerBounds.getMidCenterBounds());
      return cd.showConfirm(message,  title);
   }


   public boolean showConfirm(String message, String title) {
      // Reset first so a dialog reused after an earlier Yes reports false unless Yes is pressed
      // again.
      _ok = false;
      setTitle(title);
      _detailArea.setText(message);
      // For a modal dialog this returns only once the dialog is hidden; closing by the title bar
      // hides it by JDialog's default, giving false. A non-modal dialog returns at once with
      // false.
      show();

      return _ok;
   }


   private void init() {
      Container contentPane = this.getContentPane();
      contentPane.add(createActionButtons(), BorderLayout.SOUTH);
      _detailArea.setEditable(false);
      contentPane.add(new JScrollPane(_detailArea), BorderLayout.CENTER);
      // The content type is fixed in init, before any message is set, so each message is rendered
      // as HTML markup.
      _detailArea.setContentType("text/html");
   }

   private Box createActionButtons() {
      Box southBox = Box.createHorizontalBox();
      southBox.add(Box.createHorizontalGlue());
      JButton okButton = addButton(southBox, "Yes", 'Y');
      // Yes records the answer before hiding, so _ok is already true when show() returns.
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            _ok = true;
            ConfirmDialog.this.setVisible(false);
            ConfirmDialog.this.dispose();
         }
      });
      JButton cancelButton = addButton(southBox, "No", 'N');
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            ConfirmDialog.this.setVisible(false);
            ConfirmDialog.this.dispose();
         }
      });
      return southBox;
   }

   private JButton addButton(Box parentBox, String s, char mnemonic) {
      JButton b = new JButton(s);
      b.setMnemonic(mnemonic);
      parentBox.add(b);
      // Glue after each button, together with the glue added first, gives the row glue, Yes, glue,
      // No, glue.
      parentBox.add(Box.createHorizontalGlue());
      return b;
   }
}
