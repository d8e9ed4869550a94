/*
 * Thrown when a field has no rule; processField then marks it missing.
 */
package org.priratra.hdms.ruleApply;

public class NoFieldRuleException extends Exception {
    private long _srcId;
    public NoFieldRuleException() {
        super("no field rule");
    }
}
