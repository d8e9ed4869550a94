/*
 * Commits one logical record at a time on a single connection with auto-commit off. Each commit
 * call loads the top HaRecord, locks it and commits it with its related records in one
 * transaction. HaRecord and HaField call back in for record lookup, extra locks and top-record
 * registration. On failure the transaction is rolled back and the reason is written to the
 * import_detail row in a separate commit. Ids of top records already handled are remembered, so
 * later calls for them return at once.
 */
package org.priratra.hdms.commit;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.commons.DbDataChanged;
import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

public class Committer {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    private static final String UPDATE_COMMIT_NOTE_SQL = "UPDATE import_detail SET COMMIT_NOTE = ? WHERE import_detail_id = ?";

    private Connection _con;
    private RecordsLocker _recordsLocker;
    private CommitProgress _progress;
    /**
     * Ids of top records handled so far, kept across all commit calls and never cleared.
     */
    private ArrayList _processedIds;
    private DbDataChanged _dbDataChanged;
    /**
     * Records of the current commit call, keyed by import_detail id; replaced at the start of each
     * call.
     */
    private HashMap _recordsMap;
    private ArrayList _topRecords = new ArrayList(3);

    public Committer(CommitProgress committProgress) throws Exception {
        _progress = committProgress;
        _con = DbUtils.getConnectionInstance();
        // Auto-commit is off so that each logical record commits or rolls back as a whole.
        _con.setAutoCommit(false);
        _recordsLocker = new RecordsLocker(_con);
        _processedIds = new ArrayList();
        _dbDataChanged = new DbDataChanged(_progress, "COMMIT");
    }

    public boolean isIgnoreDbDataChange(RecordBase hr, Connection pmcon) throws SQLException {
        return _dbDataChanged.isIgnoreDbDataChange(hr, pmcon);
    }

    public void commit(long importDetailId) throws Exception {
        // An id registered as a top record by an earlier call is skipped even if that call failed,
        // because setProcessedIds runs in the finally block.
        if (_processedIds.contains(new Long(importDetailId))) return;
        _recordsMap = new HashMap();
        _topRecords.clear();

        try {
            HaRecord topHr = new HaRecord(importDetailId, _con, this);
            if (!topHr.isCommitted()) {
                _recordsLocker.lockRecord(importDetailId);
                topHr.commitLogicalRecord();
            }
            _con.commit();
        } catch (CommitException e) {
            // Rollback comes first so the partial commit work is discarded before the failure note
            // is written and committed on its own.
            _con.rollback();
            e.saveException(_con);
            _con.commit();
            String msg = "Error committing record " + importDetailId
                                + ". [exception re-thrown]";
            _log.log(Level.SEVERE, msg, e);
            throw e;
        } catch (NotCommittableException e) {
            // Record cannot be committed now; keep the reason as commit note
            _con.rollback();
            // A failure to save the note is only logged; the NotCommittableException is still
            // rethrown, so CommitProgress counts the record as skipped.
            try {
                SqlUtil.saveNotes(UPDATE_COMMIT_NOTE_SQL, importDetailId, e.getMessage(), _con);
                _con.commit();
            } catch (Exception ex) {
                String msg = "Error committing record " + importDetailId
                                    + "; error message not saved to holding area record.";
                _log.log(Level.SEVERE, msg, ex);
            }
            throw e;
        } catch (Exception e) {
            _con.rollback();
            String msg = "Error committing record " + importDetailId
                                + ". [exception re-thrown]";
            _log.log(Level.SEVERE, msg, e);
            SqlUtil.saveNotes(UPDATE_COMMIT_NOTE_SQL, importDetailId, e.getMessage(), _con);
            _con.commit();
            throw e;
        } finally {
            // Locks are released on every path, after the transaction has ended.
            _recordsLocker.unLockRecords();
            setProcessedIds();
        }
    }

    //After a record passed in in committer.commit() is processed.
    //Put all its "top" records into the processedId list
    //This saves multiple unnecessary commit calls on these records
    private void setProcessedIds() {
        for (Iterator iter = _topRecords.iterator(); iter.hasNext();) {
            HaRecord hr = (HaRecord) iter.next();
            _processedIds.add(new Long(hr.getId()));
        }
    }

    protected void lockRecord(long recId) throws SQLException {
        _recordsLocker.lockRecord(recId);
    }

    public void cleanUp() {
        DbUtils.releaseConnectionInstance(_con);
        _recordsLocker.cleanUp();
    }

    public HaRecord getRecord(long importDetailId) {
        return (HaRecord) _recordsMap.get(new Long(importDetailId));
    }

    public void setRecord(long importDetailId, HaRecord hr) {
        _recordsMap.put(new Long(importDetailId), hr);
    }

    public void addTopRecord(HaRecord hr) {
        _topRecords.add(hr);
    }
}
