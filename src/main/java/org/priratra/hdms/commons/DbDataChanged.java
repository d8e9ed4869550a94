/*
 * Asks the user whether to go on with an action on a record whose matched target row changed after
 * matching, and remembers "to all" answers for later records. isIgnoreDbDataChange returns true to
 * continue and false to skip; every true path first updates the record's match date through the
 * given connection. The question is shown in a modal dialog on the Swing event thread while the
 * calling thread waits, and a cancel answer is passed on to the progress object.
 */
package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.priratra.util.LogUtil;

public class DbDataChanged
{
        private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
		/**
		 * Holds the yes-to-all and no-to-all flags for the lifetime of this object.
		 */
		private UserChoiceCache userChoice = new UserChoiceCache();
		private AbstractProgress _progress;
		private int _result;
		private String _actionString;
		private RecordBase _record;

		public DbDataChanged(AbstractProgress progress, String actionString)
		{
			_actionString = actionString;
			_progress = progress;
		}

		public boolean isIgnoreDbDataChange(RecordBase record, Connection con)
	    throws SQLException
        {
			// Stored so the Runnable in getUserInput can build the message for this record.
			_record = record;
			// A stored no-to-all answer wins and skips the dialog; once either flag is set the
			// dialog is never shown again.
			if (userChoice.isNoToAll())
			{
				return false;
			}
			if (userChoice.isYesToAll())
			{
				RecordUtil.updateMatchDate(record.getId(), con);
				return true;
			}

			// need to get user choice
			getUserInput();
			// dialog choices: 1 yes, 2 no, 3 cancel, 4 yes to all, 5 no to all
			switch (_result)
			{
				case 1:
				{
					RecordUtil.updateMatchDate(record.getId(), con);
					return true;
				}
				case 2:
				{
					return false;
				}
				case 3:
				{
					// Cancel also marks the whole progress task cancelled, beyond skipping this
					// record.
					_progress.cancel();
					return false;
				}
				case 5:
				{
					userChoice.setNoToAll(true);
					return false;
				}
				case 4:
				{
					userChoice.setYesToAll(true);
					RecordUtil.updateMatchDate(record.getId(), con);
					return true;
				}
			}//end switch
			// Reached when the dialog failed and _result stayed -1, or for any other choice value;
			// treated as no.
			return false;
     }

	private void getUserInput()
	{
		_result = -1;

		try
		{
		   // invokeAndWait blocks until the dialog returns, so _result is set before the switch
		   // reads it; this must not be called from the event thread itself.
		   SwingUtilities.invokeAndWait(new Runnable() {
			 public void run()
			 {
			    // build the message
				StringBuffer sb = new StringBuffer();

				sb.append(_record.getTableName() +" (import_detail_id of " + _record.getId() );
				sb.append(")'s matched record (primary key is " + _record.getMatchedId());
				sb.append(") has been modified since matching. Do you want to continue ");
				sb.append(_actionString);
				sb.append("?");
                YesNoToAllViewDialog d = null;
                // The dialog is parented to the progress task's frame if it has one, otherwise to
                // its dialog.
                if(_progress.hasFrame())
                  d = new YesNoToAllViewDialog(_progress.getFrame());
                else d = new YesNoToAllViewDialog(_progress.getDialog());
				_result = d.getUserChoice(sb.toString(),"Target Data Base Data Changed", _record);
		     }
		    });
		}
		catch (Exception e)
		{
  	      _log.log(Level.SEVERE,e.getMessage() + " exception caught but not handled asking user if it's ok to continue when the target data has changed after matching.",e);
		}
	}//end getUserInput

}//end class
