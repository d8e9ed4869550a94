package org.priratra.hdms.ruleConfig;

/*
 * Rule panel for record delete rules, with the accept, reject
 * and confirm labels set for incoming delete commands.
 */

public class RecordDeleteRulePanel extends ImportRulePanel {

  public RecordDeleteRulePanel(ImportRule importRule) {
    super(importRule);
  }

  /**
   * Delete-specific wording for the base panel's accept, reject and confirm labels.
   */
  protected void changeComponentLabels() {
    setAcceptLabel("Accept Delete Commands from the Source System (delete records that have been deleted in the source system)");
    setRejectLabel("Reject Delete Commands from the Source System (do not delete records that have been deleted in the source system)");
    setConfirmLabel("manually confirm ");
  }
}
