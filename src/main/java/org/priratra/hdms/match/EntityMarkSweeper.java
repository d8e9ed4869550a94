/*
 * Collects the ids of a target entity's records that a configured match query does not find into a
 * named working list, and later deletes each listed record through a database stored procedure.
 * The constructor reads a match SQL template and per-entity filter templates from an XML file.
 * initMark builds the unmatched-record query and its count, and mark (or run) replaces any
 * same-named list with a fresh header row and one entry per id. initSweep then doSweep runs the
 * inner Sweeper in a progress dialog; it reads the ids back and calls the entity's deletion
 * procedure for each. Both phases find the list by a name built from project id, entity, nation
 * and subnation codes, and share the outer position, size, cancel and listener fields.
 */
package org.priratra.hdms.match;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.TextUtils;
import org.priratra.util.progress.Monitorable;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;
import org.priratra.util.wm.WMApp;
import org.jdom.Element;

/**
 * EntityMarkSweeper supports mark and sweep operations for any detail
 * entity (table).
 */
public class EntityMarkSweeper extends DbUtils implements Monitorable
{

  /**
   * Logger is taken under the import tool's category rather than this class, so per-record sweep
   * failures land in that log.
   */
  private static Logger _log =
    LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  /** For testing, if true do not execute and commits */
  private boolean _testing = false;

  /** Map entity names to stored procedure used to delete
   * records for that entity.
   */
  private static final HashMap _dbDeletionSPs;
  /**
   * Entities missing from this map fall back in sweep to the generic DELETE_TABLE_DATA procedure,
   * called with the entity name as the table name.
   */
  static
  {
    _dbDeletionSPs = new HashMap();
    _dbDeletionSPs.put("EO", "DELETE_EO_DATA");
    _dbDeletionSPs.put("MA", "DELETE_MA_DATA");
    _dbDeletionSPs.put("CONSERVATION_SITE", "DELETE_SITE_DATA");
    _dbDeletionSPs.put("SOURCE_FEATURE", "DELETE_SOURCE_FEATURE_DATA");
  }

  /**
   * Resolves a project id to its Project in init.
   */
  private ProjectProvider _projectProvider = null;
  /** For Monitorable support */
  private Vector _progressListeners = new Vector(3);
  /**
   * Set by cancel() on this object or on Sweeper; the mark and sweep loops test it once per row,
   * and rows already processed are still committed.
   */
  private boolean _cancel = false;
  /**
   * Stays -1 until a mark or sweep loop starts, then counts rows processed so far.
   */
  private int _pos = -1;
  /**
   * Total row count: set by computeSize during initMark and by getWorkingListSize during sweep;
   * also chooses the mark progress interval.
   */
  private int _size = 0;
  private String _status = null;
  private boolean _done = false;


  /**
   * _proj, _entityName and _criteria are set by init/initMark and feed getWorkingListName and the
   * query templates.
   */
  private Project _proj;
  private String _entityName;
  private String _criteria;
  private WMApp _wmApp = null;
  /**
   * Match query template from the config file, shared by every entity.
   */
  private String _matchSQL = null;
  /**
   * Filter template for the current entity, looked up in _sqlFilters by initMark.
   */
  private String _filterSQL = null;
  /**
   * Entity name to filter template, filled once by the constructor.
   */
  private HashMap _sqlFilters = new HashMap(21);
  /**
   * Built by initMark: _countSQL wraps _querySQL so the total is known before marking starts.
   */
  private String _countSQL = null;
  private String _querySQL = null;


  /**
   * The LIKE pattern is bound by getExistingWorkingListNames; only lists in the Data Exchange
   * group match.
   */
  private static final String GET_WL_NAMES_SQL =
      "SELECT working_list_name FROM working_list WHERE working_list_name LIKE ? " +
      "AND working_list_group_id = (SELECT working_list_group_id FROM d_working_list_group WHERE working_list_group_desc = 'Data Exchange')";

  /**
   * Seven bind parameters in the order id, name, type, description, group id, user id, last-mod
   * user; the date and both Y flags are fixed.
   */
  private static final String INSERT_DX_WL_REC_SQL =
      "INSERT INTO working_list (" +
      "working_list_id, working_list_name, working_list_type, " +
      "WORKING_LIST_DESC, " +
      "WORKING_LIST_GROUP_ID, USER_ID, " +
      "REC_LAST_MOD_DATE, SHARED, UPDATES_ALLOWED, REC_LAST_MOD_USER) " +
      "VALUES (?, ?, ?, ?, ?, ?, SYSDATE, 'Y', 'Y', ?)";

