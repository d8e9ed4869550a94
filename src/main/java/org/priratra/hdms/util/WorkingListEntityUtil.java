package org.priratra.hdms.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.TextUtils;
import org.priratra.util.wm.WMApp;

public class WorkingListEntityUtil
    extends DbUtils {

  /**
   * display_order is one past the current maximum. On an empty table MAX yields NULL, so
   * display_order is NULL.
   */
  private static final String SQL_INSERT_DX_WL_GROUP = "INSERT INTO d_working_list_group (working_list_group_id, " +
      "working_list_group_desc, display_order) " +
      "SELECT getNextSeq('D_WORKING_LIST_GROUP'), ?, MAX(display_order)+1 FROM d_working_list_group";

  private static final String SQL_GET_WL_GROUP_ID = "SELECT working_list_group_id FROM d_working_list_group " +
      "WHERE working_list_group_desc = ?";

  private static final HashMap _workingListEntityUtil = new HashMap(20);

  private static final List _entityNames = new ArrayList(20);

  /**
   * Runs after the DbUtils constructor and before the constructor body, so every new instance
   * looks up the "Data Exchange" group, creating it if missing, before it is cached or init()
   * runs.
   */
  private int _defaultGroupID = setDefaultGroupID();

  private static HashMap _caches = new HashMap(5);

  private PreparedStatement _wlInsertStmt;

  private PreparedStatement _batchStmt;

  private String _lastEntity;

  /**
   * Only top-level working lists are loaded (no parent view), and data table names are matched
   * without regard to case.
   */
  private static final String SQL_GET_WL_ENTITY_DATA =
      "SELECT swdt.table_name, swdt.wl_data_table, swl.working_list_type " +
      "FROM SYSTEM_WL_DATA_TABLE swdt, SYSTEM_WORKING_LIST swl " +
      "WHERE UPPER(swdt.wl_data_table) = UPPER(swl.working_list_data_table) " +
      "AND swl.parent_working_list_view_name IS NULL";

  public static final String DX_WL_GROUP_DESC = "Data Exchange";

  public static final String SQL_QUERY_SHARED_WL_START = "SELECT wl.working_list_id ,working_list_name " +
      ",working_list_desc ,working_list_type ,wl.working_list_group_id ,working_list_desc ,user_id ,shared " +
      ",updates_allowed ,rec_last_mod_date ,rec_last_mod_user " +
      ",MIN( dwlg.working_list_group_desc || '|' || working_list_name) AS working_list_display_name " +
      ",COUNT( rownum) AS working_list_record_count " +
      "FROM working_list wl , d_working_list_group dwlg , ";

  /**
   * working_list_type comes from the subquery bound to the data table name. Only shared lists that
   * allow updates are returned.
   */
  public static final String SQL_QUERY_SHARED_WL_WHERE = " wldt WHERE working_list_type IN " +
      "( SELECT working_list_type FROM system_working_list WHERE working_list_data_table = ? ) " +
      "AND wl.working_list_group_id = dwlg.working_list_group_id " +
      "AND wl.working_list_id = wldt.working_list_id AND SHARED = 'Y' AND UPDATES_ALLOWED = 'Y'";

  public static final String SQL_LIMIT_BY_GROUP_ID_WHERE = " AND wl.working_list_group_id = ";

  public static final String SQL_LIMIT_BY_LISTNAME_WHERE = " AND wl.working_list_name = ";

  /**
   * Must list every non-aggregate column selected in SQL_QUERY_SHARED_WL_START.
   */
  public static final String SQL_QUERY_SHARED_WL_END = " GROUP BY wl.working_list_id , working_list_name " +
      ", working_list_desc , working_list_type ,wl.working_list_group_id , working_list_desc , user_id " +
      ", shared , updates_allowed , rec_last_mod_date , rec_last_mod_user ORDER BY working_list_name";

  /**
   * REC_LAST_MOD_DATE comes from SYSDATE, leaving nine bind parameters, numbered by the
   * WL_*_PARAMETER constants below.
   */
  public static final String SQL_INSERT_WL_PREPARED_STATEMENT = "INSERT INTO working_list ( WORKING_LIST_ID " +
      ",WORKING_LIST_NAME ,WORKING_LIST_TYPE ,WORKING_LIST_DESC ,WORKING_LIST_GROUP_ID ,USER_ID ,SHARED " +
      ",UPDATES_ALLOWED  ,REC_LAST_MOD_USER ,REC_LAST_MOD_DATE   ) values ( ? ,? ,? ,? ,? ,? ,? ,? ,? , SYSDATE )";

  public static final int WL_ID_PARAMETER = 1;

  public static final int WL_NAME_PARAMETER = 2;

  public static final int WL_TYPE_PARAMETER = 3;

  public static final int WL_DESC_PARAMETER = 4;

  public static final int WL_GROUP_ID_PARAMETER = 5;

  public static final int WL_USER_ID_PARAMETER = 6;

  public static final int WL_SHARED_PARAMETER = 7;

  public static final int WL_UPDATES_ALLOWED_PARAMETER = 8;

  public static final int WL_MOD_USER_PARAMETER = 9;

  private static final String WL_DATA_TABLE_PLACEHOLDER = "$wlDataTable";

  /**
   * "$wlDataTable" is replaced with the entity's data table before the statement is prepared.
   */
  public static final String SQL_INSERT_WL_DATA_IDS =
      "INSERT INTO $wlDataTable ( WORKING_LIST_ID, DATA_ID) values ( ?, ?)";

  public static final int WL_DATA_WL_ID_PARAMETER = 1;

  public static final int WL_DATA_DATA_ID_PARAMETER = 2;

  /**
   * Standard constructor.
   */
  private WorkingListEntityUtil() {
    this(null);
  }

  /**
   * Standard constructor.
   *
   */
  private WorkingListEntityUtil(String i_connectionName) {
    super(i_connectionName);
    String key = i_connectionName == null ? "-" : i_connectionName;
    // The instance is registered after init() runs. A null connection name is stored under "-".
    init();
    _caches.put(key, this);
  }

  /**
   * Static factory method to return an instance of this class
   */
  public static WorkingListEntityUtil getInstance() {
    return getInstance(null);
  }

  /**
   * Static factory method to return an instance of this class
   *
   */
  public static WorkingListEntityUtil getInstance(String i_connectionName) {
    // One instance per connection name; the default connection is keyed as "-".
    String key = i_connectionName == null ? "-" : i_connectionName;
    WorkingListEntityUtil ret = (WorkingListEntityUtil) _caches.get(key);
    if (ret == null) {
      ret = new WorkingListEntityUtil(i_connectionName);
    }
    return ret;
  }

  /**
   * Initialize the hashmap.
   */
  private void init() {
    // Both collections are static and shared by all instances, so only the first instance to find
    // them empty loads them.
    if (_workingListEntityUtil.isEmpty() || _entityNames.isEmpty()) {
      Statement stmt = null;
      ResultSet rset = null;
      try {
        stmt = getStatement();
        String qry = SQL_GET_WL_ENTITY_DATA;
        rset = stmt.executeQuery(qry);
        String name = null, table = null, wlType = null;
        while (rset.next()) {
          name = rset.getString(1);
          table = rset.getString(2);
          wlType = rset.getString(3);
          // Rows without a data table are skipped. Keys are uppercased for lookup, while
          // _entityNames keeps the name as read. A repeated name replaces the map entry but
          // appears twice in the list.
          if (table != null) {
            _workingListEntityUtil.put(name.toUpperCase(), new String[] {table, wlType});
            _entityNames.add(name);
          }
        }
      }
      catch (SQLException ex) {
        throw new RuntimeException("An unexpected error occurred while attempting to retrieve " +
                                   "the SYSTEM_WL_DATA_TABLE rows." + this.toString() + ": " + ex, ex);
      }
      finally {
        DbUtils.close(rset);
        DbUtils.close(stmt);
      }
    }
  }

  private int setDefaultGroupID() {
    int ret = getWorkingListGroupID(DX_WL_GROUP_DESC);
    // -1 means no group has this description.
    if (ret == -1) {
      ret = insertNewWlGroup(DX_WL_GROUP_DESC);
    }
    return ret;
  }

  public int insertNewWlGroup(String i_workingListGroupDesc) {
    if (i_workingListGroupDesc == null) {
      return -1;
    }
    PreparedStatement wlGrpStmt = getPreparedStatement(SQL_INSERT_DX_WL_GROUP);
    try {
      wlGrpStmt.setString(1, i_workingListGroupDesc);
      wlGrpStmt.executeUpdate();
      DbUtils.commit(wlGrpStmt, 10);
      // The new ID comes from getNextSeq inside the INSERT and is not returned, so it is read back
      // by description.
      return getWorkingListGroupID(i_workingListGroupDesc);
    }
    catch (SQLException ex) {
      throw new RuntimeException("An unexpected exception occurred while attempting " +
                                 "to insert a record into the D_WORKING_LIST_GROUP table: " + ex, ex);
    }
    finally {
      DbUtils.close(wlGrpStmt);
    }
  }

  public int getWorkingListGroupID(String i_workingListGroupDesc) {
    int workingListGroupID = -1;
    if (i_workingListGroupDesc == null) {
      return workingListGroupID;
    }
    PreparedStatement wlGrpStmt = getPreparedStatement(SQL_GET_WL_GROUP_ID);
    ResultSet rset = null;
    try {
      wlGrpStmt.setString(1, i_workingListGroupDesc);
      rset = wlGrpStmt.executeQuery();
      // Only the first row is used if several groups share the description. With no rows the
      // result stays -1.
      while (rset.next()) {
        workingListGroupID = rset.getInt(1);
        break;
      }
    }
    catch (SQLException ex) {
      throw new RuntimeException("An unexpected exception occurred while attempting " +
                                 "to retrieve a record from the D_WORKING_LIST_GROUP table: " + ex, ex);
    }
    finally {
      DbUtils.close(rset);
      DbUtils.close(wlGrpStmt);
    }
    return workingListGroupID;
  }

  public int getDefaultGroupID() {
    return _defaultGroupID;
  }

  /**
   * Retrieve the Working List Entity data table name associated with the given entity name.
   * @param s_entityName
   * @return String
   */
  public static String getWorkingListDataTable(String s_entityName) {
    // The lookup ignores case. An unknown or null name throws a NullPointerException.
    return ( ( (String[]) _workingListEntityUtil.get(s_entityName.toUpperCase())) [0]);
  }

  /**
   * Retrieve the Working List Entity type associated with the given entity name.
   * @param s_entityName
   * @return String
   */
  public static String getWorkingListType(String s_entityName) {
    return ( ( (String[]) _workingListEntityUtil.get(s_entityName.toUpperCase())) [1]);
  }

  /**
   * Retrieve all Data Exchange-created WorkingLists by type
   * @return Working List objects
   */
  public WorkingList[] getDxWorkingLists(String s_entityName) {
    return getWorkingListChoices(s_entityName, _defaultGroupID, null);
  }

  /**
   * Retrieve the existing Working Lists by type
   * @return WorkingList[]
   */
  public WorkingList[] getWorkingListChoices(String s_entityName) {
    return getWorkingListChoices(s_entityName, -1, null);
  }

  /**
   * Retrieve the existing Working Lists by type and group ID
   * @return WorkingList[]
   */
  public WorkingList[] getWorkingListChoices(String s_entityName, int groupID) {
    return getWorkingListChoices(s_entityName, groupID, null);
  }

  /**
   * Retrieve all Data Exchange-created WorkingLists by type and listName
   * @return WorkingList[]
   */
  public WorkingList[] getDxWorkingLists(String s_entityName, String s_listName) {
    return getWorkingListChoices(s_entityName, _defaultGroupID, s_listName);
  }

  /**
   * Retrieve existing Working Lists by type and listName
   * @return WorkingList[]
   */
  public WorkingList[] getWorkingListChoices(String s_entityName, String s_listName) {
    return getWorkingListChoices(s_entityName, -1, s_listName);
  }

  /**
   * Retrieve existing Working Lists by type, group ID and listName
   * @return WorkingList[]
   */
  public WorkingList[] getWorkingListChoices(String s_entityName, int i_groupID, String s_listName) {
    // An unknown entity name makes this lookup throw a NullPointerException before any SQL is
    // built.
    String dataTable = getWorkingListDataTable(s_entityName);
    StringBuffer sql_parm = new StringBuffer();
    if (s_listName != null) {
      // The list name is placed in the SQL as a quoted literal, so the data table stays the only
      // bound parameter, at index 1.
      sql_parm.append(" AND wl.working_list_name = '" + toEscapedOraString(s_listName) + "' ");
    }
    // A group ID of zero or less adds no group filter. The overloads pass -1 for this.
    if (i_groupID > 0) {
      sql_parm.append(SQL_LIMIT_BY_GROUP_ID_WHERE + i_groupID);
    }
    StringBuffer stmt = new StringBuffer(SQL_QUERY_SHARED_WL_START);
    // The data table name must come right after SQL_QUERY_SHARED_WL_START, which ends with "FROM
    // ..., ", and right before the " wldt" alias that opens SQL_QUERY_SHARED_WL_WHERE.
    stmt.append(dataTable);
    stmt.append(SQL_QUERY_SHARED_WL_WHERE);
    stmt.append(sql_parm);
    stmt.append(SQL_QUERY_SHARED_WL_END);
    PreparedStatement wlStmt = getPreparedStatement(stmt.toString());
    ResultSet rset = null;
    ArrayList alist = new ArrayList(50);
    try {
      // Bound lowercased to match system_working_list.working_list_data_table.
      wlStmt.setString(1, dataTable.toLowerCase());
      rset = wlStmt.executeQuery();
      while (rset.next()) {
        alist.add(new WorkingList(s_entityName, rset));
      }
    }
    catch (SQLException ex) {
      throw new RuntimeException("An unexpected exception occurred while attempting " +
                                 "to retrieve a record from the WORKING_LIST table: " + ex, ex);
    }
    finally {
      DbUtils.close(rset);
      DbUtils.close(wlStmt);
    }
    return (WorkingList[]) alist.toArray(new WorkingList[0]);
  }

  /**
   * Retrieve the names of all registered entities.
   * @return String array of names
   */
  public static String[] getEntityNames() {
    return (String[]) _entityNames.toArray(new String[0]);
  }

  /**
   * Retrieve and return the next WORKING_LIST_ID.
   * @return long
   */
  public long getNextWorkingListID() {
    return getNextSeq("WORKING_LIST");
  }

  /**
   * Given an existing WorkingList object, determine if a WorkingList
   * already exists in the database using the Entity Name and the list Name attribute.
   * @param o_wl WorkingList instance to be matched
   * @return boolean
   */
  public boolean exists(WorkingList o_wl) throws SQLException {
    WorkingList[] matchingLists = getExistingMatches(o_wl);
    return matchingLists != null && matchingLists.length > 0;
  }

  /**
   * Return existing WorkingList objects with the same name attribute and
   * working list group ID, or null if there are none.
   * @param o_wl WorkingList
   * @return WorkingList[]
   */
  public WorkingList[] getExistingMatches(WorkingList o_wl) throws SQLException {
    String entityName = o_wl.getEntityName();
    if (entityName == null) {
      return null;
    }
    String listName = o_wl.getWorkingListName();
    if (listName == null) {
      return null;
    }
    int wlGroupID = o_wl.getWorkingListGroupID();
    // A negative group ID falls back to the Data Exchange group. Zero passes through and matches
    // lists in any group.
    if (wlGroupID < 0) {
      wlGroupID = _defaultGroupID;
    }
    WorkingList[] wlDxs = getWorkingListChoices(entityName, wlGroupID, listName);
    if (wlDxs.length > 0) {
      return wlDxs;
    }
    return null;
  }

  /**
   * Uses method getExistingMatches(WorkingList o_wl) to return the workingListID
   * of an identical list, or -1 if no such list exists
   * @param o_wl
   * @return WorkingListID
   */
  public long getWorkingListId(WorkingList o_wl) throws SQLException {
    WorkingList[] matchingLists = getExistingMatches(o_wl);
    if (matchingLists != null) {
      // Only the first match's ID is returned.
      return matchingLists[0].getWorkingListID();
    }
    else {
      return -1;
    }
  }

  /**
   * Build a working list name string. In addition to the listName parameter,
   * this method prepends the index (provided as an integer, padded to 8 characters)
   * to the name. It also allows you to insert a string (which may be null) that
   * may indicate the source of the list. The last parameter is appended as is.
   * @param index
   * @param source
   * @param listNamePrefix
   * @param listName
   * @param today
   * @return WL List Name
   */
  public static String buildWorkingListName(int index, String source, String listNamePrefix, String listName,
                                            String today) {
    // With index 7, source "SRC", prefix "P", name "N" and today "T", the result is the
    // 8-character padded index followed by " SRC P NT". With a null source it is the padded index
    // followed by "P NT", with no space after the index.
    String indexStr = TextUtils.lpad(index, 8);
    if (source == null) {
      return new StringBuffer(indexStr).append(listNamePrefix).append(" ").append(listName).append(today).toString();
    }
    return new StringBuffer(indexStr)
        .append(" ")
        .append(source)
        .append(" ")
        .append(listNamePrefix)
        .append(" ")
        .append(listName)
        .append(today)
        .toString();
  }

  /**
   * Delete a WorkingList within the data exchange Working List Group by entity type
   * and name attribute value.
   * @param s_wlEntityName entity name
   * @param s_wlName WL name
   * @return boolean
   */
  public boolean deleteList(String s_wlEntityName, String s_wlName) throws SQLException, WorkingListUtilException {
    if (s_wlEntityName == null) {
      return false;
    }
    if (s_wlName == null) {
      return false;
    }
    WorkingList[] wlDxs = getDxWorkingLists(s_wlEntityName, s_wlName);
    for (int i = 0; i < wlDxs.length; i++) {
      wlDxs[i].deleteList();
    }
    return true;
  }

  /**
   * Delete a WorkingList from the system by data table and workingListID
   * @param s_wlType working list data table name
   * @param l_wlID workingListID
   * @return boolean
   */
  public boolean deleteList(String s_wlType, long l_wlID) throws SQLException {
    boolean ret = false;
    // Only positive IDs are accepted.
    Assert.isTrue(l_wlID > 0);
    // The table name goes straight into the SQL text, so only data table names loaded from
    // SYSTEM_WL_DATA_TABLE are accepted, compared without regard to case.
    if (!isWorkingListDataTable(s_wlType)) {
      throw new SQLException("Unknown working list data table: " + s_wlType);
    }
    // The data table rows are queued before the working_list row and run together as one batch.
    StringBuffer deleteWL = new StringBuffer("DELETE FROM ").append(s_wlType).append(" ").append("WHERE working_list_id = ").append(l_wlID);
    Statement stmt = getStatement();
    try {
      stmt.addBatch(deleteWL.toString());
      Debug.println("SQL added: " + deleteWL.toString());
      deleteWL = new StringBuffer("DELETE FROM working_list WHERE working_list_id = ").append(l_wlID);
      stmt.addBatch(deleteWL.toString());
      Debug.println("SQL added: " + deleteWL.toString());
      runBatch(stmt);
      ret = true;
    }
    finally {
      DbUtils.close(stmt);
    }
    return ret;
  }

  private static boolean isWorkingListDataTable(String s_table) {
    if (s_table == null) {
      return false;
    }
    for (Iterator it = _workingListEntityUtil.values().iterator(); it.hasNext(); ) {
      String[] entry = (String[]) it.next();
      if (s_table.equalsIgnoreCase(entry[0])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delete an existing WorkingList.
   * @param o_wl WorkingList
   * @return boolean
   */
  private boolean setUpDelete(WorkingList o_wl) throws SQLException, WorkingListUtilException {
    WorkingList[] matchingLists = getExistingMatches(o_wl);
    if ( (matchingLists != null) && (matchingLists.length > 0)) {
      for (int i = 0; i < matchingLists.length; i++) {
        matchingLists[i].deleteList();
      }
      return true;
    }
    else {
      // Returns true even when nothing matched, so a replacing save still writes the new list.
      return true; // nothing to delete
    }
  }

  /**
   * Save, create a new WorkingList, or replace an existing WL with the data provided.
   * @param o_wl WorkingList
   * @param s_qry String
   * @param replaceExisting boolean
   * @return boolean
   */
  public boolean saveList(WorkingList o_wl, String s_qry, boolean replaceExisting) {
    int ldx = 0;
    if (s_qry.equals("")) {
      return false;
    }
    boolean doIt = false;
    try {
      // When replacing, matching lists are deleted first. Otherwise the list is written only if no
      // list with the same entity, name and group exists.
      if (replaceExisting) {
        doIt = setUpDelete(o_wl);
      } else {
        doIt = !exists(o_wl);
      }
      if (doIt) {
        ResultSet rset = null;
        Statement stmt = null;
        try {
          stmt = getStatement();
          rset = stmt.executeQuery(s_qry);
          Debug.println("Query to select records executed.");
          ArrayList alist = new ArrayList();
          int i = 0;
          while (rset.next()) {
            // Only the first column is kept. Each value is later parsed as a long.
            String add = rset.getString(1);
            alist.add(add);
          }
          doIt = writeList(o_wl, alist.toArray());
        }
        catch (SQLException ex) {
          throw new RuntimeException("An unexpected error occurred while attempting to save a working list." +
                                     this.toString() + ": " + ex, ex);
        }
        finally {
          DbUtils.close(rset);
          DbUtils.close(stmt);
        }
        Debug.println("Trying to Write list...");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      doIt = false;
    }
    return doIt;
  }

  public Object[] getDataIDs(String s_qry, String s_idColName) {
    ResultSet rset = null;
    Statement stmt = null;
    ArrayList alist = null;
    try {
      stmt = getStatement();
      rset = stmt.executeQuery(s_qry);
      Debug.println("Query to select records executed.");
      int colIndex = 1;
      // The column is matched by name without regard to case. If there is no match or no name is
      // given, column 1 is used.
      if (s_idColName != null) {
        ResultSetMetaData rsmd = rset.getMetaData();
        int numCols = rsmd.getColumnCount();
        for (int col = 0; col < numCols; col++) {
          if (rsmd.getColumnName(col + 1).equalsIgnoreCase(s_idColName)) {
            colIndex = col + 1;
            // Setting col to numCols ends the loop at the first matching column.
            col = numCols; // stop loop
          }
        }
      }
      alist = new ArrayList();
      while (rset.next()) {
        alist.add(rset.getString(colIndex));
      }
    }
    catch (SQLException ex) {
      throw new RuntimeException("An unexpected error occurred while attempting to save a working list." +
                                 this.toString() + ": " + ex, ex);
    }
    finally {
      DbUtils.close(rset);
      DbUtils.close(stmt);
    }
    return alist.toArray();
  }

  /**
   * Save, create a new WorkingList, or replace an existing WL with the data provided.
   * @param o_wl WorkingList
   * @param o_dataIDs Object[]
   * @param replaceExisting boolean
   * @return boolean
   */
  public boolean saveList(WorkingList o_wl, Object[] o_dataIDs, boolean replaceExisting) throws SQLException {
    int ldx = 0;
    if ( (o_dataIDs == null) || (o_dataIDs.length == 0)) {
      return false;
    }
    boolean doIt = false;
    try {
      if (replaceExisting) {
        doIt = setUpDelete(o_wl);
      } else {
        doIt = !exists(o_wl);
      }
      if (doIt) {
        try {
          try {
            doIt = writeList(o_wl, o_dataIDs);
          }
          catch (SQLException ex) {
            throw new RuntimeException("An unexpected error occurred while attempting to save a working list." +
                                       this.toString() + ": " + ex, ex);
          }
          finally {
            ;
          }
        }
        finally {
          ;
        }
        Debug.println("Trying to Write list...");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      doIt = false;
    }
    return doIt;
  }

  private boolean writeIds(WorkingList o_wl, Object[] o_dataIDs) throws SQLException {
    if (setUpBatchUpdate(o_wl, o_dataIDs)) {
      runBatch(_batchStmt);
      return true;
    }
    return false;
  }

  private boolean setUpBatchUpdate(WorkingList o_wl, Object[] o_dataIDs) throws SQLException {
    if (o_dataIDs.length > 0) {
      String entityName = o_wl.getEntityName();
      // The prepared insert is reused while the entity name stays the same, compared without
      // regard to case, and rebuilt when it changes, because the target data table depends on the
      // entity.
      if ( (_batchStmt == null && _lastEntity == null) || !entityName.equalsIgnoreCase(_lastEntity)) {
        _lastEntity = entityName;
        HashMap binder = new HashMap(1);
        String workingListDataTable = getWorkingListDataTable(o_wl.getEntityName());
        // The template binder key drops the leading '$', giving "wlDataTable". If template
        // evaluation throws, a plain text swap of "$wlDataTable" is used instead.
        binder.put(WL_DATA_TABLE_PLACEHOLDER.substring(1), workingListDataTable);
        String insWLData;
        try {
          insWLData = WMApp.evalStringTemplate(SQL_INSERT_WL_DATA_IDS, binder);
        } catch (Exception ex) {
          insWLData = TextUtils.swap(SQL_INSERT_WL_DATA_IDS, WL_DATA_TABLE_PLACEHOLDER, workingListDataTable);
        }
        Debug.println(insWLData);
        DbUtils.close(_batchStmt);
        _batchStmt = getPreparedStatement(insWLData);
      }
      long workingListID = o_wl.getWorkingListID();
      for (int i = 0; i < o_dataIDs.length; i++) {
        _batchStmt.setLong(WL_DATA_WL_ID_PARAMETER, workingListID);
        // Every data ID must be a String holding a long. Otherwise a ClassCastException or
        // NumberFormatException ends the write, and saveList reports false.
        _batchStmt.setLong(WL_DATA_DATA_ID_PARAMETER, Long.parseLong( (String) o_dataIDs[i]));
        _batchStmt.addBatch();
      }
    }
    else {
      Debug.println("No data IDs to record.");
      return false;
    }
    return true;
  }

  private boolean writeList(WorkingList o_wl, Object[] o_dataIDs) throws SQLException {
    int ldx = 0;
    boolean writingOK = false;
    if (o_dataIDs.length > 0) {
      long workingListID = o_wl.getWorkingListID();
      // A negative ID marks a new list, which gets the next WORKING_LIST sequence value. The ID is
      // stored on o_wl before its insert parameters are set.
      if (workingListID < 0) {
        workingListID = getNextWorkingListID();
      }
      o_wl.setWorkingListID(workingListID);
      if (_wlInsertStmt == null) {
        _wlInsertStmt = getPreparedStatement(SQL_INSERT_WL_PREPARED_STATEMENT);
        Debug.println(SQL_INSERT_WL_PREPARED_STATEMENT);
      }
      o_wl.setInsertWLParameters(_wlInsertStmt);
      // Parameter 1 is set after setInsertWLParameters, so the ID stored on o_wl is the one
      // inserted.
      _wlInsertStmt.setLong(WL_ID_PARAMETER, o_wl.getWorkingListID());
      _wlInsertStmt.addBatch();
      boolean queued = false;
      try {
        setUpBatchUpdate(o_wl, o_dataIDs); // but doesn't run it
        queued = true;
      }
      finally {
        if (!queued) {
          _wlInsertStmt.clearBatch();
          if (_batchStmt != null) {
            _batchStmt.clearBatch();
          }
        }
      }
      // The working_list row is run before the data rows that carry its working_list_id.
      runBatch(_wlInsertStmt);
      runBatch(_batchStmt);
      writingOK = true;
    }
    else {
      Debug.println("Query returned no records.");
    }
    return writingOK;
  }
}
