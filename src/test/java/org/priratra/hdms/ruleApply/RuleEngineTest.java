/*
 * Applies import rules to holding-area records and checks the outcome in the database and in the
 * rule editor. load creates a project and, optionally, a task. It inserts ELEMENT_GLOBAL records
 * through ImportDetailLoader and marks them as matched NEW. saveCriteria stores G1_CRITERIA as XML
 * through ImportCriteria. The tests run CriteriaEvaluationEngine.check and RuleEngine.process over
 * such records. They also check that the editor panels and a save round trip keep a rule's
 * response. Each database test uses its own project id (7401 to 7403), so the rows of different
 * tests stay apart in the shared database.
 */
package org.priratra.hdms.ruleApply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JFrame;

import org.jdom.Element;
import org.junit.Test;
import org.priratra.hdms.load.ImportDetailLoader;
import org.priratra.hdms.load.ImportEngine;
import org.priratra.hdms.load.TaskLoader;
import org.priratra.hdms.ruleApply.criteria.CriteriaEvaluationEngine;
import org.priratra.hdms.ruleConfig.ImportCriteria;
import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.StandInTestDb;
import org.priratra.util.JdomUtils;

/**
 * Import rules on holding-area records loaded through ImportDetailLoader: a criteria file as the
 * editor saves it, and a rule set applied by RuleEngine.
 */
public class RuleEngineTest {

    /** Accepts G1 records; written with && and <, which the saved XML escapes. */
    private static final String G1_CRITERIA = "#set $ApplyRule = false\n"
        + "#if ($HARec.getStringValue(\"G_RANK\") == \"G1\" && $HARec.IncomingID < 100) {\n"
        + "#set $ApplyRule = true\n}\n";

