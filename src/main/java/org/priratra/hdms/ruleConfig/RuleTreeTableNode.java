/*
 * Builds a tree node for a table element and makes sure the element's JDOM subtree starts with
 * empty rule-group containers. A child table, one whose element has a parentKey attribute, gets a
 * child import group and an advanced child-table group. A parent table gets a logical-record
 * group. Each case only adds its groups when its first group is absent, so an element that already
 * has that group is left as it is.
 */
package org.priratra.hdms.ruleConfig;

import java.util.List;

import org.jdom.Element;

class RuleTreeTableNode extends RuleTreeNode  // TreeNode
{
    public RuleTreeTableNode(Element nodeElement)
    {
        super(nodeElement);
	_nodeType = 1;

        //
        // Make sure that each table element has its import rule groups
        // properly represented in its JDOM Element subtree.
        //
        if(_nodeElement.getAttributeValue( "parentKey" ) != null)
        {
            // This node represents a child table
            //
            if(nodeElement.getChild("ChildGroupImportRules" ) == null)
            {
                Element childGroup = new Element("ChildGroupImportRules");
                childGroup.addContent(new Element("ChildGroupInsertRules"));
                childGroup.addContent(new Element("ChildGroupUpdateRules"));

                Element advChildGroup = new Element("AdvancedChildTableRules");
                advChildGroup.addContent(new Element("ChildTableInsertRules"));
                advChildGroup.addContent(new Element("ChildTableUpdateRules"));
                advChildGroup.addContent(new Element("ChildTableDeleteRules"));
                advChildGroup.addContent(new Element("ChildTableSweepRules"));

                List<Element> subElements = nodeElement.getChildren();
                // Inserting through the list returned by getChildren puts the groups first, so
                // children [A, B] become [ChildGroupImportRules, AdvancedChildTableRules, A, B].
                subElements.add(0, childGroup);
                subElements.add(1, advChildGroup);
            }
        }
        else
        {
            // This node represents a parent table
            //
            if(nodeElement.getChild("LogicalRecordImportRules" ) == null)
            {
                Element logicalRecordGroup = new Element("LogicalRecordImportRules");
                logicalRecordGroup.addContent(new Element("RecordInsertRules"));
                logicalRecordGroup.addContent(new Element("RecordUpdateRules"));
                logicalRecordGroup.addContent(new Element("RecordDeleteRules"));
                logicalRecordGroup.addContent(new Element("RecordMarkSweepRules"));

                List<Element> subElements = nodeElement.getChildren();
                subElements.add(0, logicalRecordGroup );
            }
        }
    }

    public String toString()
    {
        // The node shows its name as its text.
        return getName();
    }

    public void addRuleConfigurationElements()
    {
    }
}
