/*
 * Picks the first applicable rule from a rule array. A catch-all rule is returned at once;
 * otherwise the rule's criteria file is checked against the record by CriteriaEvaluationEngine.
 * The four lookups share a lazily set engine and criteria directory. They differ only in the
 * integer codes and the name and value passed to check.
 */
package org.priratra.hdms.ruleApply;

import org.priratra.hdms.export.ExportFileChooser;
import org.priratra.hdms.ruleApply.criteria.CriteriaEvaluationEngine;
import org.priratra.hdms.util.PathUtils;

public class RuleEvaluator {

    /**
     * Set only by init; getChildGroupRule and getMarkSweepRule use it without calling init, so
     * getRecordRule or getFieldRule must have run first.
     */
    private static CriteriaEvaluationEngine _engine = null;
    private static String _critDir = null;

    private static void init() throws Exception {
        if (_engine == null) {
        	_engine = CriteriaEvaluationEngine.getInstance();
        }
    }

	/**
	 * Null names yield null; otherwise the directory, computed once and cached, is prefixed to the
	 * name, so "a.crit" becomes the application root plus CRITERIA plus "a.crit".
	 */
	private static String getCritFile(String critName) throws Exception {
		if (critName == null) {
			return null;
		}
		if (_critDir == null) {
			// not ExportFileChooser.getCriteriaDir(): after a criteria is chosen that names the file
			_critDir = PathUtils.getApplicationRoot() + ExportFileChooser.CRITERIA;
		}
		return _critDir + critName;
	}

    /**
     * Rules are tried in array order; the result is null for a null array or when nothing matches,
     * which cannot happen if the array ends in a catch-all.
     */
    public static ImportRule getRecordRule(ImportRule[] rules, HaRecord record, int entityType)
            throws Exception {
        if (rules == null) return null;
        init();
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].isCatchAll()) return rules[i];
            if (_engine.check(getCritFile(rules[i].getCriteriaName()),
						record.getProjId(), record.getId(),
						1,
						entityType, record.getName(), null)) return rules[i];
        }
        return null;
    }

    /**
     * The field's value is passed to the criteria check along with the record's name.
     */
    public static FieldRule getFieldRule(FieldRule[] rules, HaRecord record, String value, int fieldType)
            throws Exception {
        if (rules == null) return null;
        init();
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].isCatchAll()) return rules[i];
            if (_engine.check(getCritFile(rules[i].getCriteriaName()),
							record.getProjId(), record.getId(), 
							2, 
							fieldType, record.getName(), value)) return rules[i];
        }
        return null;
    }

    /**
     * Passes the child table name rather than the record's name to the check, and writes to stderr
     * when no rule matches.
     */
    public static ImportRule getChildGroupRule(ImportRule[] rules, HaRecord record, String childTab, int fieldType) throws Exception {
        if (rules == null) return null;
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].isCatchAll()) return rules[i];
            if (_engine.check(getCritFile(rules[i].getCriteriaName()),
							record.getProjId(), record.getId(),
							3,
							fieldType, childTab, null)) return rules[i];
        }
        System.err.println("There is no group rule for one of the children with name of " + childTab);
        return null;
    }

    /**
     * The table name is checked with fixed codes; when nothing matches, the same stderr message as
     * for child groups is printed.
     */
    public static ImportRule getMarkSweepRule(ImportRule[] rules, HaRecord record, String tableName) throws Exception {
        if (rules == null) return null;
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].isCatchAll()) return rules[i];
            if (_engine.check(getCritFile(rules[i].getCriteriaName()),
							record.getProjId(), record.getId(),
							1,
							3, tableName, null)) return rules[i];
        }
        System.err.println("There is no group rule for one of the children with name of " + tableName);
        return null;
    }
}
