/*
 * Builds committed data-exchange projects in the test database for the post-exchange tests, and
 * runs a background thread that answers their dialogs. committedProject inserts the shared nation
 * and subnation only on its first call, guarded by _nation. It then adds the project's target
 * records and the import_detail and import_detail_col rows that point at them, with every id
 * derived from p*1000 so several projects can sit side by side. Clicker starts itself when built
 * and checks the showing windows on the event thread about every 100 ms until it is interrupted,
 * so callers interrupt it in a finally block.
 */
package org.priratra.hdms.exchange.postdx;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.priratra.hdms.load.ImportFileInfoDialogTest;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.util.progress.ProgressDialog;

/**
 * A committed data exchange project as the commit leaves it (commit/HaRecUtil: IMPORT_STATUS
 * 'COMMITTED', REC_STATUS 'COMMIT_DONE', MATCHED_ID the target record), in the nation XP and subnation
 * PQ; and a thread that clicks the dialogs of the post-exchange jobs as a user would.
 */
class PostDxFixture {

    /**
     * Set once nation 15000 and subnation 15000 exist; every later project attaches its national
     * and subnational records to these same two rows.
     */
    private static boolean _nation = false;

    /**
     * Ids of project p start at p*1000: ELEMENT_GLOBAL +201 (sender's UID 7~1, ours 1~+201) and +202
     * (same UID both sides), +203 matched but not committed; REFERENCE +301 (sender 7~11, ours
     * 1~+301); ELEMENT_NATIONAL +401 (of +201) and +402 (of +202); ELEMENT_SUBNATIONAL +501 (under
     * +401, TC-maintained, its incoming ELEMENT_GLOBAL's ELCODE_BCD is OLDBCD, its own that of +201)
     * and +502 (under +402, C-maintained, elcode X, not in the holding area).
     */
    static void committedProject(int p, String nationCd, String subnationCd) throws Exception {
        // The last exchange date defaults to the database's current date. Like nationCd and
        // subnationCd, it is pasted into the SQL as written, so callers pass literals such as 'XP'
        // with their quotes, or NULL.
        committedProject(p, nationCd, subnationCd, "SYSDATE");
    }

