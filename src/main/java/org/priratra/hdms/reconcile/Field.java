/*
 * Models one column of a holding-area import record: it tracks the incoming value, the prior value
 * and, for foreign-key columns, a link id and a resolved display text, and writes edits back to
 * the import_detail_col row. Construction sets up an auditor and an HTML view and, for foreign-key
 * columns of non-deleted records, resolves the display text at once. Edits go through
 * updateNewValue or updateFKNewValue, which keep the previous value for auditing and set the
 * data-changed flag, while setDirty marks both the field and its record. saveField then writes the
 * audit entry, builds an UPDATE whose positional parameters are gathered in _saveParams, and
 * commits; long CLOB values are also stored in import_col_clob.
 */
package org.priratra.hdms.reconcile;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.reconcile.auditing.AuditingValue;
import org.priratra.hdms.reconcile.auditing.HoldingFieldAuditor;
import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyDisplay;
import org.priratra.util.LogUtil;

public class Field extends FieldBase{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Bound to this column's id and to this field, and used by saveField to write the audit entry.
     */
    private HoldingFieldAuditor _holdingFieldAuditor;
    /**
     * Snapshot of the value before the latest edit, replaced on each updateNewValue or
     * updateFKNewValue call and handed to the auditor on save.
     */
    private AuditingValue _auditingValue;

    public static final String NULL_STR = "";
    private boolean _editable = true;
    /**
     * Set by the update methods; it decides whether a save writes an audit entry, FK link columns
     * and CLOB content.
     */
    private boolean _dataChanged = false;
    /**
     * Gate for saveField: nothing is written unless setDirty ran since the last save.
     */
    private boolean _isDirty = false;
    private int _fkStatus = 10;

    protected FieldHtmlView _htmlView;

    private String _dispVal;
    /**
     * Old value as given by setDbValue; when set, getOldValue prefers it over the base class's old
     * value.
     */
    private String _OldDispVal;

    private boolean _hasAuditing = false;

    /**
     * Positional string parameters for the UPDATE built by getSavesql, in the same order as its
     * '?' placeholders; cleared and refilled on every save.
     */
    private final List<String> _saveParams = new ArrayList<String>();

    private DbSchemaCache _dbsc = DbSchemaCache.getInstance();


    /**
     * Locks this column's CLOB row so that its content can be rewritten in place.
     */
    private static String GET_CLOB_FOR_UPDATE_SQL =
        "SELECT clob_value FROM import_col_clob WHERE import_detail_col_id = ? FOR UPDATE";
    /**
     * Creates the CLOB row with an empty CLOB when none exists yet, so that the locking select can
     * find it.
     */
    private static String INSERT_EMPTY_CLOB_COL_SQL =
        "INSERT INTO import_col_clob (" +
        "import_detail_col_id, clob_value" +
        ") VALUES (?, EMPTY_CLOB())";

    public Field(ResultSet rs,
                 ResultSet rsFK,
                 Connection con,
                 Record rec) throws Exception{
        super(rs, rsFK, con, rec);

        _holdingFieldAuditor =  new HoldingFieldAuditor(_id, this);

        _htmlView = new FieldHtmlView(this, rec);

        // The display text is resolved only for foreign-key columns; for deleted records
        // getNewValue shows the raw value, so no lookup is needed.
        if (_ci != null
            && _ci.isForeignKey()
            && !_rec.isDeletedRec()) {
          findFkMatchedStatus();
        }

    }

    /**
     * Stores the database value as the old display value that getOldValue returns.
     */
    protected void setDbValue(String dbValue) {
        _OldDispVal = dbValue;
    }


