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

/**
 * Question dialog with an HTML message and the answers Yes (1), No (2), Cancel (3), Yes to All (4)
 * and No to All (5). Subclasses may add buttons with addButton and set _result themselves before
 * hiding the dialog.
 */
public class YesNoToAllDialog extends JDialog {
   private JEditorPane _detailArea = new JEditorPane();
   private Box _southBox = Box.createHorizontalBox();
   protected int _result;

   public YesNoToAllDialog(JDialog owner, boolean modal) {
      super(owner, modal);
      init();
   }

   public YesNoToAllDialog(JFrame owner, boolean modal) {
      super(owner, modal);
      init();
   }

   private void init() {
      Container contentPane = getContentPane();
      _detailArea.setEditable(false);
      _detailArea.setContentType("text/html");
      contentPane.add(new JScrollPane(_detailArea), BorderLayout.CENTER);
      contentPane.add(_southBox, BorderLayout.SOUTH);
      _southBox.add(Box.createHorizontalGlue());
      addChoiceButton("Yes", 'Y', 1);
      addChoiceButton("Yes to All", 'A', 4);
      addChoiceButton("No", 'N', 2);
      addChoiceButton("No to All", 'O', 5);
      addChoiceButton("Cancel", 'C', 3);
      setSize(560, 300);
   }

   // Each answer has its own listener: subclasses are ActionListeners for their timers, so the
   // dialog itself must not listen to the buttons.
   private void addChoiceButton(String label, char mnemonic, final int result) {
      addButton(label, mnemonic).addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            _result = result;
            setVisible(false);
         }
      });
   }

   /** Adds a button at the end of the button row, without any listener. */
   protected JButton addButton(String label, char mnemonic) {
      JButton b = new JButton(label);
      b.setMnemonic(mnemonic);
      _southBox.add(b);
      _southBox.add(Box.createHorizontalGlue());
      return b;
   }

   /**
    * Shows the question and, when modal, blocks until it is answered. Closing the window answers
    * Cancel (3).
    */
   public int getUserChoice(String question, String title) {
      _result = 3;
      setTitle(title);
      _detailArea.setText(question);
      ContainerBounds.setCenter(this);
      setVisible(true);
      dispose();
      return _result;
   }
}
