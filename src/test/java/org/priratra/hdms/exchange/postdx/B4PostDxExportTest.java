/*
 * Builds two committed projects with PostDxFixture: 1501 with nation XP and subnation PQ, and 1502
 * with neither. The test runs buildWorkingLists on each, then reads the resulting working-list
 * rows back by list name.
 */
package org.priratra.hdms.exchange.postdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import javax.swing.JFrame;

import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;

/**
 * Post Exchange > Build export working lists on a committed project: one B4XEXPORT list per entity of
 * conf/PostDxExportSQL.xml holding the target records the project's records were committed to; a
 * project without nation and subnation is refused. Needs a display.
 */
public class B4PostDxExportTest {

    /**
     * Joins the first column of every row with commas and gives an empty string when there are no
     * rows, which is what the check for the refused project compares against.
     */
    private static String all(String sql) throws Exception {
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        StringBuffer sb = new StringBuffer();
        while (rs.next()) {
            sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
        }
        return sb.toString();
    }

    @Test
    public void listsHoldTheCommittedRecordsAndAProjectWithoutNationIsRefused() throws Exception {
        PostDxFixture.committedProject(1501, "'XP'", "'PQ'");
        PostDxFixture.committedProject(1502, "NULL", "NULL");
        // The Clicker runs while the GUI works and is interrupted in finally, so it stops even
        // when a call throws; its collected messages are checked at the end.
        PostDxFixture.Clicker clicker = new PostDxFixture.Clicker();
        try {
            assertTrue(new B4PostDxExportGUI(new JFrame()).buildWorkingLists(1501));
            assertFalse(new B4PostDxExportGUI(new JFrame()).buildWorkingLists(1502));
        } finally {
            clicker.interrupt();
        }

        // List names are the project id padded to eight digits, then B4XEXPORT, the entity and the
        // nation plus subnation, for example 00001501 B4XEXPORT ELEMENT_GLOBAL XPPQ.
        assertEquals("1501201,1501202", all("SELECT d.data_id FROM working_list w, wl_element_global_data d"
            + " WHERE d.working_list_id = w.working_list_id AND w.working_list_name = '00001501 B4XEXPORT ELEMENT_GLOBAL XPPQ'"
            + " ORDER BY d.data_id"));
        assertEquals("1501301", all("SELECT d.data_id FROM working_list w, wl_reference_data d"
            + " WHERE d.working_list_id = w.working_list_id AND w.working_list_name = '00001501 B4XEXPORT REFERENCE XPPQ'"));
        // The LIKE pattern matches any list of project 1502, whatever its entity.
        assertEquals("", all("SELECT working_list_name FROM working_list WHERE working_list_name LIKE '00001502 %'"));
        assertTrue(clicker.messages.toString(), clicker.messages.contains("Project properties not set for project 1502"));
    }
}
