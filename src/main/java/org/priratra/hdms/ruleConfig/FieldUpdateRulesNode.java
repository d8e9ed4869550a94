package org.priratra.hdms.ruleConfig;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * Field Update rules tree node object
 */
class FieldUpdateRulesNode extends RulesNode implements NullHandlingNode {
    public FieldUpdateRulesNode(Element rulesElem) {
        super(rulesElem);
        _nodeType = 13;
    }

    public String toString() {
        return "Update (When Part of a Matched Record)";
    }

    public void addRuleConfigurationElements() {
        // does nothing
    }

    /**
     * Helper method to do Inheritance calculation for the ruleset
     */
    protected void calculateInherittedRules() {
        // For the root table, new FieldUpdateRules are built from the first RecordUpdateRulesNode,
        // whose rules need only be ImportRules. For a nested table, the rules of the first
        // ChildGroupUpdateRulesNode are taken and must already be FieldUpdateRules for the cast
        // below.
        RulesNode src = null;

        RuleTreeNode ancestor = null;
        Enumeration e = null;

        Vector tmpImportRules = new Vector();
        ImportRule rule = null;
        FieldUpdateRule ruleCopy = null;

        // find most recent ancestor rows object
        ancestor = this;
        while ((ancestor != null) && !(ancestor instanceof RuleTreeTableNode)) {
            ancestor = (RuleTreeNode) ancestor.getParent();
        }
        // get import rules by copying and revising from ancestral rules, which may actually
        // be either record-level "RecordUpdateRulesNode" objects, or group-level
        // "ChildGroupUpdateRulesNode" objects
        // if the table node is the root then go to the record-level rules
        if (ancestor != null && ancestor.isRoot()) {
            e = ancestor.depthFirstEnumeration();
            while ((e.hasMoreElements()) && !(ancestor instanceof RecordUpdateRulesNode)) {
                ancestor = (RulesNode) e.nextElement();
            }

            if (ancestor != null) {
                src = (RulesNode) ancestor;

                if (src._ruleList.isEmpty()) {    // make sure ancestor's import rules have been calculated
                    src.calculateInherittedRules();
                }
                tmpImportRules = src.cloneRules();

                // build field update rules from the record-level rules:
                // null handling mirrors the acceptance and confirm policy,
                // and only the last element (the catchall rule) keeps its name
                for (int i = 0; i < tmpImportRules.size(); i++) {
                    rule = (ImportRule) tmpImportRules.elementAt(i);
                    ruleCopy = new FieldUpdateRule();
                    // Only the last copy, the catchall, takes the source's name; the others are
                    // left unnamed.
                    if (i == (tmpImportRules.size() - 1)) {
                        ruleCopy.setName(rule.getName());
                    }
                    ruleCopy.setLabel("");
                    // Both null cases follow the general action, and both null confirmations
                    // follow confirm. Example: accept=true, confirm=false gives acceptance of
                    // incoming and target nulls, with no confirmation.
                    if (rule.getActionIsAccept()) {
                        ruleCopy.setActionIsAccept(true);
                        ruleCopy.setIncomingNullActionIsAccept(true);
                        ruleCopy.setTargetNullActionIsAccept(true);
                    } else {
                        ruleCopy.setActionIsAccept(false);
                        ruleCopy.setIncomingNullActionIsAccept(false);
                        ruleCopy.setTargetNullActionIsAccept(false);
                    }
                    if (rule.getConfirm()) {
                        ruleCopy.setConfirm(true);
                        ruleCopy.setConfirmIncomingNull(true);
                        ruleCopy.setConfirmTargetNull(true);
                    } else {
                        ruleCopy.setConfirm(false);
                        ruleCopy.setConfirmIncomingNull(false);
                        ruleCopy.setConfirmTargetNull(false);
                    }
                    // Besides the fields set above, only the criteria name and the response are
                    // copied.
                    ruleCopy.setCriteriaName(rule.getCriteriaName());
                    ruleCopy.setResponse(rule.getResponse());
                    // Cleared after all setters, each of which marks the copy dirty.
                    ruleCopy.clearDirtyFlag();
                    ruleCopy.addObserver(this);
                    // Appended to whatever _ruleList already holds; the nested path below replaces
                    // the list instead.
                    _ruleList.add(ruleCopy); // add copy to this node's update rules
                }
            }
        } else {
            // then the field is nested under some child rows node
            // so go to the group-level rules
            if (ancestor != null) {
                e = ancestor.depthFirstEnumeration();
                while ((e.hasMoreElements()) && !(ancestor instanceof ChildGroupUpdateRulesNode)) {
                    ancestor = (RulesNode) e.nextElement();
                }

                if (ancestor != null) {
                    src = (RulesNode) ancestor;

                    if (src._ruleList.isEmpty()) {    // make sure ancestor's import rules have been calculated
                        src.calculateInherittedRules();
                    }
                    _ruleList = src.cloneRules();

                    // adjust ruleList to reflect field update policies
                    // clear any names except for the last one, the catchall rule
                    for (int i = 0; i < _ruleList.size(); i++) {
                        // Throws ClassCastException if the group node holds a rule that is not a
                        // FieldUpdateRule.
                        ruleCopy = (FieldUpdateRule) _ruleList.elementAt(i);
                        // don't change the name of the last rule, the "default" or "catchall" rule
                        if (i != (_ruleList.size() - 1)) {
                            ruleCopy.setName("");
                        }
                        ruleCopy.setLabel("");
                        // Any null-handling settings on the group rules are overwritten to mirror
                        // accept and confirm, as in the root path.
                        if (ruleCopy.getActionIsAccept()) {
                            ruleCopy.setIncomingNullActionIsAccept(true);
                            ruleCopy.setTargetNullActionIsAccept(true);
                        } else {
                            ruleCopy.setIncomingNullActionIsAccept(false);
                            ruleCopy.setTargetNullActionIsAccept(false);
                        }
                        if (ruleCopy.getConfirm()) {
                            ruleCopy.setConfirmIncomingNull(true);
                            ruleCopy.setConfirmTargetNull(true);
                        } else {
                            ruleCopy.setConfirmIncomingNull(false);
                            ruleCopy.setConfirmTargetNull(false);
                        }
                        // Cleared after the adjustments so the inherited copies start unchanged.
                        ruleCopy.clearDirtyFlag();
                        ruleCopy.addObserver(this);
                    }
                }
            } else {
                // Reached only when no RuleTreeTableNode ancestor exists; _ruleList is then left
                // as it was.
                RuleTreeNode._log.log(Level.WARNING, "Error: No RuleTreeTableNode was found as an ancestor for FieldUpdateRulesNode: " + this.toString());
            }
        }
    }


