/*
 * Base for dialogs with OK and Cancel buttons in a row at the bottom, modal unless a constructor
 * says otherwise. Subclasses add their own content and decide what OK and closing the window do.
 * The dialog listens to both of its own buttons and routes each click by comparing the event
 * source, while the window close box goes to exitDialog. _ok records the outcome: cancel clears it
 * and hides the dialog, and setting it on OK is left to okClicked.
 */
package org.priratra.util.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

public abstract class AbstractOkCancelDialog extends JDialog
   implements ActionListener
{
   protected JButton _okButton;
   private JButton _cancelButton;
   /**
    * Protected so subclasses can add more controls to the same button row, which init places in
    * the SOUTH of the content pane.
    */
   protected Box _southBox = Box.createHorizontalBox();
   protected boolean _ok = false;

   public AbstractOkCancelDialog(Frame owner, boolean modal) {
      // The title starts as "Untitled" until a subclass sets one.
      super(owner, "Untitled", modal);
      init();
   }

   public AbstractOkCancelDialog(Dialog owner, boolean modal) {
      super(owner, "Untitled", modal);
      init();
   }

   public AbstractOkCancelDialog(Frame owner) {
      this(owner, true);         // true --> showModal
   }

   public AbstractOkCancelDialog(Dialog owner) {
      this(owner, true);         // true --> showModal
   }

   private void init() {
      this.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            exitDialog();
         }
      });
      // The buttons are created here in each constructor, so _okButton exists before any of the OK
      // setters can be called.
      createActionButtons();
      this.getContentPane().add(_southBox, BorderLayout.SOUTH);
   }

   private void createActionButtons() {
      // Glue before, between and after the buttons spreads them evenly across the row.
      _southBox.add(Box.createHorizontalGlue());
      final char OK_MNEMONIC = 'O';
      final char CANCEL_MNEMONIC = 'C';
      _okButton = addButton(_southBox, "OK", OK_MNEMONIC);
      _southBox.add(Box.createHorizontalGlue());
      _cancelButton = addButton(_southBox, "Cancel", CANCEL_MNEMONIC);
      _southBox.add(Box.createHorizontalGlue());
   }

   private JButton addButton(Box parentBox, String s, char mnemonic) {
      JButton b = new JButton(s);
      b.setMnemonic(mnemonic);
      b.addActionListener(this);
      parentBox.add(b);
      return b;
   }

   protected abstract void exitDialog();

   protected abstract void okClicked();

   /**
    * Hides rather than disposes, so the same dialog can be shown again.
    */
   protected void cancelClicked() {
      _ok = false;
      this.setVisible(false);
   }

   public void setOKButtonLabel(String s) {
      _okButton.setText(s);
   }

   protected void setOKButtonShortCut(char shortcutKey) {
      _okButton.setMnemonic(shortcutKey);
   }


   protected void setOKButtonEnabled(boolean enabled) {
      _okButton.setEnabled(enabled);
   }

   public void actionPerformed(ActionEvent ae) {
      Object ac = ae.getSource();
      // Identity comparison against the stored buttons; events from any other source do nothing.
      if (ac == _okButton) {
         okClicked();
      }
      else if (ac == _cancelButton) {
         cancelClicked();
      }
   }

   protected void showException(Exception ex, JDialog owner) {
      WindowUtil.showException(owner, ex);
   }
}