  /**
   * Bound with the name from getWorkingListName, so the project, entity and region together select
   * the list.
   */
  private static final String GET_WL_ID_SQL =
      "SELECT working_list_id FROM working_list "  +
      "WHERE working_list_name = ? AND " +
      "working_list_group_id = (SELECT working_list_group_id FROM d_working_list_group WHERE working_list_group_desc = 'Data Exchange')";

  /**
   * Removes only the header; overwrite deletes the list's entries in the data table first, then
   * this row.
   */
  private static String DELETE_WORKING_LIST_SQL =
      "DELETE FROM working_list WHERE working_list_id = ?";

  /**
   * Working list type for a table: joins system lists to data tables by case-insensitive table
   * name, keeping only lists with no parent view.
   */
  private static final String GET_WORKING_LIST_TYPE_SQL =
      "SELECT swl.working_list_type " +
      "FROM SYSTEM_WL_DATA_TABLE swdt, SYSTEM_WORKING_LIST swl " +
      "WHERE UPPER(swdt.wl_data_table) = UPPER(swl.working_list_data_table) " +
        "AND swl.parent_working_list_view_name IS NULL " +
        "AND swdt.table_name = ?";

  /**
   * The data table named here holds the (working_list_id, data_id) entry rows for the given
   * entity.
   */
  private static final String GET_WL_DATA_TABLE_SQL =
      "SELECT wl_data_table FROM SYSTEM_WL_DATA_TABLE WHERE table_name = ?";

  /**
   * Creates the Data Exchange group with the next sequence id and a display order one past the
   * current maximum.
   */
  private static final String INSERT_DX_WL_GROUP_SQL =
      "INSERT INTO d_working_list_group (working_list_group_id, working_list_group_desc, display_order)" +
      " SELECT getNextSeq('D_WORKING_LIST_GROUP'), 'Data Exchange', MAX(display_order)+1 FROM d_working_list_group";

  private static final String SELECT_DX_WL_GROUP_ID_SQL =
      "SELECT working_list_group_id FROM d_working_list_group WHERE working_list_group_desc = 'Data Exchange'";

  /**
   * Uses the default schema cache.
   */
  public EntityMarkSweeper() throws Exception
  {
    this(DbSchemaCache.getInstance());
  }

  /**
   * Uses the schema cache for the named schema.
   */
  public EntityMarkSweeper(String schemaName) throws Exception
  {
    this(DbSchemaCache.getInstance(schemaName));
  }

  /**
   * Reads the config once per instance; a missing MatchSQL or Filters element makes getChild
   * return null and the calls on it throw.
   */
  public EntityMarkSweeper(DbUtils dbu) throws Exception
  {
    super(dbu);
    _projectProvider = ProjectProvider.getInstance(getDbSchemaCache());
    //Determine the path for the config file!
    String sqlFile = new StringBuffer(255).append(
        PathUtils.getApplicationRoot()).append(
        "/conf/UnmatchedTargetEntitySQL.xml").toString();
    // The XML is read from conf/UnmatchedTargetEntitySQL.xml under the application root.
    Element root = JdomUtils.openDocument(sqlFile).getRootElement();
    //Read the main unmatched record query template
    _matchSQL = root.getChild("MatchSQL").getTextTrim();
    Element filtersEl = root.getChild("Filters");
    List filterSQLs = filtersEl.getChildren("FilterSQL");
    // Each FilterSQL element is keyed by its entity attribute; a later element with the same
    // entity replaces an earlier one.
    for(Iterator i = filterSQLs.iterator(); i.hasNext(); )
    {
      Element el = (Element)i.next();
      String entityName = el.getAttributeValue("entity");
      String sql = el.getTextTrim();
      _sqlFilters.put(entityName, sql);
    }
  }

  /**
   * Return an array of working list names currently used for mark/sweep operations
   * for the identifed project.
   *
   * @param dbsc
   * @param projectID
   * @return String[]
   */
  public static String[] getExistingWorkingListNames(DbSchemaCache dbsc, int projectID)
  {
    //Create search pattern
    String pid = TextUtils.lpad(projectID, 8);
    // The padded project id followed by " SWEEP %" matches names from buildWorkingListName for
    // every entity and region of that project.
    String wlNameSrchPattern = new StringBuffer().append(pid).append(" SWEEP %").toString();
    // The statement is closed in finally whether or not the query succeeds.
    PreparedStatement stmt = dbsc.getPreparedStatement(GET_WL_NAMES_SQL);

    ResultSet rs = null;
    ArrayList foundNames = new ArrayList(11);
    try
    {
      stmt.setString(1, wlNameSrchPattern);
      rs = stmt.executeQuery();
      while(rs.next()) foundNames.add(rs.getString(1));
    }
    catch(SQLException e)
    {
      String msg = new StringBuffer(255).append("ERROR retrieving working list names like ").append(
          wlNameSrchPattern).append("\nThe system reported: ").append(e).toString();
      // SQL failures are rethrown unchecked, with the search pattern in the message.
      throw new RuntimeException(msg, e);
    }
    finally
    {
      DbSchemaCache.close(stmt);
    }
    // An empty array is returned when nothing matches.
    String[] retVal = new String[foundNames.size()];
    foundNames.toArray(retVal);
    return retVal;
  }

