package org.priratra.hdms.util;

/**
 * Commonly used SQL queries used the methods in this library
 */
public interface SqlQueries {
    /** Retrieve the set of all parent tables (parent tables are related by a "r" constraint */
    public static final String SELECT_PARENT_TABLES = "SELECT DISTINCT r.table_name " +
      "FROM user_constraints a, user_constraints r " +
      "WHERE a.constraint_type = 'R' " +
      "AND a.r_constraint_name = r.constraint_name " +
      "AND a.table_name = ?";
    /**
     * Same join as SELECT_PARENT_TABLES, also returning the constraint name and the referenced
     * constraint name. Like the other user_* queries here, it sees only tables of the connected
     * user.
     */
    public static final String SQL_GET_FOREIGN_KEY_CONSTRAINTS = 
      "SELECT DISTINCT r.table_name, a.constraint_name, a.r_constraint_name " +
      "FROM user_constraints a, user_constraints r " +
      "WHERE a.constraint_type = 'R' " +
      "AND a.r_constraint_name = r.constraint_name " +
      "AND a.table_name = ?";
    /** Retrieve the set of all child tables (child tables are related by a "r" constraint */
    public static final String SELECT_CHILD_TABLES = 
      "SELECT DISTINCT a.table_name " +
      "FROM user_constraints a, user_constraints r " +
      "WHERE a.constraint_type = 'R' " +
      "AND a.r_constraint_name = r.constraint_name " +
      "AND r.table_name = ?";
    /** Retrieve the names of all columns belonging to a specific table */
    public static final String SELECT_TABLE_COLUMNS = 
        "SELECT column_name FROM user_tab_columns WHERE table_name = ?";

    /** Retrieve the primary key field name for a specific table */
    public static final String SQL_GET_PRIMARY_KEY_NAME = 
      "SELECT getpk(?) FROM dual";

    /** Retrieve the name of the domain-specific display field for a table */
    public static final String SQL_GET_DOMAIN_DISPLAY_NAME =
	"SELECT display_field FROM domain_tables WHERE table_name = ?";

    /** Retrieve the name of the foreign-key-specific display field for a table */
    public static final String SQL_GET_FK_DISPLAY_NAME =
	"SELECT display_expr FROM fk_display WHERE table_name = ?";


    /** SQL Statement to retrieve information about indexes on the specified table */
    public static final String SQL_GET_UNIQUE_INDEXES = 
      "SELECT index_name FROM user_indexes WHERE table_name = ? AND uniqueness = 'UNIQUE'";

    /**
     * Rows come in column_position order, so the list follows the index's column order.
     */
    public static final String SQL_GET_INDEX_COLUMNS = 
      "SELECT column_name FROM user_ind_columns WHERE index_name = ? ORDER BY column_position";
}
