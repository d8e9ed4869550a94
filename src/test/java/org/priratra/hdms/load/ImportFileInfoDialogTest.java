/*
 * Builds zip files in the export layout, loads them through ImportFileInfoDialog as a user would,
 * then queries the holding area and target tables. load shows the export summary, starts a thread
 * that answers the summary and progress dialogs on the event thread, records the export date and
 * loads into the given project. It stops the thread and closes the dialog in finally. find walks
 * the component tree and is also used by the post-exchange Clicker. The tests cover a full export,
 * an export without supporting records, a zip without a summary beside a zip that is no export,
 * and accented text.
 */
package org.priratra.hdms.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.util.progress.ProgressDialog;

/**
 * Loads a zip written as the export tool writes it through the import tool's dialog, as
 * Project > Load export file... does, and reads the holding area back. Needs a display.
 */
public class ImportFileInfoDialogTest {

    /**
     * The declared ISO-8859-1 matches the bytes zip writes, so accented letters read back as
     * written.
     */
    private static final String HEAD = "<?xml version='1.0' encoding='ISO-8859-1'?>\n<HdmsExport version='1.14'>\n";

    /**
     * Appends ten-letter blocks until the length reaches 5000: exactly 500 appends, the length the
     * CLOB assertion expects.
     */
    private static String longText() {
        StringBuffer sb = new StringBuffer();
        while (sb.length() < 5000) {
            sb.append("abcdefghij");
        }
        return sb.toString();
    }

