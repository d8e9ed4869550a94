/*
 * Shows the inherited yes/no-to-all dialog with a ten-minute timer running. If the timer fires
 * before the user answers, actionPerformed sets the result to 5 and hides the dialog.
 */
package org.priratra.hdms.ruleApply;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.priratra.util.gui.YesNoToAllDialog;

public class YesNoTimerDialog extends YesNoToAllDialog implements ActionListener {
    @SuppressWarnings("unused")
    private JButton _viewButton;
    private Timer _timer;
    
    /** Creates a new instance of YesNoTimerDialog */
    public YesNoTimerDialog(JDialog owner) {
        super(owner,true);
    }
    public YesNoTimerDialog(JFrame pFrame) {        
        super(pFrame,true);
    }
    public int getUserChoice(String pMsg,String pTitle) {
        _timer = new Timer( 600000, this );  //10 minutes
        _timer.start();

        super.getUserChoice(pMsg, pTitle);
        // A new Timer is made on each call, so stopping it once the inherited call returns keeps a
        // late firing from overwriting _result or hiding the dialog on a later use.
        _timer.stop();
        return this._result;
    }
    // when the timer fires, close the dialog with result 5
    public void actionPerformed(ActionEvent pEvt) {
        _result = 5;
        setVisible(false);
    }
}
