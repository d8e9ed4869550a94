package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.util.db.DbUtils;

/**
 * Static helpers for IMPORT_DETAIL hierarchy and match-date updates.
 */
public class RecordUtil {
    private static final String GET_TOP_ID_SQL =
            "SELECT IMPORT_DETAIL_PARENT_ID FROM IMPORT_DETAIL WHERE import_detail_id = ?";
    static final String UPDATE_MATCH_DATE_SQL =
            "UPDATE IMPORT_DETAIL SET " + "MATCH_DATE = sysdate " + "WHERE import_detail_id = ?";

    /**
     * Returns id of the top record in the heirarchy.  IMPORT_DETAIL.IMPORT_DETAIL_PARENT_ID is followed upwards
     * until the root record id is found. If the child id is already the root, returns the child id
     *
     * @param conn    Connection object
     * @param childId long child id of the heirarchy
     */
    public static long getTopImportDetailId(long childId, Connection conn) throws SQLException {
        // Walks up one query per level. getLong returns 0 for a NULL parent, so that ends the
        // walk. For example, 30 → parent 12 → NULL returns 12. Each level's statement stays open
        // until the levels above it return.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(GET_TOP_ID_SQL);
            ps.clearParameters();
            ps.setLong(1, childId);
            rs = ps.executeQuery();

            rs.next();

            long id = rs.getLong(1);
            if (id < 1)
                return childId;
            return getTopImportDetailId(id, conn);
        } finally {
            DbUtils.close(ps, rs);
        }
    }

    /**
     * Returns id of the top record in the heirarchy.  IMPORT_DETAIL.IMPORT_DETAIL_PARENT_ID
     * is followed upwards until the root record id is found. If the child id is already the root,
     * returns the child id
     *
     * @param childId long child id of the heirarchy
     */
    public static long getTopImportDetailId(long childId) throws SQLException {
        // Uses a pooled connection that is always released. Non-SQL exceptions are rethrown as
        // SQLException carrying only their message.
        Connection conn = null;
        try {
            conn = DbUtils.getConnectionInstance();
            return getTopImportDetailId(childId, conn);

        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            DbUtils.releaseConnectionInstance(conn);
        }

    }

    /**
     * Does not commit; the update joins the caller's transaction.
     */
    public static void updateMatchDate(long recordId, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(UPDATE_MATCH_DATE_SQL);
            ps.clearParameters();
            ps.setLong(1, recordId);
            ps.executeUpdate();
        } finally {
            DbUtils.close(ps);
        }
    }


    public static void updateMatchDate(long recordId) throws SQLException {
        Connection conn = null;
        try {
            conn = DbUtils.getConnectionInstance();
            updateMatchDate(recordId, conn);
            // commit() is called only with auto-commit off, since with auto-commit on the update
            // is already committed.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } finally {
            DbUtils.releaseConnectionInstance(conn);
        }
    }
}
