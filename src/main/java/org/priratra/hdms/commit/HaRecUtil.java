/*
 * Records the outcome of committing imported rows by updating IMPORT_DETAIL and
 * IMPORT_UNMATCHED_TARGET status columns, and deletes target rows together with every row that
 * refers to them. Deletion walks the child tables reported by the shared DbSchemaCache and
 * recurses through deleteRecord and deleteChildRecord, removing descendants before their parent.
 * Reject handling marks one import row and then, for ordinary records, all rows beneath it in the
 * import_detail parent tree. Every method works on the caller's Connection and never commits, so
 * all changes made in one pass succeed or roll back together under the caller's transaction.
 */
package org.priratra.hdms.commit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 *
 * Provides util functions uesed by commiting records
 *
 **/
public class HaRecUtil {
    /**
     * Used only by deleteRecord, to log a failed DELETE before rethrowing it.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Parameters, in order: commit note, matched target id, import detail id.
     */
    private static final String SET_COMMIT_SUCCESS_SQL =
        "UPDATE IMPORT_DETAIL SET COMMIT_NOTE = ?, IMPORT_STATUS = 'COMMITTED' , rec_status = 'COMMIT_DONE' , "
        + "MATCHED_ID = ? WHERE import_detail_id = ?";
    /**
     * Holds no WHERE clause so that both the single-row and the whole-subtree updates can append
     * their own.
     */
    private static final String SET_REJECT_FINAL_FIRST_SQL =
        "UPDATE IMPORT_DETAIL SET COMMIT_NOTE = 'Reject committed', IMPORT_STATUS = 'COMMITTED' , rec_status = 'COMMIT_DONE'";

    private static final String SET_REJECT_FINAL_SQL =
        SET_REJECT_FINAL_FIRST_SQL + " WHERE import_detail_id = ?";

    private static final String UPDATE_UNMATCHED_TARGET_STATUS_SQL =
        "UPDATE IMPORT_UNMATCHED_TARGET SET DELETE_STATUS = ? "
        + "WHERE IMPORT_UNMATCHED_TARGET_ID = ?";

    /**
     * Selects every unmatched target recorded under one parent import detail row.
     */
    private static final String GET_UNMATCHED_TARGET =
        "SELECT * FROM IMPORT_UNMATCHED_TARGET WHERE PARENT_IMPORT_DETAIL_ID = ?";

    /**
     * Schema metadata shared by all methods, giving each table's primary key, child tables and
     * foreign keys.
     */
    private static DbSchemaCache cache = DbSchemaCache.getInstance();

