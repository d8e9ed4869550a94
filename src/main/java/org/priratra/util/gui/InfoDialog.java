/*
 * Shows a plain-text message in a scrolling, word-wrapped area with a centred OK button. showInfo
 * sets the title and the text, centres the window and shows it.
 */
package org.priratra.util.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.priratra.util.ContainerBounds;

/**
 * Shows a plain-text message with a single OK button.
 */
public class InfoDialog extends JDialog {
   private JTextArea _detailArea = new JTextArea();

   public InfoDialog(JDialog owner, boolean modal) {
      super(owner, modal);
      // Plain text, not HTML: messages such as parse errors keep their line breaks and any '<'.
      _detailArea.setEditable(false);
      _detailArea.setLineWrap(true);
      _detailArea.setWrapStyleWord(true);
      getContentPane().add(new JScrollPane(_detailArea), BorderLayout.CENTER);
      JButton okButton = new JButton("OK");
      okButton.setMnemonic('O');
      // OK both hides and disposes, releasing the window after a single showing.
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
         }
      });
      Box southBox = Box.createHorizontalBox();
      southBox.add(Box.createHorizontalGlue());
      southBox.add(okButton);
      southBox.add(Box.createHorizontalGlue());
      getContentPane().add(southBox, BorderLayout.SOUTH);
      setSize(400, 300);
   }

   public void showInfo(String message, String title) {
      setTitle(title);
      _detailArea.setText(message);
      // Putting the caret at 0 keeps a long message scrolled to its start.
      _detailArea.setCaretPosition(0);
      ContainerBounds.setCenter(this);
      setVisible(true);
   }
}
