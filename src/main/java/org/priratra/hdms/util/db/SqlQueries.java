/*
 * SQL texts with ? placeholders for one bound value each. Most query Oracle data-dictionary views
 * for the current user: foreign-key constraints, columns and unique indexes. Others read
 * application tables holding display expressions and import details.
 */
package org.priratra.hdms.util.db;

public interface SqlQueries
{
   /**
    * Constraint type 'R' marks referential constraints; this returns the tables that the given
    * table's foreign keys point to.
    */
   public static final String SELECT_PARENT_TABLES =
      "SELECT DISTINCT r.table_name FROM user_constraints a, " +
      "user_constraints r WHERE a.constraint_type = 'R' AND " +
      "a.r_constraint_name = r.constraint_name AND a.table_name = ?";


   public static final String SQL_GET_FOREIGN_KEY_CONSTRAINTS =
      "SELECT DISTINCT r.table_name, a.constraint_name, a.r_constraint_name " +
      "FROM user_constraints a, user_constraints r " +
      "WHERE a.constraint_type = 'R' AND a.r_constraint_name = r.constraint_name " +
      "AND a.table_name = ?";

   /**
    * Reverse of SELECT_PARENT_TABLES: tables whose foreign keys point into the given table.
    */
   public static final String SELECT_CHILD_TABLES =
      "SELECT DISTINCT a.table_name FROM user_constraints a, " +
      "user_constraints r WHERE a.constraint_type = 'R' AND " +
      "a.r_constraint_name = r.constraint_name AND r.table_name = ?";

   public static final String SELECT_TABLE_COLUMNS =
      "SELECT column_name FROM user_tab_columns WHERE table_name = ?";

   /**
    * Selecting from dual makes the function call return exactly one row.
    */
   public static final String SQL_GET_PRIMARY_KEY_NAME =
      "SELECT getpk(?) FROM dual";

   public static final String SQL_GET_DOMAIN_DISPLAY_NAME =
      "SELECT display_field FROM domain_tables WHERE table_name = ?";

   public static final String SQL_GET_FK_DISPLAY_NAME =
      "SELECT display_expr FROM fk_display WHERE table_name = ?";

   public static final String SQL_GET_UNIQUE_INDEXES =
      "SELECT index_name FROM user_indexes WHERE table_name = ? AND uniqueness = 'UNIQUE'";

   /**
    * Meant to follow SQL_GET_UNIQUE_INDEXES; columns come back in index key order.
    */
   public static final String SQL_GET_INDEX_COLUMNS =
      "SELECT column_name FROM user_ind_columns WHERE index_name = ? ORDER BY column_position";

   public static final String SQL_SELECT_IMPORT_DETAIL_REC =
      "SELECT * FROM import_detail WHERE import_detail_id = ?";

   public static final String SQL_SELECT_IMPORT_DETAIL_COL_RECS =
      "SELECT * FROM import_detail_col WHERE import_detail_id = ?";

}