  public static String extractEntityFromListName(String listName)
  {
    // Start index 15 = 8 padded-id characters plus the 7 of " SWEEP ". For a name whose entity is
    // EO, the entity sits at 15-16 and the space at 17, so indexOf from 16 gives 17 and
    // substring(15, 17) yields EO; a name with no space after the entity makes indexOf return -1
    // and substring throw.
    int stPos = (" SWEEP ").length()+8;
    int endPos = listName.indexOf(' ', stPos+1);
    return listName.substring(stPos, endPos);
  }

  /**
   * Shared by initMark and initSweep; it must run before getWorkingListName or
   * lookupWorkingListID, which both read _proj and _entityName.
   */
  private void init(int projectID, String entityName) throws Exception
  {
    _proj = _projectProvider.getProject(projectID);
    _entityName = entityName;
  }


  /**
   * Initialize to create a mark list.  Note, criteria can be null, en empty string
   * ("") or any arbitrary query criteria of the form:
   * left_criteria operator right_criteria
   *
   * @param projectID
   * @param entityName
   * @param criteria String
   * @throws Exception
   */
  public void initMark(int projectID, String entityName, String criteria)
      throws Exception
  {
    init(projectID, entityName);
    _wmApp = WMApp.getInstance();
    // Selects this entity's filter template from those loaded by the constructor.
    _filterSQL = (String)_sqlFilters.get(entityName);

    //Check the project properties
    if(_proj.getSubnationCode() == null || _proj.getNationCode() == null)
    {
      throw new IllegalStateException(new StringBuffer().append(
        "Project properties not set for project ").append(_proj.getID()).toString());
    }

    // Templates can refer to the Project, TableName and Table values put in this map.
    HashMap sessVars = new HashMap();
    sessVars.put("Project", _proj);
    sessVars.put("TableName", _entityName);
    TableInfo ti = _dbsc.getTableInfo(_entityName);
    sessVars.put("Table", ti);
    // Reset so criteria from an earlier initMark call on this instance is not reused.
    _criteria = null;
    if(criteria != null)
    {
      // The criteria is itself a template and is evaluated with the same variables.
      _criteria = _wmApp.evaluateStringTemplate(criteria, sessVars);
    }
    String matchSQL = _wmApp.evaluateStringTemplate(_matchSQL, sessVars);
    String filterSQL = _wmApp.evaluateStringTemplate(_filterSQL, sessVars);

    // Get the primary keyfield name
    String keyField = ti.getPrimaryKeyColumnName();
    String firstPartSQL = new StringBuffer().append(
      " FROM ").append(_entityName).append(" target").append(
      " WHERE ").append(filterSQL).toString();
    // Null, empty or whitespace-only criteria add no AND clause.
    if(_criteria != null && _criteria.trim().length() > 0)
    {
      firstPartSQL =  new StringBuffer().append(firstPartSQL).append(
        " AND ").append(_criteria).toString();
    }

    // MINUS keeps only keys the filtered target query returns that the match query does not, so
    // the match SQL must yield one column comparable to the key.
    String firstBigPart = new StringBuffer().append(firstPartSQL).append(
        " MINUS ").append(matchSQL).toString();

    // Result has the form SELECT key FROM entity target WHERE filter [AND criteria] MINUS match.
    _querySQL = new StringBuffer().append(
        "SELECT ").append(keyField).append(firstBigPart).toString();
    _countSQL = new StringBuffer().append(
        "SELECT COUNT(*) FROM (\n").append(_querySQL).append("\n)").toString();
    // Sets _size now, so listeners know the total before mark runs.
    computeSize(_countSQL);
    Debug.println(new StringBuffer().append("SQL: ").append(_querySQL).toString());
  }

  /**
   * Sets only project and entity; Sweeper finds the list, its data table and its ids in the
   * database by name.
   */
  public void initSweep(int projectID, String entityName) throws Exception
  {
    init(projectID, entityName);
  }

  /* ------------------------------------------ *
   *      Monitorable interface support         *
   * ------------------------------------------ */
  public void addProgressListener(ProgressListener toAdd)
  {
    // Listeners are kept in a Vector shared with the Sweeper instance.
    _progressListeners.add(toAdd);
  }

