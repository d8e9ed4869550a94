/*
 * Builds a target tree of one nation with subnations S14 and T14 and EOs under each, plus a
 * project for N14/S14 in which one EO is already matched. It then calls EntityMarkSweeper's
 * initMark and mark, in that order, and reads back the working list the sweep wrote. The list must
 * hold exactly the project's EOs that no incoming record matched.
 */
package org.priratra.hdms.match;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class EntityMarkSweeperTest {

    @Test
    public void markListsTheProjectsTargetRecordsNoIncomingRecordMatched() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd) VALUES (1431, 'N14')");
        StandInTestDb.exec("INSERT INTO subnation (subnation_id, nation_id, subnation_code, basic_subnation_indicator)"
            + " VALUES (1431, 1431, 'S14', 'Y')");
        StandInTestDb.exec("INSERT INTO subnation (subnation_id, nation_id, subnation_code, basic_subnation_indicator)"
            + " VALUES (1432, 1431, 'T14', 'Y')");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (1431, 'Aus bus')");
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id) VALUES (1431, 1431)");
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id)"
            + " VALUES (1431, 1431, 1431)");
        // EOs 1431-1433 lie in the project's subnation S14, EO 1434 in T14
        for (int i = 1; i <= 4; i++) {
            // Only two element subnationals exist, 1431 in S14 and 1432 in T14; i still runs to 4
            // so the EO insert below also adds EOs 1433 and 1434.
            if (i <= 2) {
                StandInTestDb.exec("INSERT INTO element_subnational (element_subnational_id, element_national_id,"
                    + " subnation_id) VALUES (143" + i + ", 1431, 143" + i + ")");
            }
            StandInTestDb.exec("INSERT INTO eo (eo_id, element_subnational_id) VALUES (143" + i + ", "
                + (i < 4 ? 1431 : 1432) + ")");
        }
        // The project's nation and subnation codes, N14 and S14, reappear in the name of the list
        // read below.
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, nation_cd, subnation_cd)"
            + " VALUES (143, 'mark', 'N14', 'S14')");
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id, table_name,"
            + " rec_type, matched_id) VALUES (14301, 143, 1, 'EO', 'Logical', 1431)");
        // Record 2 has matched_id -1, so it claims no EO; record 1 takes 1431, which leaves 1432
        // and 1433 unmatched in S14.
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id, table_name,"
            + " rec_type, matched_id) VALUES (14302, 143, 2, 'EO', 'Logical', -1)");

        EntityMarkSweeper marker = new EntityMarkSweeper();
        marker.initMark(143, "EO", null);
        marker.mark();

        // The list name holds the zero-padded project id 143, SWEEP, the table and the codes
        // N14S14, and the list must sit in the Data Exchange group.
        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT d.data_id FROM working_list w, d_working_list_group g, wl_eo_data d"
            + " WHERE w.working_list_name = '00000143 SWEEP EO N14S14' AND g.working_list_group_id = w.working_list_group_id"
            + " AND g.working_list_group_desc = 'Data Exchange' AND d.working_list_id = w.working_list_id ORDER BY 1");
        String listed = "";
        while (rs.next()) {
            listed += rs.getLong(1) + " ";
        }
        // 1431 is left out as matched and 1434 as lying in T14; ORDER BY 1 keeps the ids ascending
        // so the joined string is fixed.
        assertEquals("1432 1433 ", listed);
    }
}
