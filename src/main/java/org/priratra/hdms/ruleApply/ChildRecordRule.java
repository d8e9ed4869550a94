/*
 * Reads child-table rules from a record descriptor. When an AdvancedChildTableRules section
 * exists, its insert, update and delete rules replace the inherited ones and a sweep rule set is
 * added. Group insert and update rules from ChildGroupImportRules are read only when no advanced
 * rule set is present, so for any one descriptor either the advanced rules or the group rules are
 * used.
 */
package org.priratra.hdms.ruleApply;

import org.jdom.Element;

public class ChildRecordRule extends RecordRule
{
  private static final boolean DEBUG = false;

  private ImportRule[] _sweepRule;
  /**
   * True when any of the insert, update, delete or sweep rule sets is non-null after construction.
   */
  private boolean _hasAdvancedRule = false;
  private ImportRule[] _groupInsertRule;
  private FieldRule[] _groupUpdateRule;

  public ChildRecordRule(Element processRules, Element recordDescriptor)
    throws Exception
  {
    super(processRules, recordDescriptor);

    // Without this section the inherited insert, update and delete fields keep the values the
    // superclass constructor gave them, and the check below still looks at them.
    Element advanced = recordDescriptor.getChild("AdvancedChildTableRules");
    Element ruleElement = null;
    if (advanced != null)
    {
      ruleElement = advanced.getChild("ChildTableInsertRules");
      _insertRule = createImportRules(ruleElement);
      ruleElement = advanced.getChild("ChildTableUpdateRules");
      _updateRule = createImportRules(ruleElement);
      ruleElement = advanced.getChild("ChildTableDeleteRules");
      _deleteRule = createImportRules(ruleElement);
      ruleElement = advanced.getChild("ChildTableSweepRules");
      _sweepRule = createImportRules(ruleElement);
    }
    // is there at least one complete rule section? are all null?
    if (_insertRule != null || _updateRule != null || _deleteRule != null ||
      _sweepRule != null)
    {
      _hasAdvancedRule = true;
    }
    if (!_hasAdvancedRule)
    {
      // Group rules fill in only in the non-advanced case; when the element is absent both group
      // arrays stay null, so callers must be ready for null.
      advanced = recordDescriptor.getChild("ChildGroupImportRules");
      if (advanced == null)
      {
        _groupInsertRule = null;
        _groupUpdateRule = null;
      }
      else
      {
        ruleElement = advanced.getChild("ChildGroupInsertRules");
        _groupInsertRule = createImportRules(ruleElement);
        ruleElement = advanced.getChild("ChildGroupUpdateRules");
        _groupUpdateRule = createFieldRules(ruleElement);
      }
    }
  }

  public ImportRule[] getSweepRules()
  {
    return _sweepRule;
  }

  public ImportRule[] getGroupInsertRules()
  {
    return _groupInsertRule;
  }

  public FieldRule[] getGroupUpdateRules()
  {
    return _groupUpdateRule;
  }

  public boolean hasAdvancedRule()
  {
    return _hasAdvancedRule;
  }
}
