/*
 * Drives WorkingListDataLoader.main as a command line on the service of StandInTestDb. Savelist
 * stores the two ids from the SQL as the ELEMENT_GLOBAL list "cli list", and DeleteList removes
 * that list again.
 */
package org.priratra.hdms.util;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;

import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;

public class WorkingListDataLoaderTest {

    /**
     * Returns the first column of the first row, so the SQL must return a row, as COUNT(*) always
     * does.
     */
    private static int count(String sql) throws Exception {
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void savesAndDeletesAListOnTheServiceGiven() throws Exception {
        StandInTestDb.open();
        WorkingListDataLoader.main(new String[] {StandInTestDb.SERVICE, "Savelist", "ELEMENT_GLOBAL", "cli list",
            "SELECT 9401 FROM dual UNION SELECT 9402 FROM dual"});
        assertEquals(2, count("SELECT COUNT(*) FROM working_list w, wl_element_global_data d"
            + " WHERE d.working_list_id = w.working_list_id AND w.working_list_name = 'cli list'"));

        WorkingListDataLoader.main(new String[] {StandInTestDb.SERVICE, "DeleteList", "ELEMENT_GLOBAL", "cli list"});
        assertEquals(0, count("SELECT COUNT(*) FROM working_list WHERE working_list_name = 'cli list'"));
    }
}
