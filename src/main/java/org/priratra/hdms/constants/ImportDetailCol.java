/*
 * Column names of the import_detail_col table, which holds one row per column of an imported
 * record, linked to its parent through IMPORT_DETAIL_ID.
 */
package org.priratra.hdms.constants;

//define columns of import_detail_col table
public interface ImportDetailCol {

  String IMPORT_DETAIL_COL_ID = "IMPORT_DETAIL_COL_ID";
  String IMPORT_DETAIL_ID     = "IMPORT_DETAIL_ID";

  // data
  String COLUMN_NAME          = "COLUMN_NAME";
  /**
   * DATA_VALUE holds the stored value, and DISPLAY_VALUE holds the value shown to the user.
   */
  String DATA_VALUE           = "DATA_VALUE";
  String DISPLAY_VALUE        = "DISPLAY_VALUE";
  String CLOB_IND             = "CLOB_IND";

  // other
  String FK_IND               = "FK_IND";
  String ACCEPT_IND           = "ACCEPT_IND";
  String ORIG_COL_MOD_DATE    = "ORIG_COL_MOD_DATE";
  String CONFIRM_REQUIRED     = "CONFIRM_REQUIRED";

  String IMPORT_NOTE          = "IMPORT_NOTE";
  String LINK_ID              = "LINK_ID";
}
