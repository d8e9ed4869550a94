/*
 * Tests three report runners against two ELEMENT_GLOBAL holding-area rows of project 161:
 * HTMLDocumentViewer, the ExportUsingWebMacro command-line export and WMTemplateTester.
 * loadProject inserts the rows once for the whole class. template writes each template text under
 * DIR and returns the path the runners take. textOf gathers what a runner's window shows, so the
 * tests can look for the rendered rows. All tests share the rows and the directory, and a template
 * written under an existing name replaces the earlier file.
 */
package org.priratra.hdms.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.util.wm.WMTemplateTester;

/** The report viewer, the command-line template export and the template tester. */
public class ReportsTest {

    /**
     * Holds the templates and the export output. It is created in loadProject, so template only
     * works after that has run.
     */
    private static final File DIR = new File("target/reports-test");

    @BeforeClass
    public static void loadProject() throws Exception {
        // Opens the database before the first exec. The connection is fetched from a second open
        // call below.
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (161, 'reports')");
        Connection con = StandInTestDb.open().getConnection();
        PreparedStatement detail = con.prepareStatement("INSERT INTO import_detail"
            + " (import_detail_id, import_project_id, incoming_id, table_name) VALUES (?, 161, ?, 'ELEMENT_GLOBAL')");
        PreparedStatement col = con.prepareStatement("INSERT INTO import_detail_col"
            + " (import_detail_col_id, import_detail_id, column_name, data_value) VALUES (?, ?, 'ELCODE_BCD', ?)");
        // Runs for 161 and 162, and the same number serves as detail id, incoming id and column
        // id. That gives column values PDAST00161 and PDAST00162, which the tester tests look for.
        for (int id = 161; id <= 162; id++) {
            detail.setInt(1, id);
            detail.setInt(2, id);
            detail.executeUpdate();
            col.setInt(1, id);
            col.setInt(2, id);
            col.setString(3, "PDAST00" + id);
            col.executeUpdate();
        }
        // Commits the inserted rows before any test reads them.
        con.commit();
        DIR.mkdirs();
    }

