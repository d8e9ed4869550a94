package org.priratra.util.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Confirmation with an HTML message and the answers OK (1), Skip (2), Cancel (3) and OK to All
 * (4). One dialog can ask several times.
 */
public class OkSkipCancelDialog extends AbstractOkCancelDialog {
   private JEditorPane _detailArea = new JEditorPane();
   private int _result;

   public OkSkipCancelDialog(JFrame owner, boolean modal) {
      super(owner, modal);
      _detailArea.setEditable(false);
      _detailArea.setContentType("text/html");
      getContentPane().add(new JScrollPane(_detailArea), BorderLayout.CENTER);
      // The south box holds glue, OK, glue, Cancel, glue: the two new buttons go before Cancel.
      addButton("OK to All", 'A', 4, 3);
      addButton("Skip", 'S', 2, 5);
   }

   private void addButton(String label, char mnemonic, final int result, int index) {
      JButton b = new JButton(label);
      b.setMnemonic(mnemonic);
      b.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            _result = result;
            setVisible(false);
         }
      });
      _southBox.add(b, index);
      _southBox.add(Box.createHorizontalGlue(), index + 1);
   }

   /** Shows the message and returns the answer; Cancel and closing the window give 3. */
   public int showConfirm(String htmlMessage, String title) {
      _result = 3;
      setTitle(title);
      _detailArea.setText(htmlMessage);
      _detailArea.setCaretPosition(0);
      setVisible(true);
      return _result;
   }

   protected void okClicked() {
      _result = 1;
      setVisible(false);
   }

   protected void exitDialog() {
      cancelClicked();
   }
}
