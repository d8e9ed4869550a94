/*
 * Relabels the accept, reject and confirm controls of the inherited ImportRulePanel for updates
 * that arrive for already matched records.
 */
package org.priratra.hdms.ruleConfig;

public class RecordUpdateRulePanel extends ImportRulePanel {

   public RecordUpdateRulePanel( ImportRule rule ) {
      super( rule );
   }

   protected void changeComponentLabels() {
      setAcceptLabel( "Accept Incoming Updates to Matched Records" );
      setRejectLabel( "Reject Incoming Updates to Matched Records" );
      setConfirmLabel( "manually confirm " );
   }

}

// end of class RecordUpdateRulePanel
