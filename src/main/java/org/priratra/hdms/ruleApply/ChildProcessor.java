/*
 * Processes child-table records by making its record rule a ChildRecordRule built from the same
 * process-rules and descriptor elements; getChildRecordRule casts _recordRule, so it relies on
 * that field having come from createRecordRule.
 */
package org.priratra.hdms.ruleApply;

import org.jdom.Element;

public class ChildProcessor extends RecordProcessor
{
  public ChildProcessor(String lookupTableName)
  {
    _tableName = lookupTableName;
  }

  public ChildProcessor(Element processRules, Element recordDescriptor,
    RuleEngine ruleEngine) throws Exception
  {
    super(processRules, recordDescriptor, ruleEngine);
  }

  protected RecordRule createRecordRule(Element processRules,
      Element recordDescriptor) throws Exception
  {
    return new ChildRecordRule(processRules, recordDescriptor);
  }

  public ChildRecordRule getChildRecordRule()
  {
    return (ChildRecordRule)_recordRule;
  }

}
