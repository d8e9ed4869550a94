/*
 * Base for long-running tasks that run on their own thread and report progress to registered
 * listeners. Subclasses update the shared fields for position, message, status, cancel and done
 * flags and the id array, which the Monitorable getters read back, and push events through
 * notifyProgressListeners. The owning window is either a frame or a dialog, chosen by constructor,
 * and serves as the parent for exception displays.
 */
package org.priratra.hdms.commons;

import java.awt.Container;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;
import org.priratra.util.progress.Monitorable;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;

/**
 * Java Class Notes: Abstract base class for objects to expand upon  
 */
abstract public class AbstractProgress implements Runnable, Monitorable {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
  protected Vector _listeners=new Vector(3);
  protected int _pos=0;
  protected String _msg,_status;
  protected boolean _cancelled=false,_done=false;
  /**
   * Ids to process; getSize reports -1 until setIds is called.
   */
  protected long[] _keys=null;
  protected JFrame _frame;
  protected JDialog _dialog;

  public AbstractProgress(JFrame frame) {
    _frame=frame;
  }//constructor

  public AbstractProgress(JDialog dialog) {
    _dialog=dialog;
  }//constructor


  public boolean hasFrame() {
    return _frame!=null;
  }

  public JDialog getDialog() {
    return _dialog;
  }

  public JFrame getFrame() {
    return _frame;
  }

  /**
   * Returns the frame when one was given, otherwise the dialog.
   */
  public Container getComponent() {
    if (_frame==null) return _dialog;
    else return _frame;
  }//getComponent

  public void addProgressListener(ProgressListener l) {
    _listeners.add(l);
  }//addProgressListener

  protected void notifyProgressListeners(ProgressEvent pe) {
	// Listeners are called synchronously on the caller's thread, in registration order.
	for(int i=0;i<_listeners.size();i++) {
		((ProgressListener) _listeners.elementAt(i)).progressChanged(pe);
	}
}//notifyProgressListeners

  /**
   * Only sets a flag; the subclass's run loop has to check isCancelled to stop.
   */
  public void cancel() { _cancelled=true; }

  public int getCurrentPos() { return _pos; }

  public String getMessage() { return _msg; }

  public int getSize() {
    return _keys==null?-1:_keys.length;
  }//getSize

  public String getStatus() { return _status; }

  public boolean isCancelled() { return _cancelled; }

  public boolean isDone() { return _done; }

  public void setIds(long[] keys) { _keys=keys; }

  protected void showException(Exception e) {
      WindowUtil.showException(getComponent(),e);
   }

   protected void showFailedInfo(int numFailed) {
     // Nothing is sent for zero; e.g. 3 gives "3 records failed" and 1 gives "1 record failed".
     if (numFailed > 0 ) {
       notifyProgressListeners(
	                       new ProgressEvent(
	                         this,
		                     5,
		                     "" + (numFailed) + getRecordStr(numFailed) + "failed"
	                       )
                         );

     }
   }//showFailedInfo

   protected void showSkippedInfo(int numSkipped, String reason) {
     // E.g. (2, "locks") gives "2 records skipped because of locks".
     if (numSkipped > 0 ) {
       notifyProgressListeners(
	                       new ProgressEvent(
	                         this,
		                     5,
		                     "" + (numSkipped) +
		                       getRecordStr(numSkipped) +
		                         "skipped because of " + reason
	                       )
                         );

     }

   }//showSkippedInfo

   private String getRecordStr(int numRecords) {
     // The spaces on both sides join the count to the words that follow.
     if (numRecords > 1) return " records ";
     else return " record ";
   }
}