  /**
   * Listeners are called in the order added, on the thread that raised the event.
   */
  public void notifyProgressListeners(ProgressEvent event)
  {
    ProgressListener pl = null;
    for(Iterator i = _progressListeners.iterator(); i.hasNext(); )
    {
      pl = (ProgressListener)i.next();
      pl.progressChanged(event);
    }
  }

  public void updateProgress(int status, String statusMsg)
  {
    notifyProgressListeners(new ProgressEvent(this, status, statusMsg));
  }

  public void updateProgress(int status)
  {
    notifyProgressListeners(new ProgressEvent(this, status));
  }

  /**
   * Only sets the flag; the running loop stops at its next row check.
   */
  public void cancel()
  {
     _cancel = true;
  }

  public int getCurrentPos()
  {
    return _pos;
  }

  public int getSize()
  {
    return _size;
  }

  public String getStatus()
  {
    return _status;
  }

  public boolean isCancelled()
  {
    return _cancel;
  }

  public boolean isDone()
  {
    return _done;
  }

  /**
   * Errors from mark are reported to listeners and logged by displayError instead of propagating;
   * event 6 is sent afterwards whether mark succeeded or not, and createMarkList also sends one in
   * its finally block.
   */
  public void run()
  {
    try
    {
      mark();
    }
    catch(Exception e)
    {
      displayError(e);
    }
    notifyProgressListeners(new ProgressEvent(this, 6));
  }

  /* ---------------------------------------------- *
   *          Mark/Sweep business methods           *
   * ---------------------------------------------- */

  public void mark() throws Exception
  {
    // Relies on initMark having set _proj and _querySQL.
    notifyProgressListeners(new ProgressEvent(this, 1));
    //Get rid of old entries and rebuild the list
    createMarkList(_proj, _querySQL);
  }

  /**
   * If the count query returns no row, _size keeps its previous value.
   */
  private void computeSize(String countSQL)
  {
    PreparedStatement countStmt = getPreparedStatement(countSQL);
    ResultSet countRs = null;
    try
    {
      countRs = countStmt.executeQuery();
      if(countRs.next()) _size = countRs.getInt(1);
    }
    catch(SQLException e)
    {
      String msg = new StringBuffer().append(
          "Error getting mark/sweep count using the following SQL:\n").append(countSQL).append("\n").append(
            e).toString();
      throw new RuntimeException(msg, e);
    }
    finally
    {
      close(countRs);
      close(countStmt);
    }
  }

  /**
   * Order matters: overwrite clears any list of the same name first, so only the new header and
   * its entries remain under that name.
   */
  private void createMarkList(Project proj, String unmatchedSQL)
  {
    //Get rid of old working list content
    overwrite();
    //Create the working list header
    long wlID = createListParentRecord(proj);

    PreparedStatement qStmt = getPreparedStatement(unmatchedSQL);
    // Entries go into the data table mapped to this entity in SYSTEM_WL_DATA_TABLE.
    String wlDataTable = getWorkingListDataTable();
    String insertSQL = new StringBuffer().append(
        "INSERT INTO ").append(wlDataTable).append(
        "(working_list_id, data_id) VALUES (?, ?)").toString();
    PreparedStatement iStmt = getPreparedStatement(insertSQL);
    Debug.println(new StringBuffer().append("Insert SQL: ").append(insertSQL).toString());
    ResultSet rs = null;
    _pos = 0;
    long retVal = -1L;
    // Progress interval scales with the total: 25,000 rows gives 100, about 250 events; exactly
    // 1,000 gives 1 because that test is strictly greater.
    int interval = 1;
    if(_size >= 100000)
    {
      interval = 1000;
    }
    else if(_size >= 10000)
    {
      interval = 100;
    }
    else if(_size > 1000)
    {
      interval = 10;
    }

    try
    {
      rs = qStmt.executeQuery();
      // Cancel is tested before each fetch, so a cancel stops at the next row.
      while(!_cancel && rs.next())
      {
        _pos++;
        // Column 1 is the primary key selected by _querySQL.
        long rsDatumID = rs.getLong(1);
        iStmt.setLong(1, wlID);
        iStmt.setLong(2, rsDatumID);
        iStmt.executeUpdate();
        if(_pos % interval == 0)
        {
          notifyProgressListeners(new ProgressEvent(this, 2));
        }
        //Commit every 100 inserted rows
        if((_pos % 100) == 0) commit(iStmt, 60);
      }
      // Sends one more event after the loop, so the final position is reported even when it is not
      // a multiple of the interval.
      notifyProgressListeners(new ProgressEvent(this, 2));
      // Commits rows inserted since the last multiple of 100.
      commit(iStmt, 10);
    }
    catch(SQLException e)
    {
      throw new RuntimeException(new StringBuffer().append(
          "An unexpected error occurred while creating a working list of unmatched logical target records for project ").append(
          proj.getID()).append("\n").append(e).toString(), e);
    }
    finally
    {
      // Sent even when the insert fails, before the statements are closed.
      notifyProgressListeners(new ProgressEvent(this, 6));
      close(rs);
      close(qStmt);
      close(iStmt);
    }
  }

