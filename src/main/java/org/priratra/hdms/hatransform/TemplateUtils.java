/*
 * Gives transformation code one object per project for working with holding-area records. It
 * creates and looks up hatransform Records, copies values between fields, wraps rank conversion,
 * finds a taxon subnational distribution row and keeps string flags. Lookups go through the
 * Project, while prepared statements and closing come from inherited DbUtils methods. Several
 * helpers report "not found" as null or -1.
 */
package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbUtils;

public class TemplateUtils extends DbUtils {

  private Project _proj;

  /**
   * Parameters in order: project ID, element subnational ID, current presence/absence, origin and
   * regularity. The p alias is joined with no value test, so a population condition must be
   * appended, as getTaxonSubnatlDist does.
   */
  static final String GET_TAXON_SUBNATIONAL_DIST_SQL =
  "SELECT det.import_detail_id "
 +"FROM import_detail det "
 +"   , import_detail_col es "
 +"   , import_detail_col cpa "
 +"   , import_detail_col o "
 +"   , import_detail_col p "
 +"   , import_detail_col r "
 +"WHERE det.import_project_id = ? "
 +"  AND det.table_name = 'TAXON_SUBNATL_DIST' "
 +"  AND det.import_detail_id = es.import_detail_id "
 +"  AND es.column_name = 'ELEMENT_SUBNATIONAL_ID' "
 +"  AND es.data_value = ? "
 +"  AND det.import_detail_id = cpa.import_detail_id "
 +"  AND cpa.column_name = 'D_CURR_PRESENCE_ABSENCE_ID' "
 +"  AND cpa.data_value = ? "
 +"  AND det.import_detail_id = o.import_detail_id "
 +"  AND o.column_name = 'D_ORIGIN_ID' "
 +"  AND o.data_value = ? "
 +"  AND det.import_detail_id = p.import_detail_id "
 +"  AND p.column_name = 'D_POPULATION_ID' "
 +"  AND det.import_detail_id = r.import_detail_id "
 +"  AND r.column_name = 'D_REGULARITY_ID' "
 +"  AND r.data_value = ? "; //regularity_id

  /**
   * String flags set and read by transformation code; an unset flag reads as null.
   */
  private HashMap _flagMap = new HashMap();

  public  TemplateUtils(Project proj) {
    super(proj);
    _proj = proj;
  }

  public long getProjectID() {
    return _proj.getID();
  }

  public Record createRecord(String tableName) {
    return new Record(_proj, tableName);
  }

  public long lookup(String tableName, String whereCol, Object whereVal) {
    return _proj.lookup(tableName, whereCol, whereVal);
  }

  /**
   * A lookup result of 0 or less means no match and gives null; otherwise a stored Record is built
   * from the ID.
   */
  public Record lookupRecord(String tableName, String whereCol, Object whereVal) {
    long recID = lookup(tableName, whereCol, whereVal);
    Record rec = null;
    if (recID > 0L) {
      rec = new Record(_proj, tableName, recID);
    }
    return rec;
  }

  public long lookup(String tableName, String whereCol1, Object whereVal1,
                     String whereCol2, Object whereVal2) {
    return _proj.lookup(tableName, whereCol1, whereVal1, whereCol2, whereVal2);
  }

  public Record lookupRecord(String tableName, String whereCol1, Object whereVal1,
                             String whereCol2, Object whereVal2) {
    long recID = lookup(tableName, whereCol1, whereVal1, whereCol2, whereVal2);
    Record rec = null;
    if (recID > 0L) {
      rec = new Record(_proj, tableName, recID);
    }
    return rec;
  }

 /**
  * Returns the import_detail_id of the record from the holding area,
  * or -1 if it cannot be found.
  */
  public long findImportDetailId(String tableName, long prodRecID) {
    // Any RuntimeException from the project lookup becomes -1, the same value as "not found".
    try {
      return _proj.findImportDetailId(tableName, prodRecID);
    }
    catch (RuntimeException exc) {
      return -1L;
    }
  }

  /**
   * Convenience method
   */
  public Record getRecord(Project proj, String tableName, long recID) {
    // Uses the given project, not the one this object was built with.
    return new Record(proj, tableName, recID);
  }

  //Equivalent to linkAsParent
  public static void link(Field srcFld, org.priratra.hdms.holdingarea.Field destFld) {
    linkAsParent(srcFld, destFld);
  }