    /**
     * True only for foreign-key columns whose referenced table has a display column configured in
     * ForeignKeyDisplay; any exception is logged, shown on the record, and gives false.
     */
    public boolean hasDispValue(){
        try {
            if (_ci != null &&
                _ci.isForeignKey() &&
                ForeignKeyDisplay.getDisplayCol(_ci.getForeignKeyInfo().getRefTabName()) != null) {
              return true;
            }
            else {
              return false;
            }
        } catch (Exception e){
            _log.log(Level.SEVERE, e.getMessage() + " unexpected exception evaluating column information.", e);
            ((Record)_rec).showException(e);
            return false;
        }

    }



    /**
     * Wraps the base comparison so that a failure is logged and shown on the record and counts as
     * "not equal" instead of propagating.
     */
    public boolean isEqual() {
        try {
          return super.isEqual();
        } catch (Exception e){
            _log.log(Level.SEVERE, e.getMessage() + " unexpected exception evaluating field difference.", e);
            ((Record)_rec).showException(e);
        }

        return false;
    }

    /**
     * Gets the display value from the database for a foreign key field
     */
     protected void findFkMatchedStatus() {
       // A resolved link id takes priority: the display text then comes from the database lookup
       // function, and the holding area is not queried.
       if (_ci == null){
         return;
       }

       if (_linkId > 0) {
         _dispVal = getFKDispvalFromDB(_linkId);
         return;
       }

       // With no link and no incoming value there is nothing to resolve, so _dispVal keeps its
       // current value.
       if (_value == null || _value.equals("")){
         return;
       }

       PreparedStatement pstmt = null;
       ResultSet rs = null;
       Connection con =null;

       try {

          super.findFkMatchedStatus();

          // Default display text is the raw value, kept if the referenced table has no display
          // column.
          _dispVal = _value;
          String refTab = _ci.getForeignKeyInfo().getRefTabName();
          String refCol = ForeignKeyDisplay.getDisplayCol(refTab);

          if (refCol != null) {
            con = _dbsc.getConnection();

            //als SQL-Abfrage, ob bei den Holding Tabelle vorhanden
            String sql = "SELECT dc.DATA_VALUE, d.MATCHED_ID, d.MATCH_STATUS, d.IMPORT_STATUS " +
                      "FROM import_detail d, import_detail_col dc " +
                      "WHERE d.import_project_id = ? " +
                      "AND d.table_name = ? " +
                      " AND d.incoming_id = ? " +
                      "AND d.import_detail_id = dc.import_detail_id " +
                      "AND dc.COLUMN_NAME = ?";
            pstmt = con.prepareStatement(sql);
            pstmt.clearParameters();
            // Finds the referenced table's holding row in the same import project whose incoming
            // id equals this field's value, and reads that row's display column.
            pstmt.setLong(1, _rec.getProjId());
            pstmt.setString(2, refTab);
            pstmt.setLong(3, getLongValue());
            pstmt.setString(4, refCol);
            rs = pstmt.executeQuery();

            // A missing holding row still marks the link as checked before the error is raised, so
            // the catch below logs it and shows it on the record.
            if (!rs.next()){
              _fkLinkChecked = true;
              throw new SQLException("The related " + refTab + " holding area record is missing the " + refCol + " column");
            }
            _linkMatchedId = rs.getLong("MATCHED_ID");

            // A domain row already matched to a target record shows the target's looked-up text;
            // otherwise the holding row's own display column value is shown.
            if (_linkMatchedId > 0 && _ci.isDomain()){
              _dispVal = getFKDispvalFromDB(_linkMatchedId, con);
            }
            else {
              if (refCol != null) {
                _dispVal = rs.getString("DATA_VALUE");
              } else {
                _dispVal = _value;
              }
            }
            _fkLinkChecked = true;
          }

        } catch (SQLException ex){
          // Errors whose message mentions NON_FINAL_MATCH_STATUS after its first character are
          // ignored silently; the others are logged and shown.
          if (ex.getMessage().indexOf("NON_FINAL_MATCH_STATUS") > 0){
            return;
          }
          _log.log(Level.SEVERE, ex.getMessage() + " unexpected exception evaluating column information.", ex);
          ((Record)_rec).showException(ex);
        } finally {
          // The connection comes from the schema cache but is given back through DbUtils, in both
          // the success and the failure path.
          DbUtils.close(pstmt, rs);
          DbUtils.releaseConnectionInstance(con);
        }
    }