  /**
   * Looks up this working list by name and returns its id, or -1 if none exists.
   *
   * @return long
   */
  public long lookupWorkingListID()
  {
    // Returns the first matching id only; overwrite loops on it to remove duplicates.
    long retVal = -1L;
    String wlName = getWorkingListName();
    PreparedStatement stmt = getPreparedStatement(GET_WL_ID_SQL);
    ResultSet rs = null;
    try
    {
      stmt.setString(1, wlName);
      rs = stmt.executeQuery();
      if(rs.next()) retVal = rs.getLong(1);
    }
    catch(SQLException e)
    {
      String msg = new StringBuffer().append(
          "Failed while retrieving working list id for working list: ").append(
          wlName).append(".\n").append(e).toString();
      throw new RuntimeException(msg, e);
    }
    finally
    {
      close(rs);
      close(stmt);
    }
    return retVal;
  }


  /**
   * True when a list with this project, entity and region name exists.
   */
  public boolean isAlreadyCreated()
  {
    return (lookupWorkingListID() != -1L);
  }

  public void overwrite()
  {
    //Get rid of old working list entries for the names matching the same namespace
    String deleteEntrySQL = new StringBuffer().append(
        "DELETE FROM ").append(getWorkingListDataTable()).append(" WHERE working_list_id = ?").toString();
    // Both statements are prepared once and rebound on each pass.
    PreparedStatement delEStmt = getPreparedStatement(deleteEntrySQL);
    PreparedStatement delWlStmt = getPreparedStatement(DELETE_WORKING_LIST_SQL);
    long wlID = -1L;

    //Use while loop in case there is more than one of the same name
    while((wlID = lookupWorkingListID()) != -1L)
    {
      try
      {
        delEStmt.clearParameters();
        delEStmt.setLong(1, wlID);
        delEStmt.executeUpdate();
        // Entries are committed before the header delete runs.
        commit(delEStmt, 10);
      }
      catch(SQLException e)
      {
        // Statements are closed before throwing because the closing lines after the loop are
        // skipped on this path.
        close(delEStmt);
        close(delWlStmt);
        throw new RuntimeException(new StringBuffer().append(
             "WARNING: and error occurred while attempting to delete the working list entries for the working list #").append(
             wlID).append(": ").append(getWorkingListName()).append("\n").
             append(e).toString(), e);
      }
      try
      {
        delWlStmt.clearParameters();
        delWlStmt.setLong(1, wlID);
        delWlStmt.executeUpdate();
        commit(delWlStmt, 10);
      }
      catch(SQLException e)
      {
        close(delEStmt);
        close(delWlStmt);
        throw new RuntimeException(new StringBuffer().append(
             "WARNING: and error occurred while attempting to delete the working list #").append(
             wlID).append(": ").append(getWorkingListName()).append("\n").
             append(e).toString(), e);
      }
    }
    close(delEStmt);
    close(delWlStmt);
  }

  /**
   * Give proper namespacing to a working list name
   *
   * @param projectID
   * @param entityName
   * @param nationCode
   * @param subnationCode
   * @return String
   */
  public static String buildWorkingListName(int projectID,
                                            String entityName,
                                            String nationCode, String subnationCode)
  {
    //lpad project id to 8 chars
    String pid = TextUtils.lpad(projectID, 8);
    // Example with project 275, entity EO, nation US and subnation NY: the padded id, then " SWEEP
    // EO USNY"; nation and subnation codes are joined with no space, and a null code would append
    // the text null.
    return new StringBuffer(255).append(pid).append(" SWEEP ").append(entityName).append(" ").append(nationCode).append(subnationCode).toString();
  }

  /**
   * Takes id, nation and subnation codes from the project.
   */
  public static String buildWorkingListName(Project proj, String entityName)
  {
    return buildWorkingListName(proj.getID(), entityName, proj.getNationCode(), proj.getSubnationCode());
  }


  /**
   * Needs init to have run, since it reads _proj and _entityName.
   */
  public String getWorkingListName()
  {
    return buildWorkingListName(_proj, _entityName);
  }

