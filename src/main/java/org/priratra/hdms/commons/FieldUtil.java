package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.db.DbUtils;

/**
 * Helper class that provides utilities such as retrieval via an additional
 * query when the field is instructed to have an extra (clob type) value.
 */
public class FieldUtil {

    private FieldUtil() {
    };

    private static final String GET_COL_CLOB_DATA = "SELECT clob_value FROM import_col_clob WHERE  "
            + "import_detail_col_id = ?";

    private static final String GET_FK_MATCHED_ID = "SELECT matched_id FROM "
            + "import_detail WHERE import_project_id = ? AND "
            + "table_name = ? AND incoming_id = ? ";

    /**
     * Gets a clob value from the database for an associated column from the
     * holding area.
     * <p>
     * 
     * @param aImportDetailId
     *            the importDetailId key
     * @param aConn
     *            connection
     * @return Returns the clob value as a String, or null if none is found
     * @throws Exception on error occurs
     */
    public static String getClobData(long aImportDetailId, Connection aConn)
            throws Exception {

        PreparedStatement pst = null;
        ResultSet colClobRs = null;
        try {
            pst = aConn.prepareStatement(GET_COL_CLOB_DATA);

            pst.clearParameters();
            pst.setLong(1, aImportDetailId);

            colClobRs = pst.executeQuery();

            // With no import_col_clob row the method returns null, so the clob field's value
            // becomes null.
            if (!colClobRs.next()) {
                return null;
            }

            // Only the first row is read. Any further clob rows for the same id are ignored.
            String result = ClobUtil.getStringResult(colClobRs, 1);
            return result;
        } finally {
            // The statement and result set are closed on every path, including the early return.
            DbUtils.close(pst, colClobRs);
        }
    }

    /**
     * Returns true if matched_id exists
     * 
     * @param aProjId
     *            the project identifier
     * @param aRefTabName
     *            the parent table name
     * @param aImportDetailId
     *            the record import_detail_id
     * @param aConn
     *            the connection
     * @return true if matched_id of FK field is a positive number else false
     * @throws Exception on error occurs 
     */
    public static boolean hasFkMatchedId(long aProjId, String aRefTabName,
            String aImportDetailId, Connection aConn) throws Exception {

        PreparedStatement pst = null;
        ResultSet colClobRs = null;
        try {
            pst = aConn.prepareStatement(GET_FK_MATCHED_ID);
            pst.clearParameters();
            pst.setLong(1, aProjId);
            pst.setString(2, aRefTabName);
            // Non-integer id text throws NumberFormatException here, before any query runs.
            pst.setLong(3, Long.parseLong(aImportDetailId));

            colClobRs = pst.executeQuery();

            if (!colClobRs.next()) {
                // A parent with no import_detail row counts as not matched.
                return false;
            }

            // A SQL NULL matched_id is read by getLong as 0, so it also counts as not matched.
            if (colClobRs.getLong("matched_id") <= 0) {
                return false;
            }

            return true;
        } finally {
            DbUtils.close(pst, colClobRs);
        }
    }
}
