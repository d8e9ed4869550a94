package org.priratra.hdms.reporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.UIDUtil;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.CommandLineParameters;
import org.priratra.util.FileEncodingUtil;
import org.priratra.util.LogUtil;
import org.priratra.util.wm.BCDEvaluationExceptionHandler;
import org.priratra.util.wm.ResultSetIterator;
import org.priratra.util.wm.WMApp;
import org.webmacro.Log;
import org.webmacro.engine.EvaluationExceptionHandler;

/**
 * Some boilerplate code for creating WMApp export code.
 *  
 */


/*
*  Example usage:
*
*             import org.priratra.hdms.reporting.HoldingAreaExtract;
*             HoldingAreaExtract cbx = new HoldingAreaExtract();
*  		//optionally load a database connection
	        cbx.setConnection("connection_info.xml");
*
*  		//get database info like version comment.
*            cbx.getDbComment();
*  		//get arguments used to run this export
*  		cbx.getArgComment();
*  		//local export date.
*  		cbx.getLocalCurrentDate();
*
*  		cbx.setOutputFileName("MyOutput.txt");
*
*  		//do you want to overwite MyOutput.txt if it exists?
*  		cbx.setOverwrite(true);
*
*  		//use template MyOutput.wm to generate export.
*  		cbx.setWmTemplate("MyOutput.wm");
*
*  		//do the above and run using WebMacro.
*  		cbx.run();
*
*
*/
public class HoldingAreaExtract  {

	/**
	 * This logger is looked up under the ImportTool name, so messages from this class are filed
	 * under that logger.
	 */
	private static Logger _log =
		LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
	private HashMap _wmContextMap = new HashMap();
	private static ProjectProvider _projectProvider;
	/**
	 * These three fields are static and shared by every instance. The first setConnection call
	 * fixes the schema cache and provider for all later extracts.
	 */
	private static DbSchemaCache _dbsc;
	private static Connection _con;
	private WMApp _app;
	private String _wmTemplate;
	private String _config;
	private String _sql;
	private int _projectID;
	private Statement _stmt;
	private ResultSet _rs;
	private ArrayList _resultSetIterators = new ArrayList(7);
	private ArrayList _statements = new ArrayList();
	private String _argComment;
	private String _dbComment;
	private String _outputFileName;
	private File _outputFile;
	private String _outputEncoding;
	private boolean _overwrite;
	private CommandLineParameters _clp;
	private OutputStream _os;
	public static final SimpleDateFormat JUST_THE_DATE =
		new SimpleDateFormat("yyyy-MM-dd");

	public static final String OUTPUT_FILE_PARAMETER_NAME = "OutputFile";
	public static final String WEBMACRO_TEMPLATE_PARAMETER_NAME =
		"WebMacroTemplate";
	public static final String SQL_QUERY_PARAMETER_NAME = "Sql";
	public static final String DB_TABLE_NAME_PARAMETER_NAME = "TableName";
	public static final String OVERWRITE_PARAMETER_NAME = "Overwrite";
	public static final String CONNECTION_INFO_PARAMETER_NAME =
		"ConnectionInfo";
	public static final String OUTPUT_ENCODING_PARAMETER_NAME =
		"OutputEncoding";
	public static final String PROJECT_ID_PARAMETER_NAME = "ProjectID";
	private EvaluationExceptionHandler _eeh = null;

	protected void reset() {
		_app = null;
		_wmTemplate = "";
		_config = null;
		_sql = "";
		_projectID = -1;
		_argComment = "";
		_dbComment = "";
		_outputFileName = "";
		_outputEncoding = "iso-8859-1";
		_overwrite = false;
		_outputFile = null;
		_clp = null;
		// The fields above are reset before this try block, so they are restored even when closing
		// a resource throws. Close failures are swallowed.
		try {
			Iterator i = _resultSetIterators.iterator();
			while (i.hasNext()) {
				((ResultSetIterator)i.next()).close();
			}
			_resultSetIterators.clear();
			_stmt.close();
			_rs.close();
			_rs = null;
			if (_os != null) {
				_os.close();
			}
		} catch (Exception e) {
		}
	}

	
	public HoldingAreaExtract() {
		reset();
	}
	/**
	 * Creates an extract and sets its parameters, connection and output file
	 * from the given command line parameters.
	 *
	 * @param params a holder of possible parameter values that this class
	 * accepts.
	 */
	public HoldingAreaExtract(CommandLineParameters params) {
		this();
		setParameters(params);
	}

