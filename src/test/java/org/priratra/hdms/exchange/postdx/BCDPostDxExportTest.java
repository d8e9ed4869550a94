/*
 * Tests the BCD post exchange in two ways. First, BCDPostDxExport is called directly: list saving
 * must refuse a project without a subnation, and three template-driven exports must write exactly
 * the expected text. Second, the BCDPostDxFrame window is driven, and its status label must read
 * "Failed." after Execute Export. The first test compares file contents at their ends and as a
 * whole, so line endings and record markers matter.
 */
package org.priratra.hdms.exchange.postdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * BCD post exchange on a committed project: Create BCD_EXPORT lists, then Execute Export writes the
 * listed records to et.asc and sa.asc in the BCD ASCII upload format and their UIDs to uid2bcd.txt;
 * a project without nation and subnation is refused.
 */
public class BCDPostDxExportTest {

    private static String read(File f) throws Exception {
        // Files are decoded with the IBM437 code page, so the expected strings are compared after
        // that decoding.
        return new String(Files.readAllBytes(f.toPath()), "IBM437");
    }

    @Test
    public void listsAndUploadFilesHoldTheProjectsRecords() throws Exception {
        PostDxFixture.committedProject(1504, "'XP'", "'PQ'");
        // Project 1505 has nation XP but a NULL subnation, which saveExportLists must reject with
        // an IllegalStateException.
        PostDxFixture.committedProject(1505, "'XP'", "NULL");
        BCDPostDxExport process = new BCDPostDxExport();
        assertTrue(process.saveExportLists(1504));
        try {
            process.saveExportLists(1505);
            fail("a project without subnation is refused");
        } catch (IllegalStateException e) {
            assertEquals("Project properties not set for project 1505", e.getMessage());
        }

        File dir = Files.createTempDirectory("bcd").toFile();
        File et = new File(dir, "et.asc");
        File sa = new File(dir, "sa.asc");
        File uid = new File(dir, "uid2bcd.txt");
        // Each export takes the project id, a template path and an output path, and returns true
        // on success; the three outputs come from the same project's lists.
        assertTrue(BCDPostDxExport.export(1504, "conf/wmtemplates/dx_bcd_et.wmt", et.getPath()));
        assertTrue(BCDPostDxExport.export(1504, "conf/wmtemplates/dx_bcd_sa.wmt", sa.getPath()));
        assertTrue(BCDPostDxExport.export(1504, "conf/wmtemplates/UIDChangesBCD.wmt", uid.getPath()));

        String etText = read(et);
        assertTrue(etText, etText.startsWith("\r\n<<<IGNORE>>>ET records of data exchange project 1504 (post dx 1504), "));
        assertTrue(etText, etText.endsWith("\r\n\r\n<<<NEWREC>>>\r\n<<<ELCODE_BCD>>>NEW1504201\r\n<<<SNAME>>>Aus bus\r\n<<<S_RANK>>>S2\r\n"));
        // split yields one more piece than there are markers, so subtracting one counts exactly
        // one record.
        assertEquals(1, etText.split("<<<NEWREC>>>").length - 1);
        String saText = read(sa);
        assertTrue(saText, saText.endsWith("\r\n\r\n<<<NEWREC>>>\r\n<<<REFERENCE_CODE>>>R1504\r\n"
            + "<<<FULL_CITATION>>>Doe, J. Aus bus in 1504.\r\n"));
        assertEquals(1, saText.split("<<<NEWREC>>>").length - 1);
        // The UID file is comma-separated with a header row. Each UID is OU and sequence joined by
        // ~, for example 0001~0001504501 for the subnational element coded NEW1504201.
        assertEquals("TABLE_NAME,UID,BCD_CODE\r\nELEMENT_SUBNATIONAL,0001~0001504501,NEW1504201\r\nREFERENCE,0001~0001504301,R1504\r\n",
            read(uid));
    }

    /** the first component of the type below c whose text is one of texts */
    private static Component find(Container c, Class type, String[] texts) {
        // The search is depth first: a component is checked before its children, and a
        // non-matching container's children are searched before its later siblings. Components
        // other than labels and buttons have null text and never match.
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            String text = cs[i] instanceof JLabel ? ((JLabel) cs[i]).getText()
                : cs[i] instanceof AbstractButton ? ((AbstractButton) cs[i]).getText() : null;
            if (type.isInstance(cs[i]) && java.util.Arrays.asList(texts).contains(text)) {
                return cs[i];
            }
            Component found = cs[i] instanceof Container ? find((Container) cs[i], type, texts) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anExportWhoseFileChooserIsCancelledIsNotReportedCompleted() throws Exception {
        BCDPostDxFrame.launch("BCD Post Exchange - Project 1510", 1510, JFrame.DISPOSE_ON_CLOSE);
        final JFrame[] frame = new JFrame[1];
        // The loop keeps the showing BCDPostDxFrame, or the last one it meets if several are
        // showing.
        for (Window w : Window.getWindows()) {
            if (w instanceof BCDPostDxFrame && w.isShowing()) {
                frame[0] = (JFrame) w;
            }
        }
        PostDxFixture.Clicker clicker = new PostDxFixture.Clicker();
        final String[] status = new String[1];
        try {
            // The click and the label lookup both run on the event thread, so the label is read as
            // soon as doClick returns.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ((AbstractButton) find(frame[0].getContentPane(), AbstractButton.class, new String[] {"Execute Export now"})).doClick();
                    Component label = find(frame[0].getContentPane(), JLabel.class, new String[] {"Completed", "Failed."});
                    status[0] = label == null ? null : ((JLabel) label).getText();
                }
            });
        } finally {
            // The Clicker is stopped and the frame disposed even when the click throws.
            clicker.interrupt();
            frame[0].dispose();
        }
        // status stays null when neither label is found, which also fails this check.
        assertEquals("Failed.", status[0]);
    }
}
