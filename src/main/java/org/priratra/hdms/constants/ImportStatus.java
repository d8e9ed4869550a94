/*
 * String codes for the processing state of a custom import record, from pending through rule
 * checking to commit.
 */
package org.priratra.hdms.constants;

/**
 * 'Custom' import record states.
 */

public interface ImportStatus {

  String PENDING      = "PENDING";
  String RULEFAILED   = "RULEFAILED";
  String FLAG         = "FLAG";
  String REJECT       = "REJECT";
  String COMMITREADY  = "COMMITREADY";
  String COMMITFAILED = "COMMITFAILED";
  String COMMITTED    = "COMMITTED";

}
