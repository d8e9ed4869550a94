package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Level;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.RecordConsts;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressIterator;
import org.priratra.util.wm.WMApp;
import org.webmacro.Template;
import org.webmacro.engine.StaticClassWrapper;

/**
 * Reads the HA records for a given table of an import project and evaluates
 * a WebMacro script template for each of them.
 */
public class Transformer implements ProgressIterator {

	public static final String GET_COUNT_SQL = 
		"SELECT COUNT(*) FROM import_detail WHERE import_project_id = ? AND table_name = ?";
	
	public static final String GET_RECS_SQL = "SELECT " + RecordConsts.SQL_SELECT_LIST + 
	" FROM import_detail WHERE import_project_id = ? AND table_name = ?";

	private int _pos = 0;
	private int _size = 0;
	private String _script, _table;
	private Project _proj;
	private PreparedStatement _ps = null;
	private ResultSet _rs = null;
	private WMApp _wm = null;
	private Template _template = null;
	private HashMap _map = new HashMap();
	private DomainTool _domainTool;
	private TemplateUtils _templateUtils;
	
	/**
	 * Prepares the transformation of the HA table specified for the given import project.
	 * The given script is parsed as a WebMacro template and is evaluated for every
	 * HA record of the table.
	 * @param p import project
	 * @param table HA table name
	 * @param scriptFile template script text
	 */
	public Transformer (Project p, String table, String scriptFile) {
		_script = scriptFile;
		_table = table;
		_proj = p;
		
		_domainTool = new DomainTool(p);
		_templateUtils = new TemplateUtils(p);
		// populate the template context
		_map.put("Project", _proj);
		_map.put("TableName", table);
		_map.put("HA", _templateUtils);
		// recordTypeClass is resolved on the first construction and then shared by all instances.
		_map.put("RecType", new StaticClassWrapper(recordTypeClass != null ? recordTypeClass : (recordTypeClass = classForName("org.priratra.hdms.constants.RecordType"))));
		
		// get the WebMacro application instance
		try {
			_wm = WMApp.getInstance();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving WMApp instance: " + e, e);
		}

		try {
			// The script is parsed once here, so a syntax error fails construction rather than
			// every record.
			_template = _wm.getStringTemplate(scriptFile);
			_template.parse();
		} catch (Exception e) {
			throw new RuntimeException("Error parsing script: " + e, e);
		}
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#init()
	 */
	public void init() {
		// The count is taken first, so getCount is valid before any record is read.
		initCount();
		_ps = _proj.getPreparedStatement(GET_RECS_SQL);
		try {
			_ps.setLong(1, _proj.getID());
			_ps.setString(2, _table);
			_rs = _ps.executeQuery();
		} catch (Exception e) {
			throw new RuntimeException(
				"Error getting records for table name " + _table + 
				" in import project #" + _proj.getID() + "\n" + e, e);
		}
	}

	private void initCount() {
		PreparedStatement ps = _proj.getPreparedStatement(GET_COUNT_SQL);
		ResultSet rs = null;

		try {
			ps.setLong(1, _proj.getID());
			ps.setString(2, _table);
			rs = ps.executeQuery();
			rs.next();
			_size = rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(
				"Error getting record count for table name " + _table + 
				" in import project #" + _proj.getID() + "\n" + e, e);
		} finally {
			Project.close(rs);
			Project.close(ps);
		}
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#prepare()
	 */
	public ProgressEvent prepare() {
		// not needed
		return null;
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#cleanup()
	 */
	public ProgressEvent cleanup() {
		// The result set is closed before the statement that produced it.
		Project.close(_rs);
		Project.close(_ps);
		return null;
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#getCount()
	 */
	public int getCount() {
		return _size;
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#hasNext()
	 */
	public boolean hasNext() {
		// The bound is the count taken in initCount, not the result set. If rows change between
		// the two queries, extra rows are never read, or next reports "No more results!".
		return _pos < _size;
	}

	/* (non-Javadoc)
	 * @see org.priratra.util.progress.ProgressIterator#next()
	 */
	public Object next() {
		return getNextRec();
	}

	/**
	 * Gets the next HA record and processes it using the WebMacro template
	 * @return null on success, otherwise an error event
	 */
	private ProgressEvent getNextRec() {
		// _pos advances before the read, so hasNext stops after _size calls even when a row fails.
		// A failing record yields an error event and the loop goes on to the next one.
		_pos++;
		try {
			if (_rs == null || !_rs.next()) {
				LogUtil.getLogger("org.priratra.hdms.hatransform").log(Level.SEVERE, "Unexpected error reading ResultSet");
				return new ProgressEvent(4, "No more results!");
			} else {
				transformRec();
			}
		} catch (Exception e) {
			LogUtil.getLogger("org.priratra.hdms.hatransform").log(Level.SEVERE, e.getMessage() + " Unexpected transforming HA record.", e);
			return new ProgressEvent(4, "Error transforming HA record: " + e);
		} 

		return null;
	}

	/**
	 * Processes a HA record by injecting it into the template context and making
	 * the webmacro call to execute the transformation code.
	 */   
	private void transformRec() throws Exception {
		Record r = new Record(_proj, _rs);
		// The same context map is reused for every record. HARec is replaced each time, and
		// anything else the script stores in the map is still there for later records.
		_map.put("HARec", r);
		_map.put("Domain", _domainTool);
		_map.put("Log", _wm.getLog());
		_wm.evaluateTemplate(_template, _map);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private static Class recordTypeClass;
	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked lookup failure becomes an Error, so a missing class is not caught by
			// handlers for Exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
