package org.priratra.hdms.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import javax.swing.JFrame;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class ImportDetailLoaderTest {

    private static Element record() {
        Element e = new Element("ELEMENT_GLOBAL");
        e.addContent(new Element("ELEMENT_GLOBAL_ID").setText("7"));
        e.addContent(new Element("GNAME_ID").setText("3"));
        e.addContent(new Element("ELCODE_BCD").setText("PDAST00000"));
        return e;
    }

    @Test
    public void duplicateRecordIsHandledAsDuplicate() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (103, 'dup')");
        ImportEngine engine = new ImportEngine((JFrame) null);
        engine._projID = 103;
        engine._recType = "Logical";
        ImportDetailLoader loader = new ImportDetailLoader(engine);

        long first = loader.insertRecord("ELEMENT_GLOBAL", -1, record());
        loader.flushBatch();
        // the unique key refuses the second insert; its duplicate branch keeps the first record
        long second = loader.insertRecord("ELEMENT_GLOBAL", -1, record());

        assertTrue(first > 0);
        assertEquals(first, second);
        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT COUNT(*) FROM import_detail WHERE import_project_id = 103");
        rs.next();
        assertEquals(1, rs.getInt(1));
    }
}
