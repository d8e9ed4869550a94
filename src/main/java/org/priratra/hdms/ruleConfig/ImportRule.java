/*
 * Holds the settings of one import rule (name, label, response, criteria file name, and the
 * confirm and accept flags) and converts it to and from a JDOM ImportRule element. The name,
 * label, response, criteria, confirm and accept setters mark the rule dirty; setDatabaseObject and
 * setDetailsHidden do not. setDirtyFlag notifies Observable observers, passing the rule itself,
 * only when the flag actually changes. clone copies the settings through the setters, so the copy
 * ends with the same dirty state as the source.
 */
package org.priratra.hdms.ruleConfig;

import java.util.Observable;

import org.jdom.Element;

public class ImportRule extends Observable implements Cloneable {

    protected String  _databaseObject = "";
    protected String  _name           = "";
    protected String  _criteriaName   = "<none>";
    protected boolean _confirm        = false;
    protected boolean _actionIsAccept = false;
    protected String  _label          = "";
    protected String  _response       = "";
    /**
     * View state only: setDetailsHidden does not mark the rule dirty, and toXML does not write
     * this field.
     */
    protected boolean _detailsHidden  = true;
    protected boolean _dirtyFlag      = false;


    /** Creates a new instance of ImportRule */
    public ImportRule() {

    }

    /**
     * Reads an element named importrule in any case, matching the ImportRule element that toXML
     * writes; any other element leaves every field at its default. A missing confirm or
     * actionIsAccept attribute reads as false, and only "Y" (any case) reads as true. The flag is
     * forced back to false at the end because setCriteriaName marked the rule dirty; this direct
     * assignment does not notify observers.
     */
    public ImportRule(Element rr) {
        if ("importrule".equalsIgnoreCase(rr.getName())) {
            setCriteriaName(rr.getChild("Criteria"));
            _name = rr.getAttributeValue("name");
            _actionIsAccept = ("Y".equalsIgnoreCase(rr.getAttributeValue("actionIsAccept")));
            _confirm = ("Y".equalsIgnoreCase(rr.getAttributeValue("confirm")));
            _label = rr.getAttributeValue("label");
            // response stays "" when the attribute is absent, unlike name and label, which become
            // null because getAttributeValue returns null for a missing attribute.
            if (rr.getAttributeValue("response") != null) _response = rr.getAttributeValue("response");
            _dirtyFlag = false;
        }
    }

    /* * * * SETTER METHODS * * * */

    public void setDatabaseObject(String str) {
        _databaseObject = str;
    }

    public void setName(String str) {
        _name = str;
        setDirtyFlag(true);
    }

    public void setCriteriaName(Element elem) {
        if (elem != null) {
            String fileName = elem.getAttributeValue("filename");
            setCriteriaName(fileName);
        }
    }

    public void setCriteriaName(String str) {
        if (str == null) str = "<none>";
        _criteriaName = str;
        setDirtyFlag(true);
    }

    public void setConfirm(boolean state) {
        _confirm = state;
        setDirtyFlag(true);
    }

    public void setActionIsAccept(boolean state) {
        _actionIsAccept = state;
        setDirtyFlag(true);
    }

    public void setLabel(String str) {
        _label = str;
        setDirtyFlag(true);
    }

    public void setResponse(String str) {
        _response = str;
        setDirtyFlag(true);
    }

    public void setDetailsHidden(boolean state) {
        _detailsHidden = state;
    }

    /**
     * Observers hear only real transitions, so calling with the current value does nothing.
     * setChanged must come first, or notifyObservers would skip the observers.
     */
    public void setDirtyFlag(boolean state) {
        if (state != _dirtyFlag) {
            _dirtyFlag = state;
            setChanged();
            this.notifyObservers(this);
        }
    }

    /* * * * ACCESSOR METHODS * * * */

    public String getDatabaseObject() {
        return _databaseObject;
    }

    public String getName() {
        return _name;
    }

    public String getCriteriaName() {
        return _criteriaName;
    }

    public boolean getConfirm() {
        return _confirm;
    }

    public boolean getActionIsAccept() {
        return _actionIsAccept;
    }

    public String getLabel() {
        return _label;
    }

    public String getResponse() {
        return _response;
    }

    public boolean getDetailsHidden() {
        return _detailsHidden;
    }

    public boolean isDirty() {
        return _dirtyFlag;
    }

    /**
     * Clears the flag without notifying observers, unlike setDirtyFlag(false).
     */
    public void clearDirtyFlag() {
        _dirtyFlag = false;
    }

    /* * * * OVERRIDDEN METHODS RULE * * * */

    public Object clone() {
        // The copy starts clean and setName below makes it dirty; the final
        // setDirtyFlag(_dirtyFlag) then restores the source's state. For example, a clean source
        // gives a copy with false after one true-to-false change.
        ImportRule dclone = new ImportRule();
        dclone.setName(_name);
        dclone.setCriteriaName(_criteriaName);
        dclone.setConfirm(_confirm);
        dclone.setActionIsAccept(_actionIsAccept);
        dclone.setLabel(_label);
        dclone.setResponse(_response);
        dclone.setDetailsHidden(_detailsHidden);
        dclone.setDirtyFlag(_dirtyFlag);
        return dclone;
    }

    /**
     * Turns ImportRule Java object into an XML element (JDOM) for export
     */
    public Element toXML() {
        // The two flags are written as Y/N, the same values the Element constructor parses, so a
        // rule survives a write and read.
        Element robj = new Element("ImportRule");
        if (!_criteriaName.equalsIgnoreCase("<none>")) {
            Element crit = new Element("Criteria");
            crit.setAttribute("filename", _criteriaName);
            robj.addContent(crit);
        }
        robj.setAttribute("name", _name);
        robj.setAttribute("label", _label);
        robj.setAttribute("response", _response);
        if (_confirm) {
            robj.setAttribute("confirm", "Y");}
        else {
            robj.setAttribute("confirm", "N");}
        if (_actionIsAccept) {
            robj.setAttribute("actionIsAccept", "Y");}
        else {
            robj.setAttribute("actionIsAccept", "N");}
        return robj;
    }

}