    /**
     * Create and set up the default import rule
     */
    protected void calculateDefaultRules() {
        // The catchall accepts every change, including incoming and target nulls, without
        // confirmation.
        FieldUpdateRule catchallUpdateRule = new FieldUpdateRule();
        catchallUpdateRule.setActionIsAccept(true);
        catchallUpdateRule.setConfirm(false);
        catchallUpdateRule.setIncomingNullActionIsAccept(true);
        catchallUpdateRule.setTargetNullActionIsAccept(true);
        catchallUpdateRule.setConfirmIncomingNull(false);
        catchallUpdateRule.setConfirmTargetNull(false);
        catchallUpdateRule.setName("Catchall Rule");
        catchallUpdateRule.clearDirtyFlag();
        catchallUpdateRule.addObserver(this);
        // done creating default/catchall/parent rule
        _ruleList.add(catchallUpdateRule);
    }


    /**
     * Calculate an object name for rule node
     */
    public String calculateObjectName() {
        RuleTreeNode fieldNode = null;
        String objectName = "";

        // find most recent ancestor field object
        fieldNode = this;
        // Same lookup as the insert node: the nearest RuleTreeFieldNode's toString, or empty.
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
        return "Update Rule for Field: " + this.calculateObjectName();
    }


    /**
     * Load rules data from an XML Element
     */
    public void unmarshallRules(Element rulesElem) {
        // Uses the null-handling reader, unlike the insert node's plain rules.
        unmarshallNullHandlingImportRules(rulesElem);
    }
}
