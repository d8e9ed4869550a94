/*
 * SQL text for the holding-area tables import_detail, import_detail_col and
 * IMPORT_UNMATCHED_TARGET; each string uses ? placeholders that are bound in the order they
 * appear.
 */
package org.priratra.hdms.commons;

public interface SqlQueries {
    public static String SELECT_IMPORT_DETAIL_REC = "SELECT * FROM import_detail WHERE import_detail_id = ?";
    public static String SELECT_IMPORT_DETAIL_COL_RECS = "SELECT * FROM import_detail_col WHERE import_detail_id = ?";

    /**
     * Finds the holding-area row for one incoming record by project, table name and incoming id.
     */
    public static String FIND_FK_STATUS = "SELECT * FROM import_detail WHERE import_project_id = ? " +
            "AND table_name = ?  AND incoming_id = ?";
    /**
     * Joins a record to one of its column rows to return that column's value with the record's
     * match and import status; parameters are project, table name, incoming id, then column name.
     */
    public static String FIND_FK_STATUS_AND_DISPVAL = "SELECT dc.DATA_VALUE, d.MATCHED_ID, d.MATCH_STATUS, d.IMPORT_STATUS " +
            "FROM import_detail d, import_detail_col dc " +
            "WHERE d.import_project_id = ? AND d.table_name = ?  AND d.incoming_id = ? " +
            "AND d.import_detail_id = dc.import_detail_id AND dc.COLUMN_NAME = ?";

    public static String SELECT_CHILD_IMPORT_DETAIL_ID = "SELECT IMPORT_DETAIL_ID FROM import_detail WHERE TABLE_NAME = ? AND IMPORT_DETAIL_PARENT_ID = ?";

    public static String SELECT_UNMATCHED_CHILD_ID = "SELECT PK_ID FROM IMPORT_UNMATCHED_TARGET WHERE TABLE_NAME = ? AND PARENT_IMPORT_DETAIL_ID = ?";

    public static String SET_UNMATCHED_CHILDREN_DEL_IND = "UPDATE IMPORT_UNMATCHED_TARGET SET DELETE_IND = ? WHERE TABLE_NAME = ? AND PARENT_IMPORT_DETAIL_ID = ?";

    public static String SET_UNMATCHED_CHILD_DEL_IND = "UPDATE IMPORT_UNMATCHED_TARGET SET DELETE_IND = ? WHERE IMPORT_UNMATCHED_TARGET_ID = ?";

    /**
     * Takes the note text first and the record id second, matching the parameter order in
     * SqlUtil.saveNotes.
     */
    public static String SET_IMPORT_NOTE = "UPDATE import_detail SET IMPORT_NOTE = ? WHERE import_detail_id = ?";
      public static String SET_COMMIT_NOTE = "UPDATE import_detail SET COMMIT_NOTE = ? WHERE import_detail_id = ?";
      public static String SELECT_CHILDREN = "SELECT IMPORT_DETAIL_ID FROM import_detail WHERE IMPORT_DETAIL_PARENT_ID = ?";



}
