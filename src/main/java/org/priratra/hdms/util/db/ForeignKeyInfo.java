package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.priratra.util.LogUtil;

/**
 * This class represents a single constraint which has as its
 * first part a column within the class's <code>TableInfo</code>
 * object, and the second part pointing to a different table and
 * column.
 */
public class ForeignKeyInfo extends DbUtils {
	String colName;  // first part of FK
	String rTableName, // second part of FK
	rColName;
	private TableInfo _ti;
	/**
	 * Reads the data dictionary's user_cons_columns. Only the first returned row is used, so a key
	 * with several columns is recorded by a single column.
	 */
	static final String FK_SQL="SELECT column_name FROM user_cons_columns " +
	   "WHERE constraint_name = ? AND table_name = ?";

  /**
	 * The constructor acquires a ForeignKey reference from constraint
	 * to rTableName.rColName.
	 * @param ti TableInfo object - owner of the FK
	 * @param rTableName Name of the table referenced by the FK
	 * @param constraintName Name of the FK constraint
	 * @param rConstraintName Name of the constraint on the table referenced
	 */
	public ForeignKeyInfo(TableInfo ti, String rTableName,
	 String constraintName, String rConstraintName) {
		super(ti);
		_ti = ti;
		this.rTableName = rTableName;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(FK_SQL);
			pstmt.setString(1, constraintName);
			pstmt.setString(2, ti.getName());
			rs = pstmt.executeQuery();
			// If no row is found, colName stays null and no column is linked to this key.
			if (rs.next()) {
				colName = rs.getString(1);
				// Links this key to its column in the owning table.
				_ti.findColumn(colName).setForeignKeyInfo(this);
			}
			pstmt.clearParameters();
			// The same statement is reused for the referenced side: the referenced constraint on
			// the referenced table gives rColName.
			pstmt.setString(1, rConstraintName);
			pstmt.setString(2, rTableName);
			rs = pstmt.executeQuery();
			if (rs.next()) rColName = rs.getString(1);
		}
		catch (SQLException e) {
            // SQL errors are only logged. The object is still built, with colName and/or rColName
            // left null, and toString then prints "null".
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(
                Level.WARNING,
                e.getMessage() + " exception caught but not handled. "
                + "sql = " + FK_SQL, e);
		}
		finally {
			close(pstmt);
			close(rs);
			releaseConnection(conn);
		}
	}

	public String toString() {
		return colName + " refers to " + rTableName + "." + rColName;
	}

	public String getRefColName() {return rColName;}
	public String getRefTabName() {return rTableName;}
	/**
	 * The display field comes from the schema cache's entry for the referenced table.
	 */
	public String getDisplayColumnName() {
		return _dbsc.getTableInfo(rTableName).getDisplayField ();
	}
	public String getColName() {
		return colName;
	}
}
