/*
 * Extends ImportRule with four flags for nulls in a field update: whether an incoming null is
 * accepted over target data, whether a null already in the target is accepted for replacement, and
 * whether each needs manual confirmation. The flags are read from and written to
 * IncomingNullHandling and ExistingNullHandling child elements with Y/N attributes, so feeding
 * toXML output back to the XML constructor restores all four. Every setter marks the rule dirty,
 * and clone copies through the setters and then restores the source's dirty flag.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

/**
 * Implementation of a Field merge Import Rule in which the Null Handling pertaining to the incoming and existing
 * is specified in greater detail
 */
public class FieldUpdateRule extends ImportRule {
    /**
     * All four default to false, which is also what a missing child element or attribute yields.
     */
    protected boolean _incomingNullActionIsAccept = false;
    protected boolean _targetNullActionIsAccept = false;
    protected boolean _confirmIncomingNull = false;
    protected boolean _confirmTargetNull = false;

    /**
     * default constructor
     */
    public FieldUpdateRule() {
    }

    /**
     * Create and load a FieldUpdateRule from the input ruleElement
     * @param ruleElement the Element from which the object is loaded.
     */
    public FieldUpdateRule(Element ruleElement) {
        super(ruleElement);

        // handling of Incoming Null data
        Element nullHandlingElemIncoming = ruleElement.getChild("IncomingNullHandling");

        // When the element is absent, both of its flags stay false.
        if (nullHandlingElemIncoming != null) {
            String isAccept = nullHandlingElemIncoming.getAttributeValue("actionIsAccept");
            String confirm = nullHandlingElemIncoming.getAttributeValue("confirm");

            // Comparing from the constant turns a missing attribute into false instead of an
            // exception; only Y or y gives true, so N, blank or any other text reads as false.
            _incomingNullActionIsAccept = "Y".equalsIgnoreCase(isAccept);
            _confirmIncomingNull = "Y".equalsIgnoreCase(confirm);
        }

        // handling of preexisting target data null data
        Element nullHandlingElemExisting = ruleElement.getChild("ExistingNullHandling");

        if (nullHandlingElemExisting != null) {
            String isAccept = nullHandlingElemExisting.getAttributeValue("actionIsAccept");
            String confirm = nullHandlingElemExisting.getAttributeValue("confirm");

            _targetNullActionIsAccept = "Y".equalsIgnoreCase(isAccept);
            _confirmTargetNull = "Y".equalsIgnoreCase(confirm);
        }

        // A freshly loaded rule starts unchanged; only later setter calls mark it dirty.
        _dirtyFlag = false;
    }


    /**
     * Each setter marks the rule dirty even when the new value equals the old one.
     */
    public void setIncomingNullActionIsAccept(boolean nullActionIsAccept) {
        _incomingNullActionIsAccept = nullActionIsAccept;
        setDirtyFlag(true);
    }


    public void setTargetNullActionIsAccept(boolean nullActionIsAccept) {
        _targetNullActionIsAccept = nullActionIsAccept;
        setDirtyFlag(true);
    }


    public void setConfirmIncomingNull(boolean confirmIncomingNull) {
        _confirmIncomingNull = confirmIncomingNull;
        setDirtyFlag(true);
    }


    public void setConfirmTargetNull(boolean confirmTargetNull) {
        _confirmTargetNull = confirmTargetNull;
        setDirtyFlag(true);
    }


    public boolean getIncomingNullActionIsAccept() {
        return _incomingNullActionIsAccept;
    }


    public boolean getTargetNullActionIsAccept() {
        return _targetNullActionIsAccept;
    }


    public boolean getConfirmIncomingNull() {
        return _confirmIncomingNull;
    }


    public boolean getConfirmTargetNull() {
        return _confirmTargetNull;
    }


    /**
     * Provides a copy of this Field Update rule; observers are not copied.
     */
    public Object clone() {
        FieldUpdateRule newRule = new FieldUpdateRule();

        newRule.setName(_name);
        newRule.setCriteriaName(_criteriaName);
        newRule.setConfirm(_confirm);
        newRule.setActionIsAccept(_actionIsAccept);
        newRule.setLabel(_label);
        newRule.setResponse(_response);
        newRule.setDetailsHidden(_detailsHidden);
        newRule.setIncomingNullActionIsAccept(_incomingNullActionIsAccept);
        newRule.setTargetNullActionIsAccept(_targetNullActionIsAccept);
        newRule.setConfirmIncomingNull(_confirmIncomingNull);
        newRule.setConfirmTargetNull(_confirmTargetNull);
        // This call must stay last, because every setter above marks the copy dirty; it restores
        // the source's flag, so a clean rule yields a clean copy.
        newRule.setDirtyFlag(_dirtyFlag);

        return newRule;
    }


    /**
     * Generates XML representation of contents for saving to a file.
     */
    public Element toXML() {
        // Both child elements are always written with an explicit Y or N; for example, incoming
        // accept true and confirm false give IncomingNullHandling actionIsAccept=Y confirm=N.
        Element ruleElem = super.toXML();
        Element nullElemIncoming = new Element("IncomingNullHandling");
        Element nullElemExisting = new Element("ExistingNullHandling");

        if (_incomingNullActionIsAccept) {
            nullElemIncoming.setAttribute("actionIsAccept", "Y");
        } else {
            nullElemIncoming.setAttribute("actionIsAccept", "N");
        }
        if (_confirmIncomingNull) {
            nullElemIncoming.setAttribute("confirm", "Y");
        } else {
            nullElemIncoming.setAttribute("confirm", "N");
        }

        ruleElem.addContent(nullElemIncoming);

        if (_targetNullActionIsAccept) {
            nullElemExisting.setAttribute("actionIsAccept", "Y");
        } else {
            nullElemExisting.setAttribute("actionIsAccept", "N");
        }
        if (_confirmTargetNull) {
            nullElemExisting.setAttribute("confirm", "Y");
        } else {
            nullElemExisting.setAttribute("confirm", "N");
        }

        ruleElem.addContent(nullElemExisting);

        return ruleElem;
    }

}
