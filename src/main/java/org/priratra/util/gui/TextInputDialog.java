/*
 * Single-line prompt. promptUser clears the field, shows the dialog, and returns what was typed
 * only when OK was pressed.
 */
package org.priratra.util.gui;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.priratra.util.ContainerBounds;

/**
 * Modal prompt for one line of text.
 */
public class TextInputDialog extends AbstractOkCancelDialog {
   private JLabel _promptLabel = new JLabel();
   private JTextField _textField = new JTextField(20);

   public TextInputDialog(JFrame owner, String title) {
      super(owner);
      setTitle(title);
      Box box = Box.createVerticalBox();
      box.add(_promptLabel);
      box.add(_textField);
      getContentPane().add(box, BorderLayout.CENTER);
      // Pressing Enter in the text field presses OK.
      getRootPane().setDefaultButton(_okButton);
   }

   /** Returns the text entered, or null when the dialog is cancelled or closed. */
   public String promptUser(String prompt) {
      // Reset on each call, so a reused dialog that is closed without OK returns null.
      _ok = false;
      _promptLabel.setText(prompt);
      _textField.setText("");
      // Packed for each prompt, because the label's width changes with its text.
      pack();
      ContainerBounds.setCenter(this);
      setVisible(true);
      return _ok ? _textField.getText() : null;
   }

   protected void okClicked() {
      _ok = true;
      setVisible(false);
   }

   protected void exitDialog() {
      cancelClicked();
   }
}
