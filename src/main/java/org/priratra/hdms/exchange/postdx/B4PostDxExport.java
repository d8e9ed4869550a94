/*
 * Fills a working list with the IDs returned by a templated SQL query, one row at a time, under a
 * progress Task. init must run first: it evaluates the query template, counts its rows, overwrites
 * the named list, creates the list's parent record, and opens both the query and the insert
 * statement. Through the ProgressIterator methods, each next call copies one ID into the list's
 * data table, and cleanup commits and closes the statements. One instance can be reused for
 * several lists by calling init and runInGUI again.
 */
package org.priratra.hdms.exchange.postdx;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.WLHelper;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressIterator;
import org.priratra.util.progress.Task;
import org.priratra.util.wm.WMApp;

public class B4PostDxExport 
            extends DbUtils 
            implements ProgressIterator
{
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
	/**
	 * This key is passed to WLHelper to name and find the working lists made by this export.
	 */
	public static final String LIST_KEY = "B4XEXPORT";

	private ProjectProvider _projectProvider = null;
	
	private Vector _progressListeners = new Vector(3);
	
	/**
	 * _pos counts rows consumed by next. It is -1 until init opens the query, and 0 from then on.
	 */
	private int _pos = -1;
	private int _size = 0;
	private String _status = null;
	private boolean _done = false;
	
	private Project _proj;

	private String _entityName;
	
	private WMApp _wmApp = null;
	private String _countSQL   = null;
	private String _querySQL = null;
	private WLHelper _wlHelper = null;

	private String _wlName = null;

	private PreparedStatement _insertPstmt = null;
    private long _wlID = -1;
	
	private ResultSet _resultSet = null;

	private Task _task = null;

	private JFrame _frame;

public B4PostDxExport() throws Exception
{
	this(DbSchemaCache.getInstance());
	_frame = new B4XFrame("Biotics Exchanger - Post Dx Export");
}

public B4PostDxExport(JFrame frame) throws Exception
{
	this(DbSchemaCache.getInstance());
	_frame = frame;
}

public B4PostDxExport(String dbName) throws Exception
{
	this(DbSchemaCache.getInstance(dbName));
}

public B4PostDxExport(DbUtils dbu) throws Exception
{
	super(dbu);

   _projectProvider = ProjectProvider.getInstance(getDbSchemaCache());
}

/**
 * A non-empty qualifier is joined to the entity name with one space, so entity EO with qualifier
 * active builds the name from "EO active"; a null or empty qualifier uses the entity name alone.
 */
public static String buildWorkingListName(Project proj, String entityName, String qualifier)
{
    if (qualifier != null && !qualifier.equals(""))
        return WLHelper.buildWorkingListName( 
                        proj, new StringBuffer().append(entityName).append(" ").append(qualifier).toString(), LIST_KEY);
    else return WLHelper.buildWorkingListName( proj, entityName, LIST_KEY);
}

public static String[] getExistingWorkingLists(Project proj)
{
    WLHelper wlh = WLHelper.getInstance(proj.getDbSchemaCache());
    return wlh.getExistingWorkingListNames(LIST_KEY, proj.getID());
}

public void init(int projID, String entityName, String wlName, String querySQL) throws Exception
{
    _wlHelper = WLHelper.getInstance(_dbsc);
	_proj = _projectProvider.getProject(projID);
	_entityName = entityName;

	_querySQL = querySQL;
	
	// With no query, init stops here, leaving the list name, count and statements from any earlier
	// call untouched.
	if (_querySQL == null) return;
	
	_wlName = wlName;
    
	_wmApp = WMApp.getInstance();
	
	if (_proj.getSubnationCode() == null || _proj.getNationCode() == null)
		throw new IllegalStateException("Project properties not set for project " + _proj.getID());

	HashMap params = new HashMap();
	params.put("Project", _proj);
	params.put("TableName", _entityName);
	TableInfo ti = _dbsc.getTableInfo(_entityName);
	params.put("Table", ti);
	
	// The query is a template, evaluated with the project, the table name and its TableInfo under
	// the keys Project, TableName and Table.
	String querySql = _wmApp.evaluateStringTemplate(_querySQL, params);
	String keyColumnName = ti.getPrimaryKeyColumnName();
	
	_querySQL = querySql;

    // Wrapping the query as a subquery counts its rows without rewriting it, and that count sets
    // how many times next runs.
    _countSQL = new StringBuffer().append("SELECT COUNT(*) FROM (\n")
                    .append(_querySQL)
                    .append("\n)").toString();

	_size = _wlHelper.getIntFromSQL(_countSQL);
	_wlHelper.overwrite(_wlName);
	_wlID = createListParentRecord(_proj);
    
    PreparedStatement qps = getPreparedStatement(querySql);
    
    String dataTable = _wlHelper.getWorkingListDataTable(_entityName);
    
    _insertPstmt = getPreparedStatement(
                        new StringBuffer().append("INSERT INTO ").append(dataTable)
                        .append("(working_list_id, data_id) VALUES (?, ?)").toString());
    // Resetting _pos here lets a reused instance count from zero for each list.
    _pos = 0;
    _resultSet = qps.executeQuery();
}

public int getCount() { return _size; }
public String getWorkingListName() { return _wlName; }

private long createListParentRecord(Project proj)
{
	String desc = 
	   new StringBuffer()
        .append("Post DX export for Biotics4: ")
        .append(_entityName)
        .append(" records for data exchange project \"")
        .append(proj.get("PROJECT_NAME"))
        .append("\"")
        .toString();

	return _wlHelper.createList(_entityName, _wlName, desc);
}


public String getEntityName() { return _entityName; }

public boolean isAlreadyCreated()
{
    return _wlHelper.isAlreadyCreated(_wlName);
}

	public void runInGUI() {
		runInGUI(true);
	}

	public void runInGUI(boolean showDialog)
	{
	    String title = new StringBuffer()
	        .append("Creating post DX export working list: ").append(_wlName).toString();
   
		// The Task is built once and reset for later lists, so its dialog is created and sized
		// only on the first run.
		if (_task == null){
		   _task = new Task(this);
		   _task.setTitle(title);
           _task.getDialog(_frame).setSize(500, 400);
           _task.getDialog(_frame).setLocationRelativeTo(null);
        } else {
           _task.reset(this);
        }

		_task.setInteractive(showDialog);

		_task.start();
    }
    
    public boolean isCancelled()
    {
    	return _task != null && _task.isCancelled();
    }
	
	/**
	 * Stops early when the task is cancelled; otherwise next runs exactly _size times, the count
	 * taken in init.
	 */
	public boolean hasNext() { return !isCancelled() && _pos < _size; }

	public Object next() {
		_pos++;
		try {
			// If the query yields fewer rows than were counted, the call still advances _pos but
			// inserts nothing.
			if (_resultSet.next()){
				long dataID = _resultSet.getLong(1);

				_insertPstmt.setLong(1, _wlID);
				_insertPstmt.setLong(2, dataID);
				_insertPstmt.executeUpdate();
				// Commits every 100 inserts and on the last row: with _size 250, commits happen at
				// rows 100, 200 and 250.
				if ( _pos%100 ==0 || _pos == _size)
					commit(_insertPstmt, 60);
			}
		} catch(SQLException e) {
			throw new RuntimeException("Error building working list: " + e, e);
		}

		// Only the first row reports progress, announcing the total; every other row returns null.
		if (_pos == 1) {
			return new ProgressEvent(this, 5,
				"Inserting " + _size + " records into the working list \"" + _wlName + "\"");
		} else {
			return null;
		}

	}
	
	public void remove() { throw new UnsupportedOperationException(); }

	public ProgressEvent prepare() { return null; }

	/**
	 * Commits any inserts still pending, then closes and clears both statements so a later init
	 * starts fresh; a commit failure is logged, not thrown.
	 */
	public ProgressEvent cleanup() {

		if (_resultSet != null){
			close(_resultSet);
			_resultSet = null;
		}
		if (_insertPstmt != null){
			try {
				commit(_insertPstmt, 60);
			}
			catch (SQLException e) {
				_log.log( Level.SEVERE, e.getMessage() + " error committing post dx export lists.", e);
			}
			close(_insertPstmt);
			_insertPstmt = null;
		}
	   // A count of zero or less reports that no records were added.
	   if (_size <= 0) {
			return new ProgressEvent(this, 5, "No Working list created for as \"" +
				_wlName + "\" (no records).");
	   }
	   
		return new ProgressEvent(this, 5, "Working list creation complete.");
	}
    
    public static void main(String args[]) {
        try {
            String dbName = "hdmssepdx";
            if (args.length > 0)
                dbName = args[0];
            DbConnector dbc = DbConnector.getInstance(dbName);
            
            int projID = 275;
            String entity = "ELEMENT_GLOBAL";
            new B4PostDxExportGUI(new JFrame()).buildWorkingLists(275);
            
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        System.exit(0);
    }

}
