package org.priratra.hdms.commons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.priratra.util.gui.YesNoToAllDialog;

/**
 * Yes/no-to-all dialog with a button to view the target data changes
 * of a record. Closes itself after a timeout.
 */

public class YesNoToAllViewDialog extends YesNoToAllDialog implements ActionListener {

  private JButton      _viewButton;
  private Timer        _timer;
  private String       _tableName;
  private long         _matchedId;
  private long         _id;
  private RecordBase   _record;

  /** Creates new YesNoToAllViewDialog */
  public YesNoToAllViewDialog(JDialog parent) {
    super(parent, true);
    createViewButton();
  }

  public YesNoToAllViewDialog(JFrame parent) {
    super(parent, true);
    createViewButton();
  }

  private void createViewButton() {
    _viewButton = super.addButton("View Changes", 'V');
    _viewButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          viewChanges();
        }
      });
  }

  private void viewChanges() {
    // This works only after getUserChoice has created _timer. The timeout is not restarted once
    // the change view closes.
    _timer.stop();
    TargetChangeAuditDialog dlg = new TargetChangeAuditDialog(this);
    dlg.showAuditingData(_record);
  }

  /**
   * @param question
   * @param title
   * @param record
   * @return
   */
  public int getUserChoice(String question, String title, RecordBase record) {
    _record = record;
    // Each tick calls this object's actionPerformed, which ends the question.
    _timer = new Timer(600000, this); // 600 seconds = 10 minutes
    _timer.start();

    // Blocks until the user answers or the timer hides the modal dialog.
    super.getUserChoice(question, title);

    _timer.stop();
    return _result;
  }

  /** Called when the timer fires: closes the dialog with result 5. */
  public void actionPerformed(ActionEvent e) {
    // Hiding the modal dialog lets getUserChoice return this value.
    _result = 5;
    _timer.stop();
    setVisible(false);
  }

}
