package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Member class for the field level rules tree node
 */
class FieldRulesNode extends RuleTreeNode {
    public FieldRulesNode(Element element) {
        super(element);
        _nodeType = 7;
    }


    /**
     * Fixed text; the element passed at construction does not affect it.
     */
    public String toString() {
        return "Import Rules - Field Level";
    }
}