    /**
     * Passing NULL as lastExchangeDate gives a project that the EST update refuses as non-DX, as
     * PostDxDataTransformerTest checks with project 1508.
     */
    static void committedProject(int p, String nationCd, String subnationCd, String lastExchangeDate) throws Exception {
        if (!_nation) {
            StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd) VALUES (15000, 'XP')");
            StandInTestDb.exec("INSERT INTO subnation (subnation_id, nation_id, subnation_code, basic_subnation_indicator)"
                + " VALUES (15000, 15000, 'PQ', 'Y')");
            _nation = true;
        }
        // Base of all of the project's ids: for p = 1506, b = 1506000, so the TC-maintained EST is
        // 1506501 and its element is 1506201.
        int b = p * 1000;
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name, project_status, org_unit,"
            + " nation_cd, subnation_cd, last_exchange_date) VALUES (" + p + ", 'post dx " + p + "', 'Loaded', 7, "
            + nationCd + ", " + subnationCd + ", " + lastExchangeDate + ")");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (" + (b + 101) + ", 'Aus bus')");
        StandInTestDb.exec("INSERT INTO reference (reference_id, reference_ou_uid, reference_seq_uid, reference_code, full_citation)"
            + " VALUES (" + (b + 301) + ", 1, " + (b + 301) + ", 'R" + p + "', 'Doe, J. Aus bus in " + p + ".')");
        // Each of the three elements gets elcode NEW followed by its own id, e.g. NEW1506201 for
        // 1506201; the update test expects that value on EST +501 afterwards.
        for (int i = 201; i <= 203; i++) {
            StandInTestDb.exec("INSERT INTO element_global (element_global_id, element_global_ou_uid, element_global_seq_uid,"
                + " gname_id, elcode_bcd) VALUES (" + (b + i) + ", 1, " + (b + i) + ", " + (b + 101) + ", 'NEW" + (b + i) + "')");
        }
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id)"
            + " VALUES (" + (b + 401) + ", " + (b + 201) + ", 15000)");
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id)"
            + " VALUES (" + (b + 402) + ", " + (b + 202) + ", 15000)");
        // The TC-maintained EST (status 3) starts with its element's current elcode and a full
        // UID; only import detail +31 links it to the incoming record.
        StandInTestDb.exec("INSERT INTO element_subnational (element_subnational_id, element_subnational_ou_uid,"
            + " element_subnational_seq_uid, element_national_id, subnation_id, sname_id, s_rank, d_maintained_by_status_id,"
            + " elcode_bcd) VALUES (" + (b + 501) + ", 1, " + (b + 501) + ", " + (b + 401) + ", 15000, " + (b + 101)
            + ", 'S2', 3, 'NEW" + (b + 201) + "')");
        // The C-maintained EST (status 1) has no UID and no import detail; the tests expect it to
        // read 1|| after the update, its elcode X gone.
        StandInTestDb.exec("INSERT INTO element_subnational (element_subnational_id, element_national_id, subnation_id,"
            + " d_maintained_by_status_id, elcode_bcd) VALUES (" + (b + 502) + ", " + (b + 402) + ", 15000, 1, 'X')");

        // Parents chain the details +1 (global), +21 (national) and +31 (subnational), so the EST
        // detail reaches element +201 through its national parent. Detail +3 stays PENDING, so it
        // is matched but not committed.
        detail(b + 1, p, "ELEMENT_GLOBAL", 1, -1, b + 201, "COMMITTED", 7, 1);
        detail(b + 2, p, "ELEMENT_GLOBAL", 2, -1, b + 202, "COMMITTED", 1, b + 202);
        detail(b + 3, p, "ELEMENT_GLOBAL", 3, -1, b + 203, "PENDING", 7, 3);
        detail(b + 11, p, "REFERENCE", 11, -1, b + 301, "COMMITTED", 7, 11);
        detail(b + 21, p, "ELEMENT_NATIONAL", 21, b + 1, b + 401, "COMMITTED", 7, 21);
        detail(b + 31, p, "ELEMENT_SUBNATIONAL", 31, b + 21, b + 501, "COMMITTED", 7, 31);
        // OBCD-style incoming elcode OLDBCD is the value the update keeps as old_elcode_bcd. The
        // two foreign-key columns below hold incoming ids 1 and 21, the parents' incoming_id
        // values, not our ids.
        column(b + 1, "ELCODE_BCD", "OLDBCD");
        column(b + 21, "ELEMENT_GLOBAL_ID", "1");
        column(b + 31, "ELEMENT_NATIONAL_ID", "21");
    }

    /**
     * rec_status follows import_status: COMMITTED gives COMMIT_DONE, and any other status gives
     * MATCH_DONE. match_status is always MATCHED and rec_type Logical.
     */
    private static void detail(int id, int p, String table, int incoming, int parent, int matched, String importStatus,
                               int ou, int seq) throws Exception {
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_detail_ou_uid, import_detail_seq_uid,"
            + " import_detail_parent_id, import_project_id, incoming_id, matched_id, match_status, import_status, rec_status,"
            + " rec_type, table_name) VALUES (" + id + ", " + ou + ", " + seq + ", " + parent + ", " + p + ", " + incoming
            + ", " + matched + ", 'MATCHED', '" + importStatus + "', '" + ("COMMITTED".equals(importStatus) ? "COMMIT_DONE" : "MATCH_DONE")
            + "', 'Logical', '" + table + "')");
    }

    /**
     * The id comes from detail_col_seq, so callers pass none; accept_ind Y marks each value as
     * accepted.
     */
    private static void column(int detailId, String name, String value) throws Exception {
        StandInTestDb.exec("INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, column_name, data_value,"
            + " accept_ind) VALUES (detail_col_seq.NEXTVAL, " + detailId + ", '" + name + "', '" + value + "', 'Y')");
    }

    /** Clicks Done on progress dialogs and OK on message boxes, keeping their messages, and cancels file choosers. */
    static class Clicker extends Thread {
        /**
         * Filled on the event thread and read by the test afterwards: one String per answered
         * message box or closed progress dialog, in the order they were seen.
         */
        final List messages = new ArrayList();

        /**
         * Polling begins at construction, so the clicker is built just before the call that opens
         * dialogs.
         */
        Clicker() {
            start();
        }

        public void run() {
            while (!isInterrupted()) {
                try {
                    // Windows are inspected and clicked on the event thread; invokeAndWait makes
                    // each pass finish before the sleep.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            Window[] ws = Window.getWindows();
                            for (int i = 0; i < ws.length; i++) {
                                if (!ws[i].isShowing()) {
                                    continue;
                                }
                                // A showing file chooser is cancelled, so a job that asks for a
                                // file gets no selection instead of waiting.
                                JFileChooser chooser = (JFileChooser) ImportFileInfoDialogTest.find(ws[i], JFileChooser.class, null);
                                if (chooser != null) {
                                    chooser.cancelSelection();
                                }
                                JOptionPane pane = (JOptionPane) ImportFileInfoDialogTest.find(ws[i], JOptionPane.class, null);
                                // The button sought depends on the window: OK for a message box,
                                // Done for a progress dialog, otherwise the first button, which
                                // the check below never clicks.
                                JButton b = (JButton) ImportFileInfoDialogTest.find(ws[i], JButton.class, pane != null ? "OK"
                                    : ws[i] instanceof ProgressDialog ? "Done" : null);
                                if (pane != null) {
                                    messages.add(String.valueOf(pane.getMessage()));
                                } else if (b != null && ws[i] instanceof ProgressDialog) {
                                    messages.add(((JTextArea) ImportFileInfoDialogTest.find(ws[i], JTextArea.class, null)).getText());
                                }
                                if (b != null && (pane != null || ws[i] instanceof ProgressDialog)) {
                                    b.doClick();
                                }
                            }
                        }
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
