/*
 * Maps the rule tree node selected in a dialog to the rule type, level, table name and field name
 * that CriteriaTester needs, then runs the test. Any exception from the test is logged and shown
 * in a warning dialog. By default the table name is the name of the node's grandparent. For node
 * types 12 and 13 it is the name of the great-grandparent, and the field name is the parent's
 * name.
 */
package org.priratra.hdms.ruleApply.criteria;

import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.priratra.hdms.ruleConfig.RuleTreeNode;
import org.priratra.util.LogUtil;
import org.webmacro.Template;

/**
 * This helper sits between the GUI 'Test button' and the criteria tester
 * construct, so that a common test button listener can be used for tests
 * from different panels.
 *
 * The type of the selected node decides the rule type and level that are
 * passed on to the criteria tester.
 */
public class CriteriaTestHelper {

    public CriteriaTestHelper() {
    }

    /**
     * Example: a type 13 node gives ruleType 2 and level 2, with the table taken from the
     * great-grandparent and the field taken from the parent. Type 11 only shows a notice. Any
     * unlisted type returns without testing.
     */
    public void testCriteria(JDialog dlg, RuleTreeNode node, Template criteria) {

        CriteriaTester ct = new CriteriaTester(dlg);

        String name = node.getName();

        int ruleType = 1;
        int level = 1;

        // default to a parent of record / table
        String tableName = getRecordName(node);

        String fieldName = null;

        switch (node.getNodeType()) {
        case 8:
        case 18:
            ruleType = 1;
            break;
        case 9:
        case 19:
            ruleType = 2;
            break;
        case 10:
        case 20:
            ruleType = 4;
            break;
        case 12:
            ruleType = 1;
            level = 2;
            tableName = getRecordName(node, true);
            fieldName = getFieldName(node);
            break;
        case 13:
            ruleType = 2;
            level = 2;
            tableName = getRecordName(node, true);
            fieldName = getFieldName(node);
            break;
        case 15:
            ruleType = 1;
            level = 3;
            break;
        case 16:
            ruleType = 2;
            level = 3;
            break;
        case 21:
            ruleType = 3;
            break;
        case 11:
            JOptionPane.showMessageDialog(dlg,
                "Logical record mark sweep testing Under Construction");
            return;
        default:
            return;
        }

        try {
            // tableName must be resolved here.
            ct.testCriteria(criteria, ruleType, level, tableName, fieldName);
        } catch (Exception e) {
            // Logs the exception with its stack trace, then shows only its message to the user.
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
                   .log(Level.SEVERE,
                        e.getMessage() +
                        " exception displayed to user from CriteriaTestHelper.",
                        e);
            JOptionPane.showMessageDialog(dlg, e.getMessage(), "Error",
                                          JOptionPane.WARNING_MESSAGE);
        }
    }

    private String translate(String value) {
        return getClass().getClassLoader().getResource("rulecriteria/" + value)
                         .getPath();
    }

    private String getRecordName(RuleTreeNode node) {
        return getRecordName(node, false);
    }

    private String getRecordName(RuleTreeNode node, boolean grandParent) {
        // Both casts require these ancestors to be RuleTreeNode instances.
        RuleTreeNode parent = (RuleTreeNode) node.getParent().getParent();
        if (grandParent) {
            parent = (RuleTreeNode) parent.getParent();
        }
        return parent.getName();
    }

    private String getFieldName(RuleTreeNode node) {
        String fieldName = ((RuleTreeNode) node.getParent()).getName();
        // Cuts the name just before the first "(", so "AMOUNT(10)" becomes "AMOUNT". A name that
        // starts with "(" is kept whole because the check needs an index greater than 0.
        if (fieldName.indexOf("(") > 0) {
            fieldName = fieldName.substring(0, fieldName.indexOf("("));
        }
        return fieldName;
    }

}
