package org.priratra.hdms.reconcile;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Debug;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A singleton that deals with the matching rules and the association of a particular
 * rule with a particular table.
 *
 */
public class MatchRuleCache {

  private static Logger _log = 
  LogUtil.getLogger("org.priratra.hdms.exchange." + "ImportTool");
  /**
   * Loaded from "conf/MatcherConfig.xml" through the class loader, so it must be on the classpath.
   */
  public static final String RULE_CONF = "MatcherConfig.xml";

  /**
   * This is the singleton private field of this class.
   *
   */
  private static MatchRuleCache matchRuleCache = new MatchRuleCache();

  /**
   * This map contains the data about the default types for entities.
   */
  private HashMap _entityDefaultMap = new HashMap();
  /**
   * Maps an entity type name to the name of its default rule; _entityDefaultMap does the same per
   * entity name.
   */
  private HashMap _entityTypeDefaultMap = new HashMap();

  /**
   * This is the arrays of Matchers.
   */
  private Matcher[] _matches;

  //is true once the configuration has been read into an xml doc.
  //this ensures that the init method is called only once.
  private boolean _initialized = false;

  private MatchRuleCache(){
      //should be created through
      //the getInstance property alone.
  }

  public static MatchRuleCache getInstance()throws Exception{
    // _initialized is set only after a successful read, so a failed read throws here and is
    // retried on the next call.
    if (!matchRuleCache._initialized){
      matchRuleCache.init();
    }
    return matchRuleCache;
  }

  /**
   * This initiates the file into a converted rule set.
   *
   * @todo This is an important method. shd have a timer on it.
   */
  synchronized void init()throws Exception{
    try {
      URL is =
              this.getClass().getClassLoader().
              getResource("conf/" + RULE_CONF);
     
      Document doc = JdomUtils.openDocument(is);
      init(doc.getRootElement());
      _initialized = true;
    }
    catch (Exception e){
      // Any failure is wrapped with its cause kept, and the cache stays uninitialized.
      throw new Exception("Unable to initialize the MatcherConfig.xml "
        + "The system reported the following exception: "
        + e.getMessage(),e);
    }
  }

  /**
   * this private method actually reads in a doc that is
   * supplied by init method. This constructs the default set of values
   * for the matching rule map.
   */
  private void init(Element root) throws Exception {
    // DefaultMatchers and Matchers are required elements; EntityTypeMatchers and EntityMatchers
    // are optional.
    Element defaults = root.getChild("DefaultMatchers");
    Element existingTypes = defaults.getChild("EntityTypeMatchers");
    if (existingTypes != null) {
      createDefaultTypeMatchers(existingTypes);
    }
    //?????should we be using xsl and not working this hard with it.
    Element existingEntities = defaults.getChild("EntityMatchers");
    if (existingEntities != null){
      createDefaultEntityMatchers(existingEntities);
    }
    Element matchers = root.getChild("Matchers");
    List matchlist = matchers.getChildren();
    // Document order of Matchers children is kept; it sets the order of rule lists before the
    // default is moved to the front.
    _matches = new Matcher[matchlist.size()];
    for (int i = 0; i < _matches.length; i++) {
      Element child = (Element)matchlist.get(i);
      _matches[i] = new Matcher(child);
    }
  }

  /**
   * Creates a list of Default Matchers for various entity types.
   */
  private void createDefaultTypeMatchers(Element existingTypes) throws
      Exception {
    _entityTypeDefaultMap = new HashMap();
    List default_list = existingTypes.getChildren();
    for (Iterator itr = default_list.iterator(); itr.hasNext(); ) {
      Element child = (Element)itr.next();
      // A later entry with the same entityType replaces an earlier one.
      _entityTypeDefaultMap.put(child.getAttributeValue("entityType"),
                                child.getAttributeValue("matcher"));
    }
  }
  /**
   * Creates a list of Default Matchers for various entities.
   */
  private void createDefaultEntityMatchers(Element existingEntities)
	throws Exception{
	  _entityDefaultMap = new HashMap();
	  List default_list = existingEntities.getChildren();
	  for (Iterator itr = default_list.iterator(); itr.hasNext(); ) {
		Element child = (Element)itr.next();
		_entityDefaultMap.put(child.getAttributeValue("entityName"),
								child.getAttributeValue("matcher"));
	  }
  }

  /**
   * This gets a rule that matches the rulename. This is typically used to get
   * a named rule, once the user picks a particular this will be done
   * through the matcher selector dialog.
   * @param ruleName if it is null or empty string we get null; note that
   * we list a warning if the rule does not exist.
   * @return mr a matching rule that matches.
   */
  public MatchRule getByRuleName(String ruleName){
    // Null or empty names return null without logging a warning.
    if (ruleName == null || "".equals(ruleName)){
      return null;
    }
    // If several Matchers share a name, the first in document order is returned.
    for (int i = 0; i < _matches.length; i++) {
      if (_matches[i].getByRuleName(ruleName) != null) {
        return _matches[i].getByRuleName(ruleName);
      }
    }
    //we should never get here.
    _log.log(Level.WARNING, "Matching Rule \"" + ruleName
              + "\" does not exist in this configuration file");
    return null;
  }

  /**
   * This gets the default match based on the input rule type and the name.
   *
   * @param ruleType is what type of table e.g. domain
   * @todo this uses a very bad choice of delinming the table types by using
   * numbers. This needs to be fixed!
   * @param name is the name of this objecttype to be retrieved.
   */
  public MatchRule getDefaultMatchRule(int ruleType, String name)
  {
    MatchRule[] rules = getMatchRules(ruleType, name);
    return rules.length > 0 ? rules[0] : null;
  }

