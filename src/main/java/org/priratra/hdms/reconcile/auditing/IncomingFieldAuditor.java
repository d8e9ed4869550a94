package org.priratra.hdms.reconcile.auditing;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class gets the record auditing information about an incoming field.
 */
public class IncomingFieldAuditor extends AbstractFieldAuditor {

  /**
   * The Constructor for the auditing class.
   * @param connection The connection to use.
   * @param tableName The field's table name.
   * @param fieldName The field's column name.
   */
  public IncomingFieldAuditor (Connection connection,
                               String tableName,
                               String fieldName) {
     super(connection, tableName, fieldName );
  }

  /**
   * Get the ordered (desc) auditing information.
   * @param recId The record to get the history for.
   * @return A collection of AuditingInfo objects in order by date descending.
   * @throws SQLException
   */
 public AuditingInfo [] getAuditingInfo(long recId)
     throws SQLException {
      // The inherited getAuditingInfo() takes no record id, so _sql must be rebuilt for this
      // record first. Without this step, _sql would still hold the previous call's statement, or
      // none.
      createSQL(recId);
      return super.getAuditingInfo();
  }

  /**
   * Create the SQL to retrieve the auditing information.
   * @param recId The record ID to retrieve the audit info for.
   */
  protected void createSQL(long recId){
     StringBuffer buf = new StringBuffer();
     buf.append("SELECT audit_date, user_name, old_value, comments FROM ");
     buf.append("imported_audit a,  imported_col_audit b ");
     buf.append("WHERE a.imported_audit_id = b.imported_audit_id ");
     // recId is a long, so it concatenates as digits only. The column name goes inside a quoted
     // literal, so its quotes are doubled.
     buf.append("AND import_detail_id = " + recId);
     buf.append(" AND column_name = '" + quoteLiteral(_fieldName) + "' ");
     buf.append("ORDER BY audit_date DESC");
     _sql = buf.toString();

  }

  /**
   * Double the single quotes of a value placed inside an SQL string literal.
   * @param value The literal's value.
   * @return The value with its single quotes doubled.
   */
  private static String quoteLiteral(String value) {
     // For example, O'Brien becomes O''Brien. A null name stays null and ends up in the query as
     // 'null'.
     return value == null ? null : value.replace("'", "''");
  }
}
