package org.priratra.hdms.ruleConfig;

/*
 * Rule panel for record insert rules, with the accept, reject
 * and confirm labels set for incoming new records.
 */

public class RecordInsertRulePanel extends ImportRulePanel {

  public RecordInsertRulePanel(ImportRule importRule) {
    super(importRule);
  }

  /**
   * Insert-specific labels; the confirm wording matches the delete panel.
   */
  protected void changeComponentLabels() {
    setAcceptLabel("Accept Incoming New Records");
    setRejectLabel("Reject Incoming New Records");
    setConfirmLabel("manually confirm ");

  }

}
