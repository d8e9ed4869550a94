/*
 * Renders WebMacro templates through WMApp with variables built by vars from key, value pairs, and
 * checks the exact output. The tests cover directives, tools, logging, the order in which
 * properties are looked up, and comparing numbers of different types. The criteria tests get
 * CriteriaEvaluationEngine through engine(), which opens the StandInTestDb database first. They
 * check the types of #param values, the line and column reported for a syntax error, and check()
 * reading $ApplyRule against a holding-area record inserted for the test.
 */
package org.priratra.util.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.priratra.hdms.ruleApply.criteria.CriteriaEvaluationEngine;
import org.priratra.hdms.util.db.StandInTestDb;
import org.webmacro.Template;
import org.webmacro.engine.StaticClassWrapper;

/**
 * Templates rendered through WMApp and rule criteria run through CriteriaEvaluationEngine, on the
 * WebMacro stand-in and WebMacro.properties.
 */
public class WMAppTest {

    /** A template object with a getter, a public field and get(String), like the holding-area records. */
    public static class Rec {
        /**
         * Each of the three members answers a different form of property lookup;
         * propertiesAreMapKeysThenGettersThenFieldsThenGet expects one value from each.
         */
        public String FIELD = "field";
        public long getID() { return 7L; }
        public Object get(String name) { return "get(" + name + ")"; }
    }

