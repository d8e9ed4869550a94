/*
 * Creates a project through ImportTool and looks it up by id in the tool's table model. The test
 * checks the project's name column, its "New" status, and that its HTML info holds the third
 * createProject argument as a table cell.
 */
package org.priratra.hdms.exchange;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;

public class ImportToolTest {

    @Test
    public void aNewProjectIsListedWithItsInfo() throws Exception {
        StandInTestDb.open();
        ImportTool tool = new ImportTool();
        int id = tool.createProject("Spring exchange", "from the north", "first try", new Integer(7), "CA", "ON");

        ImportTableModel model = tool.getTableModel();
        int row = model.getRowCount() - 1;
        // The search runs from the last row backwards, and row reaches -1 when no row has the new
        // id.
        while (row >= 0 && model.getImportProjectInfo(row).getProjectId() != id) {
            row--;
        }
        ImportProjectInfo info = model.getImportProjectInfo(row);
        assertEquals("Spring exchange", model.getValueAt(row, 0));
        assertEquals("New", info.getProjectStatus());
        assertEquals(true, info.getProjectInfoInHtml().indexOf("<td>first try</td>") > 0);
        tool.dispose();
    }
}
