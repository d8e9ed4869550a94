/*
 * Records which existing child rows of a matched parent no import record matched. It first deletes
 * the parent's earlier entries for that child table. It then runs generated SQL that selects the
 * child table's primary keys linked to the parent's matched row and not claimed by any child
 * import_detail row. One IMPORT_UNMATCHED_TARGET row is inserted per key, flagged with the delete
 * indicator. Nothing is committed here.
 */
package org.priratra.hdms.ruleApply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;

public class UnMatchedTarget {

    public static final String DELETE_UNMATCHED_TARGET = "DELETE FROM IMPORT_UNMATCHED_TARGET WHERE TABLE_NAME = ? AND PARENT_IMPORT_DETAIL_ID = ?";
    /**
     * The row id comes from an Oracle sequence's nextval.
     */
    public static final String INSERT_UNMATCHED_CHILD_SQL =
            "INSERT INTO  IMPORT_UNMATCHED_TARGET(import_unmatched_target_id,  PARENT_IMPORT_DETAIL_ID, TABLE_NAME, PK_ID, DELETE_IND)  VALUES(IMPORT_UNMATCHED_TA_SEQ.nextval, ?, ?, ?, ?)";


    public static void setUnMatchedStatus (HaRecord parent, String childTableName, boolean deleteInd, Connection con)
    throws Exception {
        // Clearing first means a rerun replaces the earlier list instead of adding duplicates.
        clearUnmatchedTarget(parent.getId(), childTableName, con);
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(getUnmatchedIdSQL(parent, childTableName));
            while (rs.next()) {
                if (ps == null) {
                    // Prepared only when the first unmatched row appears, so no statement is
                    // created when there are none.
                    ps = con.prepareStatement(INSERT_UNMATCHED_CHILD_SQL );
                }
                ps.clearParameters();
                ps.setLong(1, parent.getId());
                ps.setString(2, childTableName);
                ps.setLong(3, rs.getLong(1));
                // The delete indicator is stored as Y or N.
                ps.setString(4, deleteInd ? "Y" : "N");
                ps.executeUpdate();
            }
        } finally {
            DbUtils.close(stmt, rs);
            DbUtils.close(ps);
        }
    }

    public static void clearUnmatchedTarget(long parentId, String tableName, Connection con) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(DELETE_UNMATCHED_TARGET);
            stmt.clearParameters();
            // Bound in placeholder order: table name first, parent id second.
            stmt.setString(1, tableName);
            stmt.setLong(2, parentId);
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds SQL such as: SELECT LINE_ID FROM LINE WHERE(ORDER_ID = 42)AND LINE_ID NOT IN(SELECT
     * MATCHED_ID FROM IMPORT_DETAIL WHERE  IMPORT_DETAIL_PARENT_ID = 7 AND TABLE_NAME = 'LINE'
     * AND MATCHED_ID IS NOT NULL).
     * Here 42 is the parent's matched id and 7 its import_detail id.
     */
    private static String getUnmatchedIdSQL(HaRecord parent, String childTableName) {
        // The child table's primary key column is both the selected column and the column tested
        // against matched ids.
        TableInfo tableDef = DbSchemaCache.getInstance().getTableInfo(childTableName);
        String idColName = tableDef.getPrimaryKeyColumnName();
        String parentTableName = parent.getName();
        StringBuffer sql = new StringBuffer("SELECT ");
        sql.append(idColName + " FROM " + childTableName + " WHERE(");
        ForeignKeyInfo[] keys = tableDef.getNonDomainForeignKeys();
        boolean firstRef = true;
        for (int i = 0; i < keys.length; i++) {
            long refId = parent.getMatchedId();
            // Only foreign keys that reference the parent's table, compared case-insensitively,
            // add conditions; several such keys are joined with OR.
            if (keys[i].getRefTabName().equalsIgnoreCase(parentTableName)) {
                // When the key references a column other than the parent's key, the value is read
                // from the parent's matched target record; for example, a key on CODE_ID uses that
                // record's CODE_ID instead of the matched id 42.
                if (!parent.getKeyName().equals(keys[i].getRefColName())) {
                    refId = ProjectProvider.getInstance().getProject(parent.getProjId()).getTargetRecord(
                    		parent.getTableName(), parent.getMatchedId()
									).getField(keys[i].getRefColName()).getLongValue();
                }
                if (firstRef) { firstRef = false; } else { sql.append(" OR "); }
                sql.append(keys[i].getColName() + " = " + refId);
            }
        }
        // Children already claimed by an import_detail row under this parent are excluded, leaving
        // only the unmatched ones.
        sql.append(")AND " + idColName + " NOT IN(SELECT MATCHED_ID FROM IMPORT_DETAIL WHERE ");
        sql.append(" IMPORT_DETAIL_PARENT_ID = " + parent.getId() + " AND TABLE_NAME = '");
        sql.append(childTableName + "' AND MATCHED_ID IS NOT NULL)");
        return sql.toString();
    }
}