    /**
     * Entries at even indexes are keys and the following entries are their values. An odd-length
     * array throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map vars(Object[] pairs) {
        Map m = new HashMap();
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    @Test
    public void rendersVariablesDirectivesToolsAndLogs() throws Exception {
        // Collects the message of each record logged under org.priratra.hdms, which is where the
        // template's #log directive is expected to land.
        final List logged = new ArrayList();
        Logger appLog = Logger.getLogger("org.priratra.hdms");
        Handler h = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        appLog.addHandler(h);
        String out;
        try {
            out = WMApp.evalStringTemplate(
                "Hi $there\n$flush()\n"
                + "#set $n = $Number.intValue($big)\n"
                + "<n>$n</n>\n"
                + "#if ($n > 10) {\nbig\n} #elseif ($n == 5) {\nfive\n} #else {\nsmall\n}\n"
                + "#foreach $e in $list indexing $i {\n  $i. $e\n}\n"
                + "#foreach $v in $array indexing $j {[$j:$v]}\n"
                + "#log as info { logged for $there }\n"
                + "## a comment\n"
                + "Bye $Text.HTMLEscape('<b>')",
                vars(new Object[] {"there", "Joe", "big", new BigDecimal("5"),
                    "list", Arrays.asList(new String[] {"a", "b"}), "array", new String[] {"x", "y"}}));
        } finally {
            // Removed in finally so that later tests do not append to this list.
            appLog.removeHandler(h);
        }
        // Trace of the expected output. $flush() renders as nothing and leaves its line break. The
        // #set and comment lines leave nothing. $Number.intValue turns BigDecimal 5 into 5, which
        // picks the five branch. foreach indexing counts from 1. #log writes nothing into the
        // output.
        assertEquals("Hi Joe\n\n<n>5</n>\nfive\n  1. a\n  2. b\n[1:x][2:y]\nBye &lt;b&gt;", out);
        // The braces' inner spaces are kept, hence the leading and trailing spaces in the message.
        assertTrue(logged.contains(" logged for Joe "));
    }

    @Test
    public void undefinedValuesAreWrittenThroughTheHandler() throws Exception {
        WMApp app = WMApp.getInstance("US-ASCII");
        app.setEvaluationExceptionHandler(new BCDEvaluationExceptionHandler());
        // $nothing is undefined and there is no context; the handler writes a warning line marked
        // <<<IGNORE>>> in its place.
        String out = app.evaluateStringTemplate("<<<FIELD>>>A\n$nothing\n", null);
        // Passing out as the message shows the whole rendering if the assertion fails.
        assertTrue(out, out.startsWith("<<<FIELD>>>A\n<<<IGNORE>>> WARNING: $nothing "));
    }

    @Test
    public void propertiesAreMapKeysThenGettersThenFieldsThenGet() throws Exception {
        Map map = vars(new Object[] {"ID", "key"});
        // Each value comes from a different lookup. ID is a key of the map. rec.ID comes from
        // getID and gives 7. FIELD is the public field. OTHER exists nowhere else, so it falls
        // back to get("OTHER"). RecType.LOGICAL is a static constant reached through
        // StaticClassWrapper.
        assertEquals("key 7 field get(OTHER) Logical", WMApp.evalStringTemplate(
            "$map.ID $rec.ID $rec.FIELD $rec.OTHER $RecType.LOGICAL",
            vars(new Object[] {"map", map, "rec", new Rec(),
                "RecType", new StaticClassWrapper(org.priratra.hdms.constants.RecordType.class)})));
    }

    @Test
    public void numbersCompareByValueAcrossTypes() throws Exception {
        // BigDecimal("5.00").equals would reject 5 because of the scale, so "yes" here means every
        // comparison is made on the numeric value.
        assertEquals("yes", WMApp.evalStringTemplate(
            "#if ($i == $l && $l == $d && $d == 5L && $i < 6 && $d >= 5 && !($l != 5)) {yes} #else {no}",
            vars(new Object[] {"i", new Integer(5), "l", new Long(5), "d", new BigDecimal("5.00")})));
    }

    @Test
    public void criteriaParamsHaveTheTypesTestCritReads() throws Exception {
        // validate returns the parsed Template without running it. Its #param values keep their
        // literal types: 68 and 4 are Integer, 123L is Long, and the quoted text is a String.
        Template t = engine().validate("#param $ProjectID = 68\n#param $TestIDs = [123L, 4]\n"
            + "#param $RuleType = \"INSERT_RULE_TYPE\"\n#set $ApplyRule = true\n");
        assertEquals(new Integer(68), t.getParam("ProjectID"));
        assertEquals(Arrays.asList(new Object[] {new Long(123), new Integer(4)}),
                     Arrays.asList((Object[]) t.getParam("TestIDs")));
        assertEquals("INSERT_RULE_TYPE", t.getParam("RuleType"));
    }

    @Test
    public void criteriaSyntaxErrorsGiveLineAndColumn() throws Exception {
        try {
            engine().validate("#set $ApplyRule = false\n#if ($HARec.ID == ) {\n}\n");
            // Reached only if validate accepts the broken criteria.
            fail();
        } catch (CriteriaEvaluationEngine.CriteriaValidationException e) {
            assertEquals(2, e.getRow());
            assertEquals(19, e.getColumn());
        }
    }

    @Test
    public void criteriaCheckReadsApplyRuleForAHoldingAreaRecord() throws Exception {
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (7301, 'wm')");
        // match_status NEW is the value the first criteria below expects; incoming_id is required
        // by the insert but is not read by the criteria.
        StandInTestDb.exec("INSERT INTO import_detail (import_detail_id, import_project_id, incoming_id,"
            + " match_status, table_name) VALUES (73011, 7301, 1, 'NEW', 'ELEMENT_GLOBAL')");
        CriteriaEvaluationEngine cee = engine();
        // $ApplyRule is set to true only if the query returns project 7301's row named wm and the
        // record's ID and MatchStatus both match. The %s marker is filled in for each check.
        String crit = "#set $ApplyRule = false\n"
            + "#foreach $p in $ResultSet.get('SELECT project_name FROM import_project WHERE import_project_id = $ProjectID') {\n"
            + "#if ($p.PROJECT_NAME == 'wm' && $HARec.ID == 73011 && $HARec.MatchStatus == '%s') {\n"
            + "#set $ApplyRule = true\n}\n}\n";
        // With NEW the record matches, so check returns true; the same project and detail keys are
        // used for both checks.
        assertTrue(cee.check(cee.validate(crit.replaceAll("%s", "NEW")), 7301, 73011L,
            CriteriaEvaluationEngine.RECORD_LEVEL_RULE, CriteriaEvaluationEngine.INSERT_RULE_TYPE, "ELEMENT_GLOBAL", null));
        // MATCHED differs from the stored NEW, so $ApplyRule keeps its initial false.
        assertFalse(cee.check(cee.validate(crit.replaceAll("%s", "MATCHED")), 7301, 73011L,
            CriteriaEvaluationEngine.RECORD_LEVEL_RULE, CriteriaEvaluationEngine.INSERT_RULE_TYPE, "ELEMENT_GLOBAL", null));
    }

    /**
     * Opens the database before getInstance, so the default connector and schema cache are set
     * whichever test in the class runs first.
     */
    private static CriteriaEvaluationEngine engine() throws Exception {
        StandInTestDb.open();
        return CriteriaEvaluationEngine.getInstance();
    }
}
