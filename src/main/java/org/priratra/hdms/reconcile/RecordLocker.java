/*
 * Holds a database row lock on an import_detail record while a user edits it, using SELECT ... FOR
 * UPDATE with auto-commit turned off. lockRecord prepares the statement on first use and takes the
 * lock; relockRecord reuses that statement and therefore needs lockRecord to have run first.
 * unLockRecord commits to release the lock, and cleanUp also closes the statement so the next
 * lockRecord prepares it again.
 */
package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/*
 * the file is used by HDMS methods to lock
 * the import_detail record 
 * to avoid data inconsistancy when multiple
 * users is doing editing on the same record
 */

public class RecordLocker {
    private ResultSet         _lockSet;
    private PreparedStatement _lockPst;
    private Connection        _con;

    static final String LOCK_SQL =
        "SELECT import_detail_id " +
        "FROM import_detail " +
        "WHERE import_detail_id = ? " +
        "FOR UPDATE ";

    public RecordLocker(Connection con) throws Exception {
        _con = con;
    }

    private void
    init() throws Exception {
        // Auto-commit is turned off so the row lock lasts until an explicit commit instead of
        // ending with the query.
        _con.setAutoCommit(false);
        _lockPst = _con.prepareStatement(LOCK_SQL);
        // The query gives up after 8 seconds rather than waiting indefinitely on a row another
        // session holds.
        _lockPst.setQueryTimeout(8); //  8 seconds
    }

    public void
    lockRecord(long recordId) throws Exception {
        if (_lockPst==null)
            init();

        try {
            _lockPst.clearParameters();
            _lockPst.setLong(1, recordId);
            _lockSet = _lockPst.executeQuery();
        }
        catch (Exception ex) {
            String message = ex.getMessage();
            // A failure whose message starts with this Oracle error code is reported as the record
            // being locked by someone else; any other exception is rethrown as it is.
            if (message.startsWith("ORA-01013")) {
                ex = new Exception(
                    "This record has been locked by others, you can't edit it");
            }
            throw ex;
        }
    }

    public void
    relockRecord(long recordId) throws Exception {
        try {
            if (_lockSet!=null) _lockSet.close();
            _lockPst.clearParameters();
            _lockPst.setLong(1, recordId);
            _lockSet = _lockPst.executeQuery();
        }
        catch (Exception ex) {
            String message = ex.getMessage();
            if (message.startsWith("ORA-01013")) {
                ex = new Exception(
                    "This record has been locked by others, you can't edit it");
            }
            throw ex;
        }
    }

    public void
    unLockRecord() {
        try {
            if (_lockSet!=null) _lockSet.close();
            // Committing ends the transaction, which releases the row lock; the prepared statement
            // stays open for reuse.
            _con.commit();
            _lockSet=null;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void
    cleanUp() {
        try {
            if (_lockSet!=null) _lockSet.close();
            if (_lockPst!=null) _lockPst.close();
            // Failures here are silently ignored, so cleanUp never throws.
            _con.commit();
            _lockPst=null;
            _lockSet=null;
        }
        catch (Exception ex) {
        }
    }

    public void
    finalize() throws Exception {
        if (_lockSet!=null) _lockSet.close();
        if (_lockPst!=null) _lockPst.close();
    }
}