    /**
     * Writes the text as UTF-8, replacing any file of that name. The returned absolute path is
     * what setTemplate and the WebMacroTemplate argument take.
     */
    private static String template(String name, String text) throws Exception {
        File f = new File(DIR, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getAbsolutePath();
    }

    /** the text of every text component in the window */
    private static String textOf(Container c) throws Exception {
        // Walks the component tree depth first. A JTextComponent contributes its whole document
        // and is not searched further, although it is itself a Container. Any other container is
        // searched recursively.
        StringBuffer sb = new StringBuffer();
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JTextComponent) {
                JTextComponent t = (JTextComponent) cs[i];
                // Reads the full document, from offset 0 to its length. The trailing newline keeps
                // the texts of separate components apart.
                sb.append(t.getDocument().getText(0, t.getDocument().getLength())).append('\n');
            } else if (cs[i] instanceof Container) {
                sb.append(textOf((Container) cs[i]));
            }
        }
        return sb.toString();
    }

    @Test
    public void viewerRunsATemplateOverTheProjectsRecords() throws Exception {
        HTMLDocumentViewer viewer = new HTMLDocumentViewer();
        viewer.setProjectId(161);
        // The template's SQL uses $Process.ProjectID, which setProjectId(161) supplies, so both
        // rows of the project should appear.
        viewer.setTemplate(template("records.wmt", "<html><body>"
            + "#foreach $r in $Process.getResultSetIterator(\"SELECT table_name, incoming_id FROM import_detail"
            + " WHERE import_project_id = $Process.ProjectID ORDER BY incoming_id\") {\n"
            + "<p>$r.TABLE_NAME $r.INCOMING_ID</p>\n}\n</body></html>"));
        assertTrue(viewer.executeReport());
        String shown = textOf(viewer.getContentPane());
        // Uses indexOf because the window holds more text than the rows. The shown text serves as
        // the failure message.
        assertTrue(shown, shown.indexOf("ELEMENT_GLOBAL 161") >= 0 && shown.indexOf("ELEMENT_GLOBAL 162") >= 0);
        viewer.dispose();
    }

    @Test
    public void commandLineExportWritesTheSqlRowsAndKeepsAnExistingFile() throws Exception {
        File out = new File(DIR, "rows.txt");
        // Deletes any earlier output so that the first run has to create the file.
        out.delete();
        String[] args = {"OutputFile=" + out.getPath(),
            "WebMacroTemplate=" + template("rows.wmt",
                "#foreach $r in $Process.getResultSetIterator() {\n$r.INCOMING_ID\n}\n"),
            "Sql=SELECT incoming_id FROM import_detail WHERE import_project_id = 161 ORDER BY incoming_id",
            "ConnectionInfo=" + StandInTestDb.SERVICE};
        new ExportUsingWebMacro(args).run();
        // Each loop pass emits the value and a newline, so the two rows in ORDER BY order give
        // "161\n162\n".
        assertEquals("161\n162\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

        // Replaces the output with other content and runs the same export again. The second run
        // must leave an existing file untouched.
        Files.write(out.toPath(), "kept".getBytes("UTF-8"));
        new ExportUsingWebMacro(args).run();
        assertEquals("kept", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void templateTesterRunsATemplateOverItsSql() throws Exception {
        WMTemplateTester tester = new WMTemplateTester();
        // With no argument, getResultSetIterator walks this SQL. Columns are read back in upper
        // case, as DATA_VALUE.
        tester.setSql("SELECT c.data_value FROM import_detail d, import_detail_col c"
            + " WHERE d.import_detail_id = c.import_detail_id AND d.import_project_id = 161"
            + " AND c.column_name = 'ELCODE_BCD'");
        tester.setTemplate(template("tester.wmt",
            "#foreach $r in $Process.getResultSetIterator() {\n[$r.DATA_VALUE]\n}\n"));
        assertTrue(tester.executeReport());
        String shown = textOf(tester.getContentPane());
        // The SQL has no ORDER BY, yet the two values must appear in ascending order and on
        // adjacent lines.
        assertTrue(shown, shown.indexOf("[PDAST00161]\n[PDAST00162]") >= 0);
        tester.dispose();
    }

    @Test
    public void templateTesterRunsAProjectTemplateWithoutSqlAgainAndAgain() throws Exception {
        WMTemplateTester tester = new WMTemplateTester();
        tester.setProjectId(161);
        // Uses a project template from a relative path with no SQL set, so the template gets its
        // rows through the project id.
        tester.setTemplate("reports/templates/ProjectRecords.wmt");
        // Runs twice on the same tester. The second run must succeed and show the row just as the
        // first did.
        for (int run = 1; run <= 2; run++) {
            assertTrue(tester.executeReport());
            String shown = textOf(tester.getContentPane());
            assertTrue(shown, shown.indexOf("<td>ELEMENT_GLOBAL</td><td>162</td>") >= 0);
        }
        tester.dispose();
    }

    @Test
    public void templateTesterLimitsSqlWithOrderByAndKeepsJoinsOfTablesSharingAColumn() throws Exception {
        WMTemplateTester tester = new WMTemplateTester();
        tester.setTemplate(template("tester.wmt",
            "#foreach $r in $Process.getResultSetIterator() {\n[$r.DATA_VALUE]\n}\n"));
        // The tester's own handling of the SQL must keep this ORDER BY, so the values come out
        // descending: 162 before 161.
        tester.setSql("SELECT c.data_value FROM import_detail d, import_detail_col c"
            + " WHERE d.import_detail_id = c.import_detail_id AND d.import_project_id = 161"
            + " ORDER BY c.data_value DESC");
        assertTrue(tester.executeReport());
        String shown = textOf(tester.getContentPane());
        assertTrue(shown, shown.indexOf("[PDAST00162]\n[PDAST00161]") >= 0);
        // Both joined tables have an import_detail_id column. With SELECT *, the join must still
        // give one row per detail, and DATA_VALUE must still be readable.
        tester.setSql("SELECT * FROM import_detail d, import_detail_col c"
            + " WHERE d.import_detail_id = c.import_detail_id AND d.import_project_id = 161");
        assertTrue(tester.executeReport());
        shown = textOf(tester.getContentPane());
        assertTrue(shown, shown.indexOf("[PDAST00161]\n[PDAST00162]") >= 0);
        tester.dispose();
    }
}