    /**
     * Borrows a connection only for this lookup; on failure it returns the empty NULL_STR, while
     * the two-argument form falls back to the id text.
     */
    public String getFKDispvalFromDB(long linkId){
      Connection con = null;

      try {
        con = DbUtils.getConnectionInstance();
        return getFKDispvalFromDB(linkId, con);
      } catch (Exception e) {
        _log.log(Level.SEVERE, e.getMessage() + " unexpected exception evaluating column information.", e);
        ((Record)_rec).showException(e);
        return NULL_STR;
      } finally {
        DbUtils.releaseConnectionInstance(con);
      }
    }

    public String getFKDispvalFromDB(long linkId, Connection con) {
      if (_ci == null) {
        return null;
      }
      String dispVal = null;
      String refTab = _ci.getForeignKeyInfo().getRefTabName();
      CallableStatement cstmt = null;

      // Fallback result: the id as text, e.g. link 42 gives "42" when no display column is
      // configured or the call fails.
      dispVal = "" + linkId;
      try {
        String refCol = ForeignKeyDisplay.getDisplayCol(refTab);
        if (refCol != null){
          String funcName = "";
          // Domain columns use DLOOKUP and other foreign keys FKLOOKUP; both get the referenced
          // table name and the id, written into the call text.
          if (_ci.isDomain()){
            funcName = "DLOOKUP('";
          } else {
            funcName = "FKLOOKUP('";
          }
          cstmt = con.prepareCall("{ ? = call " + funcName + refTab + "', " + linkId + ") }");
          cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
          cstmt.execute();
          dispVal = cstmt.getString(1);
        }
      }  catch (Exception e) {
         _log.log(Level.SEVERE, e.getMessage() + " unexpected exception evaluating column information.", e);
         ((Record)_rec).showException(e);
      } finally {
          DbUtils.close(cstmt);
      }
      return dispVal;
    }

    public void setFkLinkStatus(){
      findFkMatchedStatus();
    }

    public String getLinkerTableName(){
      return (_ci == null)?null : _ci.getForeignKeyInfo().getRefTabName();
    }

    public long getParentID() throws SQLException{
      return getRecord().getProject().getParentID(_ci, getLongValue());
    }

    void setNotEditable() {
        _editable =false;
    }



  public String getDomainTableName(){
    return (_ci == null)?null : _ci.getForeignKeyInfo().getRefTabName();
  }

  public String getRefTableName() {
    return  (_ci == null)?null : _ci.getForeignKeyInfo().getRefTabName();
  }

  public boolean isDomainField() {
    return (_ci != null && _ci.isDomain());
  }

  public boolean isRefField(){
    return (_ci != null && _ci.isForeignKey() && !isDomainField()) ;
  }

  public boolean hasAuditing(){
      return _hasAuditing;
  }

  /**
   * Always returns true, since it returns the value of the assignment.
   */
  public boolean setHasAuditing(){
    return _hasAuditing = true;
  }

   /**
    * True for both null and the empty string.
    */
   public boolean isDataValueNull() {
      if (_value == null || _value.equals("")){
        return true;
      }else{
        return false;
      }
   }

    /**
     * Returns true only when changed data was written, which is also the only case in which an
     * audit entry is saved; flag-only changes, such as accept or review flag, save data without
     * auditing.
     */
    public boolean saveField(Connection con) throws Exception{
        boolean dataChgeed = false;

        if (!_isDirty){
          return dataChgeed;
        }

        // The audit entry is written before the data update; a failure in either one leaves both
        // flags set, so the next save tries again.
        if (_dataChanged){
          saveFieldAuditing(con);
          dataChgeed = true;
        }

        saveFieldData(con);

        _isDirty = false;
        _dataChanged = false;

        return dataChgeed;
    }

