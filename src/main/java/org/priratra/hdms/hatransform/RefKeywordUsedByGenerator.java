/*
 * Reads the used-by and keyword pairs with one query, then writes new records through
 * TemplateUtils, checking each pair against the holding area first.
 */
package org.priratra.hdms.hatransform;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.util.db.DbUtils;

/**
 * Creates a REF_KEYWORD_USED_BY holding area record for each distinct
 * combination of used-by id and reference keyword id in the project.
 */
public class RefKeywordUsedByGenerator {

  /**
   * Each import_detail_col alias picks one column of a detail row by column_name. The two sides
   * are paired only by a shared import_detail_parent_id, while rub2 and rk2 just require each row
   * to have a REFERENCE_ID column. DISTINCT drops repeated pairs.
   */
  public static final String HA_REF_KEYWORD_USED_BY_SQL =
   "SELECT DISTINCT rub1.data_value AS d_used_by_id "
  +", rk1.data_value AS d_reference_keyword_id "
  +"FROM import_detail rub "
  +", import_detail_col rub1 "
  +", import_detail_col rub2 "
  +", import_detail rk "
  +", import_detail_col rk1 "
  +", import_detail_col rk2 "
  +"WHERE rub.import_detail_id = rub1.import_detail_id "
  +"AND rub.import_detail_id = rub2.import_detail_id "
  +"AND rub.import_project_id = ? "
  +"AND rub.table_name = 'REFERENCE_USED_BY' "
  +"AND rub1.column_name = 'D_USED_BY_ID' "
  +"AND rub2.column_name = 'REFERENCE_ID' "
  +"AND rub.import_detail_parent_id = rk.import_detail_parent_id "
  +"AND rk.import_detail_id = rk1.import_detail_id "
  +"AND rk.import_detail_id = rk2.import_detail_id "
  +"AND rk.table_name = 'REFERENCE_KEYWORD' "
  +"AND rk1.column_name = 'D_REFERENCE_KEYWORD_ID' "
  +"AND rk2.column_name = 'REFERENCE_ID'";

  
  private static final String LOOKUP_TABLE         = "REF_KEYWORD_USED_BY";
  private static final String LOOKUP_COL1          = "D_USED_BY_ID";
  /**
   * Positions follow the select list: used-by ID first, keyword ID second.
   */
  private static final int    LOOKUP_VAL1_POS      = 1;
  private static final String LOOKUP_COL2          = "D_REFERENCE_KEYWORD_ID";
  private static final int    LOOKUP_VAL2_POS      = 2;


  public static boolean convert(TemplateUtils tu) throws SQLException {
    long projID = tu.getProjectID();

    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    int convertedCount = 0;
    try {
      conn = DbUtils.getConnectionInstance();
      pstmt = conn.prepareStatement(HA_REF_KEYWORD_USED_BY_SQL);
      pstmt.setLong(1, projID);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        String rubID = rs.getString(LOOKUP_VAL1_POS);
        String rkID  = rs.getString(LOOKUP_VAL2_POS);
        // Pairs missing either value are skipped rather than stored half-filled.
        if (rubID == null || rkID == null) {
          continue;
        }

        //check for a record in the holding area and skip
        //adding if a match is already there
        Object val = tu.lookupRecord(LOOKUP_TABLE, LOOKUP_COL1, rubID,
                                     LOOKUP_COL2, rkID);
        if (val == null) {
          Record harec = tu.createRecord(LOOKUP_TABLE);
          // New records default to REC_TYPE Custom, so this overrides it before saving.
          harec.setAttribute("REC_TYPE","Domain");
          harec.createField(LOOKUP_COL1, rubID);
          harec.createField(LOOKUP_COL2, rkID);
          harec.save(); 
        }
      }
    }
    finally {
      if (rs != null) {
        rs.close();
      }
      if (pstmt != null) {
        pstmt.close();
      }
    }

    // Returns true whenever the loop finishes; SQL errors propagate to the caller.
    return true;
  }
}
