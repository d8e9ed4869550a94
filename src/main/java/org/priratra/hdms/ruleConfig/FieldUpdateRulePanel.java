/*
 * Passes the rule to NullHandlingRulePanel and overrides changeComponentLabels with update
 * wording: accept and reject for non-matching values, one confirm label, and accept and reject
 * choice pairs for incoming nulls and for nulls already in the target.
 */
package org.priratra.hdms.ruleConfig;

public class FieldUpdateRulePanel extends NullHandlingRulePanel {

    /** Creates new form FieldUpdateRulePanel */
    public FieldUpdateRulePanel(ImportRule rule) {
        super(rule);
    }


    protected void changeComponentLabels(){
        setAcceptLabel("Accept incoming non-matching values (replace target data)");
        setRejectLabel("Reject incoming non-matching values (preserve target data)");
        setConfirmLabels("manually confirm ");
        setTargetNullActionModel("Overwrite target nulls (accept incoming data)", "Preserve target nulls (reject incoming data)");
        setIncomingNullActionModel("Accept incoming nulls (overwrite target data)", "Reject incoming nulls (preserve target data)");
    }
}
