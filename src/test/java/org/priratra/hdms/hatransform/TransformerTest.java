/*
 * Runs a Transformer script over one project's ELEMENT_GLOBAL holding-area records and reads the
 * stored columns back. Record 14101 starts with ELEMENT_GLOBAL_ID and EL_CODE. The script renames
 * EL_CODE to ELCODE_BCD, adds INACTIVE_IND with value N and saves the record.
 */
package org.priratra.hdms.hatransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class TransformerTest {

    @Test
    public void scriptRenamesAndSetsFieldsOfTheTablesRecords() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (141, 'transform')");
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id, table_name,"
            + " rec_type) VALUES (14101, 141, 7, 'ELEMENT_GLOBAL', 'Custom')");
        StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, column_name,"
            + " data_value) VALUES (141011, 14101, 'ELEMENT_GLOBAL_ID', '7')");
        StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, column_name,"
            + " data_value) VALUES (141012, 14101, 'EL_CODE', 'PDAST00000')");
        Project proj = dbsc.getProjectProvider().getProject(141);

        Transformer t = new Transformer(proj, "ELEMENT_GLOBAL",
            "$HARec.getField(\"EL_CODE\").rename(\"ELCODE_BCD\")\n"
            + "#set $f = $HARec.createField(\"INACTIVE_IND\", \"N\")\n"
            + "$HARec.save()\n");
        // init comes before the hasNext/next loop and cleanup after it; with this script every
        // next returns null.
        t.init();
        while (t.hasNext()) {
            assertNull(t.next());
        }
        t.cleanup();

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT column_name, data_value FROM import_detail_col WHERE import_detail_id = 14101 ORDER BY 1");
        String fields = "";
        while (rs.next()) {
            fields += rs.getString(1) + "=" + rs.getString(2) + " ";
        }
        // Sorted by column name; EL_CODE no longer exists, and its value now sits under
        // ELCODE_BCD.
        assertEquals("ELCODE_BCD=PDAST00000 ELEMENT_GLOBAL_ID=7 INACTIVE_IND=N ", fields);
    }
}
