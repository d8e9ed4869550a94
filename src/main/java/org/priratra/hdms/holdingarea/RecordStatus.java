/*
 * Provides a fixed, ordered set of status objects, each created once in the static block. Each
 * constructor call takes the next ordinal from a shared counter and registers the instance in a
 * shared list. Lookups by ordinal or by name scan that list, and ordering compares ordinals. As a
 * result REJECT is 1, COMMIT_DONE is 2 and so on up to LOADED at 11, which getFirst, getLast and
 * getNext walk through.
 */
package org.priratra.hdms.holdingarea;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A fixed, ordered set of statuses that an imported record can have.  Each
 * status has an ordinal value (in order of creation), a name and an icon.
 */
public class RecordStatus implements Comparable {
    
  /**
   * Runs before the constructor body, so the first instance created gets 1.
   */
  private int _intValue = ++_lastValue;
  private String _stringValue;
  private String _iconName;

  /**
   * These static initialisers must stay above the static block: instances created earlier would
   * have their counter reset to 0 and their registration list replaced.
   */
  private static int _lastValue = 0;
  private static ArrayList _statusList = new ArrayList(13);

  public static final RecordStatus REJECT;
  public static final RecordStatus COMMIT_DONE;
  public static final RecordStatus RULES_DONE;
  public static final RecordStatus MATCH_DONE;
  public static final RecordStatus COMMIT_FAIL;
  public static final RecordStatus RULE_FLAG;
  public static final RecordStatus RULE_FAIL;
  public static final RecordStatus MATCH_FLAG;
  public static final RecordStatus MATCH_FAIL;
  public static final RecordStatus INVALID_STATUS;
  public static final RecordStatus LOADED;

  static {
    REJECT = new RecordStatus("REJECT", "reject.gif");
    COMMIT_DONE = new RecordStatus("COMMIT_DONE", "commit_done.gif");    
    RULES_DONE = new RecordStatus("RULES_DONE", "rules_done.gif");
    MATCH_DONE = new RecordStatus("MATCH_DONE", "match_done.gif");
    COMMIT_FAIL = new RecordStatus("COMMIT_FAIL", "commit_fail.gif");
    RULE_FLAG = new RecordStatus("RULE_FLAG", "rules_flag.gif");
    RULE_FAIL = new RecordStatus("RULE_FAIL", "rules_fail.gif");
    MATCH_FLAG = new RecordStatus("MATCH_FLAG", "match_flag.gif");
    MATCH_FAIL = new RecordStatus("MATCH_FAIL", "match_fail.gif");
    INVALID_STATUS = new RecordStatus("INVALID_STATUS", "hdmsx.gif");
    LOADED = new RecordStatus("LOADED", "loaded.gif");
  }

  private RecordStatus(String stringValue, String iconName) {
    _stringValue = stringValue;
    _iconName = iconName;
    _statusList.add(this);
  }
  
  public static RecordStatus get(int value) {
    for (Iterator iter = _statusList.iterator(); iter.hasNext(); ) {
      RecordStatus status = (RecordStatus) iter.next();
      if (status.intValue() == value) {
        return status;
      }
    }
    return null;
  }
  
  /**
   * Returns null for an unknown or null name, because equals on a real name never matches null.
   */
  public static RecordStatus get(String name) {
    for (Iterator iter = _statusList.iterator(); iter.hasNext(); ) {
      RecordStatus status = (RecordStatus) iter.next();
      if (status.stringValue().equals(name)) {
        return status;
      }
    }
    return null;
  }
  
  public int intValue() {
    return _intValue;
  }
  
  public String stringValue() {
    return _stringValue;
  }

  /**
   * Example: REJECT.compareTo("MATCH_DONE") gives 1 - 4 = -3, and an unknown string compares as
   * INVALID_STATUS, ordinal 10.
   */
  public int compareTo(Object o) {
    if (! (o instanceof RecordStatus)) {
      // A String is converted to a RecordStatus; if that fails it is treated
      // as an invalid status.  Any other type is not comparable.
      if (o instanceof String) {
        RecordStatus status = get((String) o);
        if (status == null) {
          status = RecordStatus.INVALID_STATUS;
        }
        return compareTo(status);
      }
      throw new IllegalArgumentException("Objects not comparable.");
    }
    RecordStatus other = (RecordStatus) o;
    return _intValue - other.intValue();
  }

  public boolean equals(Object o) {
    // Through compareTo, an unrecognised string compares equal to INVALID_STATUS.
    return (o instanceof RecordStatus || o instanceof String) ? compareTo(o) == 0 : false;
  }
  
  public static RecordStatus getFirst() {
    return get(1);
  }
  
  public static RecordStatus getLast() {
    return get(_lastValue);
  }
  
  public RecordStatus getNext() {
    // On LOADED this asks for ordinal 12, which no status has, so it returns null.
    return get(_intValue+1);
  }
  
};
