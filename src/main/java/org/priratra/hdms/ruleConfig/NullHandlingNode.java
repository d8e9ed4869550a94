package org.priratra.hdms.ruleConfig;

/*
 * Marker interface for rule tree nodes with null handling.
 */
public interface NullHandlingNode {
}
