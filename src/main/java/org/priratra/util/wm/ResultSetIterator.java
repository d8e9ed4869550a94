package org.priratra.util.wm;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.DbConnector;

/**
 * A utility for iterating through a ResultSet object, returning each row
 * as a {@link Record}.<br/><br/>
 * A single <code>Record</code> instance is reused for every row; each call to
 * <code>next()</code> reloads it with the current row's data.  Therefore, if a record's
 * values are to be retained, they must be copied before the iteration continues.<br/><br/>
 * <code>close()</code> closes the underlying ResultSet and its Statement and must be
 * called when the iterator is no longer needed.
 */
public class ResultSetIterator implements Iterator
  {
  private Record _nextRecord;

  private ArrayList _reportedErrors = new ArrayList();

  private ResultSet _rs;
  private boolean _hasNext = false;
  private boolean _firstPass = true;
  private boolean _isClosed;

  /**
   * Instantiates an iterator to enumerate a <code>ResultSet</code> object.<br/><br/>
   *
   * @param rs
   * @throws java.sql.SQLException if there are detectable problems loading <code>Record</code>
   *                               data fields for the record
   * @see Record
   * @see ResultSet
   */
  public ResultSetIterator(ResultSet rs) throws SQLException
    {
    _rs = rs;
    if (rs.next())
      {
      _isClosed = false;
      _hasNext = true;
      _nextRecord = new Record(rs);
      }
    }

  /**
   * Reports whether more <code>Record</code> objects remain to be accessed.<br/><br/>
   */
  public boolean hasNext()
    {
    return _hasNext;
    }

  /**
   * Retrieves the <strong>next</strong> record to be accessed.<br/><br/>
   *
   * @see java.util.Iterator#next()
   */
  public Object next()
    {
    // The first row was already loaded by the constructor.
    try
      {
      if (!_firstPass)
        {
        _nextRecord.reset(_rs);
        }
      else
        {
        _firstPass = false;
        }

      _hasNext = _rs.next();    // last call tells us whether list of records has run out yet.
      }
    catch (SQLException sqe)
      {
      _hasNext = false;
      sqe.printStackTrace(System.err);
      }
    return _nextRecord;
    }

  public boolean isClosed()
    {
    return _isClosed;
    }

  /**
   * <code>UnsupportedOperationException()</code> is thrown.<br/><br/>
   */
  public void remove()
    {
    throw new UnsupportedOperationException();
    }

  /**
   * Close the encapsulated ResultSet and Statement, and end this iterator.<br/><br/>
   */
  public void close()
    {
    _isClosed = true;
    if (_rs != null)
      {
      Statement stmt = null;
      try
        {
        stmt = _rs.getStatement();   // will retrieve parent Statement for populating the provided ResultSet.
        try
          {
          _rs.close();
          }
        catch (SQLException sqe)
          {
          sqe.printStackTrace(System.err);
          }
        if (stmt != null)
          {
          stmt.close();
          }
        }
      catch (SQLException sqe)
        {
        sqe.printStackTrace(System.err);
        }
      }
    _rs = null;
    }

  protected void finalize()
    {
    close();
    }

  public static void main(String[] args) throws Exception
    {
    String connPoolName = "b4dxcentral";
    if (args.length > 0)
      {
      connPoolName = args[0];
      }

    Statement stmt = DbConnector.getInstance(connPoolName).getConnection().createStatement();
    ResultSet rs = stmt.executeQuery("SELECT * FROM element_global WHERE ROWNUM<11");
    ResultSetIterator rsi = new ResultSetIterator(rs);
    while (rsi.hasNext())
      {
      Test.println((Record) rsi.next());
      }

    rs.close();
    stmt.close();
    }

  /**
   * Represents an individual column name and the column data retrieved from the database
   * for the column.
   */
  public class Field
    {
    protected String _key;
    protected Object _value;

    private Field(String name, Object value)
      {
      _key = name;
      _value = value;
      }

    public String getKey()
      {
      return _key;
      }

    public Object getValue()
      {
      return _value;
      }

    public Object getValue(Object defaultVal)
      {
      return _value == null ? defaultVal : _value;
      }

    public void setValue(Object value)
      {
      _value = value;
      }

    public String toString()
      {
      String retVal = "";
      if (_value == null)
        {
        retVal = "";
        }
      else
        {
        retVal = _value.toString();
        }
      return retVal;
      }
    }

  /**
   * Field for CLOB columns; the CLOB contents are read through its ASCII stream
   * and stored as a <code>String</code>.
   */
  public class ClobField extends Field
    {
    public ClobField(String columnName, Object value)
      {
      super(columnName, value);
      setValue(value);
      }

    public void setValue(Object value)
      {
      _value = value;
      if (value != null)
        {
        Clob lob = (Clob) value;
        InputStream is = null;
        try
          {
          long length = lob.length();
          is = lob.getAsciiStream();
          byte[] bytes = new byte[(int) length];
          int off = 0;
          int n;
          while (off < bytes.length && (n = is.read(bytes, off, bytes.length - off)) > 0)
            {
            off += n;
            }
          _value = new String(bytes, 0, off);
          }
        catch (Exception e)
          {
          e.printStackTrace(System.err);
          _value = "{###ERROR retrieving long text value from database. " + e + "###}";
          }
        finally
          {
          try
            {
            if (is != null)
              {
              is.close();
              }
            }
          catch (Exception e2)
            {
            System.err.println("Error closing CLOB stream: " + e2);
            }
          }
        }
      }
    }

  /**
   * Holds representation of a record from a Database ResultSet object.<br/><br/>
   * This particular class is specifically designed to carry its weight in a WebMacro
   * implementation.
   */
  public class Record
    {
    private HashMap _fieldMap = new HashMap();

    // We do some admin work on init because it makes retrieving data from
    // the Record by name quick and/or doesn't impose a significant overhead.
    private Field[] _fields = null;

    private String[] _columnNames;

    /**
     * The ResultSet given to the Record (through the ResultSetIterator)
     * must have the next() method already called in order to position the ResultSet cursor
     * on the first row or next row for which data is to be retrieved.<br/>
     *
     * @param rs
     * @throws java.sql.SQLException
     */
    private Record(ResultSet rs) throws SQLException
      {
      ResultSetMetaData rsmd = _rs.getMetaData();
      int colCount = rsmd.getColumnCount();
      _fields = new Field[colCount];
      _columnNames = new String[colCount];
      for (int i = 0; i < colCount; i++)
        {
        String colName = rsmd.getColumnName(i + 1);
        _columnNames[i] = colName;
        Object colVal = rs.getObject(i + 1);
        if ("CLOB".equalsIgnoreCase(rsmd.getColumnTypeName(i + 1)))    // these columns have specialized access strategies
          {
          _fields[i] = new ClobField(colName, colVal);
          }
        else
          {
          _fields[i] = new Field(colName, colVal);
          }
        _fieldMap.put(colName, _fields[i]);
        }
      }

    public String[] getColumnNames()
      {
      return _columnNames;
      }

    public void reset(ResultSet rs) throws SQLException
      {
      // load the current ResultSet into this object ...
      for (int i = 0; i < _fields.length; i++)
        {
        _fields[i].setValue(rs.getObject(i + 1));
        }
      }

    public String toString()
      {
      return _fieldMap.toString();
      }

    public Field[] getFields()
      {
      return _fields;
      }

    /**
     * Returns the data-type specific contents of the named field (database table column).<br/><br/>
     *
     * @param name
     */
    public Object get(String name)
      {
      return get(name, null);
      }

    /**
     * Returns the data-type specific contents of the named field (database table column).<br/><br/>
     *
     * @param name
     * @param defaultVal Object to be returned in the case that the named field
     *                   holds a null value.
     */
    public Object get(String name, String defaultVal)
      {
      Object retVal = null;
      if (_fieldMap.containsKey(name))
        {
        retVal = ((Field) _fieldMap.get(name)).getValue(defaultVal);
        }
      return retVal;
      }
    }
  }
