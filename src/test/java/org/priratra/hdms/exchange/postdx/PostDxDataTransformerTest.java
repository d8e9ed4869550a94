package org.priratra.hdms.exchange.postdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;

/**
 * Post Exchange > EST update on a committed project: the ESTs of the project's nation and subnation are
 * brought in line with their elements (TC-maintained becomes TL-maintained with the incoming elcode
 * kept as the old one; C-maintained loses its BCD codes); a project without a subnation selects none,
 * and one that is no data exchange is refused.
 * Needs a display.
 */
public class PostDxDataTransformerTest {

    private static String one(String sql) throws Exception {
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    private static String est(int id) throws Exception {
        return one("SELECT d_maintained_by_status_id || '|' || elcode_bcd || '|' || old_elcode_bcd FROM element_subnational"
            + " WHERE element_subnational_id = " + id);
    }

    @Test
    public void updatesTheEstsOfTheProjectsSubnation() throws Exception {
        PostDxFixture.committedProject(1506, "'XP'", "'PQ'");
        PostDxFixture.committedProject(1507, "'XP'", "NULL");
        PostDxFixture.committedProject(1508, "'XP'", "'PQ'", "NULL");
        StandInTestDb.exec("UPDATE element_subnational SET elcode_bcd = 'STALE' WHERE element_subnational_id = 1506501");
        StandInTestDb.exec("UPDATE element_subnational SET elcode_bcd = 'STALE' WHERE element_subnational_id = 1507501");
        PostDxFixture.Clicker clicker = new PostDxFixture.Clicker();
        try {
            PostDxDataTransformer.doPostDxESTUpdate(1507);
            assertEquals("3|STALE|", est(1507501));
            PostDxDataTransformer.doPostDxESTUpdate(1508);
            assertEquals("3|STALE|", est(1507501));
            assertTrue(clicker.messages.toString(),
                ((String) clicker.messages.get(1)).startsWith("ERROR: TransformEST will not run on a non-DX project."));

            PostDxDataTransformer.doPostDxESTUpdate(1506);
        } finally {
            clicker.interrupt();
        }
        assertEquals("4|NEW1506201|OLDBCD", est(1506501));
        assertEquals("1||", est(1506502));
        // the other ESTs of the subnation are selected too, without an incoming elcode
        assertEquals("4|NEW1507201|", est(1507501));
    }

    @Test
    public void writesTheIncomingElcodeOfAnEstWhoseOldElcodeIsCurrent() throws Exception {
        PostDxFixture.committedProject(1509, "'XP'", "'PQ'");
        // the element has no elcode of its own; the EST already keeps the incoming one as its old elcode
        StandInTestDb.exec("UPDATE element_global SET elcode_bcd = NULL WHERE element_global_id = 1509201");
        StandInTestDb.exec("UPDATE element_subnational SET d_maintained_by_status_id = 4, elcode_bcd = 'STALE',"
            + " old_elcode_bcd = 'OLDBCD' WHERE element_subnational_id = 1509501");
        PostDxFixture.Clicker clicker = new PostDxFixture.Clicker();
        try {
            PostDxDataTransformer.doPostDxESTUpdate(1509);
        } finally {
            clicker.interrupt();
        }
        assertEquals("4|OLDBCD|OLDBCD", est(1509501));
    }
}
