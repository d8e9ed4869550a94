package org.priratra.hdms.holdingarea;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.match.ImportMatchEngine;
import org.priratra.hdms.match.RejectedParentException;
import org.priratra.hdms.match.UnmatchedParentException;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.QueryUtil;
import org.priratra.util.LogUtil;

public class Record extends AbstractRecord
    implements RecordConsts {

  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  /**
   * Keys are IMPORT_DETAIL column names as loaded by Helper.loadRsToMap, such as MATCHED_ID and
   * REC_STATUS.
   */
  protected HashMap _impdtlMap = new HashMap(19);

  private int _projID = -1;

  private long _retrievedMillis = -1; //milliseconds when this object's details were last retrieved

  private Project _proj;

  private boolean _isDirty = false;


  private static HashMap _ADD_NOTES_SQL = new HashMap(7);


  static {

    for (int i=0; i < _NOTES_FIELDS.length; i++) {

      // One UPDATE is prepared per notes column. Placeholders are value, modification date, user
      // and id, in the order _setNote binds them.
      _ADD_NOTES_SQL.put(_NOTES_FIELDS[i],
                         "UPDATE import_detail SET "+_NOTES_FIELDS[i]+" = ?, rec_last_mod_date = ?, rec_last_mod_user = ?" + " WHERE import_detail_id = ?");

    }

  }



  private final static String UPDATE_ACCEPT_IND_SQL = "UPDATE import_detail_col SET accept_ind = ? WHERE import_detail_id = ?";

  private final static String GET_UNMATCHED_TARGET_SQL = "SELECT matched_id FROM import_detail impdtl WHERE impdtl.import_detail_parent_id = ? AND impdtl.table_name = ? AND impdtl.match_status IN ('MATCHED', 'MANUAL_MATCH')";

  public final static String DELETE_UNMATCHED_TARGET_SQL = "DELETE FROM IMPORT_UNMATCHED_TARGET WHERE TABLE_NAME = ? AND PARENT_IMPORT_DETAIL_ID = ?";

  private final static String INSERT_UNMATCHED_TARGET_SQL =
      "INSERT INTO IMPORT_UNMATCHED_TARGET" +
      "(import_unmatched_target_id, " +
      " PARENT_IMPORT_DETAIL_ID, TABLE_NAME, PK_ID, DELETE_IND)" +
      " VALUES" +
      "(IMPORT_UNMATCHED_TA_SEQ.nextval, ?, ?, ?, 'N')";


  /**
   * Returns this record's parent Project object.
   */
  public Project getProject() {
    return _proj;
  }


  /**
   * Instantiates a Record with the given ID.
   */
  Record(Project proj, long id) {

    super(proj.getDbSchemaCache());

    _proj = proj;
    _projID = _proj.getID();

    _id = id;

    load();

  }

  protected Record(Project proj, String tableName, long id) {
    this(proj, id);
    // The row is loaded first, and then its stored TABLE_NAME must equal the expected table.
    if (!_tableName.equals(tableName)) {
      throw new RuntimeException("Wrong table name specified! " +
                                 tableName + " specified, " +
                                 _tableName + " found.");
    }
  }

  public Record(DbUtils du, long id) {

    super(du.getDbSchemaCache());

    _id = id;
    load();

    // The project ID is read from the loaded details, so load must come before this line and the
    // project lookup.
    _projID = (Integer)getRecInfo("IMPORT_PROJECT_ID");

    _proj = _dbsc.getProjectProvider().getProject(_projID);

  }

  /**
   * Used when the corresponding import_detail row has already
   * been retrieved.  The supplied ResultSet must be positioned on
   * that row.  It is okay for the ResultSet to contain additional
   * columns, such as fields from import_detail_col.
   */
  public Record(Project proj, ResultSet imprs) {

    super(proj.getDbSchemaCache());

    _proj = proj;
    _projID = _proj.getID();

    try {
      // load(ResultSet) does not set _id, so it is read from the row first.
      _id = imprs.getLong("IMPORT_DETAIL_ID");
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to retrieve IMPORT_DETAIL_ID from supplied ResultSet\nThe system reported the following error:\n"+e, e);
    }

    try {
      load(imprs);
    }
    catch (SQLException e) {
      throw new RuntimeException("Unable to load IMPORT_DETAIL information from supplied ResultSet\nThe system reported the following error:\n"+e, e);
    }

  }

  /**
   * Creates a new record.  Does a lookup import detail table
   * sequence for an ID.  Does NOT insert the record into the
   * database.
   */
  protected Record(Project proj, String tableName) {

    super(proj.getDbSchemaCache());

    _proj = proj;
    _projID = _proj.getID();

    _tableName = tableName;

    try {
      // The sequence value is consumed even though no row is inserted here. A record that is never
      // saved leaves a gap in IMPORT_SEQ.
      _id = DbUtils.getNextOraSeq(_dbsc, "IMPORT_SEQ");
    }
    catch (Exception e) {
      throw new RuntimeException("Error retrieving next import detail ID.\n"+e, e);
    }

  }





  /**
   * Retrieves this record's import detail data.
   */
  void load() {

    PreparedStatement ps = null;
    ResultSet rs = null;

    try {

      ps = getPreparedStatement(FETCH_BY_KEY_SQL);

      ps.setLong(1, _id);

      rs = ps.executeQuery();

      if (rs.next()) {

        load(rs);

      }
      else {

        throw new IllegalArgumentException("No IMPORT_DETAIL record found with id "+_id);

      }

    }
    //this catch block is added so we wont trap and re-wrap as Runtime
    catch (RuntimeException e){
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("An unexpected error occurred while attempting to retrieve a record from the holding area with id="+_id, e);
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(ps);
    }

  }

  /**
   * Returns this record's unique ID within the holding area.
   */
  public long getID(){
    return _id;
  }


  void load(ResultSet rs)
      throws SQLException {

    Helper.loadRsToMap(rs, _impdtlMap,
                INT_FIELDS, LONG_FIELDS, STRING_FIELDS, DATE_FIELDS);

    // The time is reset on every load, including loads from a caller-supplied ResultSet.
    _retrievedMillis = System.currentTimeMillis();

    _tableName = (String)getRecInfo("TABLE_NAME");

    //I wrap the TableInfo lookup in a try/catch block to avoid throwing exceptions
    //if the given table does not exist.
    try {
      _ti = _dbsc.getTableInfo(_tableName);
    }
    catch (RuntimeException e){
      _ti = null;
    }

  }


  /**
   * Returns the string contents of this record's import detail
   * fields.  This is NOT the actual import data!  This is the
   * record info from the IMPORT_DETAIL table.
   */
  public String toString() {

    return "Import detail record:\n" +
           _impdtlMap + "\n" +
           "Data values:\n" +
           _dataMap;

  }

  /**
   * Returns the value of the named information field from the
   * IMPORT_DETAIL table.
   */
  public Object getRecInfo(String fname) {

    return _impdtlMap.get(fname);

  }

  void putRecInfo(String fname, Object val) {

    _impdtlMap.put(fname, val);

  }

  void putRecInfo(String fname, long longVal) {

    _impdtlMap.put(fname, new Long(longVal));

  }

  void putRecInfo(String fname, Date date) {

    _impdtlMap.put(fname, DbUtils.toOraDate(date));

  }


  /**
   * Returns the parent record linked via the named column.
   */
  public AbstractRecord getParentRecord(String colName){

    return getField(colName).getParentRecord();

  }


  /**
   * Returns true if there are NO parent rows.
   */
  public boolean isTopLevel() {

    // A record is top level exactly when its logical parent ID is negative.
    return (getLogicalParentID() < 0L);

  }

  /**
   * Returns the names of child tables that have rows elsewhere in
   * the holding area with this record as their "logical" parent.
   */
  public String[] getLogicalChildTables() {

    String tblName = null;
    String[] result = null;
    ArrayList tables = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {

      ps = getPreparedStatement("SELECT DISTINCT table_name FROM import_detail WHERE import_project_id = ? AND import_detail_parent_id = ?");

      ps.setInt(1, _projID);
      ps.setLong(2, _id);

      rs = ps.executeQuery();

      while (rs.next()) {

        tables.add(rs.getString(1));

      }

    }
    catch (SQLException e) {
      throw new RuntimeException("An unexpected error occurred while attempting to retrieve the list of child tables for this holding area record.\n"+toString(), e);
    }
    finally{
      DbUtils.close(rs);
      DbUtils.close(ps);
    }

    result = new String[tables.size()];

    tables.toArray(result);

    return result;

  }

  /**
   * Retrieves the child Record objects that have rows elsewhere
   * in the holding area with this row as their "logical" parent.
   */
  public Record[] getLogicalChildRecords(String childTableName) {

    boolean enableCache = true;            //NEVER LOAD IF Q FULL?

    String sql = null;
    long childID = -1;
    Record childRec = null;
    ArrayList children = new ArrayList();
    PreparedStatement ps = getPreparedStatement("SELECT IMPORT_DETAIL_ID FROM import_detail WHERE IMPORT_PROJECT_ID = ?  AND TABLE_NAME = ? " +
                                                " AND IMPORT_DETAIL_PARENT_ID = ?");
    ResultSet rs = null;

    try {

      ps.setInt(1, _projID);
      ps.setString(2, childTableName);
      ps.setLong(3, _id);
      rs = ps.executeQuery();

      while (rs.next()) {

        childID = rs.getLong(1);

        try {

          childRec = _proj.getRecord(childID, enableCache);

        }
        //NEVER LOAD IF Q FULL?
        catch (RecordCacheFullException e) {
          continue;
        }

        children.add(childRec);

      }

    }
    catch (SQLException e) {
      throw new RuntimeException("An unexpected exception occurred while attempting to retrieve child records from the table "+childTableName+" for this holding area record: "+toString(), e);
    }
    finally{
      DbUtils.close(rs);
      DbUtils.close(ps);
    }

    Record[] result = new Record[children.size()];

    children.toArray(result);

    return result;

  }

  public List getChildRecordList(String tblname, String fkeyColName) {

    boolean enableCache = true;                   //NEVER LOAD IF Q FULL?

    String sql = null;
    long childID = -1;
    Record childRec = null;

    ArrayList children = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    //This is an optimization. Instead of having to make a subquery to get the parent id (e.g., where BATCH_ID = (retrieve batch_id where...)), we can just retrieve it
    //up front and put it in the query as a literal string.

    //Note: this really needs to be a string!
    String pkIDval = getStringData(_dbsc.getTableInfo(tblname).getForeignKeyInfo(fkeyColName).getRefColName());

    try {

      ps = getPreparedStatement("SELECT id.IMPORT_DETAIL_ID FROM import_detail id, import_detail_col idc WHERE id.IMPORT_DETAIL_ID = idc.IMPORT_DETAIL_ID AND id.IMPORT_PROJECT_ID = ? AND id.TABLE_NAME = ? AND idc.column_name = ? AND idc.data_value = ?");

      ps.setInt(1, _projID);
      ps.setString(2, tblname);
      ps.setString(3, fkeyColName);
      ps.setString(4, pkIDval);

      rs = ps.executeQuery();

      while (rs.next()) {

        childID = rs.getLong(1);

        try {

          childRec = _proj.getRecord(childID, enableCache);

        }
        //NEVER LOAD IF Q FULL?
        catch (RecordCacheFullException e) {
          continue;
        }

        children.add(childRec);

      }

      return children;

    }
    catch (SQLException e) {
      throw new RuntimeException("Could not retrieve child rows from child table "+tblname+" related via "+fkeyColName+" to the current record:\n"+this, e);
    }
    finally{
      DbUtils.close(rs);
      DbUtils.close(ps);
    }


  }


/**
 * Returns child records that have a foreign key link via the
 * designated field to this Record.
 */
  public AbstractRecord[] getChildRecords(String childTableName,
                                                  String linkFieldName) {

    return getChildRecords(childTableName, linkFieldName, true);

  }

  /**
   * Returns child records that have a foreign key link via the
   * designated field to this Record.
   */
  public AbstractRecord[] getChildRecords(String childTableName,
                                        String linkFieldName,
                                          boolean includeDeleted) {

    boolean enableCache = true;                   //NEVER LOAD IF Q FULL?

    String sql = null;
    long childID = -1;
    Record childRec = null;

    ArrayList children = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    //This is an optimization. Instead of having to make a subquery to get the parent id (e.g., where BATCH_ID = (retrieve batch_id where...)), we can just retrieve it
    //up front and put it in the query as a literal string.

    //Note: this really needs to be a string!
    String pkIDval = getStringValue(_dbsc.getTableInfo(childTableName).getForeignKeyInfo(linkFieldName).getRefColName());

    try {

      ps = getPreparedStatement("SELECT id.IMPORT_DETAIL_ID FROM import_detail id, import_detail_col idc WHERE id.IMPORT_DETAIL_ID = idc.IMPORT_DETAIL_ID AND id.IMPORT_PROJECT_ID = ? AND id.TABLE_NAME = ? AND idc.column_name = ? AND idc.data_value = ?");

      ps.setInt(1, _projID);
      ps.setString(2, childTableName);
      ps.setString(3, linkFieldName);
      ps.setString(4, pkIDval);

      rs = ps.executeQuery();

      while (rs.next()) {

        childID = rs.getLong(1);

        try {

          childRec = _proj.getRecord(childID, enableCache);

        }
        //NEVER LOAD IF Q FULL?
        catch (RecordCacheFullException e) {
          continue;
        }

        // With includeDeleted false, children whose REC_TYPE is "Deleted" are left out.
        if (includeDeleted || !"Deleted".equals(childRec.getRecInfo("REC_TYPE"))){
          children.add(childRec);
        }

      }

    }
    catch (SQLException e) {
      throw new RuntimeException("Could not retrieve child rows of from child table "+
                                 childTableName+" related via "+
                                 linkFieldName+
                                 " for the current record:\n"+toString(), e);
    }
    finally{
      DbUtils.close(rs);
      DbUtils.close(ps);
    }

    AbstractRecord[] kids = new AbstractRecord[children.size()];
    children.toArray(kids);

    return kids;

  }


  /**
   * Returns the ID of the project that contains this record.
   */
  public int getProjectId() {
    return _projID;
  }


  /**
   * Retrieves the actual data values for this record from the
   * import_detail_col table.
   */
  void loadDataMap() {

    _dataMap = new HashMap(29); //REMOVE MAGIC

    PreparedStatement ps = null;
    ResultSet rs = null;

    try {

      ps = getPreparedStatement(RecordConsts.SQL_SELECT_IMPORT_DETAIL_COL_RECS);

      ps.setLong(1, _id);

      rs = ps.executeQuery();

      while (rs.next()) {

        String colname = rs.getString("COLUMN_NAME");

        addField(rs);

      }

    }
    catch (Exception e) {
      throw new RuntimeException("An unexpected error occurred while attempting to retrieve column data for this holding area record:\n"+toString(), e);
    }
    finally{
      DbUtils.close(rs);
      DbUtils.close(ps);
    }

  }


  protected void addField(ResultSet rs) {

    Field fld = new Field(this, rs);

    _dataMap.put(fld.getName(), fld);

  }


  /**
   * Returns the named field, as an AbstractField object.
   */
  public AbstractField getField(String colname) {

    // Column data is loaded on first access. After that the map is reused until it is reset.
    if (_dataMap == null) {
      loadDataMap();
    }

    return super.getField(colname);

  }

  public List getFieldList(){
    return FIELD_LIST;
  }


  /**
   * Returns the match status code for this record.
   */
  public String getMatchStatus() {

    return (String)getRecInfo("MATCH_STATUS");

  }

  /**
   * Returns the automated match process's notes for this record.
   */
  public String getMatchNote() {

    return (String)getRecInfo("MATCH_NOTE");

  }

  /**
   * Returns the import status code for this record.
   */
  public String getImportStatus() {

    return (String)getRecInfo("IMPORT_STATUS");

  }

  /**
   * Returns the current status of this record's data, in terms of
   * what actions have been performed on it thus far during the
   * import process, and any outstanding issues.
   * @see RecordStatus
   */
  public String getRecordStatus() {

    return (String)getRecInfo("REC_STATUS");

  }



  /**
   * Returns true if this record has been matched to a target
   * record.
   */
  public boolean hasMatch(){
    // A MATCHED_ID of 0 or below counts as unmatched. This unboxes, so MATCHED_ID must be present
    // in the details.
    return (Long)getRecInfo("MATCHED_ID") > 0L;
  }

  /**
   * Returns the incoming ID of this record.
   */
  public long getPrimaryKeyValue(){
    return getIncomingID();
  }

  /**
   * Returns the row's ID number from the corresponding table at
   * the supplier's server.
   */
  public long getIncomingID(){
    return (Long)getRecInfo("INCOMING_ID");
  }

  /**
   * Returns the ID of the record within the same table, if matched.
   * Otherwise returns -1 (for an unmatched new record) or some
   * other status-specific negative number.
   */
  public long getMatchID() {
    return (Long)getRecInfo("MATCHED_ID");
  }


  /**
   * For more convenient access to the matching target table rows.
   */
  public TargetRecord getMatchingRecord() {

    long matchID = getMatchID();

    // Any negative ID means NEW, REJECT or another unmatched state, so there is no target row to
    // load.
    if (matchID < 0L) {
      return null;
    }

    TargetRecord result = null;

    try {

      result = new TargetRecord(_dbsc, getTableInfo().getName(),
                              getMatchID());

    }
    catch (RuntimeException e) {
      // When the project suppresses runtime exceptions, a failed target lookup returns null
      // instead of throwing.
      if (!_proj.isSuppressRuntimeExceptions()){
        throw e;
      }
    }

    return result;

  }


  /**
   * For import import_detail rows that have been matched, this
   * method compares the ID's in IMPORT_DETAIL against the set of
   * target rows related to the matched target.
   */
  private TargetRecord[] getUnmatchedTargets(String childTableName) {

    if (!hasMatch()) {
      // Null, not an empty array, signals "nothing to compare". This covers both an unmatched
      // record and a target with no children.
      return null;
    }

    //Child rows in the target table of the matched target record
    TargetRecord[] robeiRecs = getMatchingRecord().getLogicalChildRecords(childTableName);

    if (robeiRecs == null || robeiRecs.length == 0) {
      return null;
    }
    //Build a list of the target IDs matched by the incoming child rows.
    Record[] childRecs = getLogicalChildRecords(childTableName);
    //A list of all matches of non-rejected children.  Note that these ID's
    //may appear more than once in the list.
    ArrayList matchedIDList = new ArrayList();
    long tempID = -1;
    Record childRec = null;
    Long matchID = null;

    for (int i=0; i < childRecs.length; i++) {

      childRec = childRecs[i];

      // Only children that are matched and not rejected count as covering a target. A rejected
      // child leaves its target in the unmatched list.
      if (!(childRec.hasMatch() && (! childRec.isRejected()))){
        continue;
      }
      tempID = childRec.getMatchID();

      matchID = new Long(tempID);

      matchedIDList.add(matchID);

    }

    //Now go through the set of retrieved target records. If the matched
    //set contains the primary key value, then we do not add the
    //target to the list of unmatched records.  If the matched set does
    //not contain the value, then the corresponding record is considered
    //unmatched.
    ArrayList result = new ArrayList();
    TargetRecord robeiRec = null;

    for (int i=0; i < robeiRecs.length; i++) {

      robeiRec = robeiRecs[i];
      // List.contains compares with equals. The key value must therefore be a Long to match the
      // Long IDs collected above.
      matchID = (Long)robeiRec.getValue(robeiRec.getPrimaryKeyField().getName());

      if (! (matchedIDList.contains(matchID))) {
        result.add(robeiRec);
      }

    }

    TargetRecord[] unmatchedRecs = new TargetRecord[result.size()];

    result.toArray(unmatchedRecs);

    return unmatchedRecs;

  }


  /**
   * Retrieves the import detail id of the incoming parent row.
   * May return -1 if this is a top-level table.
   */
  public long getLogicalParentID() {

    Long result = (Long)getRecInfo("IMPORT_DETAIL_PARENT_ID");

    // A null IMPORT_DETAIL_PARENT_ID is reported as -1. isTopLevel depends on this being negative.
    return (result == null ? -1 : result.longValue());

  }


  /**
   * For child rows.
   */
  private Record getLogicalParentRecord() {

    if (isTopLevel()) {
      return null;
    }

    boolean enableCache = true;           //NEVER LOAD IF Q FULL?

    long parentID = getLogicalParentID();

    Record result = null;

    try {

      result = _proj.getRecord(parentID, enableCache);

    }
    //NEVER LOAD IF Q FULL?
    catch (RecordCacheFullException e) {}

    return result;

  }


/**
 * For child records, refreshes the logical parent's unmatched
 * targets for this record's table.
 */
  private void setUnmatchedTargets() {

    if (isTopLevel()) {
      return;
    }

    Record pr = getLogicalParentRecord();

    // Unmatched-target rows are kept only for parents that are matched and not rejected. Otherwise
    // the parent's existing rows are left alone.
    if (pr == null || !(pr.hasMatch() && (! pr.isRejected()))){
      return;
    }

    pr.setUnmatchedChildTargets(_tableName);

  }

  private boolean isRejected(){
    return ("REJECT".equals(getImportStatus()) || isCommittedReject());
  }


/**
 * Deletes all unmatched target records for the given table where
 * the parent incoming record is THIS one. Commits the clearing of
 * records.
 */
public void clearUnmatchedTargets(String tableName){

  PreparedStatement ps = getPreparedStatement(DELETE_UNMATCHED_TARGET_SQL);

  try{

    ps.setString(1, tableName);
    ps.setLong(2, _id);

    ps.executeUpdate();

    // The delete is committed immediately, independent of any later inserts.
    DbUtils.commit(ps, 10);

  }
  catch(SQLException e){
    throw new RuntimeException("Error clearing unmatched target records" +
                               " where PARENT_IMPORT_DETAIL_ID=" + _id +
                               " and TABLE_NAME=" + tableName + "\n" + e, e);
  }
  finally{
    DbUtils.close(ps);
  }

}
  private void setUnmatchedChildTargets(String tableName) {

    // Rows from an earlier run are deleted and committed first. This way stale unmatched targets
    // are gone even when the lookup below returns null.
    clearUnmatchedTargets(tableName);

    TargetRecord[] unmatchedRecs = getUnmatchedTargets(tableName);
    // Null means this record is unmatched, or its matched target has no child rows in this table.
    // Nothing is inserted in either case.
    if (unmatchedRecs==null){
      return;
    }

    PreparedStatement ps = getPreparedStatement(INSERT_UNMATCHED_TARGET_SQL);
    int i = 0;
    long targetPKValue = -1;

    try {

      // One IMPORT_UNMATCHED_TARGET row is inserted per unmatched target, all flagged DELETE_IND
      // 'N'.
      for (i=0; i<unmatchedRecs.length; i++) {

        targetPKValue = unmatchedRecs[i].getPrimaryKeyValue();

        ps.setLong(1, _id);
        ps.setString(2, tableName);
        ps.setLong(3, targetPKValue);

        ps.executeUpdate();
        ps.clearParameters();

      }

    }
    catch (SQLException sqle) {
      // Rows inserted before the failing one are committed before the exception is thrown. The
      // index i still points at the failing target for the message.
      try {
        DbUtils.commit(ps, 10);
      }
      catch (SQLException sqle2) {
        _log.log(Level.SEVERE, sqle2.getMessage()+" error occurred committing INSERT_UNMATCHED_TARGET_SQL.", sqle2);
      }
      DbUtils.close(ps);
      throw new RuntimeException("Error inserting unmatched target record:\n"+
                                 unmatchedRecs[i].getTableName()+"["+unmatchedRecs[i].getPrimaryKeyValue()+"]\n"+
                                 sqle, sqle);
    }

    try {
      DbUtils.commit(ps, 10);
    }
    catch (SQLException e) {
      _log.log(Level.SEVERE, "Error committing unmatched target records.  Parent record "+getTableName()+"["+getMatchID()+"], child table "+tableName, e);
    }

    DbUtils.close(ps);



  }


  /**
   * Checks the exception message for the presence of text
   * indicating a unique constraint violation.
   */
  public static boolean isUniqueConstraintViolation(SQLException e) {

    String msg = e.getMessage();

    // This is a plain, case-sensitive search for "unique constraint" in the driver message. A null
    // message gives false.
    return (msg != null &&
            (msg.indexOf("unique constraint") > -1));

  }



  /**
   * Looks up the import detail id for the given table and target
   * primary key value within this record's project.
   */
  public long findImportDetailId(String tableName,
                                 long targetPKValue) {

    return _proj.findImportDetailId(tableName, targetPKValue);

  }



  /**
   * Returns the list of column names used in this record.
   */
  public String[] getFieldNames() {

    if (_dataMap == null) {
      loadDataMap();
    }

    return super.getFieldNames();

  }

  /**
   * Removes existing candidate matches for this record.
   */
  public void clearCandidateMatches()
      throws SQLException {

    PreparedStatement ps = getPreparedStatement("DELETE FROM import_candidate_match WHERE import_detail_id = ?");

    try {

      ps.setLong(1, _id);

      ps.executeUpdate();

      // Each candidate-match change commits on its own, so clearing and adding are not one
      // transaction.
      DbUtils.commit(ps, 10);

    }
    catch (SQLException e) {
      throw new RuntimeException("An unexpected error occurred while attempting to clear the candidate matches for this holding area record:\n"+ toString(), e);
    }
    finally {
      DbUtils.close(ps);
    }

  }

  /**
   * Creates a new candidate match record in the database.  Assumes
   * that the NOTE has already been assigned (i.e., it comes from a
   * result of applying an automated matching rule).
   */
  public void addCandidateMatch(long targetPrimaryKeyValue,
                                String candidateMatchNote)
      throws SQLException {

    //add default quality = 0;
    addCandidateMatch(targetPrimaryKeyValue, candidateMatchNote, 0);

  }

  public void addCandidateMatch(long targetPrimaryKeyValue,
                                String candidateMatchNote,
                                int candidateMatchQuality)
      throws SQLException {

    PreparedStatement ps = getPreparedStatement("INSERT INTO import_candidate_match (import_candidate_match_id, import_detail_id, match_note, match_quality, primary_key_id) VALUES (import_candidate_seq.NEXTVAL, ?, ?, ?, ?)");

    try {

      ps.setLong(1, _id);

      ps.setString(2, candidateMatchNote);

      ps.setInt(3,candidateMatchQuality);

      ps.setLong(4, targetPrimaryKeyValue);

      ps.executeUpdate();

      DbUtils.commit(ps, 10);

    }
    catch (SQLException e) {
      throw new RuntimeException("An unexpected exception occurred while attempting to add a candidate match for this holding area record.\n"+e+"\n"+toString(), e);
    }
    finally {
      DbUtils.close(ps);
    }

  }


  /**
   * Determines if there are several incoming records in the same
   * table that have been matched to the given target.  Uses a count
   * query, and if more than one record is found, returns an array
   * containing the import detail ID's of all of those incoming
   * records (including this one).  Otherwise returns null.
   */
  public long[] getDuplicateMatches(long matchedPrimaryKeyId) {

    //Check for duplicates
    long[] duplicates = null;     //if there are none

    //Build the SQL comparison strings
    String srcSql = "SELECT COUNT(*) FROM import_detail"+
                    " WHERE import_project_id = "+_projID+
                    " AND table_name = '"+getTableInfo().getName()+"'"+
                    " AND matched_id = "+matchedPrimaryKeyId;

    String listSql = "SELECT import_detail_id FROM import_detail"+
                     " WHERE import_project_id = "+_projID+
                     " AND table_name = '"+getTableInfo().getName()+"'"+
                     " AND matched_id = "+matchedPrimaryKeyId;

    int duplicateCount = -1;

    QueryUtil qu = _proj.createQuery(srcSql);

    //Pass the buck for exceptions for the queries below
    qu.setThrowExceptions(false);
    qu.execute();
    qu.next();
    //note: count query should always have a row
    duplicateCount = qu.getInt(1);

    // A count above one means at least one other incoming row in the same table and project shares
    // this target. The array is sized from that count and filled by the list query below, which
    // uses the same WHERE clause.
    if (duplicateCount > 1) {

      duplicates = new long[duplicateCount];

      qu.reset();

      qu.setSQL(listSql);

      qu.execute();

      int i=0;

      while (qu.next()) {

        // IDs are placed in query order, and the array length comes from the earlier count.
        duplicates[i] = qu.getInt(1);

        ++i;

      }

    }

    // This is where a failure from either query above becomes a runtime exception.
    if (qu.getException() != null) {
      qu.throwRTException();
    }

    qu.reset();

    return duplicates;

  }




  /**
   * Records the results of the automated matching process in this
   * record's in-memory details.  This method will overwrite
   * previous matches; e.g., even if this record has already been
   * committed.  It is up to the caller to manage the integrity of
   * the data in this way.  saveMatch() writes the values to the
   * database.
   */
  public void setMatch(long targetPrimaryKey,
                       String matchStatus,
                       String importStatus,
                       String candidateMatchNote) {

    //committed records should still have their details viewable

    _impdtlMap.put("MATCHED_ID", new Long(targetPrimaryKey));
    _impdtlMap.put("MATCH_STATUS", matchStatus);
    _impdtlMap.put("IMPORT_STATUS", importStatus);
    _impdtlMap.put("MATCH_NOTE", candidateMatchNote);
    // The in-memory COMMIT_NOTE is blanked, while saveMatch writes NULL to the column.
    _impdtlMap.put("COMMIT_NOTE", "");

  }

  public void saveAllMatches(){
    List errorList = null;
    try{
      saveMatch();
    }
    catch(Exception ex){
      // Errors are collected rather than thrown, so one failing record does not stop its children
      // from being saved.
      if (errorList == null){
        errorList = new ArrayList(10);
      }
      _log.log(Level.SEVERE,ex.getMessage()+" error caught saving all matches.",ex);
      errorList.add(ex);
    }
      String[] lctns = getLogicalChildTables();
      for (int i = 0; i< lctns.length;i++){
        Record[] lcrs = getLogicalChildRecords(lctns[i]);
        for (int j=0; j < lcrs.length; j++){
          try{
            lcrs[j].saveAllMatches();
          }
          catch(Exception ex){
            if (errorList == null){
              errorList = new ArrayList(10);
            }
            errorList.add(ex);
          }
        }
      }
      if (errorList != null){
        String errMessage = "Unexpected error(s) while attempting to save match results for this record:"+"\n"
        +toString()+"\n";
        for (Iterator itr = errorList.iterator(); itr.hasNext();) {
          errMessage = errMessage + itr.next()+"\n";
        }
        // All collected failures, including those from descendants' own combined errors, are
        // reported in one exception once every record has been tried.
        throw new RuntimeException(errMessage);
      }
  }
  /**
   * whether this record has been matched
   * */
  public boolean isMatchDone(){
      return (hasMatch() || "NEW".equals(getMatchStatus()));//NEW or MATCH
  }
  /**
   * whether this record is marked as COMMITTED and REJECTED (by un-issuning)
   * */
  public boolean isCommittedReject(){

    // An import status of COMMITTED with a negative MATCHED_ID is read as a rejection that was
    // finalized at commit.
    return ("COMMITTED".equals(getImportStatus()) && getMatchID() < 0L);
  }
  /**
   * Whether this record is "okay" for automated matching.
   */
  public boolean isOkForMatch(){
      // A NEW record counts only when it is not rejected. A matched record counts regardless.
      return (hasMatch() || ("NEW".equals(getMatchStatus()) && !isRejected()));//NEW or MATCH
  }
  /**
   * Returns the RecType value for this record, which determines how
   * the system imports it.
   */
  public String getRecordType(){
    return (String)getRecInfo("REC_TYPE");
  }


  /**
   * If this record depends on unmatched parent records, they are
   * looked up and matched automatically.  If matching results in a
   * single unique match, the incoming record is flagged as new.  If
   * manual review is necessary, a candidate match is saved with an
   * appropriate note set to indicate the ambiguity.
   */
  public void setNew(ImportMatchEngine engine) throws UnmatchedParentException, RejectedParentException{

    if("Deleted".equals(getRecordType())){
      //this is technically not a NEW record, but we set it so we won't need extra checking on it downstream
      setMatch(-1L, "REJECT", "REJECT","Unmatched incoming delete");
      return;
    }

    String[] colnames = getFieldNames();
    int i;
    Field fld;
    ColInfo colInfo;
    Record imref;

    for (i=0; i< colnames.length; i++) {

      fld = (Field)getField(colnames[i]);
      colInfo = fld.getColInfo();

      //Broke up this complex test for readability (just a little).
      if (colInfo == null || colInfo.isNullable() || !colInfo.isForeignKey() || fld.getLinkID() >= 0L) {
        //not enough information about this field to know whether it is a mandatory parent, or else the record is okay.
        continue;
      }

      //**The column is NOT nullable and references a parent table

      //**The lookup for the matchID failed, because the parent record is NOT in the target yet

      try{
        // Any failure to resolve the parent is reported the same way as a missing parent.
        imref = (Record)fld.getParentRecord();
      }
      catch(Exception ex){
        throw new UnmatchedParentException("No parent record found in the holding area linked to "+_tableName+"."+fld.getName()+"="+fld.getValue());
      }

      if (imref == null){
        throw new UnmatchedParentException("No parent record found in the holding area linked to "+_tableName+"."+fld.getName()+"="+fld.getValue());
      }

      // A parent that is already matched, or NEW and not rejected, needs no further work.
      if (imref.isOkForMatch()) continue;
      // A parent rejected after commit makes this record a final REJECT as well. No later fields
      // are examined.
      if (imref.isCommittedReject()){
        setMatch(-1L, "REJECT", "REJECT", "Parent " + imref.getTableName()+" record was rejected and finalized.");
        return;
      }

      // The engine tries to match the parent. It may throw, which ends setNew without marking this
      // record NEW.
      engine.autoMatch(this, imref);

    }

    //No further matching effort is necessary, and there were no errors.  We conclude that this must be a new record (for the target table).
    setMatch(-1L, "NEW", "PENDING", null);

  }



  /**
   * Corresponds to the accept indicators for the FIELD table.
   */
  public void markAsReject() {

     setAcceptIndicator(false);

  }



  /**
   * Corresponds to the accept indicators for the FIELD table.
   */
  public void markAsAccept() {

     setAcceptIndicator(true);

  }



  private void setAcceptIndicator(boolean ind) {

    PreparedStatement ps = getPreparedStatement(UPDATE_ACCEPT_IND_SQL);

    try {

      ps.setString(1, (ind ? "Y" : "N"));
      ps.setLong(2, _id);

      int rowCt = ps.executeUpdate();

      // If no import_detail_col rows exist for this record, nothing is updated, and that is
      // treated as an error.
      if (rowCt < 1){
        throw new RuntimeException("Error updating accept indicators for this record:\n" +toString());
      }

    }
    catch(SQLException e){
      throw new RuntimeException("Error updating accept indicators for this record:\n"+ toString()+e, e);
    }
    finally{
      DbUtils.close(ps);
    }

  }


  /**
   * This method is called at the end of the automated matching
   * process.
   */
  public void saveMatch() {

    Timestamp ts = new Timestamp(System.currentTimeMillis());
    long matchID = getMatchID();
    //Determine if this is a rejected record

    String importStatus = (String)getRecInfo("IMPORT_STATUS");
    //Set the accept indicator
    if ("COMMITREADY".equals(importStatus)){
      markAsAccept();
    }
    else if ("REJECT".equals(importStatus)){
      markAsReject();
    }

    PreparedStatement ps = getPreparedStatement("UPDATE import_detail SET " +
                                              "MATCHED_ID = ?, " +
                                              "MATCH_STATUS = ?, " +
                                              "IMPORT_STATUS = ?, " +
                                              "REC_STATUS = ?, " +
                                              "MATCH_NOTE = ?, " +
                                              "MATCH_DATE = ?, " +
                                              "IMPORT_NOTE = NULL, " +
                                              "RULES_APPLIED_DATE = NULL, " +
                                              "COMMIT_NOTE = NULL, " +
                                              "REC_LAST_MOD_USER = ?, " +
                                              "REC_LAST_MOD_DATE = ? " +
                                              "WHERE IMPORT_DETAIL_ID = ? ");

    //MATCHED_ID, MATCH_STATUS, IMPORT_STATUS, REC_STATUS, MATCH_NOTE, MATCH_DATE, IMPORT_NOTE, RULES_APPLIED_DATE, COMMIT_NOTE, REC_LAST_MOD_USER, REC_LAST_MOD_DATE

    try {

      // The placeholder order follows the column list in the SQL above. MATCH_DATE and
      // REC_LAST_MOD_DATE share one timestamp.
      int i = 1;

      ps.setLong(i++, matchID);
      ps.setString(i++, getMatchStatus());
      ps.setString(i++, (String)getRecInfo("IMPORT_STATUS"));
      ps.setString(i++, (String)getRecInfo("REC_STATUS"));
      ps.setString(i++, (String)getRecInfo("MATCH_NOTE"));

      ps.setTimestamp(i++, ts);

      ps.setString(i++, RecordConsts.userName);
      ps.setTimestamp(i++, ts);

      ps.setLong(i++, _id);


      int updateRes = ps.executeUpdate();

      DbUtils.commit(ps, 10);

      // The in-memory map is updated only when exactly one import_detail row was changed.
      if (updateRes != 1) {

        throw new RuntimeException("setMatch() failed to update "+this.toString());

      }

      //If updated all values in database, commit changes to in-memory map
      _impdtlMap.put("MATCH_DATE", ts);
      _impdtlMap.put("REC_LAST_MOD_USER", RecordConsts.userName);
      _impdtlMap.put("REC_LAST_MOD_DATE", ts);

    }
    catch (SQLException e) {
      throw new RuntimeException("setMatch() failed: "+this.toString(), e);
    }
    finally {
      DbUtils.close(ps);
    }

    // This runs only after this record's match has been written. The parent then rebuilds its
    // unmatched-target rows for this table using the new result.
    setUnmatchedTargets();

    //Matching related stuff is taken care of, now we check for duplicates
    boolean enableCache = true;            //NEVER LOAD IF Q FULL?

    // A negative MATCHED_ID means NEW or REJECT. Such a record has no target to share, so the
    // duplicate check is skipped.
    if (matchID >= 0L) {

      long[] duplicates = getDuplicateMatches(matchID);

      if (duplicates != null) {

        //Start a StringBuffer for the note
        StringBuffer noteBuf =
            new StringBuffer("WARNING: multiple incoming records have been matched to this target record! [See records "+duplicates[0]);

        int i=1;

        while (i < duplicates.length) {

          noteBuf.append(", "+duplicates[i]);

          ++i;

        }

        noteBuf.append("]");

        String msg = noteBuf.toString();

        _log.log(Level.WARNING, msg);

        i=0;

        Record dupKid = null;

        while (i < duplicates.length) {

          // The current record is skipped here because its note is set separately after the loop.
          if (duplicates[i] != _id) {
            dupKid = null;
            try {
              dupKid = _proj.getRecord(duplicates[i], enableCache);
            }
            catch (RecordCacheFullException e) {
            }
            //Set the note for the given record
            try {
              if (dupKid != null) {
                dupKid.setNote(msg);
              }
            }
            catch (SQLException e) {
              _log.log(Level.WARNING, e.getMessage()+" unexpected error. Unable to set note for "+duplicates[i]+" to \""+msg+"\".", e);
            }

          }

          ++i;

        }

        try {
          //set the note for "this" record
          setNote(msg);
        }
        catch (SQLException e) {
          _log.log(Level.WARNING, e.getMessage()+" unexpected error. Unable to set note for "+_id+" to \""+msg+"\".", e);
        }

      }

    }

  }



  public void setNote(String colname, String note)
      throws SQLException {

    // Keys in _ADD_NOTES_SQL are the _NOTES_FIELDS entries as written. The uppercased name finds a
    // statement only if those entries are uppercase.
    colname = colname.toUpperCase();

    _setNote(colname, note, (String)_ADD_NOTES_SQL.get(colname));

  }

  public void setNote(String note)
      throws SQLException {

    setNote("NOTES", note);

  }

  private int getNoteFieldLength(String fieldName){

    for (int i=0; i < _NOTES_FIELDS.length; i++) {

      if (_NOTES_FIELDS[i].equalsIgnoreCase(fieldName)){
        return _NOTES_FIELD_LENGTHS[i];
      }

    }

    // If the name is not in _NOTES_FIELDS, the note is not written. For non-null notes this
    // exception is raised before any SQL runs.
    throw new RuntimeException("No length configured for a field named "+fieldName);

  }

  // if the returned string is greater than the field length,
  // return the truncated string.
  private String truncateField(String val, String fieldName){

    // A null note is stored as null and skips the length lookup.
    if (val == null){
      return null;
    }

    int maxLen = getNoteFieldLength(fieldName);

    if (val.length() <= maxLen){
      return val;
    }

    // Example: with a configured length of 10, a 25-character note keeps its first 10 characters.
    return val.substring(0, maxLen);

  }


  public void _setNote(String fname, String note, String sql)
      {

    Timestamp ts = new Timestamp(System.currentTimeMillis());

    //the note is truncated to the configured field length
    String truncatedNotes = truncateField(note, fname);
    PreparedStatement ps = getPreparedStatement(sql);

    try {

      ps.setString(1, truncatedNotes);
      ps.setTimestamp(2, ts);
      ps.setString(3, RecordConsts.userName);
      ps.setLong(4, _id);

      int updateRes = ps.executeUpdate();

      DbUtils.commit(ps, 10);

      if (updateRes != 1) {

        throw new RuntimeException("Failed to update "+fname+" for this holding area record: "+this.toString());

      }

      //If updated all values in database, commit changes to in-
      //memory map
      _impdtlMap.put(fname, truncatedNotes);

      _impdtlMap.put("REC_LAST_MOD_DATE", ts);

      _impdtlMap.put("REC_LAST_MOD_USER", RecordConsts.userName);

    }
    catch (SQLException e) {

      throw new RuntimeException("Failed to update "+fname+" for this holding area record: "+this.toString(), e);

    }
    finally {

      DbUtils.close(ps);

    }

  }





  public boolean hasSendersOU(){

    long recordOrgId = getLongValue(_ti.getOuUidColumnName());
    long sendersOrgId = ProjectProvider.getInstance(_dbsc).getProject(_projID).getSendersOrgUnit();

    // The record's organisational unit column is compared with the sending organisational unit
    // configured for this record's project.
    return(recordOrgId == sendersOrgId);
  }





  /**
   * Forces a recalculation of this record's status code, and stores
   * the result in this record's details.
   */
  public void updateRecordStatus() {

    computeRecordStatus(true);

  }

  private RecordStatus computeLocalStatus() {

    return computeLocalStatus(getMatchStatus(), getImportStatus());

  }

  public static RecordStatus computeLocalStatus(String matchStatus, String importStatus) {

    RecordStatus result = null;

    // REJECT in either status wins before anything else is checked. For example, MATCHED with
    // importStatus REJECT gives REJECT.
    if ("REJECT".equals(matchStatus) || "REJECT".equals(importStatus)){
      result = RecordStatus.REJECT;
    }
    else if ("PENDING".equals(matchStatus)){
      result = RecordStatus.LOADED;
    }
    else if ("NOMATCH".equals(matchStatus) || "PARTIAL".equals(matchStatus)){
      result = RecordStatus.MATCH_FLAG;
    }
    else if ("FAIL".equals(matchStatus)){
      result = RecordStatus.MATCH_FAIL;
    }
    else if ("NEW".equals(matchStatus) || "MATCHED".equals(matchStatus) || "MANUAL_MATCH".equals(matchStatus)){
      //NEW or MATCH
      if("COMMITTED".equals(importStatus)){
        result = RecordStatus.COMMIT_DONE;
      }
      else if ("COMMITREADY".equals(importStatus)) {
        result = RecordStatus.RULES_DONE;
      }
      else if ("PENDING".equals(importStatus)){
        result = RecordStatus.MATCH_DONE;
      }
      else if ("COMMITFAILED".equals(importStatus)){
        result = RecordStatus.COMMIT_FAIL;
      }
      else if ("FLAG".equals(importStatus)){
        result = RecordStatus.RULE_FLAG;
      }
      else if ("RULEFAILED".equals(importStatus)){
        result = RecordStatus.RULE_FAIL;
      }
      else{
        result = RecordStatus.INVALID_STATUS;
      }
    }
    else {
      result = RecordStatus.INVALID_STATUS;
    }

    return result;

  }

  public boolean isCommitted(){
    String recordStatus = getRecordStatus();
    return (RecordStatus.COMMIT_DONE.equals(recordStatus));
  }

  /**
   * Calculates this record's processing status code, taking the status of its logical child records into account.
   * The calculated status code is stored in this record's details if the specified argument is true.
   */
  public RecordStatus computeRecordStatus(boolean save) {

    RecordStatus result = computeLocalStatus();
    RecordStatus tempVal = null;

    // With these local problem statuses, the children are neither visited nor recomputed. Their
    // stored REC_STATUS stays unchanged even when save is true.
    if (RecordStatus.MATCH_FAIL.equals(result) ||
        RecordStatus.MATCH_FLAG.equals(result) ||
        RecordStatus.RULE_FAIL.equals(result) ||
        RecordStatus.RULE_FLAG.equals(result)){


        if (save) {
        _impdtlMap.put("REC_STATUS", result.stringValue());
        }

      return result;
    }

    //Check global status of children only if local status is okay
    String[] tablenames = getLogicalChildTables();

    if (tablenames != null && tablenames.length > 0) {

      for (int i=0; i < tablenames.length; i++) {

        Record[] kids = getLogicalChildRecords(tablenames[i]);

        for (int j=0; j < kids.length; j++) {
          tempVal = kids[j].computeRecordStatus(save);
          //tempVal is higher than result (higher seniority/severity of problem)
          if (result.compareTo(tempVal) < 0){
            result = tempVal;
          }
        }

      }

    }

    if (save) {
      // Only the in-memory map is changed. Nothing here writes REC_STATUS to the database.
      _impdtlMap.put("REC_STATUS", result.stringValue());
    }

    return result;

  }




  /**
   * Convenience method for creating an alternative key for this
   * record.  The alternative key is a string formed by joining the
   * given arguments with a hyphen ("-").
   */
  public static String makeAltKey(long projID, String table, long id) {

    // Example: project 3, table BATCH and id 42 give "3-BATCH-42".
    return projID+"-"+table+"-"+id;

  }



  /**
   * Returns a string for use in alternative key record lookups.
   */
  public String getAltKey() {

    long id = -1;

    try {
      id = getPrimaryKeyValue();
    }
    catch (RuntimeException e) {
      // Any runtime failure reading INCOMING_ID, including a missing value, is reported as a
      // missing primary key.
      throw new IllegalStateException("Record has no primary key field!");
    }

    return makeAltKey(_projID, _tableName, id);

  }





}
