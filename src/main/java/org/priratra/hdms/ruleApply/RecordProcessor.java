/*
 * Builds the rule tree for one table from a table element that describes the incoming structure
 * and a parallel rules element. init creates the table's RecordRule and stops when a field is
 * missing from the rules unless the engine ignores it. It then creates a ChildProcessor for each
 * table under ChildEntities, finding its rules by table name. HaRecord reads the record rule and
 * iterates the child processor map while applying rules.
 */
package org.priratra.hdms.ruleApply;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class RecordProcessor {

    private final static String CHILD_ENTITY = "ChildEntities";

    private final static boolean DEBUG = false;

    protected String _tableName;

    // recordRule might be null if no rule defined for this table
    protected RecordRule _recordRule;
    /**
     * Maps a child table name to its ChildProcessor; HaRecord.processChildren iterates its values.
     */
    protected HashMap _childProcessorMap = new HashMap(21);

    private Connection _con;
    private RuleEngine _ruleEngine;


    /**
     * Leaves the table name and record rule null; HaRecord treats a processor with a null
     * _recordRule as a table whose rule is missing.
     */
    public RecordProcessor() {
    }


    public RecordProcessor(Element tableE, Element rulesE,
                           RuleEngine ruleEngine) throws Exception {
        init(tableE, rulesE, ruleEngine);
    }


    private void init(Element tableE, Element rulesE,
                      RuleEngine ruleEngine) throws Exception {
        this._ruleEngine = ruleEngine;

        this._tableName = tableE.getAttributeValue("name");
        this._recordRule = createRecordRule(tableE, rulesE);

        if (this._recordRule.hasMissingField()) {
            if (!this._ruleEngine.isIgnoreMissingField(
                    _recordRule.getMissingField(), this._tableName)) {
                throw new RuntimeException("Incoming field not found in Rule conf file");
            }
        }

        Element childEntity = tableE.getChild(CHILD_ENTITY);

        if (childEntity != null) {
            // Child tables are matched against the rules element's own ChildEntities, keeping the
            // two trees aligned one level down.
            rulesE = rulesE.getChild(CHILD_ENTITY);
            createChildRules(childEntity, rulesE);
        }
    }


    /**
     * Factory for the record rule, separate from init so another kind of RecordRule can be
     * returned.
     */
    protected RecordRule createRecordRule(Element tableE,
                                          Element rulesE) throws Exception {
        return new logicalRecordRule(tableE, rulesE);
    }


    private void createChildRules(Element childEntity,
                                  Element rulesE) throws Exception {
        HashMap ruleMap = this.getRuleMap(rulesE);

        for (Iterator iter = childEntity.getChildren().iterator();
             iter.hasNext(); /**/) {
            Element tableE = (Element) (iter.next());

            String tableName = tableE.getAttributeValue("name");
            Element rule = (Element) ruleMap.get(tableName);

            // With no rule for the table, an ignored table gets a name-only processor whose rule
            // is missing, and any other table aborts the load.
            if (rule == null) {
                if (this._ruleEngine.isIgnoreRecord(tableName)) {
                    _childProcessorMap.put(tableName,
                                           new ChildProcessor(tableName));
                    continue;
                }
                else {
                    throw new RuntimeException("Rule conf file doesn't contain table " +
                            tableName);
                }
            }
            else {
                _childProcessorMap.put(tableName,
                                       new ChildProcessor(tableE, rule,
                        this._ruleEngine));
            }

        }
    }


    /**
     * Keys each rule element by its name attribute; if two share a name, the later one wins.
     */
    private HashMap getRuleMap(Element rulesE) throws Exception {
        HashMap result = new HashMap(11);
        for (Iterator i = rulesE.getChildren().iterator(); i.hasNext(); ) {
            Element tableE = (Element) (i.next());
            result.put(tableE.getAttributeValue("name"), tableE);
        }

        return result;
    }


    public String getTableName() {
        return _tableName;
    }


    public RuleEngine getRuleEngine() {
        return _ruleEngine;
    }


    public RecordRule getRecordRule() {
        return _recordRule;
    }

}
