/*
 * Helpers that run SQL on a given connection: a plain statement update, quoting of SQL string
 * literals, saving notes and rejecting all of a record's fields. Each statement is closed in a
 * finally block, while the connection stays open and commit is left to whoever supplied it.
 */
package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.util.db.DbUtils;

public class SqlUtil {

    public SqlUtil() {
    }

    /**
     * Runs the SQL text as given, with no parameters, and discards the update count.
     */
    public void doUpdate(String sql, Connection conn) throws SQLException {
        Statement st = null;
        try {
            st = conn.createStatement();
            st.executeUpdate(sql);
        } finally {
            DbUtils.close(st);
        }
    }

    /**
     * Turns a value into a SQL string literal by wrapping it in single quotes and doubling each
     * quote inside; for example, it's becomes 'it''s'. A null value becomes the bare word null,
     * meaning SQL NULL.
     */
    public static final String transformChar(String value) {
        if (value == null) {
            return "null";
        } else {
            StringBuffer newValue = new StringBuffer("'");
            int len = value.length();
            for (int i = 0; i < len; i++) {
                char c = value.charAt(i);
                newValue.append(c);
                if (c == '\'') {
                    newValue.append(c);
                }
            }
            newValue.append("'");
            return newValue.toString();
        }
    }

    /**
     * The SQL must take the note as its first parameter and the record id as its second.
     */
    public static void saveNotes(String sql, long id, String notes, Connection conn) throws Exception {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.clearParameters();
            ps.setString(1, notes);
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DbUtils.close(ps);
        }
    }

    private static final String REJECT_FIELDS =
            "UPDATE IMPORT_DETAIL_COL SET ACCEPT_IND = 'N', CONFIRM_REQUIRED = 'N' WHERE IMPORT_DETAIL_ID = ?";

    /**
     * Marks every column row of one import_detail record as not accepted and not needing
     * confirmation; parentId is that record's import_detail id.
     */
    public static void rejectAllFields(Connection conn, long parentId) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(REJECT_FIELDS);
            ps.clearParameters();
            ps.setLong(1, parentId);
            ps.executeUpdate();
        } finally {
            DbUtils.close(ps);
        }
    }
}
