/*
 * Finds or creates rows of domain tables in a holding-area project and rewrites fields to point at
 * them. lookup checks the table and column with checkDomain, then joins import_detail with
 * import_detail_col to find a row in the current project whose column holds the value as text, and
 * returns its incoming_id or -1. retrieve and retrieveOrCreate wrap that id in a Record. convert
 * replaces a field's raw value with the id and keeps the raw value as the display value. When
 * nothing matches, createDomainRecord builds and saves a new record with its key, lookup column
 * and display column filled in.
 */
package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyDisplay;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

public class DomainTool extends DbUtils {

    private Project              _proj;

    /**
     * Parameters in order are project id, table name, column name and the value as a string;
     * lookup reads only the first selected column, incoming_id.
     */
    public static final String GET_HA_DOMAIN_MATCH_SQL =
            "SELECT    dtl.incoming_id, dtl.table_name, col.column_name, col.data_value, col.display_value " +
            "FROM   import_detail dtl, import_detail_col col " +
            "WHERE    dtl.import_detail_id = col.import_detail_id " +
            "  AND dtl.import_project_id = ? " +
            "  AND dtl.table_name = ? " +
            "  AND col.column_name = ? " +
            "  AND col.data_value = ?";

    public DomainTool(Project proj) {
        super(proj);
        _proj = proj;
    }

    /**
     * Uses the table metadata from the schema cache and throws IllegalArgumentException when the
     * table is not a domain table or has no such column; otherwise it returns without effect.
     */
    public void checkDomain(String tableName, String columnName) {
        TableInfo ti = _dbsc.getTableInfo(tableName);

        if (!ti.isDomain())
            throw new IllegalArgumentException("The supplied table name is not a domain table: " + tableName);
        if (!ti.hasColumn(columnName))
            throw new IllegalArgumentException("The column " + columnName + " does not exist in the domain table "
                                                + tableName);
    }

    /**
     * Returns null whenever lookup yields -1, which covers no match as well as a failed query.
     */
    public Record retrieve(String tableName, String columnName, String value) {
        Record rec = null;
        long id = lookup(tableName, columnName, value);
        if (id != -1) {
            rec = new Record(_proj, tableName, id);
        }
        return rec;
    }

    /**
     * Validation comes before the null check, so a bad table or column throws even when the value
     * is null. Only the first matching row is used, and with no ORDER BY the database decides
     * which row that is when several match. Query errors are logged at SEVERE and reported as -1,
     * the same result as no match.
     */
    public long lookup(String tableName, String columnName, Object value) {
        checkDomain(tableName, columnName);
        if (value == null) {
            return -1;
        }
        PreparedStatement stmt = getPreparedStatement(GET_HA_DOMAIN_MATCH_SQL);
        ResultSet rs = null;
        long id = -1;
        try {
            stmt.setLong(1, _proj.getID());
            stmt.setString(2, tableName);
            stmt.setString(3, columnName);
            // String.valueOf makes the comparison textual, e.g. a Long 42 is matched against a
            // data_value of '42'.
            stmt.setString(4, String.valueOf(value));
            rs = stmt.executeQuery();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (Exception ex) {
            LogUtil.getLogger("org.priratra.hdms.hatransform").log(Level.SEVERE, ex.getMessage() +
                    " Unexpected error in lookup of table \"" + tableName + "\", column \"" + columnName +
                    "\", value \"" + String.valueOf(value) + "\".", ex);
        } finally {
            DbUtils.close(rs);
            DbUtils.close(stmt);
        }
        return id;
    }

    /**
     * FK_IND is set before any early return, so even fields left otherwise unchanged are marked as
     * foreign keys. A field that already has a display value counts as converted and is skipped,
     * so calling convert twice leaves the id from the first call in place.
     */
    public void convert(Field field, String tableName, String columnName) {
        if (field == null)
            return;

        field.setAttribute("FK_IND", "Y");

        Record rec = (Record)field.getRecord();

        // Check foreign key display value
        if ((String)field.getAttribute("DISPLAY_VALUE") != null) {
            return;
        }

        // Look up the domain entry
        Object val = field.getValue();
        if (val == null) {
            return;
        }

        // An unmatched value gets a new domain record, and that record's id becomes the field
        // value.
        long id = lookup(tableName, columnName, val);

        if (id == -1) {
            // New Record
            id = createDomainRecord(tableName, columnName, field.getValue()).getID();
        }

        // The order matters: the original value is kept as the display value before DATA_VALUE is
        // replaced by the id. Both remain pending changes until the field is saved.
        field.setDisplayValue(val);
        field.setValue(new Long(id));
    }

    public Record retrieveOrCreate(String tableName, String columnName, String destValue) {
        Record rec;
        rec = retrieve(tableName, columnName, destValue);
        if (rec == null) {
            rec = createDomainRecord(tableName, columnName, destValue);
        }
        return rec;
    }


    /**
     * The new Record supplies the id, which is stored both as INCOMING_ID, the column lookup
     * returns, and in the primary key column. Every column in the metadata gets a Field registered
     * with the record, but only the key, the lookup column and the display column receive values.
     * If the display column cannot be found because of an SQLException, only the lookup column
     * carries the value. The record is tagged REC_TYPE Domain and saved before it is returned.
     */
    private Record createDomainRecord(String tableName, String columnName, Object destValue) {
        TableInfo ti = _dbsc.getTableInfo(tableName);

        Record rec = new Record(_proj, tableName);
        rec.setAttribute("INCOMING_ID", new Long(rec.getID()));

        String[] destCols = ti.getColumnNames();
        String destIdCol = ti.getPrimaryKeyColumnName();
        String destDispCol = null;

        try {
            destDispCol = ForeignKeyDisplay.getDisplayCol(tableName);
        } catch (SQLException s) {
        }

        for (int i = 0; i < destCols.length; i++) {
            String destCol = destCols[i];
            Field dstField = new Field(rec, destCol, null);

            if (destCol.equals(destIdCol))
                dstField.setValue(new Long(rec.getID()));
            if (destCol.equals(columnName)) {
                dstField.setValue(destValue);
            }
            if (destDispCol != null && destCol.equals(destDispCol)) {
                dstField.setValue(destValue);
            }
        }
        rec.setAttribute("REC_TYPE", "Domain");
        rec.save();
        return rec;
    }

}
