/*
 * Element and attribute names read from the rule configuration XML by the rule classes.
 */
package org.priratra.hdms.ruleApply;

public interface RuleXmlConstants {

    String ENTITY = "Entity";
    String FIELDS = "Fields";

    /**
     * Record-level rule sections.
     */
    String LOGICAL_RECORD_IMPORT_RULES = "LogicalRecordImportRules";
    String RECORD_INSERT_RULES = "RecordInsertRules";
    String RECORD_UPDATE_RULES = "RecordUpdateRules";
    String RECORD_DELETE_RULES = "RecordDeleteRules";
    String RECORD_SWEEP_RULES = "RecordMarkSweepRules";

    /**
     * Rules that apply to groups of child records.
     */
    String CHILD_ENTITIES = "ChildEntities";
    String CHILD_GROUP_IMPORT_RULES = "ChildGroupImportRules";
    String CHILD_GROUP_INSERT_RULES = "ChildGroupInsertRules";
    String CHILD_GROUP_UPDATE_RULES = "ChildGroupUpdateRules";

    /**
     * Rules that apply to one child table, including the mark-sweep rules.
     */
    String ADVANCED_CHILD_TABLE_RULES = "AdvancedChildTableRules";
    String CHILD_TABLE_INSERT_RULES = "ChildTableInsertRules";
    String CHILD_TABLE_UPDATE_RULES = "ChildTableUpdateRules";
    String CHILD_TABLE_DELETE_RULES = "ChildTableDeleteRules";
    String CHILD_TABLE_SWEEP_RULES = "ChildTableSweepRules";
}