	/**
	 * An attempt to avoid unnecessary duplication of code in this method and 
	 * making sure that the connection setup code is only done in one place.
	 *
	 */
	private boolean openConnection() {
		try {
			// An open connection is reused. Only a missing or closed one triggers setup.
			if (_con != null && !_con.isClosed()) {
				return true;
			}
			// Perform all necessary connection initialization
			setConnection(null);
			if (_con != null) {
				return true;
			}
			return false;

		} catch (SQLException e) {
			_log.log(Level.SEVERE, e.getMessage()
				+ " java.sql.SQLException caught in HoldingAreaExtract.openConnection()", e);
			return false;
		} catch (Exception os) {
			_log.log(Level.SEVERE, os.getMessage()
				+ " Exception caught in HoldingAreaExtract.openConnection()", os);
			return false;
		}
	}

	/**
	 * Runs the given query and returns an iterator over its results.
	 */
	public ResultSetIterator getResultSetIterator(String sql) {
		if (openConnection()) {
			try {
				// Each call replaces the statement held in _stmt. Returns null when no connection
				// opens or the query fails.
				_stmt = _dbsc.getStatement();
				_statements.add(_stmt);
				ResultSet rs = _stmt.executeQuery(sql);
				ResultSetIterator rsi = new ResultSetIterator(rs);
				return rsi;
			} catch (SQLException e) {
				_log.log(Level.SEVERE, "\nERROR: " + e.getMessage()
					+ "Failed to execute:  \"" + sql + "\"", e);
			}
		}
		return null;
	}

	public ResultSetIterator getResultSetIterator() {
		if (_sql.equals("")) {
			Debug.println(
				"Can't return a ResultSetIterator when no Sql has been set.");
			return null;
		}
		if (openConnection()) {
			try {
				// The result set is kept until executeExport clears it, so repeated calls iterate
				// the same result set instead of re-running the query.
				if (_rs == null) {
					_stmt = _dbsc.getStatement();
					_rs = _stmt.executeQuery(_sql);
				}
				ResultSetIterator rsi = new ResultSetIterator(_rs);
				return rsi;
			} catch (SQLException e) {
				_log.log(Level.SEVERE, "\nERROR: " + e.getMessage()
					+ "Failed to execute:  \"" + _sql + "\"", e);
			}
		}
		return null;
	}

	/**
	 * TODO: a WebMacro-specific method, might want to override later...
	 * Again, an attempt to avoid code duplication in this method, with the
	 * same regard to making sure code is generic and has no report-specific
	 * information
	 *
	 * After the runtime parameters have been set, this code provides the means
	 * for export code to be executed and a report to be written.
	 */
	public void run() throws SQLException, IOException {
		// The template can reach this object as "Process".
		_wmContextMap.put("Process", this);
		if (openConnection()) {
			_wmContextMap.put("ProjectProvider", _projectProvider);
		}
		if (_clp != null) {
			// Command-line parameters go in last, so a parameter named "Process" or
			// "ProjectProvider" replaces those entries.
			_wmContextMap.putAll(_clp.getAllParameters());
		}

		// Process the output from this export method
		executeExport();
	}

