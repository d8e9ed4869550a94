/*
 * Hands out JDBC connections and statements from a shared DbConnector and offers static helpers
 * for the rest of the data layer. Those helpers close resources, turn dates into Oracle literals
 * and back, escape strings, fetch sequence values, bind typed parameters and run batches. An
 * instance fixes its connector and schema cache when built, through init or by copying a
 * prototype, and its methods then draw connections from that connector. If creating a statement
 * fails, the connector is reopened and creation is tried once more. The shared SimpleDateFormat
 * fields are locked around each use in this class, and static helpers choose a connector by config
 * filename.
 */
package org.priratra.hdms.util.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Debug;
import org.priratra.util.LogUtil;

public abstract class DbUtils implements SqlQueries
{
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.util.db");
	/**
	 * Holds this object itself when the subclass is a DbSchemaCache; otherwise it holds the cache
	 * returned by DbSchemaCache.getInstance for the same config file.
	 */
	protected DbSchemaCache _dbsc;
	protected DbConnector      _dbConnector;
    
	/**
	 * Oracle TO_DATE mask with the same layout as ORA_DATE_PATTERN, so text written by
	 * ORA_DATE_FMT is read back by Oracle field for field.
	 */
	static final String ORACLE_DATE_FORMAT_STRING = "YYYY-MM-DD HH24:MI:SS";
	public static final String ORA_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";	
    public static final String LAX_ORA_DATE_PATTERN = "yyyy-MM-dd";	

	/**
	 * SimpleDateFormat keeps mutable state, so every use in this class synchronizes on this
	 * instance; callers using the public field directly need the same lock.
	 */
	public static final SimpleDateFormat ORA_DATE_FMT = new SimpleDateFormat(ORA_DATE_PATTERN);

	/**
	 * Format with two-digit year.
	 */
	public static final SimpleDateFormat BCD_DATE_FMT = new SimpleDateFormat("yy-MM-dd");
	/**
	 * Four-digit-year counterpart of BCD_DATE_FMT, used by parseBCDyyyyDate under the same locking
	 * rule.
	 */
	public static final SimpleDateFormat BCD_YYYY_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");

    // -------------------------------------------------------------------------

	public DbUtils()
	{
		// A null filename is passed on to both getInstance lookups in init.
		init(null);
	}

	public DbUtils(String dbConfigFilename)
	{
		init(dbConfigFilename);
	}

    // -------------------------------------------------------------------------

	private void init(String dbConfigFilename)
	{		
		try
		{
			// The connector is fetched first; a failure in either lookup becomes a
			// RuntimeException, so construction fails instead of leaving a field null.
			_dbConnector = DbConnector.getInstance(dbConfigFilename);

			// A schema cache under construction uses itself rather than asking
			// DbSchemaCache.getInstance for an instance.
			if (this instanceof DbSchemaCache)
				_dbsc = (DbSchemaCache)this;
			else
				_dbsc = DbSchemaCache.getInstance(dbConfigFilename);
		}
		catch (Exception e)
		{
			_log.log(Level.SEVERE, "Unable to initialize DbUtils object.", e);
			throw new RuntimeException("Unable to initialize DbUtils object. The system reported the following:\n" + e);
		}
	}

	// -------------------------------------------------------------------------

	public DbSchemaCache getDbSchemaCache()
	{
		return _dbsc;
	}

	// -------------------------------------------------------------------------

	public DbUtils(DbUtils prototype)
	{
		// Copies references only, so both objects share one connector and one cache, and no lookup
		// is done.
		_dbsc = prototype._dbsc;
		_dbConnector = prototype._dbConnector;
	}

	/**
	 * For use by subclasses to build up an sql update into a prepared statement 
	 * (for performance enhancement) this returns a preparedstatement object for 
	 * the passed param sql.
	 * 
	 * If the statement cannot be prepared, it reopens the database connection
	 * and tries once more.
	 */
	public PreparedStatement getPreparedStatement(String sql)
	{
		// Auto-commit is turned off by default.
		return getPreparedStatement(sql, false);
	}
	