  /**
   * Insert the top level (parent) record in the working list system (which is this
   * business object) and return the generated working_list_id.
   * @param proj
   * @return long
   */
  private long createListParentRecord(Project proj)
  {
    long retval = -1L;
    //Get proper values for each field
    int wlID = (int)getNextWorkingListID();

    String wlName = getWorkingListName();
    String wlDesc =
      new StringBuffer().append("Unmatched target ").append(_entityName).append(
      " records marked for deletion by data exchange project \"").append(
      proj.get("PROJECT_NAME")).append("\"").toString();
    // Creates the Data Exchange group first if it does not exist.
    int wlGroupID = getWorkingListGroupID();
    // Null when no top-level system list covers this table.
    String wlType = getWorkingListType();
    String userName = UserNames.getCurrentUserName();
    int userID = UserNames.getCurrentUserID();
    PreparedStatement stmt = getPreparedStatement(INSERT_DX_WL_REC_SQL);
    try
    {
      // Increments in step with the column order of INSERT_DX_WL_REC_SQL.
      int param = 0;
      stmt.setLong(++param, wlID);
      stmt.setString(++param, wlName);
      stmt.setString(++param, wlType);
      stmt.setString(++param, wlDesc);
      stmt.setInt(++param, wlGroupID);
      stmt.setInt(++param, userID);
      stmt.setString(++param, userName);
      int numRowsInserted = stmt.executeUpdate();
      // Exactly one inserted row is required.
      if(numRowsInserted != 1)
      {
        throw new RuntimeException("Error inserting new working list record.");
      }
      // Committed before createMarkList inserts any entries under this id.
      commit(stmt, 10);
      retval = (long)wlID;
    }
    catch(SQLException e)
    {
      throw new RuntimeException(
          new StringBuffer().append(
          "Error inserting new working list record.").append(e).toString(), e);
    }
    finally
    {
      close(stmt);
    }
    return retval;
  }

  /**
   * Calls the database function through the JDBC call escape, with a 6 second query timeout; only
   * the statement is closed, the shared connection stays open.
   */
  private int getNextWorkingListID()
  {
    int retVal = -1;
    Connection conn = getConnection();
    CallableStatement stmt = null;
    try
    {
      stmt = conn.prepareCall("{? = call getNextSeq('WORKING_LIST')}");
      stmt.registerOutParameter(1, Types.NUMERIC);
      stmt.setQueryTimeout(6);
      stmt.execute();
      retVal = stmt.getInt(1);
    }
    catch(SQLException e)
    {
      String msg = new StringBuffer().append(
          "Failed to retrieve next WORKING_LIST id: ").append(e).toString();
      throw new RuntimeException(msg, e);
    }
    finally
    {
      close(stmt);
    }
    return retVal;
  }

  /**
   * Returns null when no row matches.
   */
  private String getWorkingListType()
  {
    String retVal = null;
    PreparedStatement pStmt = getPreparedStatement(GET_WORKING_LIST_TYPE_SQL);
    ResultSet rs = null;
    try
    {
      pStmt.setString(1, _entityName);
      rs = pStmt.executeQuery();
      if(rs.next()) retVal = rs.getString(1);
    }
    catch(SQLException e)
    {
      // Rethrown unchecked with an empty message; the cause holds the SQL error.
      throw new RuntimeException("", e);
    }
    finally
    {
      close(rs);
      close(pStmt);
    }
    return retVal;
  }

  /**
   * Used by overwrite, createMarkList and sweep; returns null when the entity has no mapping.
   */
  private String getWorkingListDataTable()
  {
    String retVal = null;
    PreparedStatement pStmt = getPreparedStatement(GET_WL_DATA_TABLE_SQL);
    ResultSet rs = null;
    try
    {
      pStmt.setString(1, _entityName);
      rs = pStmt.executeQuery();
      if(rs.next()) retVal = rs.getString(1);
    }
    catch(SQLException e)
    {
      String msg = new StringBuffer().append(
          "Failed to retrieved the working list data table name for ").append(
          _entityName).append(".\n").append(e).toString();
      throw new RuntimeException(msg, e);
    }
    finally
    {
      close(rs);
      close(pStmt);
    }
    return retVal;
  }


  /**
   * Gets the generic working list group "Data Exchange" group ID.  If such a
   * group currently doesn't exist it is created.
   *
   * @return int
   */
  private int getWorkingListGroupID()
  {
    // -1 marks that no Data Exchange group row was found.
    PreparedStatement stmt = getPreparedStatement(SELECT_DX_WL_GROUP_ID_SQL);
    ResultSet rs = null;
    int retVal = -1;
    try
    {
      rs = stmt.executeQuery();
      if(rs.next()) retVal = rs.getInt(1);
    }
    catch(SQLException e)
    {
      throw new RuntimeException(new StringBuffer().append(
          "An unexpected exception occurred while attempting to retrieve a record from the D_WORKING_LIST_GROUP table: ").append(
          e).toString(), e);
    }
    finally
    {
      close(rs);
      close(stmt);
    }

    // After inserting the group the method calls itself to read the new id through the same
    // select.
    if(retVal == -1) //If no group currently exists
    {
      //create the Data Exchange group.
      try
      {
        // The stmt variable is reused for the insert after the select statement was closed.
        stmt = getPreparedStatement(
            INSERT_DX_WL_GROUP_SQL);
        stmt.executeUpdate();
        commit(stmt, 10);
        //Now, safely re-bind and re-execute the query
        retVal = getWorkingListGroupID();
      }
      catch(SQLException e)
      {
        throw new RuntimeException(new StringBuffer().append(
            "An unexpected exception occurred while attempting to insert a record into the D_WORKING_LIST_GROUP table: ").append(
            e).toString(), e);
      }
      finally
      {
        close(stmt);
      }
    }
    return retVal;
  }

