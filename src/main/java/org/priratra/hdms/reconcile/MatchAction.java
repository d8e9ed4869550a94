package org.priratra.hdms.reconcile;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.priratra.hdms.match.ImportMatchEngine;
import org.priratra.hdms.match.ImportMatcher;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.EntityRulesUtil;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;
import org.priratra.util.gui.WindowUtil;
import org.priratra.util.progress.ProgressDialog;

/**
 *This class is a delegate class that performs all match actions.
 *
 * @see ImportMatchEngine
 * @see ImportMatcher
 */
public class MatchAction {

  private static Logger _log = 
  LogUtil.getLogger("org.priratra.hdms.exchange." + "ImportTool");
  /**
   * Exactly one of _frame and _dialog is set, depending on the constructor; every dialog opened
   * here uses the frame if set, else the dialog.
   */
  private JFrame _frame;
  private JDialog _dialog;

  public MatchAction(JDialog dialog) {
    _dialog = dialog;
  }

  public MatchAction(JFrame frame) {
    _frame = frame;
  }

  /////////////////////
  //Public Methods
  /////////////////////
  /**
   * This is the main method to handle matching of the table
   * named <code>tableName</code> and the variable keys.
   * @param keys the table keys that need to be matched.
   * @param tableName this is the type of record that needs to matched.
   * @param type is the type of record that need to be matched; supporting,
   * domain and logical entity records are supported.
   * @param saveRuleName whether the chosen rule is saved for the first key
   * of a logical entity.
   */
  public void match(int type, String tableName, long[] keys,
      boolean saveRuleName) {
    // Type codes: 1 and 7 are supporting records, 9 domain records, 10 and 8 logical entity
    // records; any other value throws.
    try {
      MatcherSelector ms;
      if (_frame == null) {
        ms = new MatcherSelector(_dialog);
      } else {
        ms = new MatcherSelector(_frame);
      }
      MatchRule mr = null;
      // supporting records
      if (type == 1 || type == 7) {
        // Supporting rules are offered with no preselected rule.
        mr = ms.getSelectedSupportingMatchers(null);
        if (mr != null) {
          match("Supporting", mr, keys);
        }
      } else if (type == 9) {
        // domain records
        mr = ms.getSelectedMatcher(tableName, 9, (String)null);
        if (mr != null) {
          match(tableName, mr, keys);
        }
      } else if (type == 10 || type == 8) {
        // logical entity records
        String currentRule = EntityRulesUtil.getMatchRule(keys[0]);
        mr = ms.getSelectedMatcher(tableName, 10, currentRule);
        if (mr != null) {
          match(tableName, mr, keys);
        }
      } else {
        // Caught below and shown to the user; callers never see this exception.
        throw new Exception("Matching on this type is not supported.");
      }
      if (mr != null) {
        // A null rule means the selector was cancelled, so nothing was matched and nothing is
        // saved; otherwise the rule is saved against the first key only, after matching has run.
        if ((type == 10 || type == 8) && saveRuleName){
          EntityRulesUtil.saveMatchRule(keys[0], mr.getName());
        }
      }
    }
    catch(Exception e) {
      showException(e);
    }
  }

  /**
   * This matches children records.
   *
   * @param ruleName the name of the table whose rule is selected.
   */
  public boolean matchChildren(String ruleName, long parent, long child) {
    try {
      MatcherSelector ms;
      if (_frame == null) {
        ms = new MatcherSelector(_dialog);
      } else {
        ms = new MatcherSelector(_frame);
      }
      // Preselects the rule saved for the parent. Returns false if the selector is cancelled, the
      // progress run is cancelled or anything throws.
      MatchRule mr = ms.getSelectedMatcher(ruleName,
          10, EntityRulesUtil.getMatchRule(parent));
      if (mr == null) {
        return false;
      }
      ProgressDialog pd;
      if (_frame == null) {
        pd = new ProgressDialog(_dialog);
      } else {
        pd = new ProgressDialog(_frame);
      }
      ImportMatchEngine engine = new ImportMatchEngine();
      // The engine is configured before pd.start runs it; the cancel flag is read only after start
      // returns.
      engine.matchChildRecords(parent, child, createMatcher(mr));
      pd.start(engine);
      if (engine.isCancelled()) {
        return false;
      }
      else {
        return true;
      }
    }

    catch(Exception e) {
      showException(e);
      return false;
    }
  }

  /**
   * This rematches the current record alone.
   * rematch does not typically require saving rule
   *
   * @param ruleName the name of the table whose rule is selected.
   * @param key - the key of the record that needs to be re matched.
   */
  public boolean rematchCurrent(String ruleName, long key) {
    try {
      MatcherSelector ms;
      if (_frame == null) {
        ms = new MatcherSelector(_dialog);
      } else {
        ms = new MatcherSelector(_frame);
      }
      MatchRule mr = ms.getSelectedMatcher(ruleName,
          10, EntityRulesUtil.getMatchRule(key));
      if (mr == null) {
        return false;
      }
      ProgressDialog pd;
      if (_frame == null) {
        pd = new ProgressDialog(_dialog);
      } else {
        pd = new ProgressDialog(_frame);
      }
      ImportMatchEngine engine = new ImportMatchEngine();
      engine.matchSubtree(key, createMatcher(mr));
      pd.start(engine);
      if (engine.isCancelled()) {
        return false;
      }
      else {
        return true;
      }
    }
    catch(Exception e) {
      showException(e);
      return false;
    }
  }

