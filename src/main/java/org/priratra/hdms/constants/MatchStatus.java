/*
 * String codes for a normal import record's match state.
 */
package org.priratra.hdms.constants;

import java.util.Arrays;
import java.util.List;

/**
 *  'Normal' import record match states.
 *  MATCHED and MANUAL_MATCH count as good matches.
 */
public interface MatchStatus {

  String PENDING       = "PENDING";
  String NOMATCH       = "NOMATCH";
  String PARTIAL       = "PARTIAL";
  String NEW           = "NEW";
  String MATCHED       = "MATCHED";
  String MANUAL_MATCH  = "MANUAL_MATCH";
  String REJECT        = "REJECT";
  String FAIL          = "FAIL";

  /**
   * Lists all eight match states in declaration order.
   */
  String[] MATCH_STATUSES = {
    PENDING, NOMATCH, PARTIAL, NEW, MATCHED, MANUAL_MATCH, REJECT, FAIL
    };

  String[] GOOD_MATCH_STATUSES = {
    MATCHED, MANUAL_MATCH
  };

  /**
   * A fixed-size list view of GOOD_MATCH_STATUSES, so contains() can test whether a status counts
   * as a good match.
   */
  List GOOD_MATCH_STATUS_LIST = Arrays.asList(GOOD_MATCH_STATUSES);


}
