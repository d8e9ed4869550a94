/*
 * Drives the holding-area browser and record editing against the test database. The first test
 * loads records of every kind into one project. It opens the browser's detail view, then renders
 * each table-type group's summary on the Swing event thread and scrapes the text from the first
 * editor pane it finds. The second test runs a loaded field through the edit dialog's save path
 * without changing it, and checks that the stored value, trailing space included, is not
 * rewritten.
 */
package org.priratra.hdms.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.priratra.hdms.load.LoadedRecords;
import org.priratra.hdms.reconcile.field.FieldValueEditorFactory;
import org.priratra.hdms.util.db.StandInTestDb;

public class HoldingAreaDataBrowserTest {

    /**
     * Depth-first search: it returns the first JEditorPane in child order, or null if the tree
     * holds none.
     */
    private static JEditorPane findPane(Component c) {
        if (c instanceof JEditorPane) {
            return (JEditorPane) c;
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                JEditorPane p = findPane(children[i]);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The summary's text with its cells on one line, e.g. "ELEMENT_GLOBAL NEW PENDING 1". */
    private static String summary(final HoldingAreaDataBrowser browser, final int group) throws Exception {
        final String[] text = new String[1];
        // invokeAndWait blocks until run returns, so text[0] is set before it is read; a null pane
        // throws inside run and surfaces as an InvocationTargetException.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                browser.showSummary(group);
                JEditorPane pane = findPane(browser.getContentPane());
                text[0] = pane.getText();
            }
        });
        // Each tag becomes a space and runs of whitespace collapse to one, so adjacent cells read
        // like "ELEMENT_GLOBAL NEW PENDING 1 ".
        return text[0].replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    private static void assertHas(String text, String part) {
        // The whole summary is the failure message, so a miss shows what was rendered.
        assertTrue(text, text.indexOf(part) >= 0);
    }

    @Test
    public void eachGroupsSummaryCountsTheLoadedRecords() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (1001, 'summaries')");
        LoadedRecords load = new LoadedRecords(1001);
        for (int i = 1; i <= 3; i++) {
            long egt = load.insert("Logical", "ELEMENT_GLOBAL", -1, new String[] {
                "ELEMENT_GLOBAL_ID=" + i, "GNAME_ID=11:Aus bus", "G_RANK=G" + i });
            // Only elements 1 and 2 get a national child, which gives the child group a count of
            // 2.
            if (i < 3) {
                load.insert("Logical", "ELEMENT_NATIONAL", egt, new String[] {
                    "ELEMENT_NATIONAL_ID=" + (20 + i), "ELEMENT_GLOBAL_ID=" + i + ":", "N_RANK=N" + i });
            }
        }
        // Element 4 carries deletion fields and is expected in the deleted group, not among the
        // logical elements.
        load.insert("Logical", "ELEMENT_GLOBAL", -1, new String[] {
            "ELEMENT_GLOBAL_ID=4", "DELETION_DATE=2024-02-01 09:00:00", "DELETED_BY=sender" });
        load.insert("Supporting", "SCIENTIFIC_NAME", -1, new String[] {"SCIENTIFIC_NAME_ID=11", "SCIENTIFIC_NAME=Aus bus"});
        load.insert("Supporting", "SCIENTIFIC_NAME", -1, new String[] {"SCIENTIFIC_NAME_ID=12", "SCIENTIFIC_NAME=Aus cus"});
        load.insert("Domain", "D_STATE", -1, new String[] {"D_STATE_ID=5", "DISPLAY_VALUE=open"});
        load.insert("Custom", "LEGACY_SITE", -1, new String[] {"SITE_ID=1", "SITE_NAME=Old bog"});
        load.insert("Custom", "LEGACY_SITE", -1, new String[] {"SITE_ID=2", "SITE_NAME=Fen"});
        // Marking one element NEW splits the logical summary into one NEW row and two PENDING rows
        // for elements 2 and 3.
        StandInTestDb.exec("UPDATE import_detail SET match_status = 'NEW' WHERE import_project_id = 1001"
            + " AND table_name = 'ELEMENT_GLOBAL' AND incoming_id = 1");

        final JFrame parent = new JFrame();
        parent.setSize(900, 700);
        final HoldingAreaDataBrowser browser = new HoldingAreaDataBrowser(parent);
        try {
            // showDetail must run first so the summaries below have project 1001 loaded.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    browser.showDetail(1001);
                }
            });
            String logical = summary(browser, TableType.ALL_ENTITY);
            assertHas(logical, "ELEMENT_GLOBAL NEW PENDING 1 ");
            assertHas(logical, "ELEMENT_GLOBAL PENDING PENDING 2 ");
            assertHas(summary(browser, TableType.ALL_ENTITY_CHILD), "ELEMENT_NATIONAL PENDING PENDING 2 ");
            assertHas(summary(browser, TableType.ALL_DELETED), "ELEMENT_GLOBAL PENDING PENDING 1 ");
            // The supporting and domain checks give no table name, so they match on the status
            // cells and the count alone.
            assertHas(summary(browser, TableType.ALL_SUPPORTING), "PENDING PENDING 2 ");
            assertHas(summary(browser, TableType.ALL_DOMAIN), "PENDING PENDING 1 ");
            assertHas(summary(browser, TableType.ALL_OTHER), "LEGACY_SITE PENDING PENDING 2 ");
        } finally {
            browser.dispose();
            parent.dispose();
        }
    }

    @Test
    public void anUntouchedValueIsNotRewrittenWhenTheEditDialogSaves() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (1002, 'edits')");
        // The trailing space in "REF-A " is kept through the round trip and checked at the end.
        long id = new LoadedRecords(1002).insert("Logical", "REFERENCE", -1, new String[] {
            "REFERENCE_ID=21", "REFERENCE_CODE=REF-A ", "REFERENCE_OU_UID=5"});
        JFrame parent = new JFrame();
        RecordDialog dialog = new RecordDialog(parent);
        try {
            Record rec = new Record(id, dialog, StandInTestDb.open().getConnection());
            rec.getHtml(); // as the record panel shows it, which lists its editable fields
            EditFieldDialog edit = new EditFieldDialog(dialog, rec);
            String[] names = {"REFERENCE_CODE", "REFERENCE_OU_UID"};
            for (int i = 0; i < names.length; i++) {
                // as the dialog saves a field whose label alone was edited: a changed value is audited
                Field f = rec.findField(names[i]);
                // saveValue writes the editor's current value, which is unchanged, back into the
                // field.
                FieldValueEditorFactory.getFieldValueEditor(edit, f).saveValue();
                f.setDirty();
                // saveField must return false even though setDirty marked the field, because the
                // value matches what was loaded.
                assertFalse(names[i], f.saveField(StandInTestDb.open().getConnection()));
            }
            // The trailing space survives, so the editor did not trim the code while saving it.
            assertEquals("REF-A ", rec.findField("REFERENCE_CODE").getNewValue());
        } finally {
            dialog.dispose();
            parent.dispose();
        }
    }
}
