/*
 * Runs one SQL query and reads its rows through wrapper methods that hide SQLException. execute
 * resets any earlier run, takes a connection from DbUtils and opens a statement and result set
 * that next and the getters then read. Failures are stored in _exception. With
 * setThrowExceptions(true) they are rethrown as RuntimeException after resetting; otherwise
 * callers see sentinel values and must check getException. reset must be called when done so the
 * connection is released.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.priratra.hdms.util.Debug;

public class QueryUtil extends DbUtils
{
   private Connection _conn = null;
   private Statement  _stmt = null;
   private String     _sql  = null;
   private ResultSet  _rs   = null;
   private Exception _exception = null;
   /**
    * Defaults to false, so errors are only recorded and never thrown unless the caller opts in.
    */
   private boolean _doThrow = false;

   public QueryUtil(String sql)
   {
      _sql = sql;
   } // end: QueryUtil(String)

   public QueryUtil(DbUtils u, String sql)
   {
      super(u);
      _sql = sql;
   } // end: QueryUtil(DbUtils, String)


   public void setSQL(String sql)
   {
      _sql = sql;
   }

   public void setThrowExceptions(boolean doThrow)
   {
      _doThrow = doThrow;
   }

   /**
    * Resets this QueryUtil for another use by closing
    * the ResultSet and Statement and setting them to null.
    * The connection is released.
    */
   public void reset()
   {
      DbUtils.close(_rs);
      DbUtils.close(_stmt);
      releaseConnection(_conn);

      _rs   = null;
      _stmt = null;
      _conn = null;
   }

   /**
    * Always resets first, so a repeated call releases the previous result set, statement and
    * connection. When not throwing it returns null on failure.
    */
   public ResultSet execute()
   {
      reset();

      try
      {
         _conn = getConnection();
         _stmt = _conn.createStatement();
         _rs   = _stmt.executeQuery(_sql);
      }
      catch (Exception ex)
      {
         _exception = ex;
         _rs = null;

         if (_doThrow)
         {
            DbUtils.close(_rs);
            DbUtils.close(_stmt); // make sure the statement is closed
            throwRTException();
         }
      }

      return _rs;
   }

   public Exception getException()
   {
      return _exception;
   }

   /**
    * Every getter and next route SQLException here, so one flag decides for all of them whether an
    * error throws.
    */
   private void setException(Exception ex)
   {
      _exception = ex;

      if (_doThrow)
         throwRTException();
   }

   /**
    * The message carries the SQL and the last recorded error; the connection is released before
    * the throw, so the object can be reused after catching it.
    */
   public void throwRTException()
   {
      StringBuffer buf = new StringBuffer("An error occurred while attempting to process the following query: [");
      buf.append(_sql).append("].");

      if (_exception != null)
         buf.append(" \n").append(_exception.getMessage());

      reset();
      throw new RuntimeException(buf.toString());
   }

   /**
    * Returns false both at the end of the rows and after an error; _exception is never cleared, so
    * getException may also report an earlier failure.
    */
   public boolean next()
   {
      boolean has_next = false;

      if (_rs != null)
      {
         try
         {
            has_next = _rs.next();
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return has_next;
   }

   /**
    * Returns Integer.MIN_VALUE when there is no result set or the read fails; per JDBC, an SQL
    * NULL reads as 0.
    */
   public int getInt(int idx)
   {
      int val = Integer.MIN_VALUE;

      if (_rs != null)
      {
         try
         {
            val = _rs.getInt(idx);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   public long getLong(int idx)
   {
      long val = Long.MIN_VALUE;

      if (_rs != null)
      {
         try
         {
            val = _rs.getLong(idx);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   public int getInt(String col)
   {
      int val = Integer.MIN_VALUE;

      if (_rs != null)
      {
         try
         {
            val = _rs.getInt(col);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   public long getLong(String col)
   {
      long val = Long.MIN_VALUE;

      if (_rs != null)
      {
         try
         {
            val = _rs.getLong(col);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   public String getString(int idx)
   {
      String val = null;

      if (_rs != null)
      {
         try
         {
            val = _rs.getString(idx);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   public String getString(String col)
   {
      String val = null;

      if (_rs != null)
      {
         try
         {
            val = _rs.getString(col);
         }
         catch (SQLException ex)
         {
            setException(ex);
         }
      }

      return val;
   }

   /**
    * Sample run: throwing is enabled, the first ten rows are printed, and columns are read both by
    * position and by the GNAME alias.
    */
   public static void main(String args[])
   {
      QueryUtil util = new QueryUtil("SELECT element_global_id, elcode_bcd, FKLOOKUP('SCIENTIFIC_NAME', gname_id) AS gname FROM element_global WHERE ROWNUM<11");
      util.setThrowExceptions(true);
   
      util.execute();
   
      int num = 0;
      int id = 0;
      String elcode = null;
      String name = null;
   
      while (util.next())
      {
         ++num;
         id = util.getInt(1);
         name = util.getString("GNAME");
         elcode = util.getString(2);
   
         Debug.println(""+num+": ID="+id+", ELCODE="+elcode+", GNAME="+name);
      }
   
      util.reset();
   }

}