  public String getEntityName()
  {
    return _entityName;
  }

  /**
   * Needs initSweep or initMark first, since the title and the Sweeper's lookups use the working
   * list name.
   */
  public void doSweep()
  {
    runInGUI(new Sweeper(),
             new StringBuffer().append("Deleting records from working list: ").append(getWorkingListName()).toString());

  }

  /**
   * A new JFrame serves as owner of the progress dialog, which is handed the Monitorable to run.
   */
  private static void runInGUI(Monitorable m, String progressTitle)
  {
    JFrame parentFrame = new JFrame();
    ProgressDialog progressDialog = new ProgressDialog(parentFrame);
    progressDialog.setTitle(progressTitle);
    progressDialog.start(m);
  }

  /**
   * Sends event code 4 with the exception text and logs it at SEVERE.
   */
  private void displayError(Exception e)
  {
    notifyProgressListeners(new ProgressEvent(this, 4,
        new StringBuffer().append("An unexpected error has occurred.  The system reported ").append(
                                  e).toString()));
    Logger log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    log.log(Level.SEVERE,
            new StringBuffer().append(e.getMessage()).append(" unexpected error.").toString(),
            e);
  }

  /**
   * Like displayError but with event code 3 and WARNING level.
   */
  private void displayWarning(Exception e)
  {
    notifyProgressListeners(new ProgressEvent(this, 3,
        new StringBuffer().append("An unexpected error has occurred.  The system reported ").append(
                                  e).toString()));
    Logger log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    log.log(Level.WARNING,
            new StringBuffer().append(e.getMessage()).append(" unexpected error.").toString(),
            e);
  }

  /**
   * Class used to provide Monitor support
   */
  private class Sweeper implements Monitorable
  {
    /* ------------------------------------------ *
     *      Monitorable interface support         *
     * ------------------------------------------ */
    public void addProgressListener(ProgressListener toAdd)
    {
      // Adds to the outer listener vector, so a listener added to either object receives events
      // raised by both.
      _progressListeners.add(toAdd);
    }

    public void notifyProgressListeners(ProgressEvent event)
    {
      ProgressListener pl = null;
      for(Iterator i = _progressListeners.iterator(); i.hasNext(); )
      {
        pl = (ProgressListener)i.next();
        pl.progressChanged(event);
      }
    }

    /**
     * Sets the outer flag, which sweep checks before each record.
     */
    public void cancel()
    {
      _cancel = true;
    }

    public int getCurrentPos()
    {
      return _pos;
    }

    public int getSize()
    {
      return _size;
    }

    public String getStatus()
    {
      return _status;
    }

    public boolean isCancelled()
    {
      return _cancel;
    }

    public boolean isDone()
    {
      return _done;
    }

    /**
     * Unlike the outer run, exceptions from sweep propagate to the caller.
     */
    public void run()
    {
      sweep();
    }

    /**
     * Counts the list's entries in its data table; 0 when the count query returns no row.
     */
    private int getWorkingListSize(long workingListID, String workingListTable)
    {
      int retVal = 0;
      String sql = new StringBuffer().append("SELECT COUNT(*) FROM ").append(workingListTable).
          append(" WHERE working_list_id = ?").toString();
      PreparedStatement stmt = getPreparedStatement(sql);
      ResultSet rs = null;
      try
      {
        stmt.setLong(1, workingListID);
        rs = stmt.executeQuery();
        if(rs.next()) retVal = rs.getInt(1);
      }
      catch(SQLException e)
      {
        String msg = new StringBuffer().append("Failed to retrieve the size of working list #").append(
          workingListID).append("\nThe system reported ").append(e).toString();
        throw new RuntimeException(msg, e);
      }
      finally
      {
        close(stmt);
      }
      return retVal;
    }

