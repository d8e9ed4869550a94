/*
 * Single-method callback: implementers supply a no-argument handleRecordDirty().
 */
package org.priratra.hdms.reconcile;

public interface RecordDirtyListener {
    public void handleRecordDirty();
}
