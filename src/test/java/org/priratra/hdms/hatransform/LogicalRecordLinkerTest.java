/*
 * Checks that LogicalRecordLinker gives each Custom holding-area record of a project its parent
 * detail. It matches a child's parent key column against the key of a record in the parent table.
 * The records and their key columns come from RECORDS, and the stored parent ids are read back in
 * id order.
 */
package org.priratra.hdms.hatransform;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class LogicalRecordLinkerTest {

    /** Custom records as {id, table, key column, key, parent key column, parent key}. */
    private static final String[][] RECORDS = {
        {"14201", "ELEMENT_GLOBAL", "ELEMENT_GLOBAL_ID", "7", null, null},
        {"14202", "ELEMENT_NATIONAL", "ELEMENT_NATIONAL_ID", "8", "ELEMENT_GLOBAL_ID", "7"},
        {"14203", "ELEMENT_SUBNATIONAL", "ELEMENT_SUBNATIONAL_ID", "9", "ELEMENT_NATIONAL_ID", "8"},
        {"14204", "ELEMENT_NATIONAL", "ELEMENT_NATIONAL_ID", "18", "ELEMENT_GLOBAL_ID", "17"}};

    @Test
    public void childRecordsGetTheirParentsByTheSchemaKeys() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (142, 'link')");
        for (int i = 0; i < RECORDS.length; i++) {
            String[] r = RECORDS[i];
            StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id,"
                + " table_name, rec_type) VALUES (" + r[0] + ", 142, " + r[3] + ", '" + r[1] + "', 'Custom')");
            // Writes the key pair, then the parent key pair when present. Column ids are the
            // record id with the index appended, e.g. 14202 with 2 and 4 gives 142022 and 142024.
            for (int c = 2; c < 6 && r[c] != null; c += 2) {
                StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id,"
                    + " column_name, data_value) VALUES (" + r[0] + c + ", " + r[0] + ", '" + r[c] + "', '"
                    + r[c + 1] + "')");
            }
        }

        // Linking starts from ELEMENT_GLOBAL; the linker is drained with next and then cleaned up
        // before the parents are read.
        LogicalRecordLinker linker = new LogicalRecordLinker(
            dbsc.getProjectProvider().getProject(142), "ELEMENT_GLOBAL");
        while (linker.hasNext()) {
            linker.next();
        }
        linker.cleanup();

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT import_detail_id, import_detail_parent_id FROM import_detail WHERE import_project_id = 142"
            + " ORDER BY 1");
        String parents = "";
        while (rs.next()) {
            parents += rs.getLong(1) + ":" + rs.getLong(2) + " ";
        }
        // Record 14204's parent key 17 matches no ELEMENT_GLOBAL record, so it stays at -1 like
        // the root 14201.
        assertEquals("14201:-1 14202:14201 14203:14202 14204:-1 ", parents);
    }
}
