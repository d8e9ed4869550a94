/*
 * Plain holder of one audit entry; toString gives its date, which list views display.
 */
package org.priratra.hdms.reconcile.auditing;

public class AuditingInfo {
  String mod_user;
  String mod_date;
  String old_value;
  String comments;
  /**
   * Constructor for AuditingInfo.
   */
  public AuditingInfo() {    
  }
  public String toString() {
    return mod_date;
  }
}
