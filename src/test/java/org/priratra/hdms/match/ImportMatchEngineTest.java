/*
 * Checks that MatchRuleCache names the expected matcher class for each table type, then loads
 * holding-area records with LoadedRecords and runs ImportMatchEngine on chosen keys. Each match
 * test first writes target rows that the incoming records should or should not meet. It then reads
 * match_status, matched_id and import_status back from import_detail. The helpers one, match and
 * status are shared by all the tests, and match is public static so other tests can reuse it.
 */
package org.priratra.hdms.match;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.Test;
import org.priratra.hdms.load.LoadedRecords;
import org.priratra.hdms.reconcile.MatchRuleCache;
import org.priratra.hdms.reconcile.TableType;
import org.priratra.hdms.util.db.StandInTestDb;

public class ImportMatchEngineTest {

    private static String one(String sql) throws Exception {
        // Only the first column of the first row is read; an empty result gives null, which makes
        // the string comparisons in the tests fail.
        ResultSet rs = StandInTestDb.open().getConnection().createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /** Matches the records with the matcher given for a table (or "Supporting"), as the browser's Match does. */
    public static void match(String table, ImportMatcher matcher, long[] keys) throws Exception {
        ImportMatchEngine engine = new ImportMatchEngine(StandInTestDb.open());
        engine.setMatchKeys(keys);
        // The map has a single entry, so only records whose table (or the "Supporting" key) is the
        // one given find a matcher.
        HashMap matchers = new HashMap();
        matchers.put(table, matcher);
        engine.setMatcherMap(matchers);
        engine.run();
    }

    private static String status(long id) throws Exception {
        // The status and the matched id are joined with a space, so a new record reads "NEW -1"
        // and a matched one reads, for example, "MATCHED 11012".
        return one("SELECT match_status || ' ' || matched_id FROM import_detail WHERE import_detail_id = " + id);
    }

    @Test
    public void theConfigurationNamesEachTablesMatcher() throws Exception {
        MatchRuleCache cache = MatchRuleCache.getInstance();
        assertEquals(ElementGlobalMatcher.class.getName(),
            cache.getDefaultMatchRule(TableType.ENTITY, "ELEMENT_GLOBAL").getClassName());
        assertEquals(SiteMatcher.class.getName(),
            cache.getDefaultMatchRule(TableType.ENTITY, "CONSERVATION_SITE").getClassName());
        assertEquals(DefaultMatcher.class.getName(),
            cache.getDefaultMatchRule(TableType.DELETED, "REFERENCE").getClassName());
        assertEquals(DomainMatcher.class.getName(),
            cache.getDefaultMatchRule(TableType.DOMAIN, "D_STATE").getClassName());
        // Only the first supporting rule is checked, and it must be the default matcher.
        assertEquals(DefaultMatcher.class.getName(), cache.getSupportingMatchRules()[0].getClassName());
    }

    @Test
    public void loadedRecordsAreMatchedOrNew() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd) VALUES (11010, 'M11')");
        StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd) VALUES (11015, 'M12')");
        // The target holds one name, one element global with code T1101A, and two nationals under
        // it, 11013 in nation M11 and 11014 in nation M12.
        StandInTestDb.exec("INSERT INTO scientific_name (scientific_name_id, scientific_name_ou_uid,"
            + " scientific_name_seq_uid, scientific_name) VALUES (11011, 1101, 1, 'Abies testa')");
        StandInTestDb.exec("INSERT INTO element_global (element_global_id, element_global_ou_uid, element_global_seq_uid,"
            + " gname_id, concept_name_id, elcode_bcd, inactive_ind) VALUES (11012, 1101, 10, 11011, 11011, 'T1101A', 'N')");
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id)"
            + " VALUES (11013, 11012, 11010)");
        StandInTestDb.exec("INSERT INTO element_national (element_national_id, element_global_id, nation_id)"
            + " VALUES (11014, 11012, 11015)");
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (1101, 'match')");

        LoadedRecords load = new LoadedRecords(1101);
        // The supporting name and nation rows are loaded but not passed to match below; the
        // element references carry their own text, such as "Abies testa".
        load.insert("Supporting", "SCIENTIFIC_NAME", -1, new String[] {"SCIENTIFIC_NAME_ID=1",
            "SCIENTIFIC_NAME_OU_UID=1101", "SCIENTIFIC_NAME_SEQ_UID=1", "SCIENTIFIC_NAME=Abies testa"});
        load.insert("Supporting", "SCIENTIFIC_NAME", -1, new String[] {"SCIENTIFIC_NAME_ID=3",
            "SCIENTIFIC_NAME_OU_UID=1101", "SCIENTIFIC_NAME_SEQ_UID=3", "SCIENTIFIC_NAME=Novus testus"});
        load.insert("Supporting", "NATION", -1, new String[] {"NATION_ID=2", "ISO_NATION_CD=M11"});
        // one element that is in the target (same names and code) with a national child, one that is not
        long known = load.insert("Logical", "ELEMENT_GLOBAL", -1, new String[] {"ELEMENT_GLOBAL_ID=10",
            "ELEMENT_GLOBAL_OU_UID=1101", "ELEMENT_GLOBAL_SEQ_UID=10", "GNAME_ID=1:Abies testa", "CONCEPT_NAME_ID=1:Abies testa", "CONCEPT_REFERENCE_ID=", "ELCODE_BCD=T1101A"});
        // "10:" has a colon at index 2, so LoadedRecords sets srcId 10 and empty text, which links
        // the child to incoming element 10 alone.
        long child = load.insert("Logical", "ELEMENT_NATIONAL", known, new String[] {"ELEMENT_NATIONAL_ID=20",
            "ELEMENT_GLOBAL_ID=10:", "NATION_ID=2:M11"});
        // Neither the name "Novus testus" nor the code T1101N exists in the target, so this
        // element should come out NEW.
        long unknown = load.insert("Logical", "ELEMENT_GLOBAL", -1, new String[] {"ELEMENT_GLOBAL_ID=11",
            "ELEMENT_GLOBAL_OU_UID=1101", "ELEMENT_GLOBAL_SEQ_UID=11", "GNAME_ID=3:Novus testus", "CONCEPT_NAME_ID=3:Novus testus", "CONCEPT_REFERENCE_ID=", "ELCODE_BCD=T1101N"});

        // Only the two parent keys are passed, yet the child is expected to be MATCHED too, so
        // matching a parent reaches its nationals.
        match("ELEMENT_GLOBAL", new ElementGlobalMatcher(), new long[] {known, unknown});

        assertEquals("MATCHED 11012", status(known));
        // The child meets national 11013 because its nation reference M11 is the nation of that
        // target national.
        assertEquals("MATCHED 11013", status(child));
        assertEquals("NEW -1", status(unknown));
        // Target national 11014, in nation M12, has no incoming counterpart and is recorded as
        // unmatched under the parent's import_detail_id.
        assertEquals("11014", one("SELECT pk_id FROM import_unmatched_target WHERE parent_import_detail_id = " + known));
    }

    @Test
    public void aDomainValueMatchesOnItsCode() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO d_state (d_state_id, state_cd, display_value) VALUES (11020, 'M1ON', 'Ontario')");
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (1102, 'domain')");
        long domain = new LoadedRecords(1102).insert("Domain", "D_STATE", -1,
            new String[] {"D_STATE_ID=7", "STATE_CD=M1ON", "DISPLAY_VALUE=Ontario"});

        // The domain value matches on STATE_CD M1ON, not on its incoming id 7, which differs from
        // the target id 11020.
        match("D_STATE", new DomainMatcher(), new long[] {domain});

        assertEquals("MATCHED 11020", status(domain));
        // A matched domain value is expected to be ready to commit at once.
        assertEquals("COMMITREADY", one("SELECT import_status FROM import_detail WHERE import_detail_id = " + domain));
    }

    @Test
    public void aSubnationMatchesOnItsCodeUnderItsMatchedNation() throws Exception {
        StandInTestDb.open();
        StandInTestDb.exec("INSERT INTO nation (nation_id, iso_nation_cd) VALUES (11030, 'M3US')");
        StandInTestDb.exec("INSERT INTO subnation (subnation_id, nation_id, subnation_code) VALUES (11031, 11030, 'NY')");
        StandInTestDb.exec("INSERT INTO import_project (import_project_id, project_name) VALUES (1103, 'subnation')");
        LoadedRecords load = new LoadedRecords(1103);
        long nation = load.insert("Supporting", "NATION", -1, new String[] {"NATION_ID=2", "ISO_NATION_CD=M3US"});
        long known = load.insert("Supporting", "SUBNATION", -1,
            new String[] {"SUBNATION_ID=5", "SUBNATION_CODE=NY", "NATION_ID=2:M3US"});
        long unknown = load.insert("Supporting", "SUBNATION", -1,
            new String[] {"SUBNATION_ID=6", "SUBNATION_CODE=ZZ", "NATION_ID=2:M3US"});

        // The nation's key comes ahead of the subnations' keys, and all three run under the
        // "Supporting" entry.
        match("Supporting", new DefaultMatcher(), new long[] {nation, known, unknown});

        assertEquals("MATCHED 11031", status(known));
        // ZZ has no target row under nation 11030, so it is NEW and, like the matched domain
        // value, already COMMITREADY.
        assertEquals("NEW -1", status(unknown));
        assertEquals("COMMITREADY", one("SELECT import_status FROM import_detail WHERE import_detail_id = " + unknown));
    }
}
