package org.priratra.hdms.ruleConfig;

import java.util.Enumeration;

import org.jdom.Element;

/**
 * Field Insert rules tree node object
 */
class FieldInsertRulesNode extends RulesNode {
    public FieldInsertRulesNode(Element rulesElem) {
        super(rulesElem);
        _nodeType = 12;
    }

    public String toString() {
        return "Insert (When Part of an Unmatched Incoming Record)";
    }

    public void addRuleConfigurationElements() {
        // does nothing
    }


    /**
     * Helper method to do Inheritance calculation for the ruleset
     */
    protected void calculateInherittedRules() {
        // Rules come from the nearest table ancestor. For the root table the source is the first
        // RecordInsertRulesNode in its depth-first enumeration; otherwise it is the first
        // ChildGroupInsertRulesNode.
        Enumeration e = null;
        ImportRule rule = null;
        RuleTreeNode ancestor = null;
        RulesNode src = null;

        // find most recent ancestor rows object
        ancestor = this;
        while ((ancestor != null) && !(ancestor instanceof RuleTreeTableNode)) {
            ancestor = (RuleTreeNode) ancestor.getParent();
        }
        // if the table node is the root, rules are taken from the record insert rules,
        // otherwise from the child group insert rules
        if (ancestor != null) {
            e = ancestor.depthFirstEnumeration();
            if (ancestor.isRoot()) {
                while ((e.hasMoreElements()) && !(ancestor instanceof RecordInsertRulesNode)) {
                    ancestor = (RulesNode) e.nextElement();
                }
            } else if (ancestor != null) {
                while ((e.hasMoreElements()) && !(ancestor instanceof ChildGroupInsertRulesNode)) {
                    ancestor = (RulesNode) e.nextElement();
                }
            }
        }

        if (ancestor != null) {
            src = (RulesNode) ancestor;

            if (src._ruleList.isEmpty()) {    // make sure ancestor's import rules have been calculated
                src.calculateInherittedRules();
            }
            // When no table ancestor exists, _ruleList keeps its current contents and is still
            // adjusted below.
            _ruleList = src.cloneRules();
        }

        // adjust ruleList to reflect field insert policies
        // clear any names except for the last one, the catchall rule
        for (int i = 0; i < _ruleList.size(); i++) {
            // Example: with three rules, the first two lose their names and the third keeps its
            // catchall name. Every label is emptied.
            rule = (ImportRule) _ruleList.elementAt(i);
            // don't change the name of the last rule, the "default" or "catchall" rule
            if (i != (_ruleList.size() - 1)) {
                rule.setName("");
            }
            rule.setLabel("");
            // Cleared after the renaming so the adjusted rules start unchanged; this node then
            // observes each one.
            rule.clearDirtyFlag();
            rule.addObserver(this);
        }
    }


    /**
     * Create and set up the default insert rule
     */
    protected void calculateDefaultRules() {
        ImportRule catchallRule = new ImportRule();
        catchallRule.setActionIsAccept(true);
        catchallRule.setConfirm(false);
        catchallRule.setName("Catchall Rule");
        // Cleared after the setters so the new catchall starts unchanged. It is appended to the
        // end of _ruleList.
        catchallRule.clearDirtyFlag();
        catchallRule.addObserver(this);
        // done creating default/catchall/parent rule
        _ruleList.add(catchallRule);
    }


    /**
     * Calculate an object name for rule node
     */
    public String calculateObjectName() {
        // Names the nearest RuleTreeFieldNode ancestor by its toString; the result is empty when
        // there is none.
        RuleTreeNode fieldNode = null;
        String objectName = "";

        // find most recent ancestor field object
        fieldNode = this;
        while ((fieldNode != null) && !(fieldNode instanceof RuleTreeFieldNode)) {
            fieldNode = (RuleTreeNode) fieldNode.getParent();
        }
        if (fieldNode != null) {
            objectName = fieldNode.toString();
        }
        return objectName;
    }


    /**
     * Calculate a name for rule node
     */
    public String calculateRuleTitle() {
        return "Insert Rule for Field: " + this.calculateObjectName();
    }


    /**
     * Load rules data from an XML Element
     */
    public void unmarshallRules(Element rulesElem) {
        // Reads plain import rules, unlike the update node, which reads null-handling rules.
        unmarshallImportRules(rulesElem);
    }
}
