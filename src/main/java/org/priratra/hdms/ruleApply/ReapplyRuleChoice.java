/*
 * Asks the user whether rules may be applied again to a record that already has results.
 * Yes-to-all and no-to-all answers are kept in a UserChoiceCache so later records skip the dialog.
 * The dialog runs on the Swing event thread through invokeAndWait, and canReapplyRule maps its
 * numeric answer to a decision.
 */
package org.priratra.hdms.ruleApply;

import javax.swing.SwingUtilities;

import org.priratra.hdms.commons.UserChoiceCache;

public class ReapplyRuleChoice {
	private UserChoiceCache _userChoice = new UserChoiceCache();
	private RuleApplyProgress _progress;
	/**
	 * Written by the dialog Runnable on the event thread and read once invokeAndWait has returned.
	 */
	private int _result;

	public ReapplyRuleChoice(RuleApplyProgress progress) {
		this._progress = progress;
	}


	/**
	 * Decide whether to reapply the rule that has already been
	 * applied for a specific record
	 *
	 * @param id import_detail_id of the record
	 * @return true if the rule may be reapplied
	 */
    public boolean canReapplyRule(long id) {
    	// Stored all-answers are checked before any prompt, so once one is given every later
    	// record gets it without a dialog.
    	if (_userChoice.isNoToAll()) {
    		return false;
    	}
    	if (_userChoice.isYesToAll()) {
    		return true;
    	}

    	this.getUserInput(id);
        switch (_result) {
            case 1: // yes
                return true;

            case 2: // no
                return false;

            case 3: // cancel the whole run
                _progress.cancel();
                return false;

            case 4: // yes to all
                _userChoice.setYesToAll(true);
                return true;

            case 5: // no to all
                _userChoice.setNoToAll(true);
                return false;

            // Also covers the -1 left when the dialog fails, so errors count as no.
            default:
                return false;
        }
    }


    private void getUserInput(final long id) {
        // Reset first so an answer from an earlier record can never be reused.
        _result = -1;

        try {
            // Blocks the calling thread until the dialog answers; this must not run on the event
            // thread, where invokeAndWait throws an Error.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    StringBuffer sbUserQuery = new StringBuffer();
                    sbUserQuery.append("<html>Rules have already been applied to this record (import_detail_id of "
                            + id + ")");
                    sbUserQuery.append(".<p>Do you want overwrite those results?");

                    YesNoTimerDialog dialog = null;

                    // The dialog is owned by the progress frame if there is one, otherwise by its
                    // dialog.
                    if(_progress.hasFrame()) {
                            dialog = new YesNoTimerDialog(_progress.getFrame());
                    } else {
                            dialog = new YesNoTimerDialog(_progress.getDialog());
                    }

                    _result =
                            dialog.getUserChoice(sbUserQuery.toString(),
                                                 "Reapply rules?");
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
	}
}
