package org.priratra.hdms.holdingarea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.NoSuchTableException;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * Represents an existing record in some target table.  Class also provides
 * convenience methods to navigate to related parent and child records.
 * <p>
 *
 */
public class TargetRecord extends AbstractRecord {

  private String _pkColName;
  private boolean _deleted = false;

  /**
   * Creates an instance for the supplied table and ID.  All the data values
   * from the underlying table row will be stored in the instance and will be
   * immediately available.
   * @param dbsc A DbSchemaCache for the table.
   * @param table The name of the table that the record belongs to.
   * @param pk The primary key identifying the record uniquely.
   */
  TargetRecord(DbSchemaCache dbsc, String table, long pk) {
    super(dbsc);
    init(table);
    _id = pk;
    load();
  }

  /**
   * Creates an instance for the supplied table, getting the primary key value
   * from the supplied ResultSet.
   */
  TargetRecord(DbSchemaCache dbsc, String table, ResultSet rs) {
    super(dbsc);
    init(table);
    try {
      _id = rs.getLong(_pkColName);
      load(rs);
    }
    catch (SQLException e) {
      throw new RuntimeException("Unable to load target record from supplied "
        + "ResultSet\nThe system reported the following error:\n" + e, e);
    }
  }

  /**
   * Initialises the instance.
   */
  private void init(String table) {
    _tableName = table;
    _ti = _dbsc.getTableInfo(_tableName);
    _pkColName = _ti.getPrimaryKeyColumnName();
  }

  /**
   * Loads the data for the primary key identified record.
   */
  void load() {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      String sql = "SELECT * FROM " + _tableName + " WHERE " + _pkColName
       + " = ?";
      pStmt = getPreparedStatement(sql);
      pStmt.setLong(1, _id);
      rs = pStmt.executeQuery();
      if (!rs.next()) {
        // If no active record, check if there's a soft deleted record
        DbUtils.close(rs);
        DbUtils.close(pStmt);
        sql = "SELECT * FROM " + _tableName + "_UVW " + _tableName
         + " WHERE del_ind = 'Y' AND " + _pkColName + " = ?";
        pStmt = getPreparedStatement(sql);
        pStmt.setLong(1, _id);
        rs = pStmt.executeQuery();
        if (!rs.next()) {
          throw new IllegalArgumentException("No target record found in table "
           + _tableName + " with id " + _id);
        }
        _deleted = true;
      }
      load(rs);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("An unexpected error occurred while trying "
        + "to load a target record.  Table: " + _tableName + ", id: " + _id,
          e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(pStmt);
    }
  }

  /**
   * Loads the data for the supplied ResultSet.
   */
  void load(ResultSet rs) throws SQLException {
    _dataMap = new HashMap();
    _retrievedMillis = System.currentTimeMillis();
    ColInfo[] cols = _ti.getColumns();
    Object data = null;
    String colValue = null;
    for (int i=0; i<cols.length; ++i) {
      ColInfo colInfo = cols[i];
      switch (colInfo.getType()) {
        case Types.CHAR:
        case Types.VARCHAR:
          colValue = rs.getString(i+1);
          data = colValue;
          break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
          long longVal = rs.getLong(i+1);
          data = (rs.wasNull()) ? null : new Long(longVal);
          break;
        case Types.TIMESTAMP:
          Timestamp ts = rs.getTimestamp(i+1);
          data = null;
          if (ts != null) {
            data = new Date(ts.getTime());
          }
          break;
        case Types.DATE:
          data = rs.getDate(i+1);
          break;
        default:
          data = rs.getObject(i+1);
          break;
      }
      String name = colInfo.getName();
      TargetField field = new TargetField(this, colInfo, data);
      _dataMap.put(name, field);
    }
  }

  /**
   * Returns a string representation of the instance, suitable for
   * displaying in a dialog box or writing to a log file.
   */
  public String toString() {
    return "Target record " + _id + " in " + _tableName + ":\n"
     + _dataMap;
  }

