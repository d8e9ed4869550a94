/*
 * Checks the project's database classes against a fresh database that StandInTestDb opens once, in
 * openDatabase, before any test runs. The schema cache it returns is kept in _dbsc, and each of
 * the three tests reads from it. One test connects through the registered service, one reads
 * ELEMENT_GLOBAL's columns, keys, foreign key and child tables from the data dictionary, and one
 * writes a CLOB through a FOR UPDATE select and reads it back as a JDOM element.
 */
package org.priratra.hdms.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priratra.hdms.util.ClobUtil;

/**
 * The project's database classes on a new database of the stand-in: connecting, describing a
 * table through the data dictionary, and a CLOB written through its locator.
 */
public class DatabaseStandInTest {

    /**
     * Set once in openDatabase and shared by every test in the class; it is also the default
     * schema cache.
     */
    private static DbSchemaCache _dbsc;

    @BeforeClass
    public static void openDatabase() throws Exception {
        _dbsc = StandInTestDb.open();
    }

    @Test
    public void connectorConnectsAndItsTestPasses() throws Exception {
        // Gives the connector that StandInTestDb.open registered under SERVICE.
        DbConnector dc = DbConnector.getInstance(StandInTestDb.SERVICE);
        assertTrue(DbConnector.testConnection(dc.getConnection()));
        assertEquals(1, _dbsc.getOrgUnit());
    }

    @Test
    public void tableInfoDescribesElementGlobal() {
        TableInfo ti = _dbsc.getTableInfo("ELEMENT_GLOBAL");
        // containsAll is used so the test still passes if the table gains more columns.
        assertTrue(Arrays.asList(ti.getColumnNames()).containsAll(Arrays.asList(new String[] {
            "ELEMENT_GLOBAL_ID", "GNAME_ID", "ELCODE_BCD", "INACTIVE_IND", "REC_LAST_MOD_DATE"})));
        assertEquals("ELEMENT_GLOBAL_ID", ti.getPrimaryKeyColumnName());
        assertEquals("ELEMENT_GLOBAL_OU_UID", ti.getOuUidColumnName());
        assertFalse(ti.isDomain());
        ForeignKeyInfo fk = ti.getForeignKeyInfo("GNAME_ID");
        assertEquals("SCIENTIFIC_NAME", fk.getRefTabName());
        assertEquals("SCIENTIFIC_NAME_ID", fk.getRefColName());
        List children = new ArrayList();
        TableInfo[] cti = ti.getChildTables();
        for (int i = 0; i < cti.length; i++) {
            children.add(cti[i].getName());
        }
        assertTrue(children.containsAll(Arrays.asList(new String[] {"ELEMENT_NATIONAL", "SYNONYM_GLOBAL"})));
        assertTrue(_dbsc.getTableInfo("D_STATE").isDomain());
        // H2 reports this type as CHARACTER LARGE OBJECT; JdbcWrapper.invoke renames that result
        // to CLOB, and this assertion depends on it.
        assertEquals("CLOB", _dbsc.getTableInfo("IMPORT_TASK").getColumnTypeName("XML_META_DATA"));
    }

    @Test
    public void savedClobReadsBack() throws Exception {
        // Key 101 is fixed. StandInTestDb empties target/testdb only on the first open of a run,
        // so another test that inserts the same key in the same run would fail with ORA-00001.
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (101, 'clob')");
        // empty_clob() gives an empty but non-null CLOB. JdbcWrapper.clob returns null for a NULL
        // column, which would leave nothing to write into.
        StandInTestDb.exec("INSERT INTO import_task (import_task_id, import_project_id, xml_meta_data)"
            + " VALUES (101, 101, empty_clob())");
        // FOR UPDATE makes JdbcWrapper.rewrite add _ROWID_ as the last column of the select.
        // JdbcWrapper.clob needs that column to build the UPDATE that sends the written text back
        // to this row.
        ClobUtil.saveClob("SELECT xml_meta_data FROM import_task WHERE import_task_id = 101 FOR UPDATE",
            "<Task name=\"EO\"/>", _dbsc.getConnection());
        Element task = ClobUtil.getJDomElement("SELECT xml_meta_data FROM import_task WHERE import_task_id = 101");
        assertEquals("EO", task.getAttributeValue("name"));
    }
}