	/**
	 * At this point, the program parameters are present and the output file
	 * is ready to be generated from the template.  Because a lot of code
	 * would be duplicated, this one method does this work.
	 *
	 */
	public void executeExport() throws SQLException, IOException {
		
		try {
			// A stream given through setOutputStream is used as is. Otherwise the output file is
			// opened, and if that fails nothing is written.
			if (_os != null || setOutputStream()) {
					try {
						// WMApp is created once per instance. The encoding and the handler from
						// setBCDEvaluationExceptionHandler must be set before the first export to
						// take effect.
						if (_app == null) {
							_app = WMApp.getInstance(_outputEncoding);
							_app.setEvaluationExceptionHandler(_eeh);
							Log log = _app.getLog();

							_wmContextMap.put("Log", log);
						}

						_app.writeFileTemplate(_os, _wmTemplate, _wmContextMap);
					} catch (Exception e) {
						_log.log(Level.SEVERE,
							e.getMessage() + " error executing export.", e);
						IOException ioe = new IOException(e.getMessage());
						ioe.initCause(e);
						throw ioe;
					}
			}
		} catch (IOException e) {
			_log.log(Level.SEVERE, e.getMessage() + " error executing export.",
				e);
			throw e;
		} finally {
			Iterator si = _statements.iterator();
			while (si.hasNext()) {
				_dbsc.close((Statement) si.next());
			}
			_statements.clear();
			_dbsc.close(_stmt);
			_dbsc.close(_rs);
			_rs = null;
			if (_os != null) {
				OutputStream os = _os;
				_os = null;
				os.close();
			}
		}
	}

	public void destroy() {
		_app = null;
	}

	public static String comment(String val) {
		return "<!--" + val + "-->";
	}

	/**
	 * Return a quoted string.
	 */
	public static String quote(String str) {
		return "\"" + str + "\"";
	}

	/**
	 * Given the parameters, return a UID.
	 */
	public static String formatUID(Number pid, Number id) {
		// The project ID is narrowed to an int before formatting.
		int projectID = pid.intValue();
		long forSQLLong = id.longValue();
		return UIDUtil.formatUID(projectID, forSQLLong);
	}

	public static String getJustTheDate(Date date) {
		return (date == null) ? null : JUST_THE_DATE.format(date);
	}

	public static String getJustTheDate(Date date, String def) {
		return (date == null) ? def : JUST_THE_DATE.format(date);
	}

	public ProjectProvider getProjectProvider() {
		if (openConnection()) {
		return _projectProvider;
    }
	return null;
	}

	/**
	 * Create the output file.
	 */
	private File openOutputFile() throws IOException {

		if (_outputFileName.equals("")) {
			return null;
		}

		File file = new File(_outputFileName);

		// createNewFile succeeds only when the file did not exist yet.
		if (file.createNewFile()) {
			return file;
		} else if (_overwrite) {

			// With Overwrite set, the existing file is removed and recreated empty.
			file.delete();
			if (file.createNewFile()) {

				return file;
			}

		} else {

			Debug.println("\n"
				+ _outputFileName
				+ " already exists. Set Overwrite=true to overwrite it. \n");
		}

		// Returns null for an empty name, or for an existing file when Overwrite is not set.
		return null;
	}

	/**
	 * Returns a string of all accepted program parameters.
	 *
	 * @returns a list of valid command line parameters.
	 */
	public static  String getCommandLineOptions() {
		// Keep this list in step with the names read in setParameters.
		StringBuffer options = new StringBuffer();
		options.append("Recognized Parameters: \n");
		options.append(OUTPUT_FILE_PARAMETER_NAME).append(
			"=output file (e.g., for export)\n");
		options.append(WEBMACRO_TEMPLATE_PARAMETER_NAME).append(
			"=path & name of webmacro template file\n");
		options.append(DB_TABLE_NAME_PARAMETER_NAME).append(
			"=table name in the database\n");
		options.append(SQL_QUERY_PARAMETER_NAME).append(
			"=SQL string used to select records\n");
		options.append(OVERWRITE_PARAMETER_NAME).append(
			"=true/false to overwrite output file (default is false)\n");
		options.append(CONNECTION_INFO_PARAMETER_NAME).append(
			"=path & name of connection_info.xml file\n");
		options.append(OUTPUT_ENCODING_PARAMETER_NAME).append(
			"=output encoding string (default is iso-8859-1)\n");
		options.append(PROJECT_ID_PARAMETER_NAME).append(
			"=project ID used to load Holding Area Project\n");

		return options.toString();
	}