    private void saveFieldAuditing(Connection con) throws Exception{
        _holdingFieldAuditor.saveFieldAuditing(_auditingValue, con);
        setHasAuditing();
    }

    private void saveFieldData(Connection con) throws Exception {
      PreparedStatement stmt = null;
      try{

          String sql = getSavesql(con);
          stmt = con.prepareStatement(sql);
          for (int i = 0; i < _saveParams.size(); i++) {
              stmt.setString(i + 1, _saveParams.get(i));
          }
          // Each UPDATE may run for at most ten seconds and is committed right away, one commit
          // per field.
          stmt.setQueryTimeout(10);
          stmt.executeUpdate();
          con.commit();
      } catch (SQLException e) {
          // The error is reported with the table, column and column id, then rethrown unchanged so
          // that the caller sees the failure.
          System.err.println("Error saving holding area field data for " +
                             _rec.getTableName() + "." + _name + ".  Column ID="
                             + _id + ".\n");
          e.printStackTrace(System.err);
          throw e;
      } finally {
          SqlHandyMethods.closeSqlStatement(stmt);
      }

    }

    private String getSavesql(Connection con) throws Exception{
        StringBuffer sql = new StringBuffer();
        // Must be cleared first, because parameters left from an earlier save would shift every
        // placeholder.
        _saveParams.clear();

        sql.append("UPDATE import_detail_col SET ");
        sql.append(getLabelSql());

        // Accept and review-flag columns are written only for records that support per-field
        // accept/reject.
        if (((Record)_rec).isFieldAcceptRejectable()) {
            sql.append(", ");
            sql.append(getAcceptSql());
            sql.append(", ");
            sql.append(getFlagSql());
        }

        // Foreign-key columns store link id and display text instead of data_value, and only when
        // the data changed.
        if  (isFkField()) {
            sql.append(getFKSaveSql());
        } else {
            // Values of 4000 or more characters go to the CLOB table when the column type is CLOB;
            // on other types only a warning is printed and CLOB_IND is not written.
            if ((_value != null) && (_value.length() >= 4000 )) {
                if ((_ci != null) && "CLOB".equalsIgnoreCase(_ci.getTypeName())) {
                    _clobInd = true;
                    sql.append(", CLOB_IND = 'Y' ");
                    // The CLOB row is written and committed while the SQL is still being built, so
                    // before the main UPDATE runs.
                    saveClob(con);
                } else {
                    System.err.println(
                            "WARNING: the specified value is too long to save in the database field "
                            + _rec.getTableName() + "." + _name);
                }
            } else {
                _clobInd = false;
                sql.append(", CLOB_IND = 'N' ");
            }
            if ((_value == null) || "".equals(_value)) {
                sql.append(", data_value = NULL");
            } else {
                sql.append(", data_value = ?");
                if (_clobInd) {
                    // For a CLOB value the inline column holds only the first 4000 characters: a
                    // 5000-character text keeps characters 0 to 3999 here and the full text in
                    // import_col_clob.
                    _saveParams.add(_value.substring(0, 4000));
                } else {
                    _saveParams.add(_value);
                }
            }
        }
        sql.append(getWhereSql());
        sql.toString();
        Debug.println("DEBUG: save field sql is: " + sql.toString());
        return sql.toString();
    }

    /**
     * Empty when the data did not change, so accept or flag-only saves leave link_id and
     * display_value as they are; the link id is written as a literal and the display text as a
     * parameter.
     */
    private String getFKSaveSql(){
        if (!_dataChanged){
          return "";
        }

        StringBuffer sql = new StringBuffer();

        sql.append(", link_id = " + _linkId);
        sql.append(", display_value = ?");
        _saveParams.add(_value);

        return sql.toString();
    }


