package org.priratra.hdms.exchange;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.priratra.hdms.util.db.DbUtils;

/**
 * A subclass of <code>JComboxBox</code> that has been primed with some sample
 * values.
 *
 */
public class SampleValuesComboBox extends JComboBox
{
  private ArrayList _dataTypes = new ArrayList();

  /**
   * Maximum number of characters kept from a sample value before truncate appends "%".
   */
  public static final int SIZE = 70;

  /**
   * Constructor, uses default settings of <code>JComboBox</code>.
   * Use <code>init()</code> to populate the combo box afterwards.
   */
  public SampleValuesComboBox()
  {
    // uses default constructor of JComboBox
  }

  /**
   * Constructor.
   *
   * @param tableName - name of the table that holds the data
   * @param columnName - name of the column to read the samples from
   * @throws Exception - if an error occurs
   */
  public SampleValuesComboBox(String tableName, String columnName) throws Exception
  {
    init(tableName, columnName);
  }

  /**
   * @param tableName - name of the table that holds the data
   * @param columnName - name of the column to populate the combo box with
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
      // At most 50 distinct values become items.
      stmt.setMaxRows(50);
      // Both names are put into the SQL text as is.
      rs = stmt.executeQuery("SELECT DISTINCT " + columnName + " FROM " + tableName);

      String col = null;
      while (rs.next()) {
        // Read by column label. Null values are skipped.
        col = rs.getString(columnName);
        
        if (col != null) {
          // Values that differ only after the first SIZE characters turn into identical items. For
          // example, two 80-character values with the same first 70 characters both become those
          // 70 characters plus "%".
          addItem(truncate(col.toString()));  
        }
      }
      
      // Ensures the box is never empty when the column holds no non-null values.
      if (getItemCount() <= 0) {
        addItem("NULL");
      }
    }
    finally {
      DbUtils.close(stmt, rs);
      DbUtils.releaseConnectionInstance(conn);
    }
    
    // Editable, so a value outside the samples can be typed. Only reached when the query succeeds.
    setEditable(true);
  }

  /**
   * @return <code>s</code> itself if it has at most <code>SIZE</code>
   * characters, otherwise its first <code>SIZE</code> characters followed by "%"
   */
  private String truncate(String s)
  {
    if (s.length() <= SIZE) {
      return s;
    }
    else {
      // For example, a 75-character value becomes its first 70 characters plus "%", 71 characters
      // in all.
      return s.substring(0, SIZE) + "%";
    }
  }
}