 /** 
  * Link a source field to a target field as the record parent.
  * <p>
  * The target record ID is set as the parent ID of the source record and
  * the target's value is set as the source's value.
  */
  public static void linkAsParent(Field srcFld, org.priratra.hdms.holdingarea.Field destFld) {
    // Copies the destination value first, then records the destination's record ID as the source
    // record's IMPORT_DETAIL_PARENT_ID. The source field's record must be a hatransform Record for
    // the cast to succeed.
    linkAsFK(srcFld, destFld);
    long destRecId = destFld.getRecord().getID();
    ((Record)srcFld.getRecord()).setAttribute("IMPORT_DETAIL_PARENT_ID", new Long(destRecId));
  }

 /**
  * Copies the value of one field to another (destination value is copied
  * to source value).
  * This would be equivalent to an insert statement that looks like:
  * <pre>
  *   INSERT INTO ltable (ltable_a, ltable_b, rtable_id_fk)
  *   SELECT ltable_a, ltable_b, rtable_id
  *   FROM   rtable
  * </pre>
  */
  public static void linkAsFK(Field srcFld, org.priratra.hdms.holdingarea.Field destFld) {
    // The direction is destination into source: srcFld receives destFld's value.
    srcFld.setValue(destFld.getValue());
  }
 
  //Wrapper readability
  public static Map[] srankConvert(String parentName, String values, String taxon) {
    // The three wrappers differ only in the letter passed as the second argument.
    return RankPatternTransformer.getConversion(parentName, "S", taxon, values);
  }

  //Wrapper readability
  public static Map[] nrankConvert(String parentName, String values, String taxon) {
    return RankPatternTransformer.getConversion(parentName, "N", taxon, values);
  }

  //Wrapper readability
  public static Map[] prankConvert(String parentName, String values, String taxon) {
    return RankPatternTransformer.getConversion(parentName, "P", taxon, values);
  }

  public long getTaxonSubnatlDist(long subnatlID, HashMap keyVals) {
    // A negative subnational ID returns -1 without querying.
    if (subnatlID < 0L) {
      return -1L;
    }

    // Keys are looked up as lower-case column names.
    String cpaID = (String)keyVals.get("d_curr_presence_absence_id");
    String originID = (String)keyVals.get("d_origin_id");

    PreparedStatement pstmt = null;

    String popID = (String)keyVals.get("d_population_id");
    ResultSet rs = null;
    String sql = null;
    // A missing or empty population ID selects the IS NULL variant with five parameters; otherwise
    // a sixth placeholder is added for the value. For example, d_population_id "" makes the query
    // look for rows with no population.
    boolean hasPopID = popID != null && !popID.equals("");
    if (!hasPopID) {
      sql = GET_TAXON_SUBNATIONAL_DIST_SQL +
                " AND p.data_value IS NULL ";
    }
    else {
      sql = GET_TAXON_SUBNATIONAL_DIST_SQL +
                " AND p.data_value = ?";
    }

    String regularityID = (String)keyVals.get("d_regularity_id");
    pstmt = getPreparedStatement(sql);

    long taxonSubnationalId = -1L;

    try {
      pstmt.setLong(1, _proj.getID());
      pstmt.setLong(2, subnatlID);
      pstmt.setString(3, cpaID);
      pstmt.setString(4, originID);
      pstmt.setString(5, regularityID);
      if (hasPopID) {
        pstmt.setString(6, popID);
      }

      rs = pstmt.executeQuery();

      // Only the first matching row is used; with no rows the result stays -1.
      if ( rs.next()) {
        taxonSubnationalId = rs.getLong(1);
      }
    }
    catch (Exception exc) {
      // Errors are printed and rethrown, so that they are not mistaken for no match.
      exc.printStackTrace(System.err);
      throw new RuntimeException(exc);
    }
    finally {
      close(rs);
      close(pstmt);
    }

    return taxonSubnationalId;
  }

  public boolean generateRefKeywordUsedBy() {
    boolean isSuccess = false; 
    try {
      isSuccess = RefKeywordUsedByGenerator.convert(this);
    }
    catch (SQLException exc) {
      exc.printStackTrace();
    }

    return isSuccess;
  }

  public void setFlag(String flag, String val) {
    _flagMap.put(flag, val);
  }

  public String getFlag(String flag) {
    return (String)_flagMap.get(flag);
  }

  public static Date parseBCDDate(String firstData) {
    try {
      // An unparsable string gives null instead of an exception, so callers must check for null.
      return DbUtils.parseBCDDate(firstData);
    }
    catch (ParseException exc) {
      return null;
    }
  }

  public static Date parseBCDyyyyDate(String firstData) {
    try {
      // Same contract as parseBCDDate: an unparsable string gives null.
      return DbUtils.parseBCDyyyyDate(firstData);
    }
    catch (ParseException exc) {
      return null;
    }
  }
  
}
