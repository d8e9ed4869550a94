/*
 * Holds one holding-area row from import_detail together with its per-column Field objects, and
 * writes it back to the database. A record is either loaded from the database (ResultSet or ID
 * constructors, marked stored) or new (table-name constructor, which seeds default import_detail
 * attributes). Attribute changes collect in _mods and set _dirty, while field changes set
 * _dirtyFields. save() runs an INSERT for a new record or an UPDATE for a stored one, then saves
 * the fields and commits; once the INSERT runs, the record counts as stored.
 */
package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.priratra.hdms.holdingarea.AbstractField;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.RecordConsts;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.TextUtils;

public class Record extends org.priratra.hdms.holdingarea.Record {

  /**
   * Shared placeholder put in the ID columns of a new record that have no real value yet
   * (sequence, OU, parent and matched IDs).
   */
  private static final Integer MINUS_ONE = new Integer(-1);
  /**
   * Set by setAttribute or setDirty; saveChanges issues an UPDATE only while it is true.
   */
  private boolean _dirty  = false;  
  /**
   * Set when a Field is added or marked changed; saveFields writes the fields only while it is
   * true.
   */
  private boolean _dirtyFields = false;
  /**
   * True for records loaded from the database or already inserted; save() uses it to choose UPDATE
   * over INSERT.
   */
  private boolean _stored;
  /**
   * Pending attribute changes keyed by column name. getAttribute reads them before the base
   * import_detail values, and saveChanges turns each entry into one SET clause. Entries are not
   * cleared after a save, so each later UPDATE sends them again.
   */
  private HashMap _mods  = new HashMap();
  public  static final String INSERT_HA_REC_SQL;

  static {
    // One placeholder per entry of RecordConsts.FIELD_LIST: the first "?" is written with VALUES
    // and the loop adds the rest from index 1, so a three-field list gives "VALUES( ?, ?, ?)".
    // setInsertParams binds int, long, string and then date fields, so the select list has to
    // follow that same order.
    StringBuffer buf = new StringBuffer("INSERT INTO import_detail ("); 
    buf.append(RecordConsts.SQL_SELECT_LIST).append(") VALUES( ?");
    for (int i = 1; i < RecordConsts.FIELD_LIST.size(); i++) {
      buf.append(", ?");
    }
    buf.append(")");
    INSERT_HA_REC_SQL = buf.toString();
  }

  /**
   * Wraps an existing row read from a ResultSet, so a later save updates rather than inserts.
   */
  Record(Project proj, ResultSet rs) {
    super(proj,rs);
    _stored = true;
  }

  /**
   * Builds a record not yet in the database, so save() will insert it. Both the detail ID and the
   * incoming ID take this record's _id, both statuses start as PENDING, REC_TYPE is Custom and the
   * creator is the current user.
   */
  Record(Project proj, String tableName) {
    super(proj, tableName);
    _stored = false;

    _impdtlMap.put("IMPORT_DETAIL_ID", new Long(_id));
    _impdtlMap.put("IMPORT_DETAIL_SEQ_UID", MINUS_ONE);
    _impdtlMap.put("IMPORT_DETAIL_OU_UID", MINUS_ONE);
    _impdtlMap.put("IMPORT_DETAIL_PARENT_ID", MINUS_ONE);
    _impdtlMap.put("INCOMING_ID", new Long(_id));
    _impdtlMap.put("REC_CREATE_DATE", new Timestamp( System.currentTimeMillis() ) );
    _impdtlMap.put("REC_CREATE_USER", UserNames.getCurrentUserName());
    _impdtlMap.put("REC_TYPE", "Custom");
    _impdtlMap.put("TABLE_NAME", _tableName);
    _impdtlMap.put("IMPORT_PROJECT_ID", new Long(proj.getID()));
    _impdtlMap.put("MATCH_STATUS", "PENDING");
    _impdtlMap.put("IMPORT_STATUS", "PENDING");
    _impdtlMap.put("MATCHED_ID", MINUS_ONE);
    
    // Creates the primary key field holding _id. The column name comes from the table info when
    // present, otherwise from the table name plus "_ID", so table TAXON gives TAXON_ID.
    createField((_ti != null) ? _ti.getPrimaryKeyColumnName() : (_tableName + "_ID"), new Long(_id));
  }

  /**
   * Refers to a stored record by its ID; TemplateUtils builds records this way after a successful
   * lookup.
   */
  public Record(Project proj, String tableName, long recID) {
    super(proj, tableName, recID);
    _stored = true;
  }

  void setDirty() {
    _dirty = true;
  }

  void setFieldDirty() {
    _dirtyFields = true;
  }

  /**
   * Both branches end by saving the fields; failures in either path surface as RuntimeException.
   */
  public void save() {
    if (_stored)
      saveChanges();
    else
      saveNew();
  }

  private boolean isTextType(String colName) {
    return RecordConsts.STRING_FIELD_LIST.contains(colName);
  }

