/*
 * Tests the export tool end to end against the test database, plus one case of its record
 * selection. The first test seeds a global element with a national child, its name, a reference, a
 * domain value and audit rows, and builds the union views the export reads. It then runs DbToXml
 * with a one-task ELEMENT_GLOBAL template and reads every zip entry into a map from entry name to
 * text. The second test saves one working list, asks RecordSelections to restore a selection
 * naming a different list, and deletes the saved list in finally.
 */
package org.priratra.hdms.export;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.util.LogicalSchemaUtil;
import org.priratra.hdms.util.WorkingListDataLoader;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.hdms.util.db.UnionViewCreater;

/**
 * Run export of a project with one ELEMENT_GLOBAL task selecting its record by SQL: the zip holds
 * the record with its ELEMENT_NATIONAL child, the supporting, domain and audit records, the
 * summary and the project. Needs the repository root as working directory (conf/entities).
 */
public class DbToXmlTest {

    @Test
    public void aTaskIsExportedWithItsChildSupportingDomainAndAuditRecords() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd, nation_name) VALUES (9801, 'XA', 'Xanadu')");
        StandInTestDb.exec("INSERT INTO d_maintained_by_status (d_maintained_by_status_id, display_value) VALUES (9802, 'Z-maintained')");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (9803, 'Trillium grandiflorum')");
        StandInTestDb.exec("INSERT INTO reference (reference_id, reference_ou_uid, reference_seq_uid, reference_code, full_citation)"
            + " VALUES (9808, 2, 98, 'REF-X', 'Citation X')");
        // gname_id and concept_reference_id point at the name and reference above, which is how
        // both are expected in supportingRecords.
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id, elcode_bcd, inactive_ind, concept_reference_id)"
            + " VALUES (9804, 9803, 'PMLIL20050', 'N', 9808)");
        // Status 9802 must export as its display value with srcId 9802, and as a row of
        // domains/D_MAINTAINED_BY_STATUS.xml.
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id,"
            + " n_rank, d_maintained_by_status_id) VALUES (9805, 9804, 9801, 'N5', 9802)");
        // One audit entry on this element with one changed column, whose old value G4 must reach
        // AUDIT_LOG_COLUMN.xml.
        StandInTestDb.exec("INSERT INTO audit_log (audit_log_id, table_name, primary_key_id, action_code, audit_date)"
            + " VALUES (9806, 'ELEMENT_GLOBAL', 9804, 'UPDATE', SYSDATE)");
        StandInTestDb.exec("INSERT INTO audit_log_column (audit_log_column_id, audit_log_id, column_name, old_value)"
            + " VALUES (9807, 9806, 'G_RANK', 'G4')");
        // the export reads the union views, made by the administration tool
        UnionViewCreater.main(new String[] {StandInTestDb.SERVICE,
            "ELEMENT_GLOBAL ELEMENT_NATIONAL ELEMENT_SUBNATIONAL ELEMENT_LINEAGE SYNONYM_GLOBAL SCIENTIFIC_NAME NATION REFERENCE"});
        // From here on each statement on this connection commits by itself.
        StandInTestDb.open().getConnection().setAutoCommit(true);

        // The include's SQL condition selects the one seeded element, and the same text must come
        // back in projectTemplate.xml.
        Element include = new Element("Include").setAttribute("type", "SQL").addContent("ELCODE_BCD = 'PMLIL20050'");
        Element task = new Element("Task").setAttribute("name", "ELEMENT_GLOBAL").setAttribute("active", "Y");
        // A clone is added because a JDOM element can have only one parent, and the schema root
        // returned here would otherwise be moved into the task.
        task.addContent((Element) LogicalSchemaUtil.getRootElement("ELEMENT_GLOBAL").clone());
        task.addContent(new Element("RecordSelections").addContent(new Element("Includes").addContent(include)));
        ArrayList tasks = new ArrayList();
        tasks.add(task);
        ProjectInfo info = new ProjectInfo("Export_Project");
        // Deleted first so that a zip left by an earlier run cannot satisfy the assertions.
        File zip = new File("target/DbToXmlTest.zip");
        zip.delete();

        DbToXml exporter = new DbToXml();
        // The status dialog has no owner and is disposed after run so no window stays open.
        ExportStatusDialog status = new ExportStatusDialog(null, info, tasks);
        exporter.init(status, info, tasks, zip);
        exporter.run();
        status.dispose();

        HashMap files = read(zip);
        String eg = (String) files.get("ELEMENT_GLOBAL.xml");
        assertTrue(eg, eg.indexOf("<Field name=\"ELCODE_BCD\">PMLIL20050</Field>") > 0);
        assertTrue(eg, eg.indexOf("<Table name=\"ELEMENT_NATIONAL\">") > 0);
        assertTrue(eg, eg.indexOf("<Field name=\"N_RANK\">N5</Field>") > 0);
        assertTrue(eg, eg.indexOf("<Field name=\"D_MAINTAINED_BY_STATUS_ID\" srcId=\"9802\">Z-maintained</Field>") > 0);
        // supporting records carry the required fields only (conf/LogicalSchemaConfig.xml)
        assertTrue(((String) files.get("supportingRecords/SCIENTIFIC_NAME.xml")).indexOf(">9803</Field>") > 0);
        assertTrue(((String) files.get("supportingRecords/NATION.xml")).indexOf(">9801</Field>") > 0);
        // with the fields the receiver matches them on
        assertTrue(((String) files.get("supportingRecords/NATION.xml")).indexOf(">XA</Field>") > 0);
        assertTrue(((String) files.get("supportingRecords/NATION.xml")).indexOf(">Xanadu</Field>") > 0);
        String ref = (String) files.get("supportingRecords/REFERENCE.xml");
        assertTrue(ref, ref.indexOf(">2</Field>") > 0 && ref.indexOf(">98</Field>") > 0 && ref.indexOf(">REF-X</Field>") > 0
            && ref.indexOf(">Citation X</Field>") > 0);
        assertTrue(((String) files.get("supportingRecords/SCIENTIFIC_NAME.xml")).indexOf(">Trillium grandiflorum</Field>") > 0);
        assertTrue(((String) files.get("domains/D_MAINTAINED_BY_STATUS.xml")).indexOf("Z-maintained") > 0);
        assertTrue(((String) files.get("auditLogs/AUDIT_LOG.xml")).indexOf("9806") > 0);
        assertTrue(((String) files.get("auditLogs/AUDIT_LOG_COLUMN.xml")).indexOf("G4") > 0);
        String summary = (String) files.get("exportSummary.xml");
        // entityRecords counts the one global element, and totalRecords adds its national child: 1
        // + 1 = 2.
        assertTrue(summary, summary.indexOf("<Entity name=\"ELEMENT_GLOBAL\" entityRecords=\"1\" totalRecords=\"2\"") > 0);
        assertTrue(((String) files.get("projectTemplate.xml")).indexOf("ELCODE_BCD = 'PMLIL20050'") > 0);
    }

    @Test
    public void aTaskWhoseWorkingListIsGoneIsNotSavedWithAnotherList() throws Exception {
        StandInTestDb.open();
        // A list named other list exists for ELEMENT_GLOBAL, but the include below names gone
        // list, which does not.
        WorkingListDataLoader.main(new String[] {StandInTestDb.SERVICE, "Savelist", "ELEMENT_GLOBAL", "other list",
            "SELECT 9411 FROM dual"});
        try {
            Element include = new Element("Include").setAttribute("type", "WL").addContent("Data Exchange|gone list");
            Element saved = new Element("RecordSelections").addContent(new Element("Includes").addContent(include));

            // With the named list absent, no Includes element is expected, so the selection is
            // dropped rather than moved to the list that does exist.
            Element selections = new RecordSelections("ELEMENT_GLOBAL", saved, null).getSelections();

            assertNull(new org.jdom.output.XMLOutputter().outputString(selections), selections.getChild("Includes"));
        } finally {
            WorkingListDataLoader.main(new String[] {StandInTestDb.SERVICE, "DeleteList", "ELEMENT_GLOBAL", "other list"});
        }
    }

    /**
     * Reads each entry to the end in 4096-byte chunks and decodes the bytes as ISO-8859-1, one
     * character per byte, so the assertions see the file's text unchanged.
     */
    private static HashMap read(File zip) throws Exception {
        HashMap files = new HashMap();
        ZipFile zf = new ZipFile(zip);
        for (java.util.Enumeration en = zf.entries(); en.hasMoreElements(); ) {
            ZipEntry e = (ZipEntry) en.nextElement();
            InputStream in = zf.getInputStream(e);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            files.put(e.getName(), out.toString("ISO-8859-1"));
        }
        zf.close();
        return files;
    }
}