  /**
   * This gets array of matchRules, the default matcher is placed in the first one.
   *
   * @param ruleType is what type of table e.g. domain
   * @todo this uses a very bad choice of delinming the table types by using
   * numbers. This needs to be fixed!
   * @param name is the name of this objecttype to be retrieved.
   */
  public MatchRule[] getMatchRules(int ruleType, String name)
  {
    // Only 9 (Domain) and 10 or 8 (Logical) have a type name; other values log a warning, but the
    // lookup still runs, so rules listed by entity name can still be found.
    String src = "";
    if (ruleType == 9){
      src = "Domain";
    } else if (ruleType == 10
            || ruleType == 8){
      src = "Logical";
    } else {
      _log.log(Level.WARNING,"Wrong table Type of " + ruleType
              + ". getMatchRules may not function as expected.");
    }
    return getMatchRules(src, name);
  }
  private MatchRule[] getMatchRules(String tableType, String table_name){
    // An entity-specific default takes precedence over the default for its entity type.
    String defaultName = (String)_entityDefaultMap.get(table_name);
    if (defaultName == null){
      defaultName = (String)_entityTypeDefaultMap.get(tableType);
    }
    ArrayList list = new ArrayList(3);
    for (int i = 0; i < _matches.length; i++) {
      // A rule is offered if it lists the entity name or the entity type.
      MatchRule mr = _matches[i].getMatchRule(tableType,table_name);
      if (mr!= null){
        list.add(mr);
      }
    }
    return setDefaultToFirst(list, defaultName);
  }


  /**
   * This gets the supporting matching rules.
   */
  public MatchRule[] getSupportingMatchRules(){
    // Supporting records use "Supporting" as their entity type, both for the default and in
    // AppliesTo.
    String defaultName = (String)_entityTypeDefaultMap.get("Supporting");
    ArrayList list = new ArrayList(3);
    for (int i = 0; i < _matches.length; i++) {
      MatchRule mr = _matches[i].getMatchRule("Supporting");
      if (mr!= null){
        list.add(mr);
      }
    }
    return setDefaultToFirst(list, defaultName);
  }

  /**
   * Moves the default to index 0 and keeps the others in order. For example, [A, B, C] with
   * default "B" gives [B, A, C]; if the default is not found, a warning is logged and the first
   * rule stays first.
   */
  private MatchRule[] setDefaultToFirst(ArrayList list, String defaultName){
    //index of the default rule, the first one if it is not found
    int val = 0;
    boolean match = false;
    for(int i = 0; i < list.size(); i++){
      if (defaultName != null && defaultName.equals(((MatchRule)list.get(i)).getName())){
        match = true;
        val = i;
        break;
      }
    }
    if (!match){
      _log.log(Level.WARNING,"Could not find " + defaultName
               + " in the list of available rules for this entity.");
    }
    if (!list.isEmpty()){
      list.add(0,list.remove(val));
    }
    return (MatchRule[])list.toArray(new MatchRule[0]);
  }

  /**
   * Prints the rules offered for one logical table using the same classpath configuration.
   */
  public static void main(String[] args) throws Exception{
    MatchRuleCache mrc = MatchRuleCache.getInstance();
    MatchRule[] mrs = mrc.getMatchRules("Logical", "ELEMENT_GLOBAL");
    for (int i = 0; i < mrs.length; i++){
    Debug.println("Rule is " + mrs[i].getName());
    Debug.println("class is " + mrs[i].getClass());
    }
  }

  /**
   * One per Matchers child; each needs name and class attributes plus Description and AppliesTo
   * children.
   */
  private class Matcher {
    private MatchRule _matchRule;
    private HashSet _entityNames;
    private HashSet _entityTypeNames;
    public Matcher(Element m) {
      _matchRule = new MatchRule(m.getAttributeValue("name"),
                                 m.getChild("Description").getTextTrim(),
                                 m.getAttributeValue("class"));
      Element appliesTo = m.getChild("AppliesTo");
      Element e_types = appliesTo.getChild("EntityTypes");
      if (e_types != null) {
        getEntityTypeNames(e_types);
      }
      Element entities = appliesTo.getChild("Entities");
      if (entities != null) {
        getEntityNames(entities);
      }
    }
    /**
     * This gets a matchrule that matches this rulename.
     * @param ruleName is a string and is the name of the rule that must be found
     * @return a matchrule that has the name ruleName, null otherwise.
     */
    MatchRule getByRuleName(String ruleName){
      if (_matchRule.getName().equals(ruleName)){
        return _matchRule;
      } else {
        return null;
      }
    }

    /**
     * The entity-name list is checked before the entity-type list; an absent list never matches.
     */
    MatchRule getMatchRule(String entityType, String entityName) {
      if (_entityNames != null){
        if (_entityNames.contains(entityName)) {
          return _matchRule;
        }
      }
      return getMatchRule(entityType);
    }
    MatchRule getMatchRule(String entityType) {
      if (_entityTypeNames != null) {
        if (_entityTypeNames.contains(entityType)){
          return _matchRule;
        }
      }
      return null;
    }

    private void getEntityTypeNames(Element e_types) {
      _entityTypeNames = new HashSet(3);
      List children = e_types.getChildren();
      for (Iterator itr = children.iterator(); itr.hasNext(); ) {
        Element child = (Element)itr.next();
        _entityTypeNames.add(
          child.getAttributeValue("name"));
      }
    }

    private void getEntityNames(Element e_types) {
      _entityNames = new HashSet(3);
      List children = e_types.getChildren();
      for (Iterator itr = children.iterator(); itr.hasNext(); ) {
        Element child = (Element)itr.next();
        _entityNames.add(
          child.getAttributeValue("name"));
      }
    }
  }
}
