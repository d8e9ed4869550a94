package org.priratra.hdms.reconcile.auditing;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class gets the record auditing information about a target field.
 */
public class TargetFieldAuditor extends AbstractFieldAuditor {

  /**
   * The Constructor for the auditing class.
   * @param connection The connection to use.
   * @param tableName The field's table name.
   * @param fieldName The field's column name.
   */
  public TargetFieldAuditor (Connection connection,
                               String tableName,
                               String fieldName) {
     super(connection, tableName, fieldName );
  }

  /**
   * Get the ordered (desc) value history.
   * @param recId The record to get the history for.
   * @return A collection of AuditingInfo objects in order by date descending.
   * @throws SQLException
   */
 public AuditingInfo [] getAuditingInfo(long recId)
     throws SQLException {
      // The inherited getAuditingInfo() takes no record id, so _sql is rebuilt for this record
      // before the query runs.
      createSQL(recId);
      return super.getAuditingInfo();
  }

  /**
   * Create the SQL to retrieve the auditing information.
   * @param recId The record ID to retrieve the audit info for.
   */
  protected void createSQL(long recId){
     StringBuffer buf = new StringBuffer();
     buf.append("Select audit_date, user_name, old_value, comments from ");
     buf.append("audit_log a,  audit_log_column b ");
     buf.append("where a.audit_log_id = b.audit_log_id ");
     // recId is a long and concatenates as digits only.
     buf.append("and primary_key_id = " + recId );
     // Rows are matched on table_name as well as primary_key_id, because one audit_log can hold
     // rows of many tables that share key values.
     buf.append(" and table_name = '" + quoteLiteral(_tableName) + "'");
     buf.append("and column_name = '" + quoteLiteral(_fieldName) + "' ");
     buf.append("order by audit_date desc");
     _sql = buf.toString();

  }

  /**
   * Double the single quotes of a value placed inside an SQL string literal.
   * @param value The literal's value.
   * @return The value with its single quotes doubled.
   */
  private static String quoteLiteral(String value) {
     // For example, O'Brien becomes O''Brien. A null name stays null and is appended as 'null'.
     return value == null ? null : value.replace("'", "''");
  }
}
