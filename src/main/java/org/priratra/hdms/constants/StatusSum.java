/*
 * Maps integer record statuses from 0 to 9 to their names and icon files, with all three tables
 * sharing the same index order. The two getStatusSum overloads convert between a status number and
 * its name, using -1 and NO_SUCH_STATUS for anything unknown.
 */
package org.priratra.hdms.constants;

/** Integer record statuses and their string names.
 */

public class StatusSum {

  public static final int LOADED       = 0;
  public static final int MATCH_FAIL   = 1;
  public static final int MATCH_FLAG   = 2;
  public static final int RULES_FAIL   = 3;
  public static final int MATCH_DONE   = 4;
  public static final int RULES_FLAG   = 5;
  public static final int COMMIT_FAIL  = 6;
  public static final int RULES_DONE   = 7;
  public static final int REJECT       = 8;
  public static final int COMMIT_DONE  = 9;

  // No status assigned.
  public static final int NO_SUCH_STATUS = -1;

  // String names of the statuses.
  public static final String S_LOADED         = "LOADED";
  public static final String S_MATCH_FAIL     = "MATCH_FAIL";
  public static final String S_MATCH_FLAG     = "MATCH_FLAG";
  public static final String S_RULES_FAIL     = "RULES_FAIL";
  public static final String S_MATCH_DONE     = "MATCH_DONE";
  public static final String S_RULES_FLAG     = "RULES_FLAG";
  public static final String S_COMMIT_FAIL    = "COMMIT_FAIL";
  public static final String S_RULES_DONE     = "RULES_DONE";
  public static final String S_REJECT         = "REJECT";
  public static final String S_COMMIT_DONE    = "COMMIT_DONE";
  public static final String S_NO_SUCH_STATUS = "NO_SUCH_STATUS";

  // Status names, indexed by integer status.
  public static String [] STATUSES = {
    S_LOADED,
    S_MATCH_FAIL,
    S_MATCH_FLAG,
    S_RULES_FAIL,
    S_MATCH_DONE,
    S_RULES_FLAG,
    S_COMMIT_FAIL,
    S_RULES_DONE,
    S_REJECT,
    S_COMMIT_DONE
  };

  // Icon file names, indexed by integer status.
  public static final String [] STATUS_ICONS = {
    "loaded.gif",       // LOADED    0
    "match_fail.gif",   // MATCH_FAIL  1
    "match_flag.gif",   // MATCH_FLAG  2
    "rules_fail.gif",   // RULES_FAIL  3
    "match_done.gif",   // MATCH_DONE  4
    "rules_flag.gif",   // "RULES_FLAG"  5,
    "commit_fail.gif",  // "COMMIT_FAIL"  6,
    "rules_done.gif",   // "RULES_DONE"  7,
    "reject.gif",       // "REJECT"  8,
    "commit_done.gif"   // "COMMIT_DONE"  9
  };



  /**
   * Linear search of STATUSES: "RULES_DONE" gives 7. A null or unknown name matches nothing and
   * gives -1.
   */
  public static int getStatusSum ( String statusName ) {

    int status;

    for ( int i = 0; i < STATUSES.length; i++ ) {
      if ( STATUSES[i].equals(statusName) ) {
        // Found it.
        status = i;
        return status;
      }
    }

    status = -1; // No such status.
    return status;

  }

  /**
   * Reverse lookup: 4 gives "MATCH_DONE". Any value outside 0 to 9 gives "NO_SUCH_STATUS", and
   * only values other than -1 are also reported on standard error.
   */
  public static String getStatusSum ( int statusSum ) {

    String statusName;

    // The bound 9 matches the last index of the ten-entry STATUSES array.
    if (( statusSum < 0 ) || ( statusSum > 9 )) {
      statusName = S_NO_SUCH_STATUS;
      if (statusSum != NO_SUCH_STATUS) {
        System.err.println ("No such status in rec_status " + statusSum);
      }
    } else {
      statusName = STATUSES[statusSum];
    }
    return statusName;
  }

}