    private void sweep()
    {
      String wlDataTable = getWorkingListDataTable();
      // Resolves the list by name; the sweep deletes whatever ids are stored under it.
      long wlID = lookupWorkingListID();
      // Replaces the mark-phase total with the number of entries now in the list.
      _size = getWorkingListSize(wlID, wlDataTable);
      _pos = 0;
      String selectSQL = new StringBuffer().append("SELECT data_id FROM ").append(wlDataTable).append(" WHERE working_list_id = ?").toString();
      PreparedStatement sStmt = getPreparedStatement(selectSQL);
      Connection conn = getConnection();
      CallableStatement dStmt = null;
      ResultSet rs = null;
      //Get the name of the appropriate deletion stored procedure for
      //this entity.
      String sp = (String)_dbDeletionSPs.get(_entityName);
      String deletionCallSQL = null;
      String currentUserName = UserNames.getCurrentUserName();
      if(sp != null)
      {
       // The procedure takes the record id and the current user name.
       deletionCallSQL =
          new StringBuffer().append("{call ").append(sp).append("(?, ?)}").toString();
      }
      else
      {
        //Default to a generic stored procedure intended for simple, non-dependent tables
        deletionCallSQL = new StringBuffer().append(
            "{call DELETE_TABLE_DATA('").
            append(_entityName). //Here we're assuming that the entity name is the table name
            append("', ?, ?)}").toString();
      }

      // One failing record is counted and reported, and the loop moves on to the next.
      int failures = 0;
      updateProgress(1,
        new StringBuffer().append("Deleting records from working list ").append(getWorkingListName()).toString());
      try
      {
        sStmt.setLong(1, wlID);
        rs = sStmt.executeQuery();
        dStmt = conn.prepareCall(deletionCallSQL);
        dStmt.setQueryTimeout(10);
        // rs.next() runs before the cancel test, so after a cancel one more row is fetched but not
        // deleted.
        while(rs.next() && !_cancel)
        {
          _pos++;
          // Progress is reported for every record, unlike the interval used in mark.
          updateProgress(2);
          long id = rs.getLong(1);
          try
          {
            dStmt.clearParameters();
            dStmt.setLong(1, id);
            dStmt.setString(2, currentUserName);
            dStmt.executeUpdate();
            // Commits every 100 records; in testing mode these commits are skipped.
            if(_pos % 100 == 0) //set commit interval for 100
            {
              if(!EntityMarkSweeper.this._testing) commit(dStmt, 10);
            }
          }
          catch(Exception e)
          {
            failures++;
            StringBuffer logMsg = new StringBuffer().append("Deletion failed for ").append(_entityName).append(
            " with ID=").append(id).append("\nThe system reported: ");
            String exceptionMsg = e.getMessage();
            // Some exceptions have no message, so their string form is used instead.
            if(exceptionMsg == null) exceptionMsg = String.valueOf(e);
            logMsg.append(exceptionMsg);
            _log.log(Level.SEVERE, logMsg.toString(), e);
            updateProgress(4, new StringBuffer().append("Deletion failed for ").append(_entityName).append(
                " with ID=").append(id).toString());
            updateProgress(4, new StringBuffer().append("The system reported: ").append(exceptionMsg).toString());
          }
        }
        // Example: 3 failures among 250 entries gives "Sweep complete. 3 of 250 deletions failed."
        updateProgress(5, new StringBuffer().append("Sweep complete. ").append(failures).append(" of ").append(_size).append(
            " deletions failed.").toString());
        updateProgress(6);
      }
      catch(SQLException e)
      {
        String msg = new StringBuffer().append(
            "Failed while attempting to retrieve data for working list #").append(
            wlID).append("\nThe system reported ").append(e).toString();
        throw new RuntimeException(msg, e);
      }
      finally
      {
        close(rs);
        close(sStmt);
        try
        {
          // In testing mode no commits ran in the loop, so this rollback undoes every delete of
          // the run.
          if(EntityMarkSweeper.this._testing)
          {
            conn.rollback();
          }
          else
          {
            // Commits records deleted after the last multiple of 100.
            commit(dStmt, 20); //Make sure to check for last commit
          }
        }
        catch(SQLException e)
        {
          _log.log(Level.SEVERE, new StringBuffer().append(e.getMessage()).append(" error rolling back deletes.").toString(), e);
        }
        close(dStmt);
      }
    }

  }


  /* ----------------------------------------- *
   *                  Testing                  *
   * ----------------------------------------- */
  public static void main(String[] args)
  {
    // Sweeps project 275's CONSERVATION_SITE list in testing mode, so the deletions are rolled
    // back; the process exits when doSweep returns.
    try
    {
      int projectID = 275;
      String entityName = "CONSERVATION_SITE";
      EntityMarkSweeper ems = new EntityMarkSweeper();
      ems._testing = true;
      ems.initSweep(projectID, entityName);
      ems.doSweep();
    }
    catch(Exception e)
    {
      e.printStackTrace(System.err);
    }
    System.exit(0);
  }

}
