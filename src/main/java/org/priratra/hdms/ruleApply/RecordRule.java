/*
 * Builds per-field insert and update rule arrays for one entity by pairing each field of the
 * entity definition with the rule definition's entry of the same name. Fields that have no rule
 * entry are collected in a missing set instead of getting map entries. The field-rule getters
 * check that set first and throw NoFieldRuleException for those names. Rule arrays, both
 * record-level and per-field, are sorted, and their last entry is marked catch-all.
 */
package org.priratra.hdms.ruleApply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Implements RuleXmlConstants so FIELDS and the other element names can be used unqualified.
 */
public class RecordRule implements RuleXmlConstants {

    /**
     * Record-level rule arrays exposed by the getters; when built with createImportRules each is
     * sorted and ends in a catch-all rule.
     */
    protected ImportRule[] _insertRule;
    protected ImportRule[] _updateRule;
    protected ImportRule[] _deleteRule;

    // using hashmap for field rule, key-field name value-rule array
    private HashMap _fieldInsertRulesMap = new HashMap(21);
    private HashMap _fieldUpdateRulesMap = new HashMap(21);

    /**
     * Stays null until the first missing field is found, so null means every entity field has
     * rules.
     */
    private HashSet _missingFields = null;

    /**
     * The entity definition's Fields child lists the table's columns, and the rule definition's
     * Fields child supplies rules keyed by the same names.
     */
    public RecordRule(Element entityDef, Element ruleEntityDef) throws Exception {
        // get real table fields in RecordRule constructor
        createFieldsRule(entityDef.getChild(FIELDS), ruleEntityDef.getChild(FIELDS));
    }


    /**
     * Returns null for an absent element or one with no children, otherwise one ImportRule per
     * child.
     */
    protected ImportRule[] createImportRules(Element rulesDef) throws Exception {
        if (rulesDef == null) { return null; }
        List importRules = rulesDef.getChildren();
        if (importRules.size() < 1) { return null; }
        ImportRule[] rule = new ImportRule[importRules.size()];
        for (int i = 0; i < rule.length; i++) {
            rule[i] = new ImportRule((Element) importRules.get(i));
        }
        // The sort order decides which rule is tried first and which one ends up last.
        Arrays.sort(rule);
        // The last rule after sorting becomes catch-all, so a scan over the array always stops at
        // a rule; with three children, rule[2] is the catch-all.
        rule[rule.length - 1].setCatchAll();
        return rule;
    }

    private void createFieldsRule(Element entityFieldsDef, Element importRulesEntityDef) throws Exception {
        List entityFields = entityFieldsDef.getChildren();
        Iterator itr = entityFields.iterator();
        Element fieldRulesDef = null;
        String fieldName = null;
        // get field map from import tool
        HashMap fieldMap = getFieldName2Rule(importRulesEntityDef);
        while (itr.hasNext()) {
            fieldName = ((Element) itr.next()).getAttributeValue("name");
            // check import tool entity definition fields
            fieldRulesDef = (Element) fieldMap.get(fieldName);
            if (fieldRulesDef == null) {
                // flag the missing field in import tool
                if (_missingFields == null) {
                    _missingFields = new HashSet(3);
                }
                _missingFields.add(fieldName);
                // Missing fields get no map entries, which is why the getters must check
                // _missingFields before reading the maps.
                continue;
            }

            // get rules based on field name
            _fieldInsertRulesMap.put(fieldName, createFieldRules(fieldRulesDef.getChild("FieldInsertRules")));
            _fieldUpdateRulesMap.put(fieldName, createFieldRules(fieldRulesDef.getChild("FieldUpdateRules")));
        }


    }


    // get field map from import tool
    private HashMap getFieldName2Rule(Element importRulesEntityDef) {
        // A later child with the same name replaces an earlier one, and a child without a name
        // attribute is stored under the null key.
        HashMap map = new HashMap(33);
        Iterator itr = importRulesEntityDef.getChildren().iterator();
        while (itr.hasNext()) {
            Element e = (Element) itr.next();
            map.put(e.getAttributeValue("name"), e);
        }
        return map;
    }


    public boolean hasMissingField() {
        return _missingFields != null;
    }

    /**
     * Returns the set itself, or null when no field was missing.
     */
    public HashSet getMissingField() {
        return _missingFields;
    }

    /**
     * Same as createImportRules for field rules, except that it does not accept a null element.
     */
    protected FieldRule[] createFieldRules(Element rulesDef) throws Exception {
        List fieldRules = rulesDef.getChildren();
        if (fieldRules.size() < 1) { return null; }
        FieldRule[] rule = new FieldRule[fieldRules.size()];
        for (int i = 0; i < rule.length; i++) {
            rule[i] = new FieldRule((Element) fieldRules.get(i));
        }
        Arrays.sort(rule);
        rule[rule.length - 1].setCatchAll();
        return rule;
    }


    /**
     * Throws only for fields recorded as missing; a name that is unknown or whose rule list was
     * empty yields null.
     */
    public FieldRule[] getFieldInsertRules(String fieldName) throws NoFieldRuleException {
        if (_missingFields != null && _missingFields.contains(fieldName)) {
            throw new NoFieldRuleException();
        } else {
            return (FieldRule[]) _fieldInsertRulesMap.get(fieldName);
        }
    }


    public FieldRule[] getFieldUpdateRules(String fieldName) throws NoFieldRuleException {
        if (_missingFields != null && _missingFields.contains(fieldName)) {
            throw new NoFieldRuleException();
        } else {
            return (FieldRule[]) _fieldUpdateRulesMap.get(fieldName);
        }
    }


    public ImportRule[] getUpdateRules() {
        return _updateRule;
    }

    public ImportRule[] getInsertRules() {
        return _insertRule;
    }
    public ImportRule[] getDeleteRules() {
        return _deleteRule;
    }



}
