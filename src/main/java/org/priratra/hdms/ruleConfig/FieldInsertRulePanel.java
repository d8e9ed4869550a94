/*
 * Passes the rule to ImportRulePanel and overrides changeComponentLabels to give the accept,
 * reject and confirm controls wording about non-matching incoming values.
 */
package org.priratra.hdms.ruleConfig;

public class FieldInsertRulePanel extends ImportRulePanel {

    /** Creates new form FieldInsertRulePanel */
    public FieldInsertRulePanel(ImportRule rule) {
        super(rule);
    }

    protected void changeComponentLabels(){
        setAcceptLabel("Accept Incoming non-matching values (replace target data)");
        setRejectLabel("Reject Incoming non-matching values (preserve target data)");
        setConfirmLabel("manually confirm ");
    }
}
