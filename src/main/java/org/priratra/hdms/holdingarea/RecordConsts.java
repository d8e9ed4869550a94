/*
 * Defines the column names, type groupings and SQL text that the holding-area code uses to read
 * and update import_detail rows and their related import_detail_col and import_candidate_match
 * rows. The four type arrays are merged by Helper into FIELD_LIST and a comma-separated select
 * list, which FETCH_BY_KEY_SQL embeds. Every constant is implicitly static and final, so each
 * value is computed once, when the interface is first initialised. The SQL strings use positional
 * ? parameters, and callers must bind values in the order the placeholders appear.
 */
package org.priratra.hdms.holdingarea;

import java.util.Arrays;
import java.util.List;

import org.priratra.hdms.util.UserNames;

/**
 * Interface defining constants for the import detail table.
 */
public interface RecordConsts {

  /**
   * Evaluated once, when the interface initialises, so it keeps the user current at that moment
   * rather than being looked up on each use.
   */
  String userName = UserNames.getCurrentUserName();
  String FLD_IMPORT_DETAIL_ID = "IMPORT_DETAIL_ID";
  String FLD_IMPORT_DETAIL_OU_UID = "IMPORT_DETAIL_OU_UID";
  String FLD_IMPORT_DETAIL_SEQ_UID = "IMPORT_DETAIL_SEQ_UID";
  String FLD_IMPORT_DETAIL_PARENT_ID = "IMPORT_DETAIL_PARENT_ID";
  String FLD_IMPORT_PROJECT_ID = "IMPORT_PROJECT_ID";
  String FLD_MATCH_NOTE = "MATCH_NOTE";
  String FLD_IMPORT_NOTE = "IMPORT_NOTE";
  String FLD_COMMIT_NOTE = "COMMIT_NOTE";
  String FLD_IMPORT_TASK_ID = "IMPORT_TASK_ID";
  String FLD_INCOMING_ID = "INCOMING_ID";
  String FLD_MATCHED_ID = "MATCHED_ID";
  String FLD_MATCH_DATE = "MATCH_DATE";
  String FLD_MATCH_STATUS = "MATCH_STATUS";
  String FLD_IMPORT_STATUS = "IMPORT_STATUS";
  String FLD_NOTES = "NOTES";
  String FLD_REC_CREATE_DATE = "REC_CREATE_DATE";
  String FLD_REC_CREATE_USER = "REC_CREATE_USER";
  String FLD_REC_LAST_MOD_DATE = "REC_LAST_MOD_DATE";
  String FLD_REC_LAST_MOD_USER = "REC_LAST_MOD_USER";
  String FLD_REC_TYPE = "REC_TYPE";
  String FLD_RULES_APPLIED_DATE = "RULES_APPLIED_DATE";
  String FLD_TABLE_NAME = "TABLE_NAME";
  String FLD_REC_STATUS = "REC_STATUS";

  /**
   * These literals repeat the FLD_ constants above, so renaming a column means changing both
   * places.
   */
  String[] LONG_FIELDS
          = {"IMPORT_DETAIL_ID", "IMPORT_DETAIL_SEQ_UID", "IMPORT_TASK_ID",
            "IMPORT_DETAIL_PARENT_ID", "INCOMING_ID", "MATCHED_ID"};
  String[] INT_FIELDS = {"IMPORT_DETAIL_OU_UID", "IMPORT_PROJECT_ID"};
  /**
   * Arrays.asList returns a fixed-size list backed by the array, so add or remove calls fail and
   * element changes show through in both.
   */
  List INT_FIELD_LIST = Arrays.asList(INT_FIELDS);
  List LONG_FIELD_LIST = Arrays.asList(LONG_FIELDS);
  String[] STRING_FIELDS
          = {"MATCH_NOTE", "IMPORT_NOTE", "COMMIT_NOTE", "MATCH_STATUS",
            "IMPORT_STATUS", "NOTES", "REC_CREATE_USER",
            "REC_LAST_MOD_USER", "REC_TYPE", "TABLE_NAME", "REC_STATUS"};
  List STRING_FIELD_LIST = Arrays.asList(STRING_FIELDS);
  String[] DATE_FIELDS = {"MATCH_DATE", "REC_CREATE_DATE",
    "REC_LAST_MOD_DATE", "RULES_APPLIED_DATE"};
  List DATE_FIELD_LIST = Arrays.asList(DATE_FIELDS);

  /**
   * Only columns listed in one of the four type arrays end up in the select list, so a new column
   * must be added to the array for its type.
   */
  List FIELD_LIST = Helper.buildColumnList(INT_FIELDS, LONG_FIELDS,
          STRING_FIELDS, DATE_FIELDS);
  String SQL_SELECT_LIST = Helper.commaDelimit(FIELD_LIST);