	/**
	 * Extend this method to define the commands to be processed.
	 */
	public void setParameters(CommandLineParameters p) {
		_clp = p;
		boolean sqlSetFlag = false;
		String tmpString = "";

		//let's go through each possible value, and set the value if it's found
		try {
			// "Connection_Info" is accepted as an alternate spelling. If setConnection throws,
			// OutputFile is not read, but the parameters below still are.
			if ((tmpString = _clp.getParameter(CONNECTION_INFO_PARAMETER_NAME))
				!= null) {
				setConnection(tmpString);

			} else if (
				(tmpString = _clp.getParameter("Connection_Info")) != null) {
				setConnection((tmpString));

			}
			if ((tmpString = _clp.getParameter(OUTPUT_FILE_PARAMETER_NAME))
				!= null) {
				setOutputFileName(tmpString);
			}
		} catch (ClassNotFoundException e) {
			_log.log(Level.SEVERE, e.getMessage()
				+ " error setting parameters in HoldingAreaExtract", e);
		} 
		catch (SQLException e) {
			_log.log(Level.SEVERE, e.getMessage()
				+ " java.sql.SQLException caught in setParameters(clp)", e);
		}
		// Sql wins over TableName. For example, TableName=Sample becomes "SELECT * FROM Sample".
		if ((tmpString = _clp.getParameter(SQL_QUERY_PARAMETER_NAME)) != null) {
			setSql(tmpString);
			sqlSetFlag = true;
		} else if (
			(tmpString = _clp.getParameter(DB_TABLE_NAME_PARAMETER_NAME))
				!= null
				&& !sqlSetFlag) {
			setSql("SELECT * FROM " + tmpString);
		}
		if ((tmpString = _clp.getParameter(OUTPUT_ENCODING_PARAMETER_NAME))
			!= null) {
			setOutputEncoding(tmpString);
		}
		if ((tmpString = _clp.getParameter(OVERWRITE_PARAMETER_NAME)) != null) {
			setOverwrite(tmpString);
		}
		if ((tmpString = _clp.getParameter(WEBMACRO_TEMPLATE_PARAMETER_NAME))
			!= null) {
			setWmTemplate(tmpString);
		}
		if ((tmpString = _clp.getParameter(PROJECT_ID_PARAMETER_NAME))
			!= null) {
			// Throws NumberFormatException if ProjectID is not an integer.
			setProjectID(tmpString);
		}

	}

	/**
	 * Opens the output file if needed and sets the output stream from it.
	 */
	private boolean setOutputStream() throws IOException {
		// A file set through setOutputFile is used directly. A name set through setOutputFileName
		// is opened by openOutputFile, which applies its overwrite rule.
		if (_outputFile == null) {
			_outputFile = openOutputFile();
		}
		// create an output stream out of the output file
		if (_outputFile != null) {
			this.setOutputStream(new FileOutputStream(_outputFile));
			return true;
		}
		return false;
	}

	/**
	 * Shows the local system date and time.
	 */
	public String getLocalCurrentDate() {
		return getLocalCurrentDate("yyyy-MM-dd HH:mm:ss");
	}

	public String getLocalCurrentDate(String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(new Date()).toString();
	}

	public void setBCDEvaluationExceptionHandler() {
		_eeh = new BCDEvaluationExceptionHandler();
	}

	/**
	 * Return a comment with the export date and the program arguments.
	 */
	public String getArgComment() {
		// The comment is built once and cached, so the date it shows is from the first call.
		if (_argComment.equals("")) {
			StringBuffer sb = new StringBuffer();
			sb.append(
				comment(
					"Local export date = "
						+ quote(getLocalCurrentDate()))
					+ "\n");
			if (_clp != null) {
				Iterator iter = _clp.getAllArgumentsIterator();
				sb.append("<!--\nHoldingAreaExtract program parameters: \n");
				while (iter.hasNext()) {
					sb.append(((String) iter.next()).replaceAll("-(?=-)", "- ") + "\n");
				}
				sb.append("-->");
			}
			_argComment = sb.toString();

		}
		return _argComment;
	}

