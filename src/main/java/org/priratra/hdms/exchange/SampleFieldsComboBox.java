package org.priratra.hdms.exchange;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.priratra.hdms.util.db.DbUtils;

/**
 * A subclass of <code>JComboxBox</code> that has been primed with the names
 * of the fields sharing the type of a given column.
 *
 */
public class SampleFieldsComboBox extends JComboBox
{
  private ArrayList _dataTypes = new ArrayList();

  /**
   * Constructor, uses default settings of <code>JComboBox</code>.
   * Use <code>init()</code> to populate the combo box afterwards.
   */
  public SampleFieldsComboBox()
  {
    // uses default constructor of JComboBox
  }

  /**
   * Constructor.
   *
   * @param tableName - name of the table that holds the data
   * @param columnName - name of the column whose corresponding fields to read
   * @throws Exception - if an error occurs
   */
  public SampleFieldsComboBox(String tableName, String columnName) throws Exception
  {
    init(tableName, columnName);
  }

  /**
   * @param tableName - name of the table that holds the data
   * @param columnName - name of the column whose corresponding fields to read
   * @throws Exception - if an error occurs
   */
  public void init(String tableName, String columnName) throws Exception
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = DbUtils.getConnectionInstance();
      stmt = conn.createStatement();
      // Only the metadata is read, so at most one row is fetched.
      stmt.setMaxRows(1);      
      // tableName goes into the SQL text as is, so it must be a valid table identifier.
      rs = stmt.executeQuery("SELECT * FROM " + tableName);
      
      //Determine the type of the column and then use that
      //to determine the appropriate column types of the other
      //columns
      ResultSetMetaData rsmd =  rs.getMetaData();
      
      // Returns -1 when no label equals columnName.
      int type = getFieldType(rsmd, columnName);
      
      for ( int columnNo = 1; columnNo <= rsmd.getColumnCount(); columnNo++) {
        // Exact match on java.sql.Types codes, so INTEGER and BIGINT columns count as different
        // types.
        if (type == rsmd.getColumnType(columnNo)) {
          String columnLabel = rsmd.getColumnLabel(columnNo);
          // The column itself is left out. Items are appended, so calling init again adds to the
          // entries already in the box.
          if (!columnName.equals(columnLabel)) {
            addItem(rsmd.getColumnLabel(columnNo));
          }
        }
      }
    }
    finally {
      // Runs even when the query fails. The statement and result set are closed before the
      // connection is released.
      DbUtils.close(stmt, rs);
      DbUtils.releaseConnectionInstance(conn);
    }
  }

  /**
   * Given a result set and a column name, return the column type of the column.
   *
   * @param rsmd - an ResultSetMetaData object containing meta-data about a ResultSet object
   * @param columnName - the column name
   * @return the column type as an integer, or -1 if the column is not found
   */
  private int getFieldType(ResultSetMetaData rsmd, String columnName) throws Exception
  {
    //Given a column name find the corresponding value
    for ( int columnNo = 1; columnNo <= rsmd.getColumnCount(); columnNo++)
    {
      // Case-sensitive label match. The first matching column wins.
      if (columnName.equals(rsmd.getColumnLabel(columnNo)))
      {
        return rsmd.getColumnType(columnNo);
      }
    }
    
    return -1;    
  }
}