  /**
   * Given the name of the column that represents the foreign key to
   * the parent record, returns the parent record.
   */
  public AbstractRecord getParentRecord(String colName) {
    return getField(colName).getParentRecord();
  }

  /**
   * Determines which foreign keys of the supplied table refer to this
   * record's table, and returns the records in that table which are
   * child records of this record via those keys.  Returns null if the
   * supplied table does not exist.
   *
   * @param childTableName The name of the child table to be queried.
   */
  public TargetRecord[] getLogicalChildRecords(String childTableName) {
    TargetRecord[] child_recs = null;
    TableInfo child_ti = null;
    try {
      child_ti = _dbsc.getTableInfo(childTableName);
    }
    catch (NoSuchTableException e) {
      // The supplied childTableName isn't a known table, so just return null
      return child_recs;
    }
    ForeignKeyInfo[] fks = child_ti.getForeignKeys();
    List columns = new ArrayList();
    for (int i = 0; i < fks.length; i++) {
      if (fks[i].getRefTabName().equals(_tableName)) {
        columns.add(fks[i]);
      }
    }
    List recordList = new ArrayList();
    for (int i = 0; i < columns.size(); i++) {
      recordList.addAll(getChildRecordList(childTableName,
          ((ForeignKeyInfo) columns.get(i)).getColName()));
    }
    child_recs = new TargetRecord[recordList.size()];
    recordList.toArray(child_recs);
    return child_recs;
  }

  /**
   * Queries the supplied column of the supplied table, and returns a List
   * of records that have this record as their parent.
   */
  public List getChildRecordList(String table, String column) {
    ForeignKeyInfo fk = _dbsc.getTableInfo(table).getForeignKeyInfo(column);
    String masterCol = fk.getRefColName();
    long masterKey = getLongData(masterCol);
    String sql = "SELECT * FROM " + table + " WHERE " + column + " = ?";
    ArrayList childRecords = new ArrayList();
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    long pk = getLongData(fk.getRefColName());
    try {
      pStmt = getConnection().prepareStatement(sql);
      pStmt.setLong(1, pk);
      rs = pStmt.executeQuery();
      while (rs.next()) {
        childRecords.add(new TargetRecord(_dbsc, table, rs));
      }
      return childRecords;
    }
    catch (SQLException e) {
      throw new IllegalArgumentException("Could not retrieve child rows of "
       + _tableName + " from " + table + " related via " + column
       + ".\nThe system reported the following error: " + e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(pStmt);
    }
  }

  /**
   * Returns a list of all field names for this record.
   */
  public List getFieldList() {
    return Arrays.asList(_ti.getColumnNames());
  }

  /**
   * Determines and returns all imported records in the supplied project that
   * are matched to this record.<p>
   *
   * @param proj The project in which to search for matching records.
   */
  private Record[] getMatchingRecords(Project proj)
   throws RecordCacheFullException {
    String sql
     = "SELECT * " +
       "FROM import_detail " +
       "WHERE import_project_id = ? " +
       "AND matched_id = ? " +
       "AND table_name = ?";
    Connection con = getConnection();
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    ArrayList recs = new ArrayList(5);
    try {
      pStmt = con.prepareStatement(sql);
      pStmt.setInt(1, proj.getID());
      pStmt.setLong(2, _id);
      pStmt.setString(3, _tableName);
      rs = pStmt.executeQuery();
      while (rs.next()) {
        recs.add(proj.getRecord(rs));
      }
    }
    catch (SQLException e) {
      Logger log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
      log.log(Level.SEVERE,
        e.getMessage() + " unexpected error getting matching records.", e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(pStmt);
    }
    Record[] records = new Record[recs.size()];
    recs.toArray(records);
    return records;
  }

  /**
   * Returns true if this target record was only found as a soft deleted row.
   */
  public boolean isDeleted() {
    return _deleted;
  }

}
