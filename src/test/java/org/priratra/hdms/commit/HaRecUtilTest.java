/*
 * Checks HaRecUtil.setChildrenRejectFinal on a small tree of holding-area records in one project.
 * Every descendant of the given record must end COMMITTED, while the record itself and the
 * separate tree stay PENDING.
 */
package org.priratra.hdms.commit;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class HaRecUtilTest {

    /** Holding-area records as {id, parent id}: 1 > 2 > 3, 1 > 4, and 5 > 6 apart. */
    private static final long[][] TREE = {{1, -1}, {2, 1}, {3, 2}, {4, 1}, {5, -1}, {6, 5}};

    @Test
    public void rejectFinalMarksEveryDescendantAndNothingElse() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (102, 'tree')");
        for (int i = 0; i < TREE.length; i++) {
            // Ids are offset by 1020 and a parent of -1 is kept as -1; for example {3, 2} inserts
            // row 1023 with parent 1022.
            StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_detail_parent_id,"
                + " import_project_id, incoming_id, table_name, import_status) VALUES ("
                + (1020 + TREE[i][0]) + ", " + (TREE[i][1] < 0 ? -1 : 1020 + TREE[i][1]) + ", 102, "
                + TREE[i][0] + ", 'EO', 'PENDING')");
        }

        // Row 1021 is tree node 1, whose descendants are 2, 3 and 4.
        HaRecUtil.setChildrenRejectFinal(1021, dbsc.getConnection());

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT import_detail_id, import_status FROM import_detail WHERE import_project_id = 102"
            + " ORDER BY import_detail_id");
        String statuses = "";
        while (rs.next()) {
            // Subtracting 1020 turns row ids back into tree ids, which keeps the expected string
            // readable.
            statuses += (rs.getLong(1) - 1020) + ":" + rs.getString(2) + " ";
        }
        // Node 3 is a grandchild of node 1, so the method must follow the tree more than one level
        // down.
        assertEquals("1:PENDING 2:COMMITTED 3:COMMITTED 4:COMMITTED 5:PENDING 6:PENDING ", statuses);
    }
}
