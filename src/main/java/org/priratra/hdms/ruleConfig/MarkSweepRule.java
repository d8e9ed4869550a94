/*
 * Import rule carrying an extra target-criteria string, read from and written to a TargetCriteria
 * child element alongside the base rule's XML.
 */
package org.priratra.hdms.ruleConfig;

import org.jdom.Element;

public class MarkSweepRule extends ImportRule {
  private String _targetCriteria = "";

  public MarkSweepRule() {
    super();
  }

  public MarkSweepRule(Element element) {
    super(element);
    String targetCriteria = element.getChildText("TargetCriteria");
    // A missing TargetCriteria element leaves the empty-string default in place.
    if (targetCriteria != null) {
      _targetCriteria = targetCriteria;
    }
  }

  public String getTargetCriteria() {
    return _targetCriteria;
  }

  public void setTargetCriteria(String targetCriteria) {
    _targetCriteria = targetCriteria;
  }

  public Object clone() {
    MarkSweepRule newRule = new MarkSweepRule();
    newRule.setName(_name);
    newRule.setCriteriaName(_criteriaName);
    newRule.setConfirm(_confirm);
    newRule.setActionIsAccept(_actionIsAccept);
    newRule.setLabel(_label);
    newRule.setResponse(_response);
    newRule.setDetailsHidden(_detailsHidden);
    newRule.setTargetCriteria(_targetCriteria);
    // The dirty flag is copied after every other field, so the copy ends with the source's flag
    // whatever the setters above did to it.
    newRule.setDirtyFlag(_dirtyFlag);
    return newRule;
  }

  public Element toXML() {
    Element element = super.toXML();
    Element targetCriteriaElement = new Element("TargetCriteria");
    targetCriteriaElement.setText(_targetCriteria);
    // The element is always appended, even when the criteria string is empty.
    element.addContent(targetCriteriaElement);
    return element;
  }

}
