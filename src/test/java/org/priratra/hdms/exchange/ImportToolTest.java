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
        ImportProjectInfo info = model.getImportProjectInfo(model.getRowCount() - 1);
        assertEquals(id, info.getProjectId());
        assertEquals("Spring exchange", model.getValueAt(model.getRowCount() - 1, 0));
        assertEquals("New", info.getProjectStatus());
        assertEquals(true, info.getProjectInfoInHtml().indexOf("<td>first try</td>") > 0);
        tool.dispose();
    }
}
