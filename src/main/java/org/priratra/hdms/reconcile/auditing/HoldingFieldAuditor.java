/*
 * Writes and reads the audit history of one holding-area column, identified by its import detail
 * column id. Saving takes a new id from a sequence and inserts a row whose old value is an empty
 * CLOB placeholder. It then selects that row for update and writes the value's save string into
 * the CLOB. Reading returns every entry for the column newest first, or null when there are none.
 */
package org.priratra.hdms.reconcile.auditing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.reconcile.Field;
import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.SqlUtil;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;

/**
 * Functionality -- 
 *                 Save auditing data in the holding table
 *                 Fetch auditing data from the holding table
 */ 	
public class HoldingFieldAuditor {
	
	private long _import_detail_col_id;
	private Field _field;	
	/**
	 * The insert lists no columns, so the table's column order must be id, import detail column
	 * id, old value, date and user, as the placeholders assume.
	 */
	static final String INSERT_AUDIT_DATA_SQL = 
			"INSERT INTO hold_col_audit " +
			"VALUES(?, ? ,  empty_clob(), sysdate, ?)";  // audit id, import detail col id, (clob place holder), date, user name
	static final String GET_AUDIT_DATA_SQL = 
			"SELECT * FROM hold_col_audit " +
			"WHERE import_detail_col_id = ? " +
			"ORDER BY mod_date DESC"; 		
	
//	----------------------------------------
	public HoldingFieldAuditor(long importDetailFieldId, Field field){
		this._import_detail_col_id = importDetailFieldId;
		this._field = field;
	}
//	----------------------------------------
	/**
	 * Saves the previous value of the field
	 */
	public void saveFieldAuditing(AuditingValue av, Connection con) throws Exception {
		PreparedStatement pstmt = null;		// The save statement;
		try {
			pstmt = con.prepareStatement(INSERT_AUDIT_DATA_SQL);
			pstmt.clearParameters();
			// The id is fetched before the insert so the same value can locate the row again in
			// the CLOB select below.
			long seq = this.getNextSeq(con);
			pstmt.setLong(1, seq);
			pstmt.setLong(2, this._import_detail_col_id);
			pstmt.setString(3, UserNames.getCurrentUserName());
			pstmt.executeUpdate();
			String clobSql = "SELECT old_value FROM hold_col_audit " +
			         "WHERE  hold_col_audit_id = " + seq + " FOR UPDATE";	
			Debug.println("sql is " + clobSql);
			ClobUtil.saveClob(clobSql, av.getSaveString(), con);
		}finally { 
			// The connection belongs to the caller and is not released here; only the statement is
			// closed.
			DbUtils.close(pstmt);
		}
	}
//------------------------------------------------------------------
	private AuditingInfo createInfo(ResultSet rs) throws Exception  {
    AuditingInfo info = new AuditingInfo();
    info.mod_date = SqlUtil.getDateEmpty(rs, "mod_date");
    info.mod_user = rs.getString("mod_user");
    info.old_value = ClobUtil.getStringResult(rs, "old_value");
    // Holding entries carry an empty comment; only date, user and old value are read from the row.
    info.comments = "";
    return info;
  }
  //-----------------------------------------------
	/**
	 * Returns all auditing data for a specific data element (and therefore - specific field)
	 */
  public AuditingInfo[] getAuditingInfo() throws Exception {
    PreparedStatement pstmt = null;	// to fetch all the auditing data 
    ResultSet rs = null;
    Connection con = null;
		try {
			con = DbUtils.getConnectionInstance();
			try {
        // The cursor is scrollable so last() and getRow() can size the array before any entry is
        // read.
        pstmt = con.prepareStatement(GET_AUDIT_DATA_SQL, 
                              ResultSet.TYPE_SCROLL_INSENSITIVE, 
                              ResultSet.CONCUR_READ_ONLY);
			} catch (SQLException se) {
        pstmt = con.prepareStatement(GET_AUDIT_DATA_SQL, 
                          ResultSet.TYPE_SCROLL_INSENSITIVE, 
                          ResultSet.CONCUR_READ_ONLY);
			}
			pstmt.clearParameters();
			pstmt.setLong(1, this._import_detail_col_id);
			rs = pstmt.executeQuery();
	    rs.last();
	    int rows = rs.getRow();
	    if (rows > 0) {
	      AuditingInfo[] infos = new AuditingInfo[rows];
	      for (int i = 0; i < infos.length; i++) {
	        rs.absolute(i + 1);
	        infos[i] = createInfo(rs);
	      }
	      return infos;
	    } else {
	      return null;
	    }
		}finally {
			// The statement, result set and the connection this method obtained are released
			// before returning, including when an entry fails to convert.
			DbUtils.close(pstmt, rs);
			DbUtils.releaseConnectionInstance(con);
		}
		
  }
  //------------------------------------------------------------
	private long getNextSeq(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("Select HOLD_COL_AUDIT_SEQ.NEXTVAL from DUAL");
			// A sequence query returns one row; no row is reported as an SQLException.
			if (rs.next()) return rs.getLong(1);
			else throw new SQLException("Error in getting seq from HOLD_COL_AUDIT_SEQ");
		}finally {
			DbUtils.close(stmt, rs);
		}
	}

  //---------------------------------------------------------------------------------
 }