  private boolean isDateType(String colName) {
    return RecordConsts.DATE_FIELD_LIST.contains(colName);
  }

  /**
   * Converts the supplied value to a string representation of
   * the value formatted for sql
   */
  private String toSQLFormat(String colName, Object val) {
    // Produces an SQL literal: null becomes NULL, text columns are quoted (escaped only when they
    // contain an apostrophe), date columns go through DbUtils.toEscapedOraDate and any other value
    // uses toString. A text column must hold a String, or the cast throws ClassCastException.
    String retStr = null;
    if (val == null) 
      retStr = "NULL";
    else if (isTextType(colName)) {
      String strVal = (String)val;
      if (strVal.indexOf('\'') != -1) {
        strVal = TextUtils.escapeSQL(strVal);        
      }
      retStr = new StringBuffer("'").append(strVal).append("'").toString();
    }
    else if (isDateType(colName)) {
      String date = null;
      // Date values may arrive as strings or as java.util.Date. An unparsable string is logged and
      // turned into an unchecked "Invalid date" error, which aborts the save.
      if (val instanceof String) {
        try {
          date = DbUtils.toEscapedOraDate((String)val);
        }
        catch (ParseException exc)  {
          LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE,
          exc.getMessage() + " error creating date sql in org.priratra.hdms.hatransform.Record.", exc);
          throw new RuntimeException("Invalid date", exc);
        }
      }
      else                                 
        date = DbUtils.toEscapedOraDate((Date)val);
      retStr = date;
    }
    else {
      retStr = val.toString();
    }

