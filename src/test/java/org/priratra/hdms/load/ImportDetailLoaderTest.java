/*
 * Drives ImportDetailLoader with an ImportEngine built without a frame and given its project and
 * record type directly. The tests check how a repeated incoming record lands in import_detail. One
 * test inserts the same ELEMENT_GLOBAL twice and expects one row with the same id both times. The
 * other inserts a deleted record and then an older copy of it, and expects the newer row to
 * remain.
 */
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

        // Parent -1 makes it a top-level record. flushBatch writes it to the database before the
        // second insert, so the unique key can refuse the copy.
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

    /**
     * Both copies share id 8 and the deletion date; only REC_LAST_MOD_DATE tells them apart.
     */
    private static Element deleted(String lastModDate) {
        Element e = new Element("ELEMENT_GLOBAL");
        e.addContent(new Element("DELETION_DATE").setText("2022-01-01 00:00:00.0"));
        e.addContent(new Element("ELEMENT_GLOBAL_ID").setText("8"));
        e.addContent(new Element("GNAME_ID").setText("3"));
        e.addContent(new Element("REC_LAST_MOD_DATE").setText(lastModDate));
        return e;
    }

    @Test
    public void anOlderDeletedCopyDoesNotReplaceANewerDeletedRecord() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (104, 'deleted')");
        ImportEngine engine = new ImportEngine((JFrame) null);
        engine._projID = 104;
        engine._recType = "Logical";
        ImportDetailLoader loader = new ImportDetailLoader(engine);

        long newer = loader.insertRecord("ELEMENT_GLOBAL", -1, deleted("2021-05-06 07:08:09.0"));
        loader.flushBatch();
        // the same deleted record again, from an earlier export: the newer one stays
        long older = loader.insertRecord("ELEMENT_GLOBAL", -1, deleted("2020-01-02 03:04:05.0"));
        // The second copy is flushed as well, so any replacement would show in the query below.
        loader.flushBatch();

        assertEquals(newer, older);
        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT import_detail_id FROM import_detail WHERE import_project_id = 104");
        assertTrue(rs.next());
        assertEquals(newer, rs.getLong(1));
        assertTrue(!rs.next());
    }
}
