/*
 * Runs the util/db administration tools against the database opened by StandInTestDb. openDatabase
 * adds the scientific name Abies alba and an element_global row referring to it, and the view
 * tests read these back. restoreAutoCommit resets the shared connection after each test. errorsOf
 * runs a tool's main and captures its error output. value reads single results. text, field, child
 * and named read the logical-schema XML.
 */
package org.priratra.hdms.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Iterator;

import org.jdom.Element;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.priratra.util.JdomUtils;

/**
 * The administration tools of util/db on a new database of the stand-in: the logical-schema
 * builder, the display, union and holding-area view creators and the domain-order calculator.
 * Needs the repository root as working directory (conf/), like the tools.
 */
public class AdminToolsTest {

    @BeforeClass
    public static void openDatabase() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (9501, 'Abies alba')");
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id, elcode_bcd) VALUES (9502, 9501, 'PGABI01')");
    }

    /** The view creators and the order calculator turn auto-commit off on the shared connection. */
    @After
    public void restoreAutoCommit() throws Exception {
        // Without this, a test would start with auto-commit left off by the tool run in the test
        // before it.
        StandInTestDb.open().getConnection().setAutoCommit(true);
    }

    @Test
    public void logicalSchemaFollowsForeignKeysAndMatchesConfEntities() throws Exception {
        LogicalSchemaXmlBuilder builder = new LogicalSchemaXmlBuilder();
        String[] names = builder.getEntityNames();
        for (int i = 0; i < names.length; i++) {
            // Each entity's generated schema must equal the file in conf/entities, apart from the
            // date attribute. A changed schema or builder therefore fails until conf is
            // regenerated.
            File out = new File("target/LS_" + names[i] + ".xml");
            LogicalSchemaXmlBuilder.LogicalEntity le = builder.build(names[i]);
            le.build(names[i]);
            le.output(out.getPath());
            assertEquals("conf/entities/" + out.getName() + " is stale", text(new File("conf/entities", out.getName())), text(out));
        }
        Element eg = JdomUtils.openDocument("target/LS_ELEMENT_GLOBAL.xml").getRootElement().getChild("Entity");
        assertEquals("ELEMENT_GLOBAL_ID", eg.getAttributeValue("primaryKey"));
        assertEquals("SCIENTIFIC_NAME", field(eg, "GNAME_ID").getAttributeValue("refTable"));
        Element en = child(eg, "ELEMENT_NATIONAL");
        assertEquals("ELEMENT_GLOBAL_ID", en.getAttributeValue("parentRefKey"));
        assertEquals("D_MAINTAINED_BY_STATUS", field(en, "D_MAINTAINED_BY_STATUS_ID").getAttributeValue("domainTable"));
        // EO refers to ELEMENT_SUBNATIONAL but is an entity of its own, so it is not nested
        assertEquals(0, child(en, "ELEMENT_SUBNATIONAL").getChild("ChildEntities").getChildren().size());
        // An unknown table must throw NoSuchTableException. The name must appear in the message,
        // but not at its start, since indexOf must be above 0.
        try {
            builder.build("NO_SUCH_TABLE").generate();
            fail();
        } catch (NoSuchTableException e) {
            assertTrue(e.getMessage().indexOf("NO_SUCH_TABLE") > 0);
        }
    }

    @Test
    public void displayViewShowsTheScientificName() throws Exception {
        // The tool takes a space-separated table list. The unknown name is reported on System.err,
        // and the ELEMENT_GLOBAL view is still built.
        String err = errorsOf(DisplayViewCreater.class, new String[] {StandInTestDb.SERVICE, "NO_SUCH_TABLE ELEMENT_GLOBAL"});
        assertTrue(err, err.indexOf("No table named NO_SUCH_TABLE") >= 0);
        assertEquals("Abies alba", value("SELECT gname FROM element_global_dvw WHERE element_global_id = 9502"));
    }

    @Test
    public void unionViewAddsTheDeletedRowsOfTheDeleteSchema() throws Exception {
        // Builds a delete schema whose element_global_del has the live columns plus deleted_by and
        // deletion_date. It holds one deleted row, 9503, using the same name id.
        StandInTestDb.exec("CREATE SCHEMA hdms_del");
        StandInTestDb.exec("CREATE TABLE hdms_del.element_global_del AS SELECT * FROM element_global WHERE 1 = 0");
        StandInTestDb.exec("ALTER TABLE hdms_del.element_global_del ADD deleted_by VARCHAR2(30)");
        StandInTestDb.exec("ALTER TABLE hdms_del.element_global_del ADD deletion_date DATE");
        StandInTestDb.exec("INSERT INTO hdms_del.element_global_del (element_global_id, gname_id, deleted_by)"
            + " VALUES (9503, 9501, 'someone')");
        ConnectionParameters cp = DbConnector.getInstance(StandInTestDb.SERVICE).getConnectionParameters();
        // Sets the delete schema on the service's shared parameters, and resets it to null in the
        // finally block so that later tests do not see it.
        cp.setDeleteSchema("HDMS_DEL");
        String err;
        try {
            err = errorsOf(UnionViewCreater.class, new String[] {StandInTestDb.SERVICE, "NO_SUCH_TABLE ELEMENT_GLOBAL"});
        } finally {
            cp.setDeleteSchema(null);
        }
        assertTrue(err, err.indexOf("No table named NO_SUCH_TABLE") >= 0);
        // The live row shows del_ind N and the deleted row Y. Both resolve gname through name id
        // 9501.
        assertEquals("N Abies alba", value("SELECT del_ind || ' ' || gname FROM element_global_uvw WHERE element_global_id = 9502"));
        assertEquals("Y Abies alba", value("SELECT del_ind || ' ' || gname FROM element_global_uvw WHERE element_global_id = 9503"));
    }

    @Test
    public void holdingAreaViewShowsAHeldRecordWithItsName() throws Exception {
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (9504, 'views')");
        // A Supporting held record renames scientific name 9501 to Picea abies, and a Logical held
        // record refers to 9501. The view must take the held name over the live name Abies alba,
        // giving "Logical 9501 Picea abies".
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id, table_name, rec_type)"
            + " VALUES (9505, 9504, 9501, 'SCIENTIFIC_NAME', 'Supporting')");
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id, table_name, rec_type)"
            + " VALUES (9506, 9504, 9502, 'ELEMENT_GLOBAL', 'Logical')");
        StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, column_name, data_value)"
            + " VALUES (9507, 9505, 'SCIENTIFIC_NAME', 'Picea abies')");
        StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, column_name, data_value)"
            + " VALUES (9508, 9506, 'GNAME_ID', '9501')");
        ImportDetailViewCreator.main(new String[] {StandInTestDb.SERVICE});
        assertEquals("Logical 9501 Picea abies", value("SELECT ha_rec_type || ' ' || gname_id || ' ' || gname"
            + " FROM element_global_hvw WHERE ha_import_project_id = 9504"));
    }

    @Test
    public void domainOrderPutsReferencedDomainsFirst() throws Exception {
        // inserted referring table first, so that the calculator meets each before its parent
        StandInTestDb.exec("CREATE TABLE d_t3 (d_t3_id NUMBER(10) PRIMARY KEY)");
        StandInTestDb.exec("CREATE TABLE d_t2 (d_t2_id NUMBER(10) PRIMARY KEY, d_t3_id NUMBER(10) REFERENCES d_t3 (d_t3_id))");
        StandInTestDb.exec("CREATE TABLE d_t1 (d_t1_id NUMBER(10) PRIMARY KEY, d_t2_id NUMBER(10) REFERENCES d_t2 (d_t2_id))");
        // Registers D_T1 to D_T3 as domain tables, with their primary keys.
        for (int i = 1; i <= 3; i++) {
            StandInTestDb.exec("INSERT INTO domain_tables (table_name, primary_key) VALUES ('D_T" + i + "', 'D_T" + i + "_ID')");
        }
        try {
            DomainTableOrderCalculator.main(new String[] {StandInTestDb.SERVICE});
            // D_T3 is referenced by D_T2, which is referenced by D_T1, so the orders must read 1,
            // 2 and 3 for D_T3, D_T2 and D_T1.
            assertEquals("1 2 3", value("SELECT t3.action_order || ' ' || t2.action_order || ' ' || t1.action_order"
                + " FROM domain_tables t1, domain_tables t2, domain_tables t3"
                + " WHERE t1.table_name = 'D_T1' AND t2.table_name = 'D_T2' AND t3.table_name = 'D_T3'"));
        } finally {
            StandInTestDb.exec("DELETE FROM domain_tables WHERE table_name IN ('D_T1', 'D_T2', 'D_T3')");
            // Drops referring tables before the tables they reference, since the foreign keys
            // would block the reverse order.
            StandInTestDb.exec("DROP TABLE d_t1");
            StandInTestDb.exec("DROP TABLE d_t2");
            StandInTestDb.exec("DROP TABLE d_t3");
        }
    }

    /** Runs a tool's main and returns what it printed on System.err. */
    private static String errorsOf(Class tool, String[] args) throws Exception {
        // Keeps the real System.err so that it is restored even when main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            // main is static, so the target is null. The argument array is wrapped in an Object[]
            // so that invoke passes it as the single String[] parameter instead of spreading it.
            tool.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    private static String value(String sql) throws Exception {
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    /** A logical-schema file without its time stamp. */
    private static String text(File f) throws Exception {
        // Strips every date="..." attribute so that two files built at different times compare
        // equal. Both files are decoded with the platform charset.
        return new String(Files.readAllBytes(f.toPath())).replaceAll(" date=\"[^\"]*\"", "");
    }

    private static Element field(Element entity, String name) {
        return named(entity.getChild("Fields").getChildren("Field"), name);
    }

    private static Element child(Element entity, String name) {
        return named(entity.getChild("ChildEntities").getChildren("Entity"), name);
    }

    /**
     * Returns the first element whose name attribute equals the name. If there is none, it throws
     * AssertionError, which fails the test directly.
     */
    private static Element named(java.util.List elements, String name) {
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            Element e = (Element) it.next();
            if (name.equals(e.getAttributeValue("name"))) {
                return e;
            }
        }
        throw new AssertionError("no " + name);
    }
}
