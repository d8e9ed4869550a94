/*
 * Runs Committer.commit on single holding-area records in the test database. A matched record
 * overwrites fields of its target row and is marked committed. A new record is inserted together
 * with the new supporting record it refers to. A matched record that lacks an optional field
 * leaves that column of the target as it was. Each test uses its own project id (113, 114, 115)
 * and its own key range, so rows from one test do not collide with another's.
 */
package org.priratra.hdms.commit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import javax.swing.JFrame;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.load.ImportDetailLoader;
import org.priratra.hdms.load.ImportEngine;
import org.priratra.hdms.load.LoadedRecords;
import org.priratra.hdms.match.DefaultMatcher;
import org.priratra.hdms.match.ImportMatchEngineTest;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;

public class CommitterTest {

    @Test
    public void matchedRecordIsWrittenToItsTargetRow() throws Exception {
        // open returns the schema cache whose connection the assertions below query.
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (113, 'commit')");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (1130, 'Aus bus')");
        // Target row 1131 starts as PDAST00000 and G1 with name 1130; the commit must replace the
        // elcode and rank but keep gname_id.
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id, elcode_bcd, g_rank,"
            + " rec_last_mod_date) VALUES (1131, 1130, 'PDAST00000', 'G1', DATE '2001-01-01')");

        // the loader reads the project and record type from its engine, as a load sets them
        ImportEngine engine = new ImportEngine((JFrame) null) {
            {
                // This instance initializer of the anonymous subclass runs after the ImportEngine
                // constructor, so these values replace whatever the constructor set.
                _projID = 113;
                _recType = "Logical";
            }
        };
        // The incoming element carries its own ELEMENT_GLOBAL_ID 7, which differs from target key
        // 1131; only the match below ties the two together.
        Element e = new Element("ELEMENT_GLOBAL");
        e.addContent(new Element("ELEMENT_GLOBAL_ID").setText("7"));
        e.addContent(new Element("ELCODE_BCD").setText("PDAST11111"));
        e.addContent(new Element("G_RANK").setText("G3"));
        ImportDetailLoader loader = new ImportDetailLoader(engine);
        // insertRecord returns the holding-area id that the record is later read and committed by;
        // the record is read back only after flushBatch.
        long id = loader.insertRecord("ELEMENT_GLOBAL", -1, e);
        loader.flushBatch();

        // as matching does: the target key, and the record ready to commit with its fields accepted
        Record r = dbsc.getProjectProvider().getProject(113).getUncachedRecord(id);
        // The record is pointed at target 1131 as MATCHED and COMMITREADY, and saveMatch stores
        // this so that the commit can see it.
        r.setMatch(1131, "MATCHED", "COMMITREADY", null);
        r.saveMatch();

        new Committer(new CommitProgress((JFrame) null)).commit(id);

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT elcode_bcd, g_rank, gname_id FROM element_global WHERE element_global_id = 1131");
        rs.next();
        // Elcode and rank come from the incoming record, while gname_id stays 1130 from the target
        // row because the element had no GNAME_ID field.
        assertEquals("PDAST11111 G3 1130", rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3));
        rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT import_status, rec_status FROM import_detail WHERE import_detail_id = " + id);
        rs.next();
        // After the commit, the holding-area row must read COMMITTED with record status
        // COMMIT_DONE.
        assertEquals("COMMITTED COMMIT_DONE", rs.getString(1) + " " + rs.getString(2));
    }

    @Test
    public void newRecordIsCommittedWithItsNewSupportingRecord() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (114, 'commit new')");
        LoadedRecords load = new LoadedRecords(114);
        // The supporting SCIENTIFIC_NAME gets id 41, and the element's GNAME_ID value "41:Novum
        // nomen" refers to it by that id.
        long name = load.insert("Supporting", "SCIENTIFIC_NAME", -1, new String[] {"SCIENTIFIC_NAME_ID=41",
            "SCIENTIFIC_NAME_OU_UID=7", "SCIENTIFIC_NAME_SEQ_UID=41", "SCIENTIFIC_NAME=Novum nomen"});
        long id = load.insert("Logical", "ELEMENT_GLOBAL", -1, new String[] {"ELEMENT_GLOBAL_ID=42",
            "ELEMENT_GLOBAL_OU_UID=7", "ELEMENT_GLOBAL_SEQ_UID=42", "GNAME_ID=41:Novum nomen", "ELCODE_BCD=PDNEW00042"});

        // the Supporting group's Match; the element as import rules leave it
        ImportMatchEngineTest.match("Supporting", new DefaultMatcher(), new long[] {name});
        // Target -1 with status NEW means there is no existing row to update, so the commit must
        // insert the element.
        Record r = dbsc.getProjectProvider().getProject(114).getUncachedRecord(id);
        r.setMatch(-1, "NEW", "COMMITREADY", null);
        r.saveMatch();

        new Committer(new CommitProgress((JFrame) null)).commit(id);

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT e.element_global_ou_uid, e.element_global_seq_uid, n.scientific_name_ou_uid,"
            + " n.scientific_name_seq_uid, n.scientific_name FROM element_global e, scientific_name n"
            + " WHERE e.gname_id = n.scientific_name_id AND e.elcode_bcd = 'PDNEW00042'");
        // The join finds a row only if the inserted element's gname_id points at the inserted
        // name.
        assertTrue(rs.next());
        // The expected "7 42 7 41 Novum nomen" is the OU and sequence UIDs given at load, 7 with
        // 42 for the element and 7 with 41 for the name.
        assertEquals("7 42 7 41 Novum nomen", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
            + " " + rs.getString(4) + " " + rs.getString(5));
    }

    @Test
    public void matchedRecordWithoutElcodeIsCommitted() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (115, 'commit no elcode')");
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name) VALUES (1150, 'Aus cus')");
        // Target 1151 starts with elcode PDAST00001 and rank G1.
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id, elcode_bcd, g_rank,"
            + " rec_last_mod_date) VALUES (1151, 1150, 'PDAST00001', 'G1', DATE '2001-01-01')");
        // exported without the optional ELCODE_BCD field, which the on-commit transform names
        long id = new LoadedRecords(115).insert("Logical", "ELEMENT_GLOBAL", -1,
            new String[] {"ELEMENT_GLOBAL_ID=8", "G_RANK=G4"});
        Record r = dbsc.getProjectProvider().getProject(115).getUncachedRecord(id);
        r.setMatch(1151, "MATCHED", "COMMITREADY", null);
        r.saveMatch();

        new Committer(new CommitProgress((JFrame) null)).commit(id);

        ResultSet rs = dbsc.getConnection().createStatement().executeQuery(
            "SELECT elcode_bcd, g_rank FROM element_global WHERE element_global_id = 1151");
        rs.next();
        // The elcode stays PDAST00001 while the rank becomes G4, so the missing field does not
        // blank the column.
        assertEquals("PDAST00001 G4", rs.getString(1) + " " + rs.getString(2));
    }
}
