/*
 * Runs rule application over a set of import_detail ids with a progress dialog. applyRule asks for
 * a rule set file and stores the ids and the file's path, then starts the dialog with this object
 * as its task. run builds one RuleEngine and processes each id. It counts NotReadyException as
 * skipped and any other exception as failed, reports through progress events, and always releases
 * the engine at the end.
 */
package org.priratra.hdms.ruleApply;

import java.io.File;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.priratra.hdms.commons.AbstractProgress;
import org.priratra.hdms.export.ExportFileChooser;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.db.EntityRulesUtil;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;

public class RuleApplyProgress extends AbstractProgress {

     /**
      * Absolute path of the chosen rule set, set in applyRule and read by run.
      */
     private String _ruleFileName;

    public RuleApplyProgress(JFrame frame) {
        super(frame);
	init();
    }

    public RuleApplyProgress(JDialog dialog) {
        super(dialog);
	init();
    }

    private void init() {
        _msg = "Rule engine ready";
        _status = "Rule engine ready";
    }

    /**
	* @param ids ids in import_detail table
	*/
    public void applyRule(String rulName, long[] ids, boolean saveRuleName) throws Exception {
        // ids[0] looks up the rule set last saved for that record, so ids must not be empty; a
        // null file means nothing is started.
        File f = ExportFileChooser.getOpenRulesetFile(getComponent(),
	"Open Rule Set", rulName + "_RST", EntityRulesUtil.getImportRuleset(ids[0]) );
	if (f != null) {
	    ProgressDialog pd = null;
	    if (_frame == null) {
		pd = new ProgressDialog(_dialog);
	    } else {
		pd = new ProgressDialog(_frame);
	    }
            // The ids and path are stored before pd.start(this) because run reads _keys and
            // _ruleFileName.
            super.setIds(ids);
	    _ruleFileName = f.getAbsolutePath();
	    pd.start(this);
	    // Only the first id's record gets the chosen rule set path saved.
	    if (saveRuleName) {
            EntityRulesUtil.saveImportRuleset(ids[0], f.getAbsolutePath());
        }
	}
    }

    private static void refreshProject(long importId) {
        ProjectProvider.getInstance().getProjectForRecordID(importId).refresh();
    }

    private static void clearRecCache(long importId, int cacheType) {
        ProjectProvider.getInstance().getProjectForRecordID(importId).clearRecCache(cacheType);
    }

    public void run() {
        _cancelled = false;
        RuleEngine engine = null;
        notifyProgressListeners(new ProgressEvent(this, 1));
        notifyProgressListeners(new ProgressEvent(this, 5, "Attempting to apply rule to " + _keys.length + " records."));
        int skipped = 0;
        int failed = 0;
        try {
            // If creating the engine fails, control goes to the outer catch, which aborts the
            // whole run.
            engine = new RuleEngine(_ruleFileName, _keys[_pos],  this);
            if ((_keys != null) && (_keys.length > 0)) {
                this.refreshProject(_keys[0]);
            }
            // Cancellation is checked between records, so a record already being processed still
            // finishes.
            for(_pos = 0; !_cancelled && _keys != null && _pos < _keys.length; _pos++) {
                try {
                    notifyProgressListeners(new ProgressEvent(this, 2));
                    engine.process(_keys[_pos]);
                } catch (NotReadyException nre) {
                    ++skipped;
                } catch (Exception nre) {
                    ++failed;
                    notifyProgressListeners(new ProgressEvent(this, 5,
				nre.getMessage() + ". Apply rule failed for record with import_detail id of " + _keys[_pos]));
                    LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, nre.getMessage() + " exception caught in RuleApplyProgress.", nre);
                }
                // The record cache is cleared for every id, whatever the outcome.
                this.clearRecCache(_keys[_pos], 1001);
            }
        } catch (Exception e) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, e.getMessage() + " exception caught in RuleApplyProgress.", e);
            notifyProgressListeners(new ProgressEvent(this, 6));
            notifyProgressListeners(new ProgressEvent(this, 5, e.getMessage() + ". Apply rule aborted"));
            return;
        } finally {
            if (engine != null) {
                engine.cleanUp();
            }
        }
        // Summary counts are shown only after the loop completes.
        super.showFailedInfo(failed);
        super.showSkippedInfo(skipped, "this or its child record match status is not final");
        notifyProgressListeners(new ProgressEvent(this, 2));
        notifyProgressListeners(new ProgressEvent(this, 6));
    }
}
