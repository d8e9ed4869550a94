/*
 * Checks two parts of the export tool's task data browser. The first test builds a JTable on a
 * DBJTableModel over SCIENTIFIC_NAME and feeds a TableHeaderMouseListener synthetic press, release
 * and click events. It first sends a right-button gesture whose press is the pop-up trigger, then
 * a plain left click, and records after each whether column 1 is sorted. The second test creates
 * the entity's view if it is absent and has an SqlPanel validate a filter on it.
 */
package org.priratra.hdms.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Test;
import org.priratra.hdms.exchange.DBJTableModel;
import org.priratra.hdms.exchange.TableHeaderMouseListener;
import org.priratra.hdms.util.db.StandInTestDb;

/**
 * The export tool's task data browser: its header sorts on a click but not on the click that
 * ends a pop-up gesture, and its filter panel validates a condition on the entity's view.
 * Needs a display.
 */
public class TaskDataBrowserTest {

    /**
     * Sends one gesture at x on the header. Only the press can be the pop-up trigger, and the
     * release and click carry no modifiers.
     */
    private static void click(TableHeaderMouseListener l, JTableHeader h, int x, boolean triggerOnPress) {
        int mask = triggerOnPress ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        int button = triggerOnPress ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        long t = System.currentTimeMillis();
        l.mousePressed(new MouseEvent(h, MouseEvent.MOUSE_PRESSED, t, mask, x, 5, 1, triggerOnPress, button));
        l.mouseReleased(new MouseEvent(h, MouseEvent.MOUSE_RELEASED, t, 0, x, 5, 1, false, button));
        l.mouseClicked(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, t, 0, x, 5, 1, false, button));
    }

    @Test
    public void aPopUpTriggerOnPressDoesNotSortButAPlainClickDoes() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (9901, 'Bus cus')");
        final DBJTableModel model = new DBJTableModel(new DBJTableModel.SqlInfo("SCIENTIFIC_NAME", "SCIENTIFIC_NAME_ID",
            "SELECT SCIENTIFIC_NAME_ID, SCIENTIFIC_NAME FROM SCIENTIFIC_NAME", null));
        model.reloadData();
        final JFrame frame = new JFrame();
        final JTable table = new JTable(model);
        frame.getContentPane().add(new JScrollPane(table));
        frame.setSize(400, 200);
        // The anonymous Runnable writes its results here; the test reads them after invokeAndWait
        // returns.
        final boolean[] sorted = new boolean[2];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.setVisible(true);
                    TableHeaderMouseListener l = new TableHeaderMouseListener(table);
                    // x lies 5 pixels inside the second column, so both gestures hit column 1.
                    int x = table.getCellRect(0, 1, true).x + 5;
                    // Runs on the event thread after the frame is shown, so the header has its
                    // layout when the events arrive.
                    click(l, table.getTableHeader(), x, true);
                    sorted[0] = model.isSortedCol(1);
                    click(l, table.getTableHeader(), x, false);
                    sorted[1] = model.isSortedCol(1);
                }
            });
        } finally {
            frame.dispose();
        }
        assertFalse("the click ending a right-click re-sorted", sorted[0]);
        assertTrue(sorted[1]);
    }

    @Test(timeout = 60000)
    public void aFilterOnAnEntityValidatesAgainstItsView() throws Exception {
        StandInTestDb.open();
        // IF NOT EXISTS lets this run whether or not an earlier test already created the view.
        StandInTestDb.exec("CREATE VIEW IF NOT EXISTS scientific_name_uvw AS SELECT * FROM scientific_name");
        SqlPanel panel = new SqlPanel("SCIENTIFIC_NAME", (JDialog) null);
        panel.setSql("SCIENTIFIC_NAME = 'Bus cus'");
        // an invalid filter would open an error dialog and block here until the timeout
        assertTrue(panel.validateSQL());
    }
}