	/**
	 * The auto-commit flag is set on the whole connection, so it also applies to other statements
	 * that share that connection.
	 */
	public PreparedStatement getPreparedStatement(String sql, boolean setAutoCommit)
	{
		Connection conn = getConnection();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			// A failure here also triggers the reopen-and-retry path, even if prepareStatement
			// succeeded.
			conn.setAutoCommit(setAutoCommit);
		}
		catch (SQLException sqle)
		{
			_log.log(Level.WARNING, "Failed to retrieve PreparedStatement.  Re-initializing database connection.\n SQL Exception: " + sqle, sqle);

			Debug.println("Failed to retrieve PreparedStatement.  Re-initializing database connection.");
			Debug.println("SQL Exception: " + sqle);
			
			// Only one retry: the connector is reopened, getConnection is called again to pick up
			// the new connection, and a second failure becomes a RuntimeException.
			_dbConnector.reopen();
			conn = getConnection();
			try
			{
				ps = conn.prepareStatement(sql);
				conn.setAutoCommit(setAutoCommit);
			}
			catch (Exception e)
			{
				_log.log(Level.SEVERE, "DbUtils: Unable to get prepared statement from the database connection.", e);

				throw new RuntimeException("Unable to get prepared statement from the database connection.. The system reported: " + e, e);
			}
			
		}
		return ps;
	}
	
	/**
	 * Turns auto-commit off on the statement's connection and runs the query.
	 */
	public ResultSet executeQuery(PreparedStatement ps) throws SQLException
	{
		Connection connection = ps.getConnection();
		// Auto-commit stays off on that connection after this returns, so later updates on it need
		// an explicit commit.
		connection.setAutoCommit(false);
		
		return ps.executeQuery();
	}
	
	/**
	 * Uses the same single reopen-and-retry as getPreparedStatement but leaves auto-commit
	 * unchanged.
	 */
	public Statement getStatement()
	{
		Connection conn = getConnection();
		Statement s = null;
		try
		{
			s = conn.createStatement();
		}
		catch (SQLException sqle)
		{
			_log.log(Level.WARNING, "Failed to retrieve PreparedStatement.  Re-initializing database connection.\n SQL Exception: " + sqle, sqle);

			Debug.println("Failed to retrieve PreparedStatement.  Re-initializing database connection.");
			Debug.println("SQL Exception: " + sqle);
			
			_dbConnector.reopen();
			conn = getConnection();
			try
			{
				s = conn.createStatement();
			}
			catch (Exception e)
			{
				_log.log(Level.SEVERE, "DbUtils: Unable to get statement from the database connection.", e);

				throw new RuntimeException("Unable to get statement from the database connection.. The system reported: " + e, e);
			}
			
		}
		return s;
	}
    
	// -------------------------------------------------------------------------

	public static void releaseConnectionInstance(Connection conn, String useThisConfigFile)
	{
		try
		{
			// Any exception, including a failed connector lookup, is swallowed, so releasing never
			// throws to the caller.
			DbConnector.getInstance(useThisConfigFile).releaseConnection(conn);
			
		}
		catch (Exception e)
		{
			// We don't do anything
		}
	}

	public static void releaseConnectionInstance(Connection conn)
	{
		releaseConnectionInstance(conn, null);
	}
	
	protected void releaseConnection()
	{
		// Releases whatever connection getConnection returns at the moment of the call.
		_dbConnector.releaseConnection(getConnection());
	}
	
	protected void releaseConnection(Connection conn)
	{
		_dbConnector.releaseConnection(conn);
	}

	/**
	 * Return QueryUtil object for the given sql.
	 */
	public QueryUtil createQuery(String sql)
	{
		return new QueryUtil(this, sql);
	}

    // -------------------------------------------------------------------------

	public Connection getConnection()
	{
		return _dbConnector.getConnection();
	}
	
	public Connection newConnection() throws Exception
	{
		return _dbConnector.newConnection();
	}

	public static boolean canGetConnectionInstance()
	{
		try
		{
			// Any exception from the lookup counts as no connection, so this never throws.
			return (getConnectionInstance() != null);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static Connection getConnectionInstance(String dbConfigFile)
	{
		try
		{
			Connection conn = DbConnector.getInstance(dbConfigFile).getConnection();			
			return conn;
		}
		catch (Exception e)
		{
			_log.log(Level.SEVERE, "Unable to retrieve database connection using the supplied configuration, " + dbConfigFile + ".\nThe system reports the following exception: \n" + e.getMessage(), e);
			// Only the message text of the cause goes into the RuntimeException; the full stack is
			// in the SEVERE log entry.
			throw new RuntimeException("Unable to retrieve database connection using the supplied configuration, " + dbConfigFile + ".\nThe system reports the following exception: \n" + e.getMessage());
		}
	}
	public static Connection getConnectionInstance()
	{
		return getConnectionInstance(null);
	}

    // -------------------------------------------------------------------------

    public static void close(Statement stmt)
    {
        // A null statement is ignored; a SQLException from close is logged at WARNING and never
        // rethrown.
        if (stmt != null) try
        {
            stmt.close();
        }
        catch (SQLException ignore)
        {
			_log.log(Level.WARNING, "DbUtils: close(Statement): error ignored: " + ignore, ignore);
        }
    }

    // -------------------------------------------------------------------------

    public static void close(ResultSet rs)
    {
        if (rs != null) try
        {
            rs.close();
        }
        catch (SQLException ignore)
        {
			_log.log(Level.WARNING, "DbUtils: close(ResultSet): error ignored: " + ignore, ignore);
        }
    }

    // -------------------------------------------------------------------------

    public static void close(Statement stmt, ResultSet rs)
    {
        // The result set is closed before the statement that produced it.
        close(rs);
        close(stmt);
    }

    // -------------------------------------------------------------------------
    // Convenience methods.

	public static String toOraDate(Date d)
	{
		synchronized (ORA_DATE_FMT)
		{
			return ORA_DATE_FMT.format(d);
		}
	}

    /**
     * Tries the full date-time pattern first and then the date-only one. For example, a string
     * with only year, month and day fails the first parse and comes out with time 00:00:00. If
     * both parses fail, the second ParseException reaches the caller.
     */
    public static String toEscapedOraDate(String dateStr) throws ParseException
    {
        Date d = null;
        try
        {
            d = parseDate(dateStr, DbUtils.ORA_DATE_PATTERN); // full
        }
        catch (ParseException pe)
        {
            d = parseDate(dateStr, DbUtils.LAX_ORA_DATE_PATTERN); // lax
        }
        return toEscapedOraDate(d);
    }

    public static String toEscapedOraDate(Date d)
    {
        // Produces an SQL fragment of the form TO_DATE( 'text', 'mask' ), where the text is
        // written by ORA_DATE_FMT and the mask is ORACLE_DATE_FORMAT_STRING.
        return "TO_DATE( '" + toOraDate(d) + "', '" + ORACLE_DATE_FORMAT_STRING + "')";
    }

	// -------------------------------------------------------------------------

	public static Date parseDate(String str, String format) throws ParseException
	{
		// A fresh formatter per call, so this overload needs no lock.
		return parseDate(str, new SimpleDateFormat(format));
	}

	public static Timestamp parseDate(String str, SimpleDateFormat sdf) throws ParseException
	{
		Date d = sdf.parse(str);
		// Always returns a Timestamp, which is a Date, so callers of the Date-returning overloads
		// may cast the result to Timestamp.
		return new Timestamp(d.getTime());
	}

	public static Date parseBCDDate(String str) throws ParseException // bcd -> binary coded decimal date
	{
		// The two-digit year is resolved by SimpleDateFormat into the century window around the
		// time the formatter was created.
		synchronized (BCD_DATE_FMT)
		{
			return parseDate(str, BCD_DATE_FMT);
		}
	}

	public static Date parseBCDyyyyDate(String str) throws ParseException // bcd -> binary coded decimal date
	{
		synchronized (BCD_YYYY_DATE_FMT)
		{
			return parseDate(str, BCD_YYYY_DATE_FMT);
		}
	}

	/**
	 * 1.  Takes care of null values
	 * 2.  Escapes single quote character
	 * 
	 * @param orgstr
	 * @return
	 */
	public static String toEscapedOraString(String orgstr) 
	{
		// Null becomes an empty string, not SQL NULL.
		if (null == orgstr)
			return "";
			
		StringBuffer sb = new StringBuffer();
		int len = orgstr.length();
		for (int i = 0; i < len; i++)
		{
			char c = orgstr.charAt(i);
			sb.append(c);
			// Each single quote is doubled, so it's becomes it''s; the caller still adds the
			// surrounding quotes.
			if (c == '\'')
				sb.append(c);
		}
		
		return sb.toString();
	}
	
	public static long getNextSeq(String seqName) 
	{
		// JDBC escape syntax for a stored function: parameter 1 is its numeric return value,
		// parameter 2 the sequence name.
		String sql = "{? = call getNextSeq(?)}";
		long seqId = -1L;
		Connection conn = DbUtils.getConnectionInstance();
		CallableStatement cs = null;

		try 
		{
			cs = conn.prepareCall(sql);
			cs.registerOutParameter(1, Types.NUMERIC);
			cs.setString(2, seqName);
			// JDBC query timeout in seconds.
			cs.setQueryTimeout(6);		// 6 sec. timeout
			cs.execute();
			// By JDBC rules, getLong returns 0 when the function returns SQL NULL; any
			// SQLException is turned into a RuntimeException instead of returning -1.
			seqId = cs.getLong(1);
		} 
		catch (SQLException e) 
		{
			_log.log(Level.SEVERE, "DbUtils: getNextSeq(): Failed to retrieve next " + seqName + " id: " + e, e);
			throw new RuntimeException("DbUtils: getNextSeq(): Failed to retrieve next " + seqName + " id: " + e, e);
		} 
		finally 
		{
			close(cs);
		}

		return seqId;
	}

	public static long getNextOraSeq(DbSchemaCache dbsc, String seqName) throws SQLException
	{
		Statement stmt = null;
		ResultSet rset = null;
		long seqId = -1L;
		
		try 
		{
			stmt = dbsc.getStatement();
			// The name is placed straight into the SQL text, so it must be a plain sequence
			// identifier.
			String sqlStr = "SELECT " + seqName + ".nextval FROM DUAL";
			rset = stmt.executeQuery(sqlStr);
			
			// An empty result throws a RuntimeException rather than returning -1.
			if (rset.next())
			{
				seqId = rset.getLong(1);
				return seqId;
			}
			else
			{
				_log.log(Level.SEVERE, "DbUtils: getNextOraSeq(): Failed to get next id from sequence " + seqName);
				throw new RuntimeException("DbUtils: getNextOraSeq(): Failed to get next id from sequence " + seqName);
			}
		}
		finally 
		{
			DbSchemaCache.close(stmt, rset);
		}
	}

	// =========================================================
	public static Date parseOraDate(String orgStr)
	{
		Date ret = null ;
		try
		{	
			synchronized (ORA_DATE_FMT)
			{
				// DateFormat.parse(String) reads from the start of the string, so trailing text
				// after the seconds does not cause a failure.
				ret = ORA_DATE_FMT.parse(orgStr) ;
			}
		}
		catch (ParseException pe)
		{
			throw new IllegalArgumentException("Invalid arg: " + orgStr + ". Should be in form: " + ORA_DATE_PATTERN);
		}     
		return ret;       
	} 

	public static Date parseOraDate(String orgStr, Date alt)
	{
		Date ret = null ;
		try
		{	
			ret = parseOraDate(orgStr) ;
		}
		catch (Exception e)	// There're IllegalArg and NPE exps
		{
			// Any exception, including the IllegalArgumentException above, makes the method return
			// alt.
			ret = alt;
		}     
		return ret;       
	}
	
	public static long dateToMillis(Date d)
	{
		// Null maps to 0, the epoch.
		return (d==null) ? 0L : d.getTime();
	}
    // -------------------------------------------------------------------------

	public static void commit(Statement stmt, int timeoutMinute) throws SQLException
	{
		// JDBC treats this value as seconds and it is passed on unchanged; commit applies to the
		// statement's whole connection.
		stmt.setQueryTimeout(timeoutMinute);
		stmt.getConnection().commit();

	}
    public int getIntFromSQL(String sql)
    {
		// Only the first column of the first row is read; no row gives Integer.MIN_VALUE.
		int ret = Integer.MIN_VALUE;
		
		QueryUtil qUtil = createQuery(sql);
		qUtil.setThrowExceptions(true);
		qUtil.execute();
		if(qUtil.next())
			ret = qUtil.getInt(1);
		
		qUtil.reset();
		return ret;
    }
    // -------------------------------------------------------------------------

	public long getLongFromSQL(String sql)
	{
		// No row gives Long.MIN_VALUE, which callers can tell apart from a real value.
		long ret = Long.MIN_VALUE;
		
		QueryUtil qUtil = createQuery(sql);
		qUtil.setThrowExceptions(true);
		qUtil.execute();
		if(qUtil.next())
			ret = qUtil.getLong(1);
		
		qUtil.reset();
		
		return ret;
	}
	// -------------------------------------------------------------------------

    /**
     * Helper to set a prepared statement parameter, checking the value against
     * the given sql type.
     */

    public static void setSQLParam(PreparedStatement ps,
			                           int parameterIndex,
			                           String name,
			                           Object value,
			                           int sqlType)
    {
		// Null is bound as SQL NULL of the given type, whatever that type is.
		if (value == null)
		{
			try
			{
				ps.setNull(parameterIndex, sqlType);
			}
			catch (SQLException e)
			{
				_log.log(Level.SEVERE, "DbUtils: setSQLParam(): Unable to set field " + name + " to NULL.\n" + e, e);
				throw new RuntimeException("DbUtils: setSQLParam(): Unable to set field " + name + " to NULL.\n" + e, e);
			}
		}
		else
		{
	        try
	        {
		        switch (sqlType)
		        {
			        case Types.NUMERIC:
						// A Number is cut to a long, so 3.9 becomes 3. A String is parsed as a
						// double and cut, so "12.7" becomes 12. Any other type fails the String
						// cast with a ClassCastException.
						long dv = -1L;
			        	if (value instanceof Number)
			        	{		
			        		dv = ((Number)value).longValue();
			        	}
			        	else
							try
							{
								dv = (new Double((String)value)).longValue();
							}
							catch (NumberFormatException nfe)
							{
								_log.log(Level.SEVERE, "DbUtils: setSQLParam(): Unable to set field " + name + " to value " + value + " of type " + value.getClass().getName() + ".  Must be numeric type.", nfe);
								throw new RuntimeException("DbUtils: setSQLParam(): Unable to set field " + name + " to value " + value + " of type " + value.getClass().getName() + ".  Must be numeric type.");
							}
		                ps.setLong(parameterIndex, dv);
		                break;
			        case Types.VARCHAR:
						// Any non-null object is bound through its toString.
						ps.setString(parameterIndex, value.toString());
			            break;
					case Types.TIMESTAMP:
						// Only java.sql.Timestamp is accepted; a plain java.util.Date is rejected.
						if (value instanceof Timestamp)
						{
							ps.setTimestamp(parameterIndex, (Timestamp)value);
						}
						else
						{
							_log.log(Level.SEVERE, "DbUtils: setSQLParam(): Unable to set field " + name + " to value " + value + " of type " + value.getClass().getName() + ".  Must be of type java.sql.Timestamp.");
							throw new RuntimeException("DbUtils: setSQLParam(): Unable to set field " + name + " to value " + value + " of type " + value.getClass().getName() + ".  Must be of type java.sql.Timestamp.");
						}
			            break;
			        // Only NUMERIC, VARCHAR and TIMESTAMP can bind non-null values; every other
			        // type code throws.
			        default:
						_log.log(Level.SEVERE, "DbUtils: setSQLParam(): Unknown type: " + sqlType);
						throw new RuntimeException("DbUtils: setSQLParam(): Unknown type: " + sqlType);
		        }
			}
			catch (SQLException sqle)
			{
				_log.log(Level.SEVERE, "Unexpected error while attempting to set field " + name + " to value " + value + " of type " + value.getClass().getName() + "\n" + sqle, sqle);
				throw new RuntimeException("Unexpected error while attempting to set field " + name + " to value " + value + " of type " + value.getClass().getName() + "\n" + sqle, sqle);
			}
	    }
    }

	public static int[] runBatch(Statement s) throws SQLException
	{
		// If executeBatch throws, nothing is committed and the batch is not cleared; on success
		// the whole connection is committed before the batch is cleared.
		int[] results = s.executeBatch();
		s.getConnection().commit();
		s.clearBatch();
		return results;
	}
	
	public static int[] runBatch(Statement s, int timeoutMin) throws SQLException
	{
		// The timeout is read by JDBC as seconds and is applied before the batch runs.
		s.setQueryTimeout(timeoutMin);
		int[] results = s.executeBatch();
		
		Connection con = s.getConnection();
		con.commit();
		s.clearBatch();
		return results;
	}
	
	// -------------------------------------------------------------------------
    // test

    public static void main(String[] args) throws Exception
    {
		// Formats both a java.util.Date and a java.sql.Date, since toOraDate accepts any Date.
		String d1 = toOraDate(new Date());
		String d2 = toOraDate(new java.sql.Date(System.currentTimeMillis()));
		System.out.println("Oracle date format: d1=" + d1 + ", d2=" + d2);

        String e1 = toEscapedOraDate(new Date());
        String e2 = toEscapedOraDate(new java.sql.Date(System.currentTimeMillis()));
		System.out.println("Escaped: d1=" + e1 + ", d2=" + e2);

		Date testDate = parseBCDDate("02-12-15");
		System.out.println("Parsed BCD date string: " + testDate);
		// The cast succeeds because parseBCDDate returns the Timestamp built by parseDate.
		Timestamp ts = (Timestamp)testDate;
		System.out.println("BCD date from timestamp: " + testDate.toString());
    }


}
