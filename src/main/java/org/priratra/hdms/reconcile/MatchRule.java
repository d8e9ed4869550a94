package org.priratra.hdms.reconcile;

/**
 * This class encapsulates a match rule.
 * @see MatchAction
 * 
 */
public class MatchRule {
  /**
   * Also returned by toString, which is the text a JComboBox shows for each rule.
   */
  private String _name;
  /**
  * This contains the description of the matching rule used.
  * This usually is a sentence.
  */
  private String _description;
  /**
   * This is the name of the class of this matcher.
   */
  private String _className;

  /**
   * Leaves name, description and class name null.
   */
  public MatchRule() {
  }

  /**
   * The Constructor for matching rule.
   * @see MatcherSelector
   * @see MatchAction
   */
  public MatchRule(String name, String description, String className) {
    _description = description;
    _name = name;
    _className = className;
  }

  public String getName() {
    return _name;
  }

  public String toString() {
    return _name;
  }

  public String getClassName() {
    return _className;
  }

  public String getDescription(){
    return _description;
  }
}
