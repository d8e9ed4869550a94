/*
 * Commits a batch of import_detail records behind a progress dialog. commit() stores the ids and
 * passes this object to ProgressDialog.start. run() builds one Committer and hands it each id in
 * order, counting skipped and failed records. It then reports both counts and releases the
 * Committer. Listeners get an event before each record and a message for each failure.
 */
package org.priratra.hdms.commit;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.priratra.hdms.commons.AbstractProgress;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;

public class CommitProgress extends AbstractProgress {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    public CommitProgress(JFrame frame) {
        super(frame);
        init();
    }

    public CommitProgress(JDialog dialog) {
        super(dialog);
        init();
    }

    private void init() {
        _msg = "Committer ready";
        _status = "Committer ready";
    }

    public void commit(long[] importDetailIds) throws Exception {
        // The dialog is owned by the frame when one was given, otherwise by the dialog; the ids
        // are set before start so they are in place when the work begins.
        ProgressDialog pd = null;
        if (_frame == null) {
            pd = new ProgressDialog(_dialog);
        } else {
            pd = new ProgressDialog(_frame);
        }

        super.setIds(importDetailIds);
        pd.start(this);
    }

    public void run() {
        _cancelled = false;
        String msg = null;
        notifyProgressListeners(new ProgressEvent(this, 1));
        msg = "Attempting to commit " + _keys.length + " record(s).";
        notifyProgressListeners(new ProgressEvent(this, 5, msg));
        Committer committer;
        // If the Committer cannot be built, for example because no connection is available,
        // nothing is committed and the run ends after reporting the error.
        try {
            committer = new Committer(this);
        } catch (Exception e) {
            msg = e.getMessage() + " exception during commit. Commit aborted.";
            _log.log(Level.SEVERE, msg, e);
            msg = e.getMessage() + ". Commiting aborted";
            notifyProgressListeners(new ProgressEvent(this, 5, msg));
            notifyProgressListeners(new ProgressEvent(this, 6));
            return;
        }

        int failedCnt = 0;
        int skippedCnt = 0;
        // The loop rechecks _cancelled before each record, so a cancel takes effect between
        // records, not in the middle of one; a null key array skips the loop.
        for (_pos = 0; !_cancelled && _keys != null && _pos < _keys.length; _pos++) {
            try {
                notifyProgressListeners(new ProgressEvent(this, 2));
                committer.commit(_keys[_pos]);
            } catch (NotCommittableException e) {
                ++skippedCnt;
                continue;
            } catch (Exception e) {
                msg = e.getMessage()
                   + " exception during commit. "
                   + ". Committing failed for record with import_detail id of " + _keys[_pos];
                _log.log(Level.SEVERE, msg, e);
                msg = e.getMessage()
                   + ". Committing failed for record with import_detail id of " + _keys[_pos];
                notifyProgressListeners(new ProgressEvent(this, 5, msg));
                ++failedCnt;
            }
        }
        super.showFailedInfo(failedCnt);
        super.showSkippedInfo(skippedCnt, "not commitable");
        notifyProgressListeners(new ProgressEvent(this, 2));
        // The Committer's connection and locker are released only after every record has been
        // tried.
        if (committer != null) committer.cleanUp();
        notifyProgressListeners(new ProgressEvent(this, 6));
    }
}
