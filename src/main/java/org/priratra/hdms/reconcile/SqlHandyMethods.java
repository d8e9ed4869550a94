package org.priratra.hdms.reconcile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.util.ClobUtil;

/**
 * A static class
 * For utility to get results from SQL statement 
 *
 */
public class SqlHandyMethods {

	/**
	 * close sql result set
	 */	
	public static void closeSqlResult(Statement stmt, ResultSet rs){
		try{
			// The result set is closed before its statement. Close errors are ignored.
			if (rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
		}catch(Exception e){
			
		}
	}
	
	
	/**
	 * close sql statement
	 */
	public static void closeSqlStatement(Statement stmt) {
		try{
			if (stmt != null)
				stmt.close();
		}catch(Exception e){
			
		}

	}
	
	/**
	 * return the string value of the given field
	 * currently no checking on field values
	 */
	public static String getResString(ResultSet rs, String name)	throws SQLException {
		// SQL NULL gives null. CLOB columns are read through ClobUtil, and every other type
		// through toString.
		Object obj = rs.getObject(name);
		if ( obj == null )
			return null;
		
		if(obj instanceof oracle.sql.CLOB){
			return ClobUtil.getStringResult(rs, name);
		}else {
			return obj.toString();
		}
	}

	/**
	 * return the string value of the given field
	 * @throws SQLException 
	 */
	public static String getResEmptyString(ResultSet rs, String name)	throws SQLException {
		// SQL NULL and a null CLOB read both give "". The column name is printed before the
		// exception is rethrown.
		Object obj = null;
		
		try{
			obj = rs.getObject(name);
		}catch(SQLException se){
			System.err.println("Exception in getResEmptyString(), columnName="+name);
			System.err.println("The system reported: "+se);
			throw se;
		}
		if ( obj == null )
			return "";
		
		if(obj instanceof oracle.sql.CLOB){
			String ret= ClobUtil.getStringResult(rs, name);
			
			return ( ret == null )?"":ret;
		}else {
			return obj.toString();
		}
	}
	
    /**
     * return the string value of the given field
     */
    public static String getResEmptyString(ResultSet rs, int idx)
        throws SQLException
    {
        // Same as the by-name version, looked up by 1-based column index and without the extra
        // error output.
        Object obj = rs.getObject(idx);
        if (obj == null)
            return "";
        if (obj instanceof oracle.sql.CLOB) {
            String ret = ClobUtil.getStringResult(rs, idx);
            return (ret == null) ? "" : ret;
        } else {
            return obj.toString();
        }
    }
    
}