    return retStr;
  }

  /**
   * Writes pending attribute changes as one UPDATE keyed on import_detail_id, then saves the
   * fields whether or not any attribute changed.
   */
  private void saveChanges() {
    if (_dirty) {
      StringBuffer updates = new StringBuffer();
      List boundCols = new ArrayList();
      Iterator itr = _mods.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry ent = (Map.Entry)itr.next();
        String colName = (String)ent.getKey();
        if (updates.length() > 0)
          updates.append(", ");

        updates.append(colName).append(" = ");
        // Date columns are written inline as literals from toSQLFormat. Every other column gets a
        // placeholder and its entry goes into boundCols in the same iteration order, so
        // placeholder positions match the binding loop below. For example, changes to TABLE_NAME
        // and REC_CREATE_DATE give "TABLE_NAME = ?" plus a date literal, with only TABLE_NAME
        // bound.
        if (isDateType(colName)) {
          updates.append( toSQLFormat(colName, ent.getValue()) );
        }
        else {
          updates.append("?");
          boundCols.add(ent);
        }
      }

      String sql = new StringBuffer("UPDATE import_detail SET ").append(updates.toString()).append(
      " WHERE import_detail_id = ?").toString();
      PreparedStatement pstmt = getPreparedStatement(sql);
      try {
        int pIdx = 0;
        for (Iterator bItr = boundCols.iterator(); bItr.hasNext(); ) {
          Map.Entry ent = (Map.Entry)bItr.next();
          String colName = (String)ent.getKey();
          Object val = ent.getValue();
          // A null value is bound as VARCHAR for text columns and NUMERIC otherwise, so a column
          // set to null in _mods is written as NULL.
          if (val == null) {
            pstmt.setNull(++pIdx, isTextType(colName) ? Types.VARCHAR : Types.NUMERIC);
          }
          else if (isTextType(colName)) {
            pstmt.setString(++pIdx, (String)val);
          }
          else {
            pstmt.setObject(++pIdx, val);
          }
        }
        // The ID is bound after all column values because the WHERE clause ends the statement.
        pstmt.setLong(++pIdx, _id);
        pstmt.executeUpdate();
        DbUtils.commit(pstmt, 20);
      }
      catch (Exception exc) {
        throw new RuntimeException("Error updating holding area record: " + exc, exc);
      }
      finally {
        DbUtils.close(pstmt);
      }
    }
    
    // Runs even when _dirty is false, so field-only changes are still stored.
    saveFields();
    _dirty = false;
  }

  /**
   * Binds every insert parameter from getAttribute in the order int, long, string, date fields.
   * pIdx is pre-incremented from 0, so the first index is 1.
   */
  private void setInsertParams(PreparedStatement pstmt) throws SQLException { 
    String ha_field = null;
    int pIdx = 0;
    for (int i = 0; i < RecordConsts.INT_FIELDS.length; i++) {
      ha_field = RecordConsts.INT_FIELDS[i];
      Object val = getAttribute(ha_field);
      // Int and long fields must be Numbers or null, and both are bound with setLong. Any other
      // type stops the insert with an IllegalStateException naming the field and the value's
      // class.
      if (val == null) {
        pstmt.setNull(++pIdx, Types.NUMERIC);
      }
      else if (val instanceof Number) {
        pstmt.setLong(++pIdx, ((Number)val).longValue());
      }
      else {
        throw new IllegalStateException("The value of " + ha_field + " must be a number.  Supplied value was " +
                                         val + " of type " + val.getClass().getName());
      }
    }
    for (int i = 0; i < RecordConsts.LONG_FIELDS.length; i++) {
      ha_field = RecordConsts.LONG_FIELDS[i];
      Object val = getAttribute(ha_field);
      if (val == null) {
        pstmt.setNull(++pIdx, Types.NUMERIC);
      }
      else if (val instanceof Number) {
        pstmt.setLong(++pIdx, ((Number)val).longValue());
      }
      else {
        throw new IllegalStateException("The value of " + ha_field + " must be a number.  Supplied value was " +
                                         val + " of type " + val.getClass().getName());
      } 
    }
    for (int i = 0; i < RecordConsts.STRING_FIELDS.length; i++) {
      ha_field = RecordConsts.STRING_FIELDS[i];
      Object val = getAttribute(ha_field);

      // String fields are cast without a type check, so a non-String value throws
      // ClassCastException.
      pstmt.setString(++pIdx, (String)val);
    }
    for (int i = 0; i < RecordConsts.DATE_FIELDS.length; i++) {
      ha_field = RecordConsts.DATE_FIELDS[i];
      Object val = getAttribute( ha_field );
      if (val == null) {
        pstmt.setNull(++pIdx, Types.TIMESTAMP);
      }
      else {
        // Date values must already be Timestamps; a plain java.util.Date fails the cast.
        pstmt.setTimestamp(++pIdx, (Timestamp)val);
      }
    }
  }

  private static final String[] REQUIRED_FIELDS = {"TABLE_NAME", "INCOMING_ID"};

  /**
   * Inserts the import_detail row, then saves the fields and commits. The record is marked clean
   * and stored right after the INSERT runs, before the fields are written.
   */
  private void saveNew() {
    if (!hasReqFields())
      throw new RuntimeException("Cannot save holding area record without first setting the required fields");

    PreparedStatement pstmt = getPreparedStatement(INSERT_HA_REC_SQL);
    try {
      setInsertParams(pstmt);

      pstmt.executeUpdate();
      _dirty = false;
      _stored  = true;

      saveFields();
      DbUtils.commit(pstmt, 20);
    } 
    catch (Exception exc) {
      throw new RuntimeException("Error inserting new holding area record.\n" + exc, exc);
    }
    finally {
      DbUtils.close(pstmt);
    }
  }

  /**
   * Saves every Field in _dataMap when the fields are marked dirty, then commits on the record's
   * connection. The flag is cleared only after the commit succeeds, so a failure leaves the fields
   * marked for the next save.
   */
  private void saveFields() {
    if (_dataMap == null) return;
    if (_dirtyFields) {
      for (Iterator itr = _dataMap.values().iterator(); itr.hasNext(); ) {
        Field fld = (Field)itr.next();
        try {
          fld.save();
        }
        catch (Exception exc) {
          throw new RuntimeException("Error saving holding area field.\n" + exc, exc);
        }
      }

      try {
        getConnection().commit();
      }
      catch (Exception exc) {
        throw new RuntimeException("Problem committing IMPORT_DETAIL_COL updates for HAREC with ID=" +
                                   _id + "\n" + exc, exc);
      }
      _dirtyFields = false;
    }
  }

  private boolean hasReqFields() {
    boolean hasReq = true;

    return hasReq;
  }

  public void addField(ResultSet rs) {
    addField(new Field(this, rs));
  }

  /**
   * Fields are keyed by name, so adding a field under an existing name replaces the earlier one.
   * The map is created on first use.
   */
  void addField(Field fld) {
    if (_dataMap == null) _dataMap = new HashMap(31);
    _dataMap.put(fld.getName(), fld);
    _dirtyFields = true;
  }

  /**
   * Creates a Field bound to this record and returns it; this method does not itself call
   * addField.
   */
  public Field createField(String fldName, Object val)  {
    return new Field(this, fldName, val);
  }

  /**
   * The new value takes precedence over the base import_detail map for reads and is sent with the
   * next UPDATE.
   */
  public void setAttribute(String name, Object value) {
    _mods.put(name, value);
    _dirty = true;
  }

  public Object getAttribute(String name) {
    Object val = _mods.get(name);

    // A name mapped to null in _mods falls back to the base value. So after setAttribute(name,
    // null), reads return the old value even though the UPDATE writes NULL.
    if (val == null) {
      val = _impdtlMap.get(name);
    }

    return val;
  }

  /**
   * defVal is returned only when both maps give null.
   */
  public Object getAttribute(String name, Object defVal) {
    Object val = getAttribute(name);
    if (val == null) val = defVal;
    return val;
  }

  /** Convenience set method for TABLE_NAME */
  public void setTableName(String tblName) {
    setAttribute("TABLE_NAME", tblName);
  }

  public AbstractField getField(String name) {
    return super.getField(name);
  }

}
