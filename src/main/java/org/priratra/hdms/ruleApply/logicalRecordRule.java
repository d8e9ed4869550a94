/*
 * Builds a record rule for a logical record: after the RecordRule constructor runs, it reads the
 * insert, update and delete rule elements under LogicalRecordImportRules and turns each into an
 * import rule with createImportRules.
 */
package org.priratra.hdms.ruleApply;

import org.jdom.Element;

public class logicalRecordRule extends RecordRule {
    public logicalRecordRule(Element pRuleElem,Element pLogicalRecordElem) throws Exception {
        super(pRuleElem,pLogicalRecordElem);
    
        // The element must contain LogicalRecordImportRules; JDOM's getChild returns null
        // otherwise, and the next line then throws a NullPointerException.
        Element logicalRecImportRulesElem = pLogicalRecordElem.getChild("LogicalRecordImportRules");
        
        Element insertRulesElem=logicalRecImportRulesElem.getChild("RecordInsertRules");
        _insertRule=createImportRules(insertRulesElem);
        
         
        Element updateRulesElem=logicalRecImportRulesElem.getChild("RecordUpdateRules");
        _updateRule=createImportRules(updateRulesElem);
        
        Element deleteRulesElem=logicalRecImportRulesElem.getChild("RecordDeleteRules");
        _deleteRule=createImportRules(deleteRulesElem);
    }

}
