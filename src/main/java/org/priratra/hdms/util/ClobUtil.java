/*
 * Reads character data from the first column of a query's first row, either as a string or parsed
 * into a JDOM root element, and writes a string into an Oracle CLOB selected by a query. Read
 * queries run on the connection held by the shared DbSchemaCache, while saving uses a connection
 * the caller passes in. Statements and readers opened here are closed here, but connections are
 * not.
 */
package org.priratra.hdms.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.CLOB;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Utilities that are used in the process of reading CLOB file data
 * from the HDMS DB.
 */
public class ClobUtil {
    /**
     * Shared schema cache, looked up once when the class loads; its connection serves every read
     * query in this class.
     */
    private static DbSchemaCache _dbsc = DbSchemaCache.getInstance();
    
    /**
     * Only column 1 of the first row is read; with no row, or a NULL value, the result is null
     * rather than an exception.
     */
    public static Element getJDomElement(String sql) throws Exception {
        Statement stmt = null;
        Reader r = null;
        Element ele = null;
        try {
            stmt = _dbsc.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                r = rs.getCharacterStream(1);
                if (r != null) {
                    Document doc = JdomUtils.openDocument(r);
                    ele = doc.getRootElement();
                }
                close(r);
            }
        } finally {
            // Runs even when parsing fails, so the statement does not stay open.
            DbSchemaCache.close(stmt);
        }
        return ele;       
    }

    public static void close(Reader r) {
        try {
            if (r != null) {
                r.close();
            }
        } catch (Exception ignore) {
            System.err.println("WARNING: error closing Reader: " + ignore);
        }
    }

    public static String getStringResult(ResultSet rs, int col) 
            throws SQLException {
        Reader r = rs.getCharacterStream(col);
        String ret = getString(r);
        close(r);
        return ret;
    }

    public static String getStringResult(ResultSet rs, String col) 
            throws SQLException {
        Reader r = rs.getCharacterStream(col);
        String ret = getString(r);
        close(r);
        return ret;
    }

    /**
     * Line terminators are dropped as lines are joined, so "a\nb" comes back as "ab"; an empty
     * stream gives null, not an empty string.
     */
    private static String getString(Reader r) throws SQLException {
        if (r == null) return null;
        BufferedReader br = null;
        br = new BufferedReader(r);
        try {
            StringBuffer sb = new StringBuffer();
            String line;
            // any data?
            if ((line = br.readLine()) == null) return null;
            sb.append(line);
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException ex) {
            // stack trace for debugging, then rethrow SqlException
            ex.printStackTrace(System.err);
            String msg = ex.getMessage();
            if (msg == null) msg = ex.toString();
            // IOException becomes SQLException so callers handle one checked type; toString stands
            // in when the message is null.
            throw new SQLException(msg);
        }
    }
    
    /**
     * The query must return the target CLOB as its first column; a missing row is an error, and it
     * is logged and rethrown along with any other failure.
     */
    public static void saveClob(String sql, String value, Connection conn) throws Exception {
	Statement stmt = null;
	ResultSet rs = null;
         
	try {
	    stmt = conn.createStatement();
	    rs = stmt.executeQuery (sql);
	     
	    if (rs.next ()) {
		saveClob (rs, value);
	    } else {
		throw new RuntimeException("Expected CLOB data not found.  The SQL statement was:\n" + sql);
	    }
	} catch (Exception ex) {
	    System.err.println("Error saving CLOB column value: " + ex);
            ex.printStackTrace(System.err);
            throw ex;
	} finally {
	    // close the result set and statement
	    DbUtils.close(stmt, rs);
	}
    }

    public static void saveClob(ResultSet rs, String value) throws Exception{
        // The cast needs a ResultSet from the Oracle driver; the value goes through the CLOB's
        // character stream, and closing the writer completes the write.
        CLOB clob = (CLOB)rs.getClob (1);

        if (clob == null) {
            throw new RuntimeException("CLOB value from DB was NULL. The app programmer should fix this!");
        }

        // write the value into the CLOB
        Writer writer = clob.getCharacterOutputStream ();
        writer.write(value);

        writer.close ();
    }
}
