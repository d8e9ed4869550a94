/*
 * Exception tied to one import_detail record that can write its own message into that row and mark
 * the row as having failed rule application.
 */
package org.priratra.hdms.ruleApply;

import java.sql.Connection;
import java.sql.SQLException;

import org.priratra.hdms.commons.NestedException;

public class RuleApplyException extends NestedException {

    /**
     * Two placeholders, the note and then the import_detail_id, which the inherited saveException
     * fills.
     */
    private static final String SAVE_RULE_FAIL_SQL =
            "UPDATE import_detail SET IMPORT_STATUS = 'RULEFAILED',  rec_status = 'RULES_FAIL', IMPORT_NOTE = ? WHERE import_detail_id = ?";

    public RuleApplyException(long recordId, String message) {
        super(recordId, message);
    }

    public RuleApplyException(long recordId, String message, RuleApplyException cause) {
        super(recordId, message, cause);
    }

    /**
     * Does not commit; RuleEngine.process rolls back first, calls this, and then commits so that
     * the status survives.
     */
    public void saveException(Connection con) throws SQLException {
        super.saveException(con, SAVE_RULE_FAIL_SQL);
    }

}