    private void saveClob(Connection con) throws Exception {
        // Unchanged data is not rewritten, even for a long CLOB value.
        if (!_dataChanged){
          return;
        }

        PreparedStatement pstmt = _dbsc.getPreparedStatement(GET_CLOB_FOR_UPDATE_SQL);
       ResultSet rs = null;
       try {

         pstmt.setLong(1,  _id);
         rs = pstmt.executeQuery();

         // With no CLOB row yet, an empty one is inserted and committed, and the method then calls
         // itself; that second pass finds the row and writes the value.
         if (!rs.next()) {
            Debug.println("DEBUG: No CLOB_COL record found for this field: " +
                          _rec.getTableName() + "." + _name
                          + ", COL_ID=" + _id
                          + ".  Attempting to insert one ...");
              DbUtils.close(pstmt);

              pstmt =  _dbsc.getPreparedStatement(INSERT_EMPTY_CLOB_COL_SQL);
              try {
                  pstmt.setLong(1, _id);
                  pstmt.executeUpdate();
                  _dbsc.commit(pstmt, 10);
                  Debug.println("DEBUG: New CLOB_COL record inserted.");
              } catch (SQLException e) {
                  System.err.println(
                          "Failed to create new IMPORT_COL_CLOB record with ID=" + _id + "\n" + e);
                  throw new RuntimeException(
                          "Failed to create new IMPORT_COL_CLOB record with ID=" + _id + "\n" + e, e);
              } finally {
                  _dbsc.close(pstmt);
              }

              Debug.println("DEBUG: Re-attempting to update the CLOB_VALUE.");
              saveClob(con);
           } else {
           Debug.println("DEBUG: Attempting to update the CLOB_VALUE for this field: " +
                         _rec.getTableName() + "." + _name + " [" + _id + "] ...");
           // Writes the value through the locked row and commits it on the cached statement.
           ClobUtil.saveClob(rs, _value);
           _dbsc.commit(pstmt, 10);
           Debug.println("DEBUG: CLOB_VALUE was successfully updated.");
           }
       } catch (SQLException e) {
           System.err.println(
                   "Failed to update CLOB_VALUE for IMPORT_COL_CLOB record with ID=" + _id + "\n" + e);
           // SQL failures become unchecked exceptions that carry the column id and the cause.
           throw new RuntimeException(
                   "Failed to update CLOB_VALUE for IMPORT_COL_CLOB record with ID=" + _id + "\n" + e, e);
       } finally {
           _dbsc.close(pstmt);
       }

        // The value is also written through the caller's connection, with a locking query built
        // from the column id.
        ClobUtil.saveClob("SELECT clob_value FROM import_col_clob"
                          + " WHERE  import_detail_col_id = " + _id + " FOR UPDATE", _value, con);
    }

    public void updateNewValue(String text){
        // If the field was equal and the record allows accept/reject, a real change marks the
        // field accepted, and setAccept then also marks it dirty.
        if (isEqual() && ((Record)_rec).isFieldAcceptRejectable()){
            if (! text.equals(_value)){
                setAccept();
            }
        }

        // Must run before _value is overwritten, so that the audit holds the old value.
        _auditingValue = new AuditingValue(_value);

        _value = text;

        _dataChanged = true;
    }

    /**
     * Keeps raw value, display text and link id of the old state for auditing before all three are
     * replaced.
     */
    public void updateFKNewValue(String newValue, String newDisoValue, long newKey){
        boolean wasAccepted;

        wasAccepted = false;
        if (isEqual() && ((Record)_rec).isFieldAcceptRejectable()){
            wasAccepted = true;
        }

        _auditingValue = new AuditingValue(_value, _dispVal, _linkId);


        _value = newValue;
        _dispVal = newDisoValue;
        _linkId = newKey;

        // For normal records the display text is recomputed; with a positive newKey the lookup
        // function's result then replaces newDisoValue.
        if (_rec.isNormalRec()){
          findFkMatchedStatus();
        }

        _dataChanged = true;


        // Acceptance is set only when the field was equal before the edit and differs after it.
        if (wasAccepted ==true && !isEqual()){
            setAccept();
        }
    }