    /**
     * delete a record, after deleting the records of its child tables
     */
    static void deleteRecord(String qualifiedTabName, long pkId, Connection conn)
        throws SQLException
    {
        // The name must be one the cache knows, since its TableInfo is used without a null check.
        TableInfo tabInfo = cache.getTableInfo(qualifiedTabName);

        TableInfo[] childTabInfoArr = tabInfo.getChildTables();

        // Children are deleted first so that no row still refers to this one when its own DELETE
        // runs. Each child table recurses further down, so the removal goes depth-first through
        // the whole reference tree.
        for(int i = 0; i < childTabInfoArr.length; i++) {
            deleteChildRecord(qualifiedTabName, pkId, conn, childTabInfoArr[i]);
        }

        StringBuffer whereSql = new StringBuffer(
            "DELETE FROM " + qualifiedTabName + " WHERE ");

        whereSql.append(tabInfo.getPrimaryKeyColumnName()
			+ " = ?");

        String preparedSql = whereSql.toString();

        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(preparedSql);

            pstmt.setLong(1, pkId);

            pstmt.executeUpdate();
        }
        catch (SQLException ex) {
            _log.log(Level.SEVERE,
                     ex.getMessage() + " exception rethrown; Error sql is "
                     + preparedSql, ex);
            throw ex;
        }
        finally {
            DbUtils.close(pstmt);
        }
    }

    /**
     * Deletes every row of one child table that refers to the given parent row, running the full
     * cascade for each of them through deleteRecord.
     */
    private static void deleteChildRecord(String tabName, long pkId,
                                          Connection conn, TableInfo childTabInfo)
        throws SQLException
    {

        StringBuffer sqlBuf = new StringBuffer("SELECT ");

        sqlBuf.append(childTabInfo.getPrimaryKeyColumnName());

        sqlBuf.append(" FROM " + childTabInfo.getName());

        sqlBuf.append(" WHERE ");

        // Only non-domain foreign keys are followed, so rows that refer to the parent only through
        // domain keys are not selected here.
        ForeignKeyInfo[] fkInfoArr = childTabInfo.getNonDomainForeignKeys();

        boolean firstCommand = true;

        // A child table can refer to the parent through more than one column, so every matching
        // column is joined with OR. With columns A and B and pkId 7, the clause becomes "A = 7 OR
        // B = 7".
        for(int i = 0; i < fkInfoArr.length; i++) {
            // The referenced table name must equal the parent name exactly, so a name given in
            // another form matches nothing and no child rows are removed.
            if(fkInfoArr[i].getRefTabName().equals(tabName)) {
                if(firstCommand) {
                    firstCommand = false;
                }
                else {
                    sqlBuf.append(" OR ");
                }

                sqlBuf.append(fkInfoArr[i].getColName() + " = " + pkId);
            }
        }

        // If no column links to the parent, the WHERE clause would be empty, so the query is not
        // run at all.
        if(firstCommand) {  // no foreign key link found
            return;
        }

        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlBuf.toString());

            // Each selected child key is deleted recursively, which first clears that child's own
            // dependents.
            while(rs.next()) {
                deleteRecord(childTabInfo.getName(), rs.getLong(1), conn);
            }
        }
        finally {
            DbUtils.close(stmt, rs);
        }
    }

    /**
     * For each unmatched target under the parent import row pkValue, deletes the target row and
     * its dependents when DELETE_IND is Y (any case), and marks the target COMMITTED whether or
     * not it was deleted.
     */
    static void deleteUnmatchedChildren(long pkValue, Connection conn)
        throws Exception
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(GET_UNMATCHED_TARGET);
            pstmt.clearParameters();

            pstmt.setLong(1, pkValue);
            rs = pstmt.executeQuery();

            while(rs.next()) {
                if("Y".equalsIgnoreCase(rs.getString("DELETE_IND"))) {
                    deleteRecord(rs.getString("TABLE_NAME"),
                                 rs.getLong("PK_ID"),
                                 conn);
                }

                setUnmatchedStatus(rs.getLong("IMPORT_UNMATCHED_TARGET_ID"),
                                   conn,
                                   "COMMITTED");
            }
        }
        catch(SQLException ex) {
            StringBuffer errMsg = new StringBuffer("SQLException happened when");
            errMsg.append(" deleting unmatched target for ");
            errMsg.append("IMPORT_UNMATCHED_TARGET_ID of " + pkValue);
            errMsg.append(" Sql error is: ");
            errMsg.append(ex.getMessage());

            throw new Exception(errMsg.toString());
        }
        finally {
            DbUtils.close(pstmt, rs);
        }
    }

    /**
     * Sets DELETE_STATUS of one unmatched target; a key that matches no row updates nothing and
     * raises no error.
     */
    private static void setUnmatchedStatus(long pkValue,
                                           Connection conn, String status)
        throws Exception
    {
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(UPDATE_UNMATCHED_TARGET_STATUS_SQL);
            pstmt.clearParameters();

            pstmt.setString(1, status);
            pstmt.setLong(2, pkValue);

            pstmt.executeUpdate();
        }
        catch(SQLException ex) {
            StringBuffer errMsg = new StringBuffer("SQLException happened when");
            errMsg.append(" set the status to ");
            errMsg.append("\"" + status + "\" for ");
            errMsg.append("unmatched target with ");
            errMsg.append("IMPORT_UNMATCHED_TARGET_ID of " + pkValue);
            errMsg.append(" Sql error is: ");
            errMsg.append(ex.getMessage());

            throw new Exception(errMsg.toString());
        }
        finally {
            DbUtils.close(pstmt);
        }
    }



    /**
     * Marks the row committed with no commit note.
     */
    static boolean setCommittedStatus(long importDetailId, long matchedId,
                                      Connection conn)
        throws Exception
    {
        return setCommittedStatus(importDetailId, matchedId, conn, null);
    }

    /**
     * Same as setCommittedStatus, with a note naming the deleted id, for example "Delete
     * performed: ID=42".
     */
    static boolean setCommittedDeleteStatus(long importDetailId,
                                            long matchedId,
                                            Connection conn)
        throws Exception
    {
        return setCommittedStatus(importDetailId, matchedId, conn,
                                  "Delete performed: ID=" + matchedId);
    }

    /**
     * Returns true on every path that completes; every failure is thrown as an Exception instead
     * of being reported through the result.
     */
    static boolean setCommittedStatus(long importDetailId, long matchedId,
                                      Connection conn, String commitNote)
        throws Exception
    {
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(SET_COMMIT_SUCCESS_SQL);
            pstmt.clearParameters();

            pstmt.setString(1, commitNote);
            pstmt.setLong(2, matchedId);
            pstmt.setLong(3, importDetailId);

            pstmt.executeUpdate();
        }
        catch(SQLException ex) {
            StringBuffer errMsg = new StringBuffer("SQLException happened when");
            errMsg.append(" set the status to ");
            errMsg.append("\"COMMITTED\" for ");
            errMsg.append("record with ");
            errMsg.append(" importDetailId of " + importDetailId);

            errMsg.append(" Sql error is: ");
            errMsg.append(ex.getMessage());

            throw new Exception(errMsg.toString());
        }
        finally {
            DbUtils.close(pstmt);
        }

        return true;
    }

    /**
     * rec must not be null, because its flags decide whether the rows below are also closed.
     */
    static void setRejectFinal(long importDetailId, Connection conn,
                               HaRecord rec)
        throws Exception
    {
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(SET_REJECT_FINAL_SQL);
            pstmt.clearParameters();

            pstmt.setLong(1, importDetailId);

            pstmt.executeUpdate();

            // Domain, supporting and deleted records only have their own row marked; for any other
            // record every row below it in the import tree is marked as well.
            if(!rec.isDomainRec() && !rec.isSupportingRec() && !rec.isDeletedRec()) {
                setChildrenRejectFinal(importDetailId, conn);
            }
        }
        catch(SQLException ex) {
            StringBuffer errMsg = new StringBuffer("SQLExceptin happened when");
            errMsg.append(" set the status to ");
            errMsg.append("\"COMMITTED\" for ");
            errMsg.append("record with ");
            errMsg.append(" importDetailId of " + importDetailId);

            errMsg.append(" Sql error is: ");
            errMsg.append(ex.getMessage());

            throw new Exception(errMsg.toString());
        }
        finally {
            DbUtils.close(pstmt);
        }
    }

    /**
     * Marks every row below parentId, direct children and their descendants alike, as a committed
     * reject; the parent row itself is not selected.
     */
    static void setChildrenRejectFinal(long parentId, Connection conn)
        throws Exception
    {
        PreparedStatement pstmt = null;

        try {
            StringBuffer sql = new StringBuffer(SET_REJECT_FINAL_FIRST_SQL);

            // Oracle hierarchical query: START WITH picks the direct children of parentId, and
            // CONNECT BY PRIOR follows each row's import_detail_id into the rows whose parent it
            // is, down to any depth.
            sql.append(" WHERE import_detail_id IN");
            sql.append("(SELECT import_detail_id FROM import_detail ");
            sql.append(" START WITH import_detail_parent_id = ? ");
            sql.append(" CONNECT BY PRIOR ");
            sql.append("import_detail_id = import_detail_parent_id)");


            pstmt = conn.prepareStatement(sql.toString());
            pstmt.clearParameters();

            pstmt.setLong(1, parentId);
            pstmt.executeUpdate();
        }
        finally {
            DbUtils.close(pstmt);
        }
    }

    /**
     * Holds the same subtree clause that setChildrenRejectFinal builds, with one parameter for the
     * parent import detail id.
     */
    static final String ALL_CHILDREN_WHERE =
        " WHERE import_detail_id IN" +
        "(SELECT import_detail_id FROM import_detail " +
        " START WITH import_detail_parent_id = ? " +
        " CONNECT BY PRIOR " +
        "import_detail_id = import_detail_parent_id)";


    /**
     * Prints the child SELECT that deleteChildRecord would build for each child table of
     * SCIENTIFIC_NAME, using ? placeholders instead of a key value, and runs nothing against the
     * database.
     */
    public static void main(String[] args) {
       TableInfo tabInfo = cache.getTableInfo("SCIENTIFIC_NAME");

       TableInfo[] tabInfoArr = tabInfo.getChildTables();

       for(int i = 0; i < tabInfoArr.length; i++) {
           StringBuffer sqlBuf = new StringBuffer("SELECT ");

           sqlBuf.append(tabInfoArr[i].getPrimaryKeyColumnName());

           sqlBuf.append(" FROM " + tabInfoArr[i].getName());

           sqlBuf.append(" WHERE ");

           ForeignKeyInfo[] fkInfoArr = tabInfoArr[i].getNonDomainForeignKeys();

           boolean firstCommand = true;

           for(int j = 0; j < fkInfoArr.length; j++) {
               if(fkInfoArr[j].getRefTabName().equals("SCIENTIFIC_NAME")) {
                   if(firstCommand) {
                       firstCommand = false;
                   }
                   else {
                       sqlBuf.append(" OR ");
                   }

                   // When no column matches, nothing is appended, so the printed query ends in a
                   // bare WHERE.
                   sqlBuf.append(fkInfoArr[j].getColName() + " = ? ");
               }
           }

           Debug.println(sqlBuf.toString());
       }
    }
}
