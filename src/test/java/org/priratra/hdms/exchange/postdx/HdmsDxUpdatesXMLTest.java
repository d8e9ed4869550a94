/*
 * Exports committed project 1503 to a zip through DbToXml and reads
 * postDxUpdates/HDMSDX_UPDATES.XML back from it to check its UID_CHANGES items. The test then
 * makes a second database the default connection and schema cache, applies the document with
 * doPreLoadChanges, and checks that the sender's rows now carry the new UIDs. The finally block
 * makes the test database the default again, so later tests do not run against the sender's
 * database.
 */
package org.priratra.hdms.exchange.postdx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.export.DbToXml;
import org.priratra.hdms.export.ExportStatusDialog;
import org.priratra.hdms.export.ProjectInfo;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.util.JdomUtils;

/**
 * Post Exchange > Export to sender: the export of a committed project carries
 * postDxUpdates/HDMSDX_UPDATES.XML with the UID changes, which the sender's load applies to its own
 * database (a second database here). Needs a display.
 */
public class HdmsDxUpdatesXMLTest {

    /**
     * Returns the first column of the first row, or null for an empty result.
     */
    private static String one(DbSchemaCache dbsc, String sql) throws Exception {
        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    public void theExportCarriesTheUidChangesAndTheSendersLoadAppliesThem() throws Exception {
        PostDxFixture.committedProject(1503, "'XP'", "'PQ'");
        ProjectInfo info = new ProjectInfo("Export_to_sender");
        File zip = new File("target/HdmsDxUpdatesXMLTest.zip");
        // Deleting any earlier zip ensures the checks read this run's export.
        zip.delete();
        DbToXml exporter = new DbToXml();
        ExportStatusDialog status = new ExportStatusDialog(null, info, new ArrayList());
        status.setPostDxProjectID(1503);
        exporter.init(status, info, new ArrayList(), zip);
        // run is called on this thread, so the export has finished before the zip is opened.
        exporter.run();
        status.dispose();

        Document doc = JdomUtils.openDocument(new ZipFile(zip), "postDxUpdates/HDMSDX_UPDATES.XML");
        StringBuffer items = new StringBuffer();
        Element changes = doc.getRootElement().getChild("UID_CHANGES");
        for (int i = 0; i < changes.getChildren().size(); i++) {
            Element item = (Element) changes.getChildren().get(i);
            items.append(item.getAttributeValue("TABLENAME")).append(": ").append(item.getTextNormalize()).append(" | ");
        }
        // Each item holds an old UID and then a new one; for example, ELEMENT_GLOBAL 7~1 becomes
        // 1~1503201. ELEMENT_NATIONAL has no changes, so its text is empty.
        assertEquals("ELEMENT_GLOBAL: 7~1 1~1503201, | ELEMENT_NATIONAL:  | ELEMENT_SUBNATIONAL: 7~31 1~1503501, | "
            + "REFERENCE: 7~11 1~1503301, | ", items.toString());

        // the sender's database holds the records under its own UIDs
        ConnectionParameters cp = new ConnectionParameters();
        cp.setService("postdx-sender");
        cp.setUrl("jdbc:oracle-standin:./target/testdb/postdx_sender");
        cp.setJdbcDriver("stubs.oracledb.OracleStandInDriver");
        cp.setUser("HDMS");
        cp.setPwd("hdms");
        DbConnector sender = DbConnector.getInstance(cp);
        DbSchemaCache senderDbsc = DbSchemaCache.getInstance("postdx-sender");
        // With autocommit on, the inserts below take effect without an explicit commit.
        senderDbsc.getConnection().setAutoCommit(true);
        // Name 1 is the row that the element's gname_id below refers to.
        senderDbsc.getConnection().createStatement().execute("INSERT INTO scientific_name (scientific_name_id) VALUES (1)");
        // The sender's element has UID 7~1 and its reference 7~11, the old values named in the
        // update items.
        senderDbsc.getConnection().createStatement().execute("INSERT INTO element_global (element_global_id,"
            + " element_global_ou_uid, element_global_seq_uid, gname_id) VALUES (1, 7, 1, 1)");
        senderDbsc.getConnection().createStatement().execute("INSERT INTO reference (reference_id,"
            + " reference_ou_uid, reference_seq_uid) VALUES (11, 7, 11)");
        // Both the connector and the schema cache are made default for the call, and both are
        // switched back in finally even if it throws.
        sender.setAsDefault();
        senderDbsc.setAsDefault();
        try {
            new HdmsDxUpdatesXML(doc).doPreLoadChanges();
        } finally {
            DbConnector.getInstance(StandInTestDb.SERVICE).setAsDefault();
            StandInTestDb.open().setAsDefault();
        }
        // Both rows must now carry the new UIDs from the items: 1~1503201 for the element and
        // 1~1503301 for the reference.
        assertEquals("1~1503201", one(senderDbsc, "SELECT element_global_ou_uid || '~' || element_global_seq_uid FROM element_global"));
        assertEquals("1~1503301", one(senderDbsc, "SELECT reference_ou_uid || '~' || reference_seq_uid FROM reference"));
    }
}
