/*
 * Reads audit rows for one table field through a shared connection and turns each row into an
 * AuditingInfo. Subclasses supply the query in _sql; getAuditingInfo runs it on a scrollable
 * cursor, counts the rows, then builds one entry per row from the columns audit_date, user_name,
 * old_value and comments.
 */
package org.priratra.hdms.reconcile.auditing;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.util.LogUtil;

public abstract class AbstractFieldAuditor {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
  protected Connection _con;
  protected String _tableName;
  protected String _fieldName;
  /**
   * _sql is never assigned in this class, so it must hold a query returning those four columns
   * before getAuditingInfo is called.
   */
  protected String _sql;
  /**
   * Constructor for AbstractFieldAuditor.
   */
  protected AbstractFieldAuditor(Connection con, 
                                String tableName, 
                                String fieldName) 
  {
    _con = con;
    _fieldName = fieldName;
    _tableName = tableName;
  }
  //-----------------------------------------------
  protected AuditingInfo[] getAuditingInfo() throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      // A scroll-insensitive cursor lets last() and getRow() count the rows up front, so the array
      // can be sized exactly.
      stmt = _con.createStatement(
                              ResultSet.TYPE_SCROLL_INSENSITIVE, 
                              ResultSet.CONCUR_READ_ONLY);
      rs = stmt.executeQuery(_sql);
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
        // No rows gives null rather than an empty array, so callers must test for null.
        return null;
      }
    } catch (SQLException se) {
      _log.log(Level.INFO, se.getMessage() + 
            " thrown from AbstractFieldAuditor.getAuditingInfo()",
            se);
      throw se;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception ignore) {}
    }
 
  }
  
  //---------------------------------------------------
  private AuditingInfo createInfo(ResultSet rs) throws SQLException {
    AuditingInfo info = new AuditingInfo();
    info.mod_date = rs.getString("audit_date");
    info.mod_user = rs.getString("user_name");
    info.old_value = rs.getString("old_value");
    info.comments = rs.getString("comments");
    return info;
  }

}