	public void setConnection(String configFile)
		throws java.lang.ClassNotFoundException, SQLException {
			Debug.println("config file was "+configFile);
			// The config is recorded, but it only affects the schema cache created when none
			// exists yet.
			this._config = configFile;
			
			//get DbSchemaCache if we don't have one.
			if(_dbsc==null){
				_dbsc = DbSchemaCache.getInstance(_config);
			}
			//get ProjectProvider if we don't have one.
			if(_projectProvider==null){
				_projectProvider = ProjectProvider.getInstance(this._dbsc);
				
			}
			
			//get connection and rock.
			_con = _dbsc.getConnection();
		
	
	}

	/**
	 * Return a database comment if one is available.
	 */
	public String getDbComment() {
		// Cached after the first success. An SQLException leaves it empty so the next call tries
		// again.
		if (_dbComment.equals("") && openConnection()) {
			try {
				DatabaseMetaData metaDbData = _con.getMetaData();
				String databaseUrl = metaDbData.getURL();
				String databaseUsername = metaDbData.getUserName();
				String databaseProductName =
					metaDbData.getDatabaseProductName();
				String databaseProductVersion =
					metaDbData.getDatabaseProductVersion();
				StringBuffer sb = new StringBuffer();
				sb.append("Database Metadata: \n");
				sb
					.append("  Database URL=")
					.append(quote(databaseUrl))
					.append("\n");
				sb
					.append("  Database Username=")
					.append(quote(databaseUsername))
					.append("\n");
				sb
					.append("  Database Product Name=")
					.append(quote(databaseProductName))
					.append("\n");
				sb
					.append("  Database Version=")
					.append(quote(databaseProductVersion))
					.append("\n");
				_dbComment = comment(sb.toString());
			} catch (SQLException e) {
			}
		}
		return _dbComment;
	}

	public void setOutputEncoding(String charEncoding) {

		// An invalid encoding is ignored and the previous one kept (iso-8859-1 by default).
		if (FileEncodingUtil.isValidCharEncoding(charEncoding)) {

			_outputEncoding = FileEncodingUtil.getBestEncoding(charEncoding);
		}
	}

	public String getOutputEncoding() {
		return _outputEncoding;
	}

	public void setOutputFile(File outputFile) {

		_outputFile = outputFile;
		_outputFileName = _outputFile.getPath();
	}

	public void setOutputFileName(String outputFileName) {

		_outputFileName = outputFileName;
		// opened by openOutputFile, which applies the Overwrite rule
		_outputFile = null;
	}

	public String getOutputFileName() {
		return _outputFileName;
	}

	public void setOutputStream(OutputStream outputStream) {
		_os = outputStream;
	}

	public void setOverwrite(boolean b) {
		_overwrite = b;
	}

	public void setOverwrite(String str) {

		// Only "true", in any case, gives true. null or any other text gives false.
		setOverwrite(new Boolean(str).booleanValue());
	}

	public String getOverwrite() {
		return new Boolean(_overwrite).toString();
	}
	public void setProjectID(String str){
		_projectID = Integer.parseInt(str);
	}
	public void setProjectID(int i){
		_projectID = i;
	}
	public int getProjectID(){
		return _projectID;
	}
	public static int getProjectID(String str){
		return Integer.parseInt(str);
	}
	public void setSql(String str) {
		// Strips exactly one trailing semicolon: "SELECT 1;;" becomes "SELECT 1;". No SQL is "".
		if (str == null) {
			_sql = "";
		} else if (str.endsWith(";")) {
			_sql = str.substring(0, str.length() - 1);
		} else {
			_sql = str;
		}
	}

	public String getSql() {
		return _sql;
	}

	public void setWmTemplate(String str) {
		_wmTemplate = str;
	}

	public String getWmTemplate() {
		return _wmTemplate;
	}
	

}
