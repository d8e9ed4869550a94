package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.GrayTextArea;
import org.priratra.util.ContainerBounds;

/**
 * This dialog lets the user choose a MatchRule that should be used for matching.
 *
 * @see MatchRuleCache
 * @see MatchRule
 *
 */
public class MatcherSelector extends AbstractOkCancelDialog {

  //the combo listing the names of the rules.
  private JComboBox _ruleBox;

  //the container that contains the boxes at the north side of the screen
  private Box _northBox = Box.createHorizontalBox();

  //the text area that shows the description of the rule.
  private GrayTextArea _descArea = new GrayTextArea(4, 40);

  /**
   * The Constructor for Matcher Selector.
   * @see MatchAction
   */
  public MatcherSelector(JFrame parent) {
    // Modal, so show() in getResult blocks until OK or Cancel hides the dialog, and only then is
    // _ok read.
    super(parent, true);
    init();
  }

  /**
   * The Constructor for Matcher Selector.
   * @see MatchAction
   */
  public MatcherSelector(JDialog parent) {
    super(parent, true);
    init();
  }


  /**
   * The combo is added per call in getResult, so each selection needs a new MatcherSelector, as
   * MatchAction does.
   */
  private void init() {
    Container con = getContentPane();
    _descArea.setBorder(BorderFactory.createTitledBorder("Rule Description"));
    con.add(new JScrollPane(_descArea), BorderLayout.CENTER);
    con.add(_northBox, BorderLayout.NORTH);
    _northBox.add(new JLabel("Select a matching rule:"));
    _northBox.add(Box.createHorizontalStrut(8));
  }

  //////////////////////////////
  //PUBLIC METHODS
  //////////////////////////////
  /**
   * Gets the matcher selected by the user;
   * the current rule, if it is known, is preselected.
   */
  public MatchRule getSelectedMatcher(String entityName, int ruleType,
                                      String currentRule) throws Exception {
    setTitle("Select a Matching Rule for " + entityName);
    MatchRuleCache cache = MatchRuleCache.getInstance();
    MatchRule[] rules = cache.getMatchRules(ruleType, entityName);
    // The current rule is looked up by name; null or empty gives no preselection.
    MatchRule defaultRule = cache.getByRuleName(currentRule);
    return getResult(rules, defaultRule);
  }

  private MatchRule getResult(MatchRule[] rules, MatchRule defaultRule){
    _ruleBox = new JComboBox(rules);
    _northBox.add(_ruleBox);
    _northBox.add(Box.createHorizontalGlue());
    // The listener is added before the initial selection so the description is filled for the
    // preselected rule.
    _ruleBox.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        _descArea.setText(((MatchRule)_ruleBox.getSelectedItem()).getDescription());
      }
    });
    if (defaultRule != null){
      for (int i= 0; i < _ruleBox.getItemCount(); i++){
        // Identity comparison works because the cache returns the same MatchRule objects it
        // listed; a rule not offered leaves the first item selected.
        if (defaultRule == _ruleBox.getItemAt(i)){
          _ruleBox.setSelectedIndex(i);
          break;
        }
      }
      if (_ruleBox.getSelectedItem() != defaultRule && _ruleBox.getItemCount() > 0){
        _ruleBox.setSelectedIndex(0);
      }
    } else {
      // Index 0 is the default rule placed first by MatchRuleCache.
      _ruleBox.setSelectedIndex(0);
    }
    //get the bounds
    setBounds(ContainerBounds.getSmallCenterBounds());
    show();
    //if the ok button was not clicked then the rule is null.
    MatchRule value = null;
    // Unless OK was clicked, null is returned and callers treat it as cancelled.
    if (_ok) {
      value = (MatchRule)_ruleBox.getSelectedItem();
    }
    return value;
  }

  public MatchRule getSelectedSupportingMatchers(String currentRule)throws
          Exception{
    setTitle("Select a Matching Rule for Supporting Records");
    MatchRuleCache cache = MatchRuleCache.getInstance();
    MatchRule[] rules = cache.getSupportingMatchRules();
    MatchRule defaultRule = cache.getByRuleName(currentRule);
    return getResult(rules, defaultRule);
  }
  /**
   * An ActionListener action handler.
   * If you need to override this, please make sure to call super.okClicked first.
   */
  protected void okClicked() {
    // _ok is set before hiding, because hiding lets getResult continue and read it.
    _ok = true;
    setVisible(false);
  }
}