    /**
     * Inserts one record per rank, with ELEMENT_GLOBAL_ID 11, 12 and so on, and returns the detail
     * ids in rank order. A null task gives task id 0. projId must not already exist, because the
     * project row is inserted here.
     */
    private static long[] load(final int projId, Element task, String[] ranks) throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (" + projId + ", 'rules')");
        final long taskId = (task == null) ? 0 : new TaskLoader().insertTask(task, projId);
        // An anonymous ImportEngine subclass sets the project, task and record type in an instance
        // initializer before the loader is built around it.
        ImportDetailLoader loader = new ImportDetailLoader(new ImportEngine((JFrame) null) {{
            _projID = projId;
            _taskID = taskId;
            _recType = "Logical";
        }});
        long[] ids = new long[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            Element e = new Element("ELEMENT_GLOBAL");
            e.addContent(new Element("ELEMENT_GLOBAL_ID").setText("" + (11 + i)));
            e.addContent(new Element("G_RANK").setText(ranks[i]));
            // -1 is passed where the child test passes the parent's detail id, so these records
            // are inserted with no parent.
            ids[i] = loader.insertRecord("ELEMENT_GLOBAL", -1, e);
        }
        // Flushes before the UPDATE below so that every record inserted above is in import_detail
        // when the project's rows are marked.
        loader.flushBatch();
        // Marks every record of the project as a NEW match with a match date, as the rule engine
        // is then expected to treat them.
        StandInTestDb.exec("UPDATE import_detail SET match_status = 'NEW', match_date = SYSDATE WHERE import_project_id = " + projId);
        dbsc.getConnection().commit();
        return ids;
    }

    private static void saveCriteria(File f) throws Exception {
        ImportCriteria crit = new ImportCriteria();
        crit.setCriteria(G1_CRITERIA);
        f.getParentFile().mkdirs();
        JdomUtils.saveDocument(f, crit.toXml());
    }

    @Test
    public void savedCriteriaIsCheckedAsItsText() throws Exception {
        long[] ids = load(7401, null, new String[] {"G1", "G5"});
        File f = new File("target/rulecriteria-test/g1.rcr");
        saveCriteria(f);
        CriteriaEvaluationEngine engine = CriteriaEvaluationEngine.getInstance();
        // The first record has rank G1 and passes the criteria. The second, rank G5, fails the
        // rank test, so check returns false.
        assertTrue(engine.check(f.getPath(), 7401, ids[0], CriteriaEvaluationEngine.RECORD_LEVEL_RULE,
                                CriteriaEvaluationEngine.INSERT_RULE_TYPE, "ELEMENT_GLOBAL", null));
        assertFalse(engine.check(f.getPath(), 7401, ids[1], CriteriaEvaluationEngine.RECORD_LEVEL_RULE,
                                 CriteriaEvaluationEngine.INSERT_RULE_TYPE, "ELEMENT_GLOBAL", null));
    }

    @Test
    public void ruleSetGivesTheStatusesItsRulesSay() throws Exception {
        StandInTestDb.open();
        Element task = JdomUtils.openDocument(new java.io.StringReader(
            "<Task name='ELEMENT_GLOBAL'><Entity name='ELEMENT_GLOBAL' primaryKey='ELEMENT_GLOBAL_ID'><Fields>"
            + "<Field name='ELEMENT_GLOBAL_ID'/><Field name='G_RANK'/></Fields></Entity></Task>")).getRootElement();
        // ranks: new G1 (accepted by the criteria), new G5 (catch-all reject), matched, not matched yet
        long[] ids = load(7402, task, new String[] {"G1", "G5", "G2", "G1"});
        // Adds a live ELEMENT_GLOBAL row with rank G3, last modified a day ago, and the scientific
        // name it refers to. The third record is then matched to it, which makes it an update.
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id) VALUES (7402)");
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, gname_id, g_rank, rec_last_mod_date) VALUES (7402, 7402, 'G3', SYSDATE - 1)");
        StandInTestDb.exec("UPDATE import_detail SET match_status = 'MATCHED', matched_id = 7402 WHERE import_detail_id = " + ids[2]);
        // PENDING is not a final match, so processing the fourth record must throw
        // NotReadyException.
        StandInTestDb.exec("UPDATE import_detail SET match_status = 'PENDING' WHERE import_detail_id = " + ids[3]);
        StandInTestDb.open().getConnection().commit();

        // Goes in the application root's rulecriteria directory because the rule set names the
        // criteria only by file name. It is deleted in the finally block.
        File crit = new File(PathUtils.getApplicationRoot() + "rulecriteria/RuleEngineTest.rcr");
        File rules = new File("target/RuleEngineTest.ELEMENT_GLOBAL_RST");
        FileWriter w = new FileWriter(rules);
        // Insert rules: accept by the G1 criteria, then a catch-all reject. Updates are accepted
        // by a catch-all. A G_RANK field update is rejected with confirm set to Y.
        w.write("<Entity name='ELEMENT_GLOBAL'><LogicalRecordImportRules>"
            + "<RecordInsertRules><ImportRule name='Accept G1' actionIsAccept='Y' confirm='N' ruleOrder='1'>"
            + "<Criteria filename='" + crit.getName() + "'/></ImportRule>"
            + "<ImportRule name='Catchall Rule' actionIsAccept='N' confirm='N' ruleOrder='2'/></RecordInsertRules>"
            + "<RecordUpdateRules><ImportRule name='Catchall Rule' actionIsAccept='Y' confirm='N' ruleOrder='1'/></RecordUpdateRules>"
            + "<RecordDeleteRules/></LogicalRecordImportRules><Fields>"
            + "<Field name='ELEMENT_GLOBAL_ID'><FieldInsertRules/><FieldUpdateRules/></Field>"
            + "<Field name='G_RANK'><FieldInsertRules/><FieldUpdateRules>"
            + "<ImportRule name='Catchall Rule' actionIsAccept='N' confirm='Y' ruleOrder='1'/></FieldUpdateRules></Field>"
            + "</Fields></Entity>");
        w.close();
        RuleEngine engine = null;
        try {
            saveCriteria(crit);
            engine = new RuleEngine(rules.getPath(), ids[0], new RuleApplyProgress((JFrame) null));
            // Processes the three records whose match is final: new G1, new G5 and matched.
            for (int i = 0; i < 3; i++)
                engine.process(ids[i]);
            try {
                engine.process(ids[3]);
                fail("a record whose match is not final is applied");
            } catch (NotReadyException e) {
                // skipped, as RuleApplyProgress counts it
            }
        } finally {
            // cleanUp runs even if a step fails, and the criteria file is always removed.
            if (engine != null)
                engine.cleanUp();
            crit.delete();
        }

        Statement st = StandInTestDb.open().getConnection().createStatement();
        // New G1 is accepted with both columns accepted. New G5 is rejected with both columns not
        // accepted. The matched record is flagged, because its G_RANK update needs confirming, so
        // G_RANK is N while the id is Y. The pending record got no rules.
        String[] expected = {"COMMITREADY Y Y", "REJECT N N", "FLAG Y N", "PENDING - -"};
        for (int i = 0; i < ids.length; i++) {
            ResultSet rs = st.executeQuery("SELECT d.import_status, d.rules_applied_date,"
                + " (SELECT accept_ind FROM import_detail_col c WHERE c.import_detail_id = d.import_detail_id AND column_name = 'ELEMENT_GLOBAL_ID'),"
                + " (SELECT accept_ind FROM import_detail_col c WHERE c.import_detail_id = d.import_detail_id AND column_name = 'G_RANK')"
                + " FROM import_detail d WHERE import_detail_id = " + ids[i]);
            rs.next();
            // Builds status plus the two column accept flags. A null rules_applied_date becomes "
            // - -" instead. Example: "FLAG Y N".
            String got = rs.getString(1) + (rs.getDate(2) == null ? " - -" : " " + rs.getString(3) + " " + rs.getString(4));
            assertEquals("record " + i, expected[i], got);
        }
    }

    @Test
    public void childrenAfterACommittedChildStillGetTheirRules() throws Exception {
        DbSchemaCache dbsc = StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (7403, 'child rules')");
        Element task = JdomUtils.openDocument(new java.io.StringReader(
            "<Task name='ELEMENT_GLOBAL'><Entity name='ELEMENT_GLOBAL' primaryKey='ELEMENT_GLOBAL_ID'><Fields>"
            + "<Field name='ELEMENT_GLOBAL_ID'/></Fields><ChildEntities>"
            + "<Entity name='ELEMENT_NATIONAL' primaryKey='ELEMENT_NATIONAL_ID'><Fields>"
            + "<Field name='ELEMENT_NATIONAL_ID'/></Fields></Entity></ChildEntities></Entity></Task>")).getRootElement();
        final long taskId = new TaskLoader().insertTask(task, 7403);
        ImportDetailLoader loader = new ImportDetailLoader(new ImportEngine((JFrame) null) {{
            _projID = 7403;
            _taskID = taskId;
            _recType = "Logical";
        }});
        // The parent has ELEMENT_GLOBAL_ID 31. Its two ELEMENT_NATIONAL children, 32 and 33, are
        // inserted with the parent's detail id.
        long parent = loader.insertRecord("ELEMENT_GLOBAL", -1,
            new Element("ELEMENT_GLOBAL").addContent(new Element("ELEMENT_GLOBAL_ID").setText("31")));
        long[] kids = new long[2];
        for (int i = 0; i < kids.length; i++)
            kids[i] = loader.insertRecord("ELEMENT_NATIONAL", parent,
                new Element("ELEMENT_NATIONAL").addContent(new Element("ELEMENT_NATIONAL_ID").setText("" + (32 + i))));
        loader.flushBatch();
        // Resets every record of the project to a NEW match and PENDING import status before the
        // first child alone is set to COMMITTED.
        StandInTestDb.exec("UPDATE import_detail SET match_status = 'NEW', match_date = SYSDATE, import_status = 'PENDING'"
            + " WHERE import_project_id = 7403");
        // the first child was committed by an earlier run
        StandInTestDb.exec("UPDATE import_detail SET import_status = 'COMMITTED' WHERE import_detail_id = " + kids[0]);
        dbsc.getConnection().commit();

        File rules = new File("target/RuleEngineTest.children_RST");
        FileWriter w = new FileWriter(rules);
        // Accepts every insert of the parent and every child-group insert of ELEMENT_NATIONAL.
        w.write("<Entity name='ELEMENT_GLOBAL'><LogicalRecordImportRules>"
            + "<RecordInsertRules><ImportRule name='Catchall Rule' actionIsAccept='Y' confirm='N' ruleOrder='1'/></RecordInsertRules>"
            + "<RecordUpdateRules/><RecordDeleteRules/></LogicalRecordImportRules><Fields>"
            + "<Field name='ELEMENT_GLOBAL_ID'><FieldInsertRules/><FieldUpdateRules/></Field></Fields>"
            + "<ChildEntities><Entity name='ELEMENT_NATIONAL'><ChildGroupImportRules><ChildGroupInsertRules>"
            + "<ImportRule name='Catchall Rule' actionIsAccept='Y' confirm='N' ruleOrder='1'/></ChildGroupInsertRules>"
            + "<ChildGroupUpdateRules/></ChildGroupImportRules><Fields>"
            + "<Field name='ELEMENT_NATIONAL_ID'><FieldInsertRules/><FieldUpdateRules/></Field></Fields></Entity>"
            + "</ChildEntities></Entity>");
        w.close();
        RuleEngine engine = new RuleEngine(rules.getPath(), parent, new RuleApplyProgress((JFrame) null));
        try {
            engine.process(parent);
        } finally {
            engine.cleanUp();
        }

        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(
            "SELECT import_status, rules_applied_date FROM import_detail WHERE import_detail_id = " + kids[1]);
        rs.next();
        // The second child must still get its rules, coming out COMMITREADY with an applied date,
        // even though the child before it was already committed.
        assertEquals("COMMITREADY", rs.getString(1));
        assertTrue(rs.getDate(2) != null);
    }

    /** the combo box that follows the "Response:" label */
    private static javax.swing.JComboBox responseBox(java.awt.Container c) {
        // Searches depth first and returns the component right after the "Response:" label in the
        // same container. That component is cast to JComboBox, so it must be one and must exist.
        // Returns null when no such label is found.
        java.awt.Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof javax.swing.JLabel && "Response:".equals(((javax.swing.JLabel) cs[i]).getText())) {
                return (javax.swing.JComboBox) cs[i + 1];
            }
            if (cs[i] instanceof java.awt.Container) {
                javax.swing.JComboBox box = responseBox((java.awt.Container) cs[i]);
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    private static Element rule(String xml) throws Exception {
        // Parses an XML string and returns its root element, for building rules from literal text.
        return JdomUtils.openDocument(new java.io.StringReader(xml)).getRootElement();
    }

    @Test
    public void ruleEditorPanelsShowAndSetARulesResponse() throws Exception {
        org.priratra.hdms.ruleConfig.FieldUpdateRule fieldRule = new org.priratra.hdms.ruleConfig.FieldUpdateRule(
            rule("<ImportRule name='A' response='Update Source UID' actionIsAccept='Y' confirm='N'/>"));
        javax.swing.JComboBox box = responseBox(new org.priratra.hdms.ruleConfig.FieldUpdateRulePanel(fieldRule));
        // The box opens on the rule's saved response.
        assertEquals("Update Source UID", box.getSelectedItem());
        box.setSelectedIndex(1);
        // Choosing an item writes it straight into the rule: index 1 gives "Delete Source Record"
        // and index 0 gives an empty response.
        assertEquals("Delete Source Record", fieldRule.getResponse());
        box.setSelectedIndex(0);
        assertEquals("", fieldRule.getResponse());

        org.priratra.hdms.ruleConfig.ImportRule insertRule = new org.priratra.hdms.ruleConfig.ImportRule(
            rule("<ImportRule name='B' response='Keep rank' actionIsAccept='Y' confirm='N'/>"));
        box = responseBox(new org.priratra.hdms.ruleConfig.RecordInsertRulePanel(insertRule));
        assertEquals("Keep rank", box.getSelectedItem());
        // The insert-rule box takes a text that was not among the rule's values, and the rule's
        // response follows it.
        box.setSelectedItem("Ask first");
        assertEquals("Ask first", insertRule.getResponse());
    }

    @Test
    public void ruleEditorKeepsARulesResponseWhenItSavesTheRuleSetAgain() throws Exception {
        Element saved = JdomUtils.openDocument(new java.io.StringReader(
            "<ImportRule name='Ask' label='Rank' response='Keep rank' actionIsAccept='Y' confirm='Y'/>")).getRootElement();
        // Saves through the editor's ImportRule, from ruleConfig, and reads the result back as
        // this package's ImportRule. ruleOrder is added first because the saved text had none.
        Element resaved = new org.priratra.hdms.ruleConfig.ImportRule(saved).toXML();
        resaved.setAttribute("ruleOrder", "1");
        assertEquals("Keep rank", new ImportRule(resaved).getResponse());
    }
}
