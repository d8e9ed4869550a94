package org.priratra.hdms.ruleConfig;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.priratra.hdms.util.Debug;

/**
 * One adapter is bound to one rule panel; every command acts on that panel's rule and on its
 * position.
 */
public class RulesButtonActionAdapter implements ActionListener
{
    private RulesNode _rulesNode = null;
    private RulesPanel _rulesPanel = null;
    private RulePanel _rulePanel = null;

    public RulesButtonActionAdapter(RulesNode rulesNode, RulesPanel rulesPanel, RulePanel rulePanel)
    {
        _rulesNode = rulesNode;
        _rulesPanel = rulesPanel;
        _rulePanel = rulePanel; // Parent of the button that was clicked
    }

    public void actionPerformed(ActionEvent e)
    {
        // A new or copied panel takes the clicked panel's order and is inserted in front of it;
        // displayAllComponents then renumbers every title.
        int ruleOrder = _rulePanel.getRuleOrder();
        Component component =  null;

        // Return the command for this button...
        String command = e.getActionCommand();

        // Test for button pushed (could also compare source of actions)
        if ("New".equals(command))
        {
            ImportRule importRule = _rulesNode.calculateDefaultRule();

            // Give the auto-generated rule a name that is unique amongst its sibling rules
            importRule.setName(_rulesNode.getNameCopier().newName());
            // The rule starts clean; addRule still marks the node dirty and configured.
            importRule.clearDirtyFlag();

            // The rule list is changed before the panel list, so both keep the same order.
            _rulesNode.addRule(importRule, _rulePanel.getImportRule() );

            // Use the object to create the JPanel that renders the Rule
            component = ImportRuleGuiFactory.getInstance().getComponent( importRule, _rulesNode, ruleOrder);
            RulePanel rulePanel = (RulePanel) component;

            // all buttons on new rule panel need action adapter
            rulePanel.addRuleButtonActionAdapterToAllButtons( _rulesNode, _rulesPanel, rulePanel );

            // addComponent throws only when the clicked panel is not in the panel list; the error
            // is logged and the layout is still redone.
            try
            {
                _rulesPanel.addComponent( component, (Component) _rulePanel );
            }
            catch (Exception ex)
            {
                Debug.println( ex );
            }

            _rulesPanel.displayAllComponents();
        }
        else if ("Copy".equals(command))
        {
            // Clone data structure
            ImportRule importRule = _rulePanel.getImportRule();
            ImportRule clonedImportRule = (ImportRule) importRule.clone();

            // Guarantee a unique name amongst its sibling rules
            String nameOrig = _rulePanel.getImportRule().getName();
            clonedImportRule.setName(_rulesNode.getNameCopier().copyName(nameOrig));
            clonedImportRule.clearDirtyFlag();

            _rulesNode.addRule(clonedImportRule, importRule);

            // Use data object to create panel
            component = ImportRuleGuiFactory.getInstance().getComponent(clonedImportRule, _rulesNode, ruleOrder);
            RulePanel rulePanel = (RulePanel) component;

            // all buttons on new rule panel need action adapter
            rulePanel.addRuleButtonActionAdapterToAllButtons( _rulesNode, _rulesPanel, rulePanel );

            try
            {
                    _rulesPanel.addComponent(component, (Component) _rulePanel);
            }
            catch (Exception ex)
            {
                System.err.println(ex);
            }

            _rulesPanel.displayAllComponents();
        }
        else if ("Delete".equals(command))
        {
            // The rule is removed first, so a node left empty is already inheritted when the
            // panels are redrawn and titled.
            _rulesNode.deleteRule( _rulePanel.getImportRule() );

            _rulesPanel.delete( (Component) _rulePanel );
            _rulesPanel.displayAllComponents();
        }
        else if ("Move Up".equals(command))
        {
            // At the top or bottom both moves change nothing, so the rule list and panel list stay
            // matched.
            _rulesNode.moveUpRule( _rulePanel.getImportRule() );
            try
            {
                _rulesPanel.moveUp((Component) _rulePanel );
            }
            catch (Exception ex)
            {
                System.err.println(ex);
            }

            _rulesPanel.displayAllComponents();
        }
        else if ("Move Down".equals(command))
        {
            _rulesNode.moveDownRule( _rulePanel.getImportRule() );
            try
            {
                _rulesPanel.moveDown((Component) _rulePanel );
            }
            catch (Exception ex)
            {
                System.err.println(ex);
            }

            _rulesPanel.displayAllComponents();
        }

    }


}