    public boolean isEmpty() {
        // Both getters turn null into "", so a null value counts as empty here.
        return (NULL_STR.equals(getNewValue()) && NULL_STR.equals(getOldValue()))? true : false;
    }

    /**
     * Marks the owning record dirty as well, so that the record-level save will include this
     * field.
     */
    void setDirty() {
        _isDirty = true;
        ((Record)_rec).setDirty();
    }

    public HoldingFieldAuditor getHoldingFieldAuditor() {
        return _holdingFieldAuditor;
    }

    public void setFlagForReview(boolean hasFlag) {
        super.setFlag(hasFlag);
        setDirty();
    }


    public boolean hasLabel() {
        return (_label != null && _label.length() > 0)? true : false;
    }

    public void setEditable(boolean editable) {
        _editable = editable;
    }

    public RecordBase getRecord() {
      return _rec;
    }


    public boolean isEditable() {
        return _editable;
    }

    /**
    * 当HoldingValue为非空时，则此属性为真，否则为假
    */
    public boolean pointToHolding() {
      return ( _value != null && !"".equals(_value))?
              true:
              false;
    }

    /**
     * 当链接ID >0 时，此属性为真
     */
    public boolean pointToTarget() {
      return (_linkId >0);
    }
    /**
     * 对普通列的值不需要加html码
     */
    public String decoText(String text)  {
       return text;
    }


    /**
     * 返回新值
     * @return 如果没有新值，则返回空字符串
     */
    public String getNewValue() {
      String nval = "";

      // Foreign-key columns of non-deleted records show the resolved display text and others the
      // raw value; null becomes "".
      String val =  ( _ci!= null && _ci.isForeignKey() && ! ((Record)_rec).isDeletedRec() ) ?
                     _dispVal
                     : _value;
      if (val == null){
        val = "";
      }
      return val;
    }


    /**
     * 返回旧值
     * @return 如果没有旧值，则返回空字符串
     */
    public String getOldValue()  {
       String val = (_OldDispVal != null) ? _OldDispVal : _oldValue;
       if (val ==null){
         val = "";
       }

       return val;
    }

    /**
     * ritorna di nome di tabela a cui appartiene questo campo.
     * */
    public String getTableName()  {
        return _rec.getName();
    }


    public long getImportDetailColId()  {
        return _id;
    }

    public void setAccept() {
        // Marks the field dirty only on a real change from rejected to accepted; repeated calls do
        // nothing.
        if (_isAccept == false){
            _isAccept = true;
            setDirty();
        }
    }

    public void setReject() {
        // Marks the field dirty only on a real change from accepted to rejected.
        if (_isAccept == true){
            _isAccept = false;
            setDirty();
        }
    }

    /**
     * Toggles acceptance and always marks the field dirty, unlike setAccept and setReject.
     */
    public void changeAcceptReject() {
        setAccept(!_isAccept);
        setDirty();
    }

    /**
     * Toggles the review flag and always marks the field dirty.
     */
    public void changeConfirm() {
        setFlag(!_hasFlag);
        setDirty();
    }


    /**
     * 返回此字段的HTML表示形式，用于输入表格上下文，以便添加与视图样式相关的修饰
     */
    public String getTableHtml(){
        return _htmlView.getTableHtml();
    }

    public String getViewShortHtml(boolean isAccept, boolean add){
        return _htmlView.getViewShortHtml(isAccept, add);
    }

    public String getshortHtml(String val, boolean add){
        return _htmlView.getshortHtml(val, add);
    }

    public String getOldValueHtml(){
        return _htmlView.getOldValueHtml();
    }

    public  String getResultValueHtml(){
        return  _htmlView.getResultValueHtml();
    }

}
