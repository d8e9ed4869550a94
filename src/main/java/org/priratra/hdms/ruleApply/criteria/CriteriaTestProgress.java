/*
 * Runs a criteria template against a list of record ids and reports progress. test stores the rule
 * parameters in fields, hands the ids to the base class and passes this object to
 * ProgressDialog.start. run then reads those fields while it loops over the ids. For each id it
 * asks CriteriaEvaluationEngine whether the record passes, updates the passed and failed counters,
 * sends a progress event with a running summary, and clears the engine's record cache for the
 * project. run sees the parameters only after test has stored them.
 */
package org.priratra.hdms.ruleApply.criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.priratra.hdms.commons.AbstractProgress;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;
import org.webmacro.Template;

public class CriteriaTestProgress extends AbstractProgress {

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    final static boolean DEBUG = false;

    //-------------------CLASS MEMBERS-----------------------------------
    private CriteriaEvaluationEngine engine = null;

    private Template _template;
    private int _projId;
    private int _ruleType;
    private int _ruleLevel;
    private String _tableName;
    private String _fieldName;

    /**
     * Reset to zero at the start of every run, so the counts cover one test only.
     */
    private int _passed = 0;
    private int _failed = 0;

    //---------------------CONSTRUCTORS----------------------------------


    public CriteriaTestProgress(JFrame frame) {
        super(frame);
        init();
    }

    /**
     * When built from a dialog, test parents its progress dialog on that dialog, because no frame
     * is set.
     */
    public CriteriaTestProgress(JDialog dialog) {
        super(dialog);
        init();
    }

    private void init() {
        _msg = "Criteria Tester ready";

        _status = _msg;

    }

    /**

         * test criteria via dialog.
         */
    public void test(int projId, long[] ids, Template template, int ruleType,
                     int ruleLevel, String tableName,
                     String fieldName) throws Exception {

        _template = template;
        _ruleType = ruleType;
        _ruleLevel = ruleLevel;
        _tableName = tableName;
        _fieldName = fieldName;

        _projId = projId;

        ProgressDialog dialog = null;

        if (_frame == null) {
            dialog = new ProgressDialog(_dialog);
        } else {
            dialog = new ProgressDialog(_frame);
        }

        super.setIds(ids);
        dialog.start(this);
    }


    /**
     * Work method that is forked off of event thread.
     */
    public void run() {

        // Cleared at the start of every run so that an earlier cancel does not stop a new run.
        _cancelled = false;
        this.notifyProgressListeners(new ProgressEvent(this, 1));

        this.notifyProgressListeners(new ProgressEvent(this, 5,
                                                       "Attempting to test " +
                                                       _keys.length +
                                                       " records on this criteria."));

        try {

            engine = CriteriaEvaluationEngine.getInstance();

            _passed = 0;
            _failed = 0;
            _pos = 0;

            // Stops at the end of the keys or as soon as _cancelled becomes true; a cancel takes
            // effect between records.
            while (!_cancelled && _keys != null && _pos < _keys.length) {
                try {
                    if (engine.check(_template, _projId, _keys[_pos], _ruleLevel,
                                     _ruleType, _tableName, _fieldName))
                        _passed++;
                    else
                        _failed++;
                    this.notifyProgressListeners(new ProgressEvent(this, 2,
                        getMatchSummary()));
                    // Cleared after each record so that cached data for one record does not carry
                    // over to the next.
                    engine.clearRecCache(_projId);
                } catch (IllegalStateException e) {
                    // An IllegalStateException ends the whole loop. The outer catch logs it and
                    // reports its message, and the closing events are still sent.
                    throw e;
                } catch (Exception e) {
                    _log.log(Level.SEVERE,
                             e.getMessage() +
                             " exception caused criteria to fail.", e);
                    this.notifyProgressListeners(new ProgressEvent(this,
                        5,
                        _keys[_pos] + " failed because of: " + e.getMessage()));
                }
                _pos++;
            }
            this.notifyProgressListeners(new ProgressEvent(this, 5,
                getMatchSummary()));

        } catch (Exception e) {
            _log.log(Level.SEVERE, e.getMessage() + " exception caught.", e);
            this.notifyProgressListeners(new ProgressEvent(this, 5,
                                                           e.getMessage()));
        }

        // Sent on every path through the method, including after an aborted loop.
        this.notifyProgressListeners(new ProgressEvent(this, 2));
        this.notifyProgressListeners(new ProgressEvent(this, 6));

    }

    /**
         * Builds the passed / failed summary text.
         */
    private String getMatchSummary() {

        StringBuffer buff = new StringBuffer();

        buff.append(_passed + " out of ");
        buff.append(_pos + " Record");
        if (_pos > 1) {
            buff.append("s");
        }

        buff.append(" passed the criteria. ");

        buff.append(_failed + " out of ");
        buff.append(_pos + " Record");
        if (_pos > 1) {
            buff.append("s");
        }

        buff.append(" failed the criteria");

        return buff.toString();

    }
}