  /**
   * This matches one main table alone.
   *
   */
  private void match(String tableName, MatchRule mr, long[] keys) throws
      Exception {

    // One-entry map from table name to matcher; supporting records use "Supporting" as the key.
    ImportMatcher im = createMatcher(mr);
    HashMap map = new HashMap(1);
    map.put(tableName, im);
    match(map, keys);
  }

  private ImportMatcher createMatcher(MatchRule mr) throws Exception {
    // The rule's class must have a public no-argument constructor and implement ImportMatcher;
    // otherwise this throws and the caller shows the error.
    return (ImportMatcher) Class.forName(mr.getClassName()).newInstance();
  }
  /**
   * This does the actual matching task. this call a progress dialog.
   * it also uses the a matcher map.
   *
   */
  private void match(HashMap map, long[] keys) throws Exception {
    ProgressDialog pd;
    if (_frame == null) {
      pd = new ProgressDialog(_dialog);
    } else {
      pd = new ProgressDialog(_frame);
    }
    ImportMatchEngine engine = new ImportMatchEngine();
    // Keys and matcher map must be set before pd.start; unlike the other entry points,
    // cancellation is not reported back.
    engine.setMatchKeys(keys);
    engine.setMatcherMap(map);
    Debug.println("DEBUG: Number of record to be matched is " + keys.length);
    pd.start(engine);
  }

  /**
   * This matches all records of various tables to be matched.
   *
   */
  public void matchWholeNode(int type, String[] tableNames, long[] keys) {
    // Null keys or no table names return silently without opening any dialog.
    if (keys == null) {
      return;
    }
    if (tableNames == null || tableNames.length < 1) {
      return;
    }
    int matchType = -1;
    try {
      // domain tables use the domain rules, the others the logical rules
      if (type == 3) {
        matchType = 9;
      }
      else if (type == 4) {
        matchType = 10;
      }
      else if (type == 2) {
        matchType = 10;
      }
      else {
        throw new Exception("Type should be either ALL_DOMAIN or ALL_DELETED"
            + " or ALL_ENTITY");
      }
      //get the cache of matchrules that can be used.
      MatchRuleCache mrc = MatchRuleCache.getInstance();
      MatchRule[] mr = new MatchRule[tableNames.length];
      for (int i = 0; i < tableNames.length; i++) {
        // Element 0 of getMatchRules is the default rule for the table.
        mr[i] = mrc.getDefaultMatchRule(matchType, tableNames[i]);
      }
      //the user needs to be ok and aware that we will use default matchers.
      if (okWithDefault(tableNames, mr)) {
        //put all the matchers in the matcherCache
        HashMap matcherCache = new HashMap(10);
        HashMap matcherMap = new HashMap(10);
        //while creating the matcher let us only create one for each rule.
        //$$fixme to provide process visibility by using the progress monitor.
        for (int i = 0; i < tableNames.length; i++) {
          // The cache is keyed by MatchRule identity; rules come from the shared MatchRuleCache,
          // so tables with the same rule get one matcher. For example, three tables on rule A give
          // one instance and three map entries.
          Object tmp = matcherCache.get(mr[i]);
          if (tmp != null) {
            matcherMap.put(tableNames[i], tmp);
          }
          else {
            ImportMatcher im = createMatcher(mr[i]);
            matcherMap.put(tableNames[i], im);
            matcherCache.put(mr[i], im);
          }
        }
        match(matcherMap, keys);
      } //end does user want to match this out.
    }
    catch(Exception e) {
      showException(e);
    }
    return;
  }

  /**
   * this shows a confirm dialog that shows the various table
   * names and the matchers that will be used to match them.
   */
  private boolean okWithDefault(String[] tableNames, MatchRule[] mr) {
    StringBuffer buff = new StringBuffer();
    buff.append("<b>The following tables will be matched using the ");
    buff.append(" default matching rules</b>");
    buff.append("<table border = '1'>");
    buff.append("<tr><th>Table Name</th><th>Default Matching Rule</th>");
    buff.append("<th>Rule Description</th></tr>");
    for (int i = 0; i < tableNames.length; i++) {
      //fill in data for this row.
      buff.append("<tr><td>");
      buff.append(tableNames[i] + "</td><td>");
      buff.append(mr[i].getName() + "</td><td>");
      buff.append(mr[i].getDescription());
      buff.append("</td></tr>");
    }
    //closeout the table.
    buff.append("</table>");
    buff.append("<b>Do you want to continue?</b>");
    // True only when the user confirms the list of default rules.
    boolean val = false;
    if (_frame == null) {
      val = ConfirmDialog.showLargeConfirmDialog(_dialog, buff.toString(),
          "Default Matching Rules");
    }
    else {
      val = ConfirmDialog.showLargeConfirmDialog(_frame, buff.toString(),
          "Default Matching Rules");
    }
    return val;
  }

  private void showException(Exception e) {
    if (_frame == null) {
      WindowUtil.showException(_dialog, e);
    }
    else {
      WindowUtil.showException(_frame, e);
    }
  }

}
