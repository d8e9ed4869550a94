/*
 * Holds one rule read from an importrule XML element: its criteria file, accept or reject action,
 * confirm flag, label, response and order. compareTo orders rules by ruleOrder, and a catch-all
 * marker can be set after construction.
 */
package org.priratra.hdms.ruleApply;

import java.io.File;

import org.jdom.Element;

public class ImportRule implements Comparable {

    public final static String NO_CRITERIA = "<none>";
    protected String _criteriaName;

    //when criteria is met, this field indicate action to be taken
    //(true - confirm is must, false - no confirm needed)
    protected boolean _confirm = false;
    protected boolean _actionIsAccept = false;
    protected String _label;
    protected String _response;

    protected int _ruleOrder;
    protected boolean _catchAll = false;

    private static File criterialDir = null;

    /**
     * An element with any other name returns early, leaving the rule at its defaults: reject, no
     * confirm, null label, response and criteria.
     */
    public ImportRule(Element importRuleElement) throws Exception {

        if (!"importrule".equalsIgnoreCase(importRuleElement.getName())) {
            return;
        }

        Element criteriaE = importRuleElement.getChild("Criteria");
        if (criteriaE == null) {
            _criteriaName = null;
        }
        else {
            _criteriaName = criteriaE.getAttributeValue("filename");
            if (_criteriaName.equalsIgnoreCase(NO_CRITERIA)) {
                _criteriaName = null;
            }
        }
        // Only "Y", in any case, turns the action or confirm on; a missing or other value gives
        // false.
        _actionIsAccept = "Y".equalsIgnoreCase(importRuleElement.getAttributeValue(
                "actionIsAccept"));
        _confirm = "Y".equalsIgnoreCase(importRuleElement.getAttributeValue(
                "confirm"));
        _label = importRuleElement.getAttributeValue("label");
        _response = importRuleElement.getAttributeValue("response");

        _ruleOrder = importRuleElement.getAttribute("ruleOrder").getIntValue();
    }





    /**
     * Sorts ascending by ruleOrder; orders 3 and 5 give -2. Null or a non-ImportRule is reported
     * on stderr and returns -1.
     */
    public int compareTo(Object o) {
        if ((o == null) || (! (o instanceof ImportRule))) {
            System.err.println(" Error in the ImportRule compareTo(Object o)");
            System.err.println
                    (" either o is null or not an ImportRule");
            return -1;
        }
        ImportRule m = (ImportRule) o;
        return (this._ruleOrder - m._ruleOrder);
    }


    public boolean isCatchAll() {
        return _catchAll;
    }


    /**
     * There is no way to clear the catch-all marker once it is set.
     */
    public void setCatchAll() {
        _catchAll = true;
    }


    public boolean isAccept() {
        return _actionIsAccept;
    }


    public boolean hasConfirm() {
        return _confirm;
    }


    /**
     * An empty label or response is reported as null.
     */
    public String getLabel() {
        return ("".equals(_label)) ? null : _label;
    }


    public String getResponse() {
        return ("".equals(_response)) ? null : _response;
    }


    public String getCriteriaName() throws Exception {
        return _criteriaName;
    }

}
