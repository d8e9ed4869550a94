package org.priratra.hdms.commons;

/**
 *    This class stores the choice the user made during matching/rule
 * checking: yes to all or no to all. Both are off by default.
 */

public class UserChoiceCache {

  /**
   * Nothing here keeps the two flags exclusive. Callers decide which one wins if both are set.
   */
  private boolean _yesToAll = false;
  private boolean _noToAll  = false;

  public UserChoiceCache() {
  }

  public boolean isYesToAll() {
    return _yesToAll;
  }

  public void setYesToAll(boolean yesToAll) {
    this._yesToAll = yesToAll;
  }

  public boolean isNoToAll() {
    return _noToAll;
  }

  public void setNoToAll(boolean noToAll) {
    this._noToAll = noToAll;
  }

}
