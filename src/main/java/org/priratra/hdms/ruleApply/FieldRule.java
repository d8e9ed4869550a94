/*
 * Extends an import rule with per-field handling for nulls: one pair of flags covers an incoming
 * null value and another covers a null already in the target, each saying whether to accept the
 * incoming value and whether to ask for confirmation.
 */
package org.priratra.hdms.ruleApply;

import org.jdom.Element;

public class FieldRule extends ImportRule
{
  protected boolean _acceptIncomingNull = false;
  protected boolean _confirmIncomingNull = false;
  protected boolean _acceptIncomingWhenTargetNull = false;
  protected boolean _confirmTargetNull = false;

  public FieldRule(Element eleRule) throws Exception
  {
    super(eleRule);

    // Each flag becomes true only when its attribute reads Y in any case; a missing section or
    // attribute leaves it false, since JDOM returns null for an absent attribute.
    Element holder = eleRule.getChild("IncomingNullHandling");
    if (holder != null)
    {
      _acceptIncomingNull = "Y".equalsIgnoreCase(
        holder.getAttributeValue("actionIsAccept"));
      _confirmIncomingNull = "Y".equalsIgnoreCase(
        holder.getAttributeValue("confirm"));
    }
    holder = eleRule.getChild("ExistingNullHandling");
    if (holder != null)
    {
      _acceptIncomingWhenTargetNull = "Y".equalsIgnoreCase(
        holder.getAttributeValue("actionIsAccept"));
      _confirmTargetNull = "Y".equalsIgnoreCase(
        holder.getAttributeValue("confirm"));
    }
  }

  public boolean acceptIncomingNull()
  {
    return _acceptIncomingNull;
  }

  public boolean acceptIncomingWhenTargetNull()
  {
    return _acceptIncomingWhenTargetNull;
  }

  public boolean confirmIncomingNull()
  {
    return _confirmIncomingNull;
  }

  public boolean confirmTargetNull()
  {
    return _confirmTargetNull;
  }

}
