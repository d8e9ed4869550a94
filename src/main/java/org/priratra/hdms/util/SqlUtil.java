package org.priratra.hdms.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.logging.Level;

import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * Utilities used to manipulate clauses of SELECT SQL queries
 */
public class SqlUtil extends DbUtils {
    /**
     * Add a WHERE to the SQL condition clause if one is not already present
     */
    public static String addWhere(String cond) {
	// WHERE counts only at the start after trimming, in any case. A WHERE later in cond is not
	// detected.
	if (hasWhere(cond)) {
	    return cond;
	} else {
	    return " WHERE " + cond;
	}
    }

    /**
     * Delete the WHERE from an SQL query if necessary
     */
    public static String deleteWhere(String cond) {
	if (!hasWhere(cond)) {
	    return cond;
	} else {
	    // Drops the 5 letters of WHERE after trimming, so " where a=1" gives " a=1".
	    return cond.trim().substring(5);
	}
    }

    /** Determine if the sql clause contains a WHERE operator */
    private static boolean hasWhere(String cond) {
	// cond must not be null.
	return cond.toUpperCase().trim().indexOf("WHERE") == 0;
    }

    public static void validateSQL(String queryBase, 
                                   String cond) throws Exception {
        Connection con = null;
	Statement stmt = null;
        // AND 1=0 makes the query return no rows, so only parsing and name resolution are
        // exercised. For example, "SELECT * FROM T" with "X=1" gives "SELECT * FROM T  WHERE X=1
        // AND 1=0". Errors reach the caller.
        String sqlToCheck = queryBase + " " + addWhere(cond) + " AND 1=0";
	try {
            con = getConnectionInstance();
	    stmt = con.createStatement();
	    stmt.setMaxRows(1);//to avoid the scan of whole table 
	    stmt.executeQuery((String)sqlToCheck);
	} finally {
            try {
                if (stmt != null) {
                    close(stmt);
                }
            } catch (Exception e) {
                LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, e.getMessage() +
                    " ERROR validating SQL:: " + sqlToCheck, e);
            }
        }
    }
    /**
     * Returns a "standard" date string of empty string if null
     * @param   rs  ResultSet Object
     * @param   columnName  a column name
     */
    public static String getDateEmpty(ResultSet rs, String columnName)
        throws SQLException {
        Timestamp d = rs.getTimestamp(columnName);
        return getTimestamp(d);
    }
        
    /**
     * Returns a "standard" date string of empty string if null
     * @param   rs  ResultSet Object
     * @param   columnIndex  a column index
     */
    public static String getDateEmpty(ResultSet rs, int columnIndex)
        throws SQLException {
        Timestamp d = rs.getTimestamp(columnIndex);
        return getTimestamp(d);
    }

    private static String getTimestamp(java.sql.Timestamp d) {
        if (d == null) {
            return "";
        } else {
            // Keeps "yyyy-mm-dd hh:mm:ss" and drops the fractional seconds that Timestamp.toString
            // appends.
            return d.toString().substring(0, 19);
        }
    }

}
