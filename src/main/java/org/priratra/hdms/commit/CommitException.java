/*
 * Exception for a record that failed to commit; it carries the import_detail id and can write its
 * message back to that import_detail row.
 */
package org.priratra.hdms.commit;

import java.sql.Connection;
import java.sql.SQLException;

import org.priratra.hdms.commons.NestedException;

public class CommitException extends NestedException {
    private static final String SQL
        = "UPDATE import_detail"
        + " SET IMPORT_STATUS = 'COMMITFAILED', "
        + " rec_status = 'COMMIT_FAIL', COMMIT_NOTE = ?"
        + " WHERE import_detail_id = ?"
    ;

    public CommitException(long importDetailId, String msg) {
        super(importDetailId, msg);
    }

    public CommitException(long importDetailId, String msg, CommitException e) {
        super(importDetailId, msg, e);
    }

    /**
     * Writes this exception's message through the parent's saveException, using SQL that marks the
     * row COMMITFAILED and COMMIT_FAIL and sets COMMIT_NOTE; Committer commits the connection
     * right after this call.
     */
    public void saveException(Connection con) throws SQLException {
        super.saveException(con, SQL);
    }
}