  String IMPORT_DETAIL_TABLE = "IMPORT_DETAIL";
  String IMPORT_DETAIL_PK = "IMPORT_DETAIL_ID";

  /**
   * Takes one bind value, the IMPORT_DETAIL_ID of the row to fetch.
   */
  String FETCH_BY_KEY_SQL
          = new StringBuffer().append("SELECT ").append(SQL_SELECT_LIST).
          append(" FROM ").append(IMPORT_DETAIL_TABLE).append(" WHERE ").
          append(IMPORT_DETAIL_PK).append(" = ?").toString();

  String SQL_SELECT_IMPORT_DETAIL_COL_RECS
          = new StringBuffer().append(
                  "SELECT ").append(Field.SELECT_LIST).append(
                  " FROM import_detail_col").append(
                  " WHERE import_detail_id = ?").toString();

  /**
   * Parallel to _NOTES_FIELD_LENGTHS by index, e.g. NOTES pairs with 2000 and MATCH_NOTE with 500,
   * so both arrays must keep the same order and length.
   */
  String[] _NOTES_FIELDS = {"NOTES", "MATCH_NOTE", "IMPORT_NOTE",
    "COMMIT_NOTE"};
  int[] _NOTES_FIELD_LENGTHS = {2000, 500, 500, 500};

  /**
   * Nine parameters in order: matched id, match status, import status, record status, match note,
   * match date, last-mod user, last-mod date, then the detail id. Recording a match also nulls the
   * import note, rules-applied date and commit note.
   */
  String SET_MATCH_SQL = "UPDATE import_detail SET MATCHED_ID = ?, " +
          "MATCH_STATUS = ?, IMPORT_STATUS = ?, REC_STATUS = ?, MATCH_NOTE = ?, MATCH_DATE = ?, "
          +
          "IMPORT_NOTE = NULL, RULES_APPLIED_DATE = NULL, COMMIT_NOTE = NULL, "
          +
          "REC_LAST_MOD_USER = ?, REC_LAST_MOD_DATE = ? WHERE IMPORT_DETAIL_ID = ? ";

  String GET_LOGICAL_CHILD_REC_SQL = "SELECT IMPORT_DETAIL_ID" +
          " FROM import_detail" +
          " WHERE IMPORT_PROJECT_ID = ? " +
          " AND TABLE_NAME = ? " +
          " AND IMPORT_DETAIL_PARENT_ID = ?";

  /**
   * Unlike the query above, which links children by parent id, this finds children whose
   * import_detail_col row holds the given column name and data value.
   */
  String GET_CHILD_REC_SQL = "SELECT id.IMPORT_DETAIL_ID" +
          " FROM import_detail id, import_detail_col idc" +
          " WHERE id.IMPORT_DETAIL_ID = idc.IMPORT_DETAIL_ID" +
          " AND id.IMPORT_PROJECT_ID = ?" +
          " AND id.TABLE_NAME = ?" +
          " AND idc.column_name = ?" +
          " AND idc.data_value = ?";

  String FIND_IMPORT_DETAIL_ID_SQL = "SELECT import_detail_id " +
          "FROM import_detail " +
          "WHERE IMPORT_PROJECT_ID = ? " +
          "AND table_name = ? " +
          "AND incoming_id = ?";

  String CLEAR_CANDIDATE_MATCHES_SQL = "DELETE FROM import_candidate_match " +
          "WHERE import_detail_id = ?";

  /**
   * The key comes from import_candidate_seq, so only detail id, note, quality and primary key id
   * are bound.
   */
  String INSERT_CANDIDATE_MATCH_SQL = "INSERT INTO import_candidate_match " +
          "(import_candidate_match_id, import_detail_id, " +
          "match_note, match_quality, primary_key_id) " +
          "VALUES (import_candidate_seq.NEXTVAL, ?, ?, ?, ?)";

  /**
   * Lists each child table once, so a caller can then query GET_CHILD_RECORDS_SQL per table with
   * the same project and parent ids.
   */
  String GET_CHILD_TABLES_SQL = "SELECT DISTINCT table_name " +
          "FROM import_detail " +
          "WHERE import_project_id = ? " +
          "AND import_detail_parent_id = ?";

  String GET_CHILD_RECORDS_SQL = "SELECT import_detail_id " +
          "FROM import_detail " +
          "WHERE import_project_id = ? " +
          "AND table_name = ? " +
          "AND import_detail_parent_id = ?";

}
