/*
 * Static helpers that copy one JDBC row into a map and build INSERT statements from groups of
 * column names. loadRsToMap reads the row by position in the fixed group order int, long, string,
 * date, so the query's select list must list its columns in that order. buildColumnList puts the
 * names in that same order, and buildInsertSQL joins them into the statement text. commaDelimit
 * joins any list with commas.
 */
package org.priratra.hdms.holdingarea;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.util.LogUtil;

public class Helper {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  private Helper() {
  }

  /**
   * One position counter runs across all four groups. For example, intCols {"A","B"} and longCols
   * {"C"} read A from column 1, B from column 2 and C from column 3. A failed int or long read is
   * logged and stored as -1, and a failed date read is stored as null.
   */
  public static void loadRsToMap(ResultSet rs, Map map, String[] intCols, String[] longCols, String[] stringCols, String[] dateCols)
      throws SQLException {
    Object nums   = null;
    Object longs  = null;
    int index = 1;
    if (intCols != null) {
      for (int i = 0; i < intCols.length; i++) {
        String name = intCols[i];
        Integer value = null;
        try {
          value = new Integer(rs.getInt(index++));
        }
        catch (Exception ex) {
          // index++ has already been evaluated before getInt throws, so index - 1 is the column
          // that failed.
          Object o = rs.getObject(index - 1);
          _log.log(Level.SEVERE, ex.getMessage() + " error attempting to convert " + o + " to an integer" + ". The target field was "
              + name + ", The actual field was " + rs.getMetaData().getColumnName(index - 1), ex);
          value = new Integer(-1);
        }
        map.put(name, value);
      }
    }
    if (longCols != null) {
      for (int i = 0; i < longCols.length; i++) {
        String name = longCols[i];
        Long value = null;
        try {
          value = new Long(rs.getLong(index++));
        }
        catch (Exception ex) {
          Object o = rs.getObject(index -1);
          _log.log(Level.SEVERE, ex.getMessage() + " error attempting to convert " + o + " to a long integer" + ". The target field was " + name + ", The actual field was " + rs.getMetaData().getColumnName(index - 1), ex);
          value = new Long(-1);
        }
        map.put(name, value);
      }
    }
    if (stringCols != null) {
      for (int i = 0; i < stringCols.length; i++) {
        // Strings have no conversion guard, so a failure here leaves the method as an
        // SQLException.
        map.put(stringCols[i], rs.getString(index++));
      }
    }
    if (dateCols != null) {
      for (int i = 0; i < dateCols.length; i++) {
        String name = dateCols[i];
        Timestamp value = null;
        try {
          value = rs.getTimestamp(index++);
        }
        catch (Exception ex) {
          Object o = rs.getObject(index - 1);
          _log.log(Level.SEVERE, ex.getMessage() + " error attempting to convert " + o + " to a date" + ". The target field was " + name + ", The actual field was " + rs.getMetaData().getColumnName(index - 1), ex);
          value = null;
        }
        map.put(name, value);
      }
    }
  }

  /**
   * Names come out in the order loadRsToMap reads them, and null groups are skipped.
   */
  public static List buildColumnList(String[] intCols, String[] longCols, String[] strCols, String[] dateCols) {
    ArrayList cols = new ArrayList();
    if (intCols != null) {
      addArrayToList(cols, intCols);
    }
    if (longCols != null) {
      addArrayToList(cols, longCols);
    }
    if (strCols != null) {
      addArrayToList(cols, strCols);
    }
    if (dateCols != null) {
      addArrayToList(cols, dateCols);
    }
    return cols;
  }

  public static void addArrayToList (List l, Object[] objs) {
    for (int i = 0; i < objs.length; i++) {
      l.add(objs[i]);
    }
  }

  /**
   * Placeholders must already hold the first "?". One ", ?" is added for each later column, so [A,
   * B, C] with "?" gives "INSERT INTO T (A, B, C) VALUES (?, ?, ?)". An empty list makes get(0)
   * throw.
   */
  public static String buildInsertSQL(String tblName, List colList, String placeholders) {
    String result = "INSERT INTO " + tblName + " (";
    result += colList.get(0);
    for (int i = 1; i < colList.size(); i++) {
      result += ", " + colList.get(i);
      placeholders += ", ?";
    }
    result += ") VALUES (" + placeholders + ")";
    return result;
  }

  /**
   * Each element is appended through its string form. An empty list yields an empty string.
   */
  public static String commaDelimit(List vals) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < vals.size(); i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(vals.get(i));
    }
    return sb.toString();
  }

}
