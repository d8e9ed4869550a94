/*
 * Part of the stand-in for the Oracle database server (see OracleStandInDriver): the database
 * functions and procedures the project's SQL calls, as H2 Java functions. oracle_dictionary.sql
 * creates them with CREATE ALIAS on a new database. Written from their callers in the
 * project's code; each does what its callers expect of it.
 */
package stubs.oracledb;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DbFunctions {

    private static final String COLUMN_VALUE_SQL =
        "SELECT DATA_VALUE FROM IMPORT_DETAIL_COL WHERE IMPORT_DETAIL_ID = ? AND COLUMN_NAME = ?";

    /** The rows of a query, each an Object[] of its columns. */
    private static List rows(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            List rows = new ArrayList();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            ps.close();
        }
    }

    /** Column 1 of the first row as text, or null. */
    private static String first(Connection c, String sql, Object[] params) throws SQLException {
        List rows = rows(c, sql, params);
        Object v = rows.isEmpty() ? null : ((Object[]) rows.get(0))[0];
        return (v == null) ? null : v.toString();
    }

    /** empty_clob(): an empty, not null, CLOB. */
    public static Clob emptyClob(Connection c) throws SQLException {
        return c.createClob();
    }

    /** getpk(table): the name of the table's primary-key column. */
    public static String getpk(Connection c, String table) throws SQLException {
        return first(c, "SELECT cc.COLUMN_NAME FROM USER_CONSTRAINTS uc, USER_CONS_COLUMNS cc"
            + " WHERE uc.CONSTRAINT_TYPE = 'P' AND uc.TABLE_NAME = ? AND cc.CONSTRAINT_NAME = uc.CONSTRAINT_NAME"
            + " AND cc.TABLE_NAME = uc.TABLE_NAME ORDER BY cc.POSITION", new Object[] {table});
    }

    /** getNextSeq(table): the next key for the table, from the sequence <table>_SEQ. */
    public static long getNextSeq(Connection c, String table) throws SQLException {
        return Long.parseLong(first(c, "SELECT " + table.toUpperCase() + "_SEQ.NEXTVAL FROM DUAL", new Object[0]));
    }

    /** DLOOKUP(domain table, id): the DOMAIN_TABLES display field of that row. */
    public static String dlookup(Connection c, String table, BigDecimal id) throws SQLException {
        List rows = rows(c, "SELECT PRIMARY_KEY, DISPLAY_FIELD FROM DOMAIN_TABLES WHERE TABLE_NAME = ?"
            + " AND DISPLAY_FIELD IS NOT NULL", new Object[] {table});
        if (id == null || rows.isEmpty()) {
            return (id == null) ? null : id.toString();
        }
        Object[] row = (Object[]) rows.get(0);
        return first(c, "SELECT " + row[1] + " FROM " + table + " WHERE " + row[0] + " = ?", new Object[] {id});
    }

    /** FKLOOKUP(table, id): the FK_DISPLAY (or DOMAIN_TABLES) display text of that row, else the id. */
    public static String fklookup(Connection c, String table, BigDecimal id) throws SQLException {
        String expr = first(c, "SELECT DISPLAY_EXPR FROM FK_DISPLAY WHERE TABLE_NAME = ? UNION ALL"
            + " SELECT DISPLAY_FIELD FROM DOMAIN_TABLES WHERE TABLE_NAME = ? AND DISPLAY_FIELD IS NOT NULL",
            new Object[] {table, table});
        if (id == null || expr == null) {
            return (id == null) ? null : id.toString();
        }
        return first(c, "SELECT " + expr + " FROM " + table + " WHERE " + getpk(c, table) + " = ?", new Object[] {id});
    }

    /**
     * The shape work-around of the EO display views (util/db/TableInfo.bioticsWorkAround): the
     * primary key of the referenced row whose column refCol holds the value.
     */
    public static BigDecimal shapeWorkAround(Connection c, String refTable, String refPk, String refCol,
                                             BigDecimal value) throws SQLException {
        String v = first(c, "SELECT " + refPk + " FROM " + refTable + " WHERE " + refCol + " = ?", new Object[] {value});
        return (v == null) ? null : new BigDecimal(v);
    }

    /** GETTEXTIMPORTCOL(import_detail_id, column): the holding-area value of that column. */
    public static String getTextImportCol(Connection c, BigDecimal detailId, String col) throws SQLException {
        return first(c, COLUMN_VALUE_SQL, new Object[] {detailId, col});
    }

    /** GETNUMIMPORTCOL: the value as a number, null when it is none. */
    public static BigDecimal getNumImportCol(Connection c, BigDecimal detailId, String col) throws SQLException {
        String v = getTextImportCol(c, detailId, col);
        try {
            return (v == null) ? null : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** GETDATEIMPORTCOL: the value (yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd) as a date. */
    public static Timestamp getDateImportCol(Connection c, BigDecimal detailId, String col) throws SQLException {
        String v = getTextImportCol(c, detailId, col);
        try {
            return (v == null) ? null : new Timestamp(new SimpleDateFormat(
                v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    /** HA_FK_Disp(import_detail_id, column): the foreign-key value as held. */
    public static String haFkDisp(Connection c, BigDecimal detailId, String col) throws SQLException {
        return getTextImportCol(c, detailId, col);
    }

    /** HA_D_lookup(project, import_detail_id, column, domain table, display column): the domain row's text. */
    public static String haDLookup(Connection c, BigDecimal projectId, BigDecimal detailId, String col,
                                   String refTable, String dispCol) throws SQLException {
        String v = getTextImportCol(c, detailId, col);
        if (v == null) {
            return null;
        }
        String d = first(c, "SELECT " + dispCol + " FROM " + refTable + " WHERE " + getpk(c, refTable) + " = ?",
            new Object[] {v});
        return (d == null) ? v : d;
    }

    /**
     * HA_FK_lookup(project, import_detail_id, column, referenced table, display column): the
     * display column of the referenced record held in the same project.
     */
    public static String haFkLookup(Connection c, BigDecimal projectId, BigDecimal detailId, String col,
                                    String refTable, String dispCol) throws SQLException {
        String v = getTextImportCol(c, detailId, col);
        if (v == null) {
            return null;
        }
        return first(c, "SELECT dc.DATA_VALUE FROM IMPORT_DETAIL d, IMPORT_DETAIL_COL dc"
            + " WHERE d.IMPORT_PROJECT_ID = ? AND d.TABLE_NAME = ? AND d.INCOMING_ID = ?"
            + " AND dc.IMPORT_DETAIL_ID = d.IMPORT_DETAIL_ID AND dc.COLUMN_NAME = ?",
            new Object[] {projectId, refTable, v, dispCol});
    }

    /** get_default_value(column, table): the column's default as text. */
    public static String getDefaultValue(Connection c, String col, String table) throws SQLException {
        return first(c, "SELECT COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
            + " AND TABLE_NAME = ? AND COLUMN_NAME = ?", new Object[] {table, col});
    }

    /** delete_table_data(table, id, user): deletes the row and, first, the rows of its child tables. */
    public static void deleteTableData(Connection c, String table, BigDecimal id, String user) throws SQLException {
        String pk = getpk(c, table);
        List fks = rows(c, "SELECT a.TABLE_NAME, cc.COLUMN_NAME FROM USER_CONSTRAINTS a, USER_CONSTRAINTS r,"
            + " USER_CONS_COLUMNS cc WHERE a.CONSTRAINT_TYPE = 'R' AND a.R_CONSTRAINT_NAME = r.CONSTRAINT_NAME"
            + " AND r.TABLE_NAME = ? AND cc.CONSTRAINT_NAME = a.CONSTRAINT_NAME AND cc.TABLE_NAME = a.TABLE_NAME",
            new Object[] {table});
        for (int i = 0; i < fks.size(); i++) {
            Object[] fk = (Object[]) fks.get(i);
            String child = (String) fk[0];
            List ids = rows(c, "SELECT " + getpk(c, child) + " FROM " + child + " WHERE " + fk[1] + " = ?",
                new Object[] {id});
            for (int j = 0; j < ids.size(); j++) {
                BigDecimal childId = new BigDecimal(((Object[]) ids.get(j))[0].toString());
                if (!(child.equals(table) && childId.compareTo(id) == 0)) {
                    deleteTableData(c, child, childId, user);
                }
            }
        }
        PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE " + pk + " = ?");
        ps.setBigDecimal(1, id);
        ps.executeUpdate();
        ps.close();
    }

    public static void deleteEoData(Connection c, BigDecimal id, String user) throws SQLException {
        deleteTableData(c, "EO", id, user);
    }

    public static void deleteSiteData(Connection c, BigDecimal id, String user) throws SQLException {
        deleteTableData(c, "CONSERVATION_SITE", id, user);
    }

    public static void deleteMaData(Connection c, BigDecimal id, String user) throws SQLException {
        deleteTableData(c, "MA", id, user);
    }

    public static void deleteSourceFeatureData(Connection c, BigDecimal id, String user) throws SQLException {
        deleteTableData(c, "SOURCE_FEATURE", id, user);
    }
}