    /**
     * Arguments come as name, text pairs, and each text is encoded as ISO-8859-1, so a character
     * outside that charset would be written as '?'. The temp file is removed when the JVM exits.
     */
    private static File zip(String[] namesAndTexts) throws Exception {
        File f = File.createTempFile("export", ".zip");
        f.deleteOnExit();
        ZipOutputStream os = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            os.putNextEntry(new ZipEntry(namesAndTexts[i]));
            os.write(namesAndTexts[i + 1].getBytes("ISO-8859-1"));
        }
        os.close();
        return f;
    }

    /** Presses Continue on the summary and Done on the progress dialog, as a user would. */
    private static Thread clicker(final String[] summary) {
        // Copies the summary dialog's HTML into summary[0] before pressing Continue, so the test
        // can check it. A progress dialog is closed only once its Done button is found.
        Thread t = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                Window[] ws = Window.getWindows();
                                for (int i = 0; i < ws.length; i++) {
                                    if (!ws[i].isShowing()) {
                                        continue;
                                    }
                                    if (ws[i] instanceof ImportFileInfoDialog) {
                                        // The summary is read before okClicked, so the last
                                        // summary shown is the one kept.
                                        summary[0] = ((JEditorPane) find(ws[i], JEditorPane.class, null)).getText();
                                        ((ImportFileInfoDialog) ws[i]).okClicked();
                                    } else if (ws[i] instanceof ProgressDialog) {
                                        JButton done = (JButton) find(ws[i], JButton.class, "Done");
                                        if (done != null) {
                                            done.doClick();
                                        }
                                    }
                                }
                            }
                        });
                        Thread.sleep(100);
                    } catch (Exception e) {
                        // An interrupt during the sleep, or any failure of a pass, ends the
                        // thread.
                        return;
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /** the first component of the type below c, a button only with the given text */
    public static Component find(Container c, Class type, String text) {
        // Searches depth first in component order: each child is tested, then its own subtree,
        // before the next child. A non-null text is only valid when looking for a JButton, because
        // a match casts to JButton to compare it.
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && (text == null || text.equals(((JButton) cs[i]).getText()))) {
                return cs[i];
            }
            if (cs[i] instanceof Container) {
                Component found = find((Container) cs[i], type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing below c matches; c itself is never tested.
        return null;
    }

    /**
     * Returns the first column of the first row as a string, or null for no rows; counts come back
     * as text such as "1".
     */
    private static String one(String sql) throws Exception {
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /** the export date the last load read from the summary (the import tool stores it on the project) */
    private static Date exported;

    /**
     * The clicker starts before the summary is shown, so it can answer the dialogs both calls
     * open. A refused summary fails the test. The result is loadProject's: true when the zip
     * loaded, false when it was refused.
     */
    private static boolean load(File f, int projectId, String[] summary) throws Exception {
        ImportFileInfoDialog dlg = new ImportFileInfoDialog(new JFrame());
        Thread t = clicker(summary);
        try {
            assertTrue(dlg.showExportFileInfo(f));
            exported = dlg.getExportCreateDate();
            return dlg.loadProject(projectId);
        } finally {
            // Interrupting here stops the clicker even when an assertion fails, so it cannot
            // answer a later test's dialogs.
            t.interrupt();
            dlg.close();
        }
    }

    @Test
    public void exportZipLandsInTheHoldingArea() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, project_status) VALUES (301, 'load', 'New')");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (9001, 'Aus bus')");
        // Our element 9001 holds UID 11~100, the old side of the UID change in HDMSDX_UPDATES;
        // after the load it must read 12~200.
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, element_global_ou_uid, element_global_seq_uid, gname_id)"
            + " VALUES (9001, 11, 100, 9001)");
        // G_RANK is escaped twice: the XML parser turns &amp;amp; into &amp;, and the holding area
        // is expected to hold G3 & G4, so one more entity is decoded on load. ELCODE_BCD gets the
        // 5000-character text, and GNAME_ID has a source id of 3 with display text.
        String eg = HEAD + "<Table name =\"ELEMENT_GLOBAL\">\n<Records>\n"
            + "<Record id=\"1\"><Fields>"
            + "<Field name=\"ELEMENT_GLOBAL_ID\">77</Field><Field name=\"ELEMENT_GLOBAL_OU_UID\">5</Field>"
            + "<Field name=\"ELEMENT_GLOBAL_SEQ_UID\">50</Field>"
            + "<Field name=\"GNAME_ID\" srcId=\"3\">Aus bus</Field><Field name=\"G_RANK\">G3 &amp;amp; G4</Field>"
            + "<Field name=\"ELCODE_BCD\">" + longText() + "</Field>"
            + "<Field name=\"REC_LAST_MOD_DATE\">2020-03-04 05:06:07.0</Field></Fields>"
            + "<ChildTables><Table name=\"ELEMENT_NATIONAL\"><Records><Record id=\"1\"><Fields>"
            + "<Field name=\"ELEMENT_NATIONAL_ID\">88</Field><Field name=\"ELEMENT_GLOBAL_ID\">77</Field>"
            + "<Field name=\"N_RANK\">N3</Field></Fields></Record></Records></Table></ChildTables>"
            + "</Record>\n</Records>\n</Table>\n</HdmsExport>";
        // The date is in the layout of Date.toString with the UTC zone; the test expects it back
        // as 2020-03-04T12:06:07Z. Entity counts reappear as a row of the summary HTML.
        String summaryXml = "<ExportDataInfo><Date>Wed Mar 4 12:06:07 UTC 2020</Date><UserName>sender</UserName>"
            + "<Entity name=\"ELEMENT_GLOBAL\" entityRecords=\"1\" totalRecords=\"2\"/>"
            + "<SupportingRecords totalRecords=\"1\"><SupportingRecord name=\"REFERENCE\" totalRecords=\"1\"/></SupportingRecords>"
            + "<Domains totalRecords=\"1\"><Domain name=\"D_STATE\" totalRecords=\"1\"/></Domains>"
            + "<Audits totalRecords=\"2\"><Audit name=\"AUDIT_LOG_COLUMN\" totalRecords=\"1\"/><Audit name=\"AUDIT_LOG\" totalRecords=\"1\"/></Audits>"
            + "</ExportDataInfo>";
        // Full export layout: the summary, the template, the entity file, and one file each under
        // supportingRecords, domains, auditLogs and postDxUpdates. The UID change item lists
        // old~new pairs for ELEMENT_GLOBAL, 11~100 to 12~200.
        File f = zip(new String[] {
            "exportSummary.xml", summaryXml,
            "projectTemplate.xml", "<ProjectTemplate><Info><AuditDate>2020-01-01</AuditDate><FileName path=\"unsaved\">unsaved</FileName></Info>"
                + "<Tasks><Task name=\"ELEMENT_GLOBAL\" active=\"Y\"><Entity name=\"ELEMENT_GLOBAL\" primaryKey=\"ELEMENT_GLOBAL_ID\"/>"
                + "<Info/><RecordSelections/></Task></Tasks></ProjectTemplate>",
            "ELEMENT_GLOBAL.xml", eg,
            "supportingRecords/REFERENCE.xml", HEAD + "<Table name=\"REFERENCE\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"REFERENCE_ID\">12</Field><Field name=\"REFERENCE_CODE\">R-12</Field>"
                + "</Fields></Record></Records></Table></HdmsExport>",
            "domains/D_STATE.xml", HEAD + "<Table name=\"D_STATE\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"D_STATE_ID\">4</Field><Field name=\"DISPLAY_VALUE\">open</Field>"
                + "</Fields></Record></Records></Table></HdmsExport>",
            "auditLogs/AUDIT_LOG.xml", HEAD + "<Table name=\"AUDIT_LOG\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"AUDIT_LOG_ID\">500</Field><Field name=\"TABLE_NAME\">ELEMENT_GLOBAL</Field>"
                + "<Field name=\"PRIMARY_KEY_ID\">77</Field><Field name=\"ACTION_CODE\">U</Field>"
                + "<Field name=\"AUDIT_DATE\">2020-03-04 05:06:07</Field><Field name=\"USER_NAME\">sender</Field>"
                + "</Fields></Record></Records></Table></HdmsExport>",
            "auditLogs/AUDIT_LOG_COLUMN.xml", HEAD + "<Table name=\"AUDIT_LOG_COLUMN\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"AUDIT_LOG_COLUMN_ID\">600</Field><Field name=\"AUDIT_LOG_ID\">500</Field>"
                + "<Field name=\"COLUMN_NAME\">G_RANK</Field><Field name=\"OLD_VALUE\">G2</Field>"
                + "</Fields></Record></Records></Table></HdmsExport>",
            "postDxUpdates/HDMSDX_UPDATES.XML", "<HDMSDX_UPDATES><UID_CHANGES>"
                + "<item TABLENAME=\"ELEMENT_GLOBAL\">11~100 12~200</item></UID_CHANGES></HDMSDX_UPDATES>",
        });

        String[] summary = new String[1];
        assertTrue(load(f, 301, summary));

        assertTrue(summary[0], summary[0].indexOf("<b>sender</b>") > 0);
        assertEquals(Instant.parse("2020-03-04T12:06:07Z"), exported.toInstant());
        // Whitespace is removed first, so the row matches however the HTML is laid out: entity
        // name, entity records 1, total records 2.
        assertTrue(summary[0], summary[0].replaceAll("\\s+", "").indexOf("<td>ELEMENT_GLOBAL</td><td>1</td><td>2</td>") > 0);
        assertEquals("Loaded", one("SELECT project_status FROM import_project WHERE import_project_id = 301"));
        String taskId = one("SELECT import_task_id FROM import_task WHERE import_project_id = 301");
        // The task row keeps the task's template XML.
        assertTrue(one("SELECT xml_meta_data FROM import_task WHERE import_task_id = " + taskId).indexOf("<Task name=\"ELEMENT_GLOBAL\"") >= 0);

        // The global record must be Logical, top-level (-1), keep the sender's UID 5~50 and belong
        // to the task; its id is then the national child's parent.
        String egId = one("SELECT import_detail_id FROM import_detail WHERE import_project_id = 301 AND table_name = 'ELEMENT_GLOBAL'"
            + " AND incoming_id = 77 AND import_detail_parent_id = -1 AND rec_type = 'Logical' AND import_detail_ou_uid = 5"
            + " AND import_detail_seq_uid = 50 AND import_task_id = " + taskId);
        assertEquals(egId, one("SELECT import_detail_parent_id FROM import_detail WHERE import_project_id = 301"
            + " AND table_name = 'ELEMENT_NATIONAL' AND incoming_id = 88"));
        assertEquals("Supporting", one("SELECT rec_type FROM import_detail WHERE import_project_id = 301 AND table_name = 'REFERENCE' AND incoming_id = 12"));
        assertEquals("Domain", one("SELECT rec_type FROM import_detail WHERE import_project_id = 301 AND table_name = 'D_STATE' AND incoming_id = 4"));
        // Four details in all: the global record, its national child, REFERENCE and D_STATE. Audit
        // rows are stored elsewhere and do not count here.
        assertEquals("4", one("SELECT COUNT(*) FROM import_detail WHERE import_project_id = 301"));

        // A foreign-key field keeps its srcId as data value and the element text as display value,
        // with fk_ind Y.
        assertEquals("3|Aus bus|Y", one("SELECT data_value || '|' || display_value || '|' || fk_ind FROM import_detail_col"
            + " WHERE import_detail_id = " + egId + " AND column_name = 'GNAME_ID'"));
        assertEquals("G3 & G4", one("SELECT data_value FROM import_detail_col WHERE import_detail_id = " + egId + " AND column_name = 'G_RANK'"));
        // The 5000-character value goes whole to import_col_clob, with clob_ind Y, while the
        // column itself keeps 3999 characters.
        assertEquals("Y|3999|5000", one("SELECT c.clob_ind || '|' || LENGTH(c.data_value) || '|' || LENGTH(l.clob_value)"
            + " FROM import_detail_col c JOIN import_col_clob l ON l.import_detail_col_id = c.import_detail_col_id"
            + " WHERE c.import_detail_id = " + egId + " AND c.column_name = 'ELCODE_BCD'"));
        // Sender's audit 500 is tied to the global record's detail because its PRIMARY_KEY_ID 77
        // is that record's incoming id; its column row keeps old value G2.
        assertEquals("G_RANK|G2", one("SELECT c.column_name || '|' || c.old_value FROM imported_audit a"
            + " JOIN imported_col_audit c ON c.imported_audit_id = a.imported_audit_id"
            + " WHERE a.import_project_id = 301 AND a.orig_audit_id = 500 AND a.import_detail_id = " + egId));

        // The UID change also sets rec_last_mod_user to dx_uid_synch on the updated row.
        assertEquals("12|200|dx_uid_synch", one("SELECT element_global_ou_uid || '|' || element_global_seq_uid || '|' || rec_last_mod_user"
            + " FROM element_global WHERE element_global_id = 9001"));
    }

    @Test
    public void aZipWithoutSupportingRecordsLoadsItsAuditRows() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, project_status) VALUES (303, 'refs', 'New')");
        // an export task on REFERENCE alone: the summary has no SupportingRecords element
        File f = zip(new String[] {
            "exportSummary.xml", "<ExportDataInfo><Date>Wed Mar 4 12:06:07 UTC 2020</Date><UserName>sender</UserName>"
                + "<Entity name=\"REFERENCE\" entityRecords=\"1\" totalRecords=\"1\"/>"
                + "<Audits totalRecords=\"1\"><Audit name=\"AUDIT_LOG\" totalRecords=\"1\"/></Audits></ExportDataInfo>",
            "projectTemplate.xml", "<ProjectTemplate><Info><AuditDate>2020-01-01</AuditDate><FileName path=\"unsaved\">unsaved</FileName></Info>"
                + "<Tasks><Task name=\"REFERENCE\" active=\"Y\"><Entity name=\"REFERENCE\" primaryKey=\"REFERENCE_ID\"/>"
                + "<Info/><RecordSelections/></Task></Tasks></ProjectTemplate>",
            "REFERENCE.xml", HEAD + "<Table name=\"REFERENCE\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"REFERENCE_ID\">21</Field><Field name=\"REFERENCE_CODE\">REF-A</Field>"
                + "</Fields></Record></Records></Table></HdmsExport>",
            "auditLogs/AUDIT_LOG.xml", HEAD + "<Table name=\"AUDIT_LOG\"><Records><Record id=\"1\"><Fields>"
                + "<Field name=\"AUDIT_LOG_ID\">501</Field><Field name=\"TABLE_NAME\">REFERENCE</Field>"
                + "<Field name=\"PRIMARY_KEY_ID\">21</Field><Field name=\"ACTION_CODE\">U</Field>"
                + "<Field name=\"AUDIT_DATE\">2020-03-04 05:06:07</Field></Fields></Record></Records></Table></HdmsExport>",
        });

        // Without a SupportingRecords element the audit row must still attach to the REFERENCE
        // record with incoming id 21, as the count checks.
        assertTrue(load(f, 303, new String[1]));
        assertEquals("1", one("SELECT COUNT(*) FROM imported_audit a JOIN import_detail d ON d.import_detail_id = a.import_detail_id"
            + " WHERE a.import_project_id = 303 AND a.orig_audit_id = 501 AND d.incoming_id = 21"));
    }

    @Test
    public void aZipWithoutSummaryLoadsAsCustomAndANonExportIsRefused() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, project_status) VALUES (302, 'other', 'New')");
        // Without exportSummary.xml the zip loads as Custom records, and the project status names
        // the file.
        File custom = zip(new String[] {"survey/FIELD_SURVEY.xml", HEAD + "<Table name=\"FIELD_SURVEY\"><Records><Record id=\"1\"><Fields>"
            + "<Field name=\"SURVEY_ID\">31</Field><Field name=\"OBSERVER\">Lee</Field></Fields></Record></Records></Table></HdmsExport>"});
        // This zip's content is not in the export layout, so the load is expected to be refused.
        File notExport = zip(new String[] {"notes.xml", "<?xml version='1.0'?><notes><note>hello</note></notes>"});

        assertTrue(load(custom, 302, new String[1]));
        assertEquals("Loaded survey/FIELD_SURVEY.xml", one("SELECT project_status FROM import_project WHERE import_project_id = 302"));
        assertEquals("Custom|Lee", one("SELECT d.rec_type || '|' || c.data_value FROM import_detail d JOIN import_detail_col c"
            + " ON c.import_detail_id = d.import_detail_id WHERE d.import_project_id = 302 AND d.table_name = 'FIELD_SURVEY'"
            + " AND d.incoming_id = 31 AND c.column_name = 'OBSERVER'"));

        // A refused load returns false, sets the status to Cancelled with the file name, and
        // leaves the earlier Custom record as the only detail.
        assertFalse(load(notExport, 302, new String[1]));
        assertEquals("Cancelled notes.xml", one("SELECT project_status FROM import_project WHERE import_project_id = 302"));
        assertEquals("1", one("SELECT COUNT(*) FROM import_detail WHERE import_project_id = 302"));
    }

    @Test
    public void accentedLettersOfAnExportFileLoadUnchanged() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, project_status) VALUES (304, 'accents', 'New')");
        // the file is ISO-8859-1, as its declaration says and as the export tool writes it
        File f = zip(new String[] {"survey/FIELD_SURVEY.xml", HEAD + "<Table name=\"FIELD_SURVEY\"><Records><Record id=\"1\"><Fields>"
            + "<Field name=\"SURVEY_ID\">41</Field><Field name=\"OBSERVER\">M\u00fcller \u00c9lise</Field></Fields></Record></Records></Table></HdmsExport>"});

        assertTrue(load(f, 304, new String[1]));
        assertEquals("M\u00fcller \u00c9lise", one("SELECT c.data_value FROM import_detail d JOIN import_detail_col c"
            + " ON c.import_detail_id = d.import_detail_id WHERE d.import_project_id = 304 AND d.incoming_id = 41"
            + " AND c.column_name = 'OBSERVER'"));
    }
}
