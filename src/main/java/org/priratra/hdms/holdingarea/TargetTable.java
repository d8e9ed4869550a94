package org.priratra.hdms.holdingarea;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

/**
 * This class provides read only access to the data in a target table.<p>
 *
 */
public class TargetTable extends DbUtils {

  private TableInfo _ti;
  private String _name;

  public static final int DEFAULT_MAXIMUM_RECORDS = 500;

  public TargetTable(DbSchemaCache dbsc, String name) {
    super(dbsc);
    _name = name;
    _ti = dbsc.getTableInfo(name);
    String[] fields = _ti.getColumnNames();
  }

  /**
   * Returns an array of records from this table that meet the selection
   * criteria in the Sql WHERE clause defined by the supplied argument.<p>
   *
   * Note that all of the <code>getRecordsWhere()</code> methods will throw
   * a <code>RuntimeException</code> if an invalid where clause is supplied.
   *
   * @param where A string containing a valid WHERE clause, e.g. a non-empty string. For a valid string, the Sql executed by this method will be as follows:<p>
   * <pre>
   * "SELECT * FROM " + _name + " WHERE (" + where + ") AND ROWNUM <= " + DEFAULT_MAXIMUM_RECORDS
   * </pre>
   * The number of records retrieved from the database is internally limited to 500.
   */
  public TargetRecord[] getRecordsWhere(String where) {
    return getRecordsWhere(where, DEFAULT_MAXIMUM_RECORDS);
  }

  public TargetRecord getRecord(long id) {
    TargetRecord rec = new TargetRecord(_dbsc, _name, id);
    return rec;
  }

  /**
   * Tests that a supplied WHERE clause is valid.  Throws a RuntimeException
   * if the clause is invalid.
   */
  private void testWhereClause(String where) throws RuntimeException {
    String sql = "SELECT * FROM " + _name + " WHERE 1=0 AND " + where;
    Statement stmt = getStatement();
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery(sql);
    }
    catch (Exception e) {
      throw new RuntimeException("Invalid SQL WHERE clause specified for "
        + "table " + _name + ": \"" + where + "\"", e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(stmt);
    }
  }

  /**
   * Returns an array of records from this table that meet the selection
   * criteria in the Sql WHERE clause defined by the supplied argument.<p>
   *
   * @param where A string containing a valid WHERE clause, e.g. a non-empty string. For a valid string, the Sql executed by this method will be as follows:<p>
   * <pre>
   * "SELECT * FROM " + _name + " WHERE (" + where + ") AND ROWNUM <= " + rowLimit
   * </pre>
   */
  public TargetRecord[] getRecordsWhere(String where, int rowLimit) {
    testWhereClause(where);
    TargetRecord[] records = new TargetRecord[rowLimit];
    String sql = "SELECT * FROM "
      + _name + " WHERE ("
      + where + ") AND ROWNUM <= " + rowLimit;
    Statement stmt = getStatement();
    ResultSet rs = null;
    int recordCtr = 0;
    try {
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        TargetRecord rec = new TargetRecord(_dbsc, _name, rs);
        records[recordCtr++] = rec;
      }
      TargetRecord[] validRecs = new TargetRecord[recordCtr];
      System.arraycopy(records,0,validRecs,0,recordCtr);
      return validRecs;
    }
    catch (SQLException e) {
      throw new RuntimeException("Error executing SQL statement: \"" + sql + "\"", e);  
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(stmt);
    }
  }

  public TableInfo getTableInfo() {
    return _ti;
  }

}
