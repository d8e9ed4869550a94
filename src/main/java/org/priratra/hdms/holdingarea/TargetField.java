package org.priratra.hdms.holdingarea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * Represents a column in a TargetRecord.  Allows fields' metadata and data
 * values to be retrieved.<p>
 *
 */
public class TargetField extends AbstractField {

  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  private TargetRecord _rec = null;

  /**
   * SQL to retrieve the latest audit date in the audit log for this field
   * of its host record.
   */
  public static final String GET_COL_LAST_MOD_DATE_SQL
   = "SELECT MAX(audit_date) " +
     "FROM audit_log al, audit_log_column alc " +
     "WHERE al.audit_log_id = alc.audit_log_id " +
     "AND primary_key_id = ? " +
     "AND table_name = ? " +
     "AND column_name = ?";

  /**
   * Creates an instance from the specified record, ColInfo object and data
   * value.
   */
  public TargetField(TargetRecord record, ColInfo info, Object value) {
    super(record.getDbSchemaCache());
    _rec =  record;
    _value = value;
    _ci = info;
    _name = _ci.getName();
    if (_ci == null) {
      throw new IllegalArgumentException("No such column: "
       + _name + " for table: " + _rec.getTableInfo().getName());
    }
  }

  /**
   * Returns the name of the field (column).
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns a string suitable for use in SQL generation which describes this
   * field and its value, e.g. "ABC_XYZ = value", or "ABC_XYZ IS NULL" if the
   * value has no SQL representation.
   */
  public String toSQL() {
    String vString = _ci.toSQL(_value);
    if (vString != null) {
      return _name + " = " + vString;
    }
    else {
      return _name + " IS NULL";
    }
  }

  /**
   * Returns the data for this field as a long primitive.  Throws an
   * IllegalStateException if the value is null or not a Number.
   */
  public long getLongValue() {
    if (_value == null) {
      throw new IllegalStateException("Cannot convert null to long");
    }
    if (!(_value instanceof Number)) {
      throw new IllegalStateException("Cannot convert "
       + _value.getClass().getName() + "(" + _value.toString() + ") to long");
    }
    return ((Number) _value).longValue();
  }

  /**
   * Returns the value for this field as a Date, or null if there is no value.
   */
  public Date getDateValue() {
    if (_value == null) {
      return null;
    }
    return (Date) _value;
  }

  /**
   * Returns the TargetRecord that is associated with this field.
   */
  public TargetRecord getRecord() {
    return _rec;
  }

  /**
   * This method is only applicable for foreign key fields.  This field's
   * value identifies a parent entity by its primary key, i.e. there is a
   * foreign key relationship between the field's table and the parent entity.
   * <p>
   * This method retrieves the parent entity and returns a Record
   * corresponding to that entity.
   * <p>
   * If this method is called for a field that is not a foreign key field,
   * null will be returned.
   */
  public AbstractRecord getParentRecord() {
    ForeignKeyInfo fki = _ci.getForeignKeyInfo();
    if (fki == null) {
      return null;
    }
    long pk = getLongValue();
    String table = fki.getRefTabName();
    String column = fki.getRefColName();
    TableInfo ti = _dbsc.getTableInfo(table);
    if (!column.equals(ti.getPrimaryKeyColumnName())) {
      throw new UnsupportedOperationException(
       "ERROR: cannot traverse a foreign key link to a non-primary key field!"
       + "Field " + _name + " of table " + _rec.getTableInfo().getName()
       + " links to field " + column + " of table " + table);
    }
    TargetRecord tiRec = null;
    try {
      tiRec = new TargetRecord(_dbsc, table, pk);
    }
    catch (Exception e) {
     _log.log(Level.SEVERE, e.getMessage()
       + "ERROR: parent record with ID=" + pk
       + " not found in the " + table + "table!", e);
      throw new IllegalStateException("Parent record with ID=" + pk
       + " could not be loaded from the " + table + " table", e);
    }
    return tiRec;
  }

  /**
   * Returns the parent entity (if one exists) as a Record.
   */
  public AbstractRecord getParent() {
    return getParentRecord();
  }

  /**
   * Gets the date the audit log last recorded a change to this field.
   */
  public Date getLastModDate() {
    java.sql.Date value = null;
    Connection con = getConnection();
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      pStmt = con.prepareStatement(GET_COL_LAST_MOD_DATE_SQL);
      pStmt.setLong(1, _rec.getPrimaryKeyValue());
      pStmt.setString(2, _rec.getTableInfo().getName());
      pStmt.setString(3, _name);
      rs = pStmt.executeQuery();
      if (rs.next()) {
        value = rs.getDate(1);
      }
    }
    catch (SQLException e) {
      _log.log(Level.SEVERE,
       e.getMessage() + " error occurred trying to retrieve the rec_last_mod_date",
       e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(pStmt);
    }
    return value;
  }

  /**
   * Used to determine whether some object is equal to the data contained
   * in this field.  Since fields can have null values, this version
   * handles foo being equal to null.
   */
  public boolean equals(Object foo) {
    if (_value == null) {
      return foo == null;
    }
    if (foo == null) {
      return false;
    }
    return foo.equals(_value);
  }

}
