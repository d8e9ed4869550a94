package org.priratra.hdms.ruleConfig;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

import org.priratra.util.NameCopier;
import org.jdom.Element;

//
// A RulesNode is a tree node holding the list of import rules
// attached to it. It observes each of its rules and keeps the
// dirty and configured counts of its ancestors up to date.
//
// If all rules have been deleted, the node goes back to being
// inheritted, and the default rules are calculated again the
// next time its panel is displayed.
//

public abstract class RulesNode extends RuleTreeNode implements Observer
{
    protected Vector _ruleList = null;

    // This flag indicates whether or not the JDOM subtree below this node
    // needs to be recreated to reflect the current collection of rules
    // that it contains in memory.
    protected boolean _dirtyFlag = false;

    // An inheritted node is one that uses the calculated default rules
    // rather than user-specified rules.
    protected boolean _inherittedFlag = true;

    // A required entity is a field node whose parent element is marked
    // as required; its rule panels are disabled.
    protected boolean _requiredEntityFlag = false;

    // The copier has names for all rules attached to this
    // node. When clicking on copy, it garantees a unique
    // name amongst its peer rules.
    protected NameCopier _nameCopier = new NameCopier();

    public RulesNode(Element nodeElement)
    {
        super( nodeElement );
        _ruleList = new Vector();

        // Only for node type 12 is the parent element's required attribute read; that element must
        // have a parent here.
        if( 12 == getNodeType() )
        {
            Element parent = nodeElement.getParent();
            if( "Y".equals( parent.getAttributeValue( "required" ) ) )
            {
                _requiredEntityFlag = true;
            }
        }
    }

    public NameCopier getNameCopier()
    {
        return _nameCopier;
    }

    //
    // Subclasses return the name of the object that the rules apply to.
    public abstract String calculateObjectName();
	
    protected abstract void calculateInherittedRules();
	
    protected abstract void calculateDefaultRules();
	
    //
    // Returns a copy of the last rule in the list.
    public ImportRule calculateDefaultRule()
    {
        ImportRule importRuleSource = null;
        if( !_ruleList.isEmpty() )
        {
            importRuleSource = (ImportRule) _ruleList.lastElement();
        }

        // The clone keeps later edits to the new rule from reaching the rule it was copied from.
        if( null == importRuleSource )
        {
            return null;
        }
        return (ImportRule) importRuleSource.clone();
    }

    //
    // The subclass must provide the title that is appropriate
    // for its rules.
    public abstract String calculateRuleTitle();

    //
    // Fills the panel with one rule panel per rule, calculating
    // the default rules first when there are none.
    public void displayInfo( RulesPanel rulesPanel )
    {
        Component component = null;
        RulePanel rulePanel = null;

        // An inheritted node with no rules gets its defaults recalculated each time it is
        // displayed.
        if( _ruleList.isEmpty() ) calculateDefaultRules();
        ListIterator iter = _ruleList.listIterator();
        int ruleOrder = 1;
        while( iter.hasNext() )
        {
            ImportRule importRule = (ImportRule) iter.next();

            // this is a case where it doesn't matter what
            // kind of rule is involved, the very same factory
            // is used to convert it into a panel.
            component = ImportRuleGuiFactory.getInstance().getComponent( importRule, this, ruleOrder);
            rulePanel = (RulePanel) component;

            // each of the buttons on the panel needs to be able to delegate back here
            rulePanel.addRuleButtonActionAdapterToAllButtons( this, rulesPanel, rulePanel );
            // This add only records the component; displayAllComponents does the actual layout.
            rulesPanel.add( component );

            ruleOrder++;
        }

        rulesPanel.displayAllComponents();   // force the GUI to be updated
    }

    //
    // Inserts the new rule in front of the given existing rule.
    public void addRule( ImportRule newRule, ImportRule afterRule )
    {
        // ruleOrder is counted before it is incremented, so the insert index is the index of
        // afterRule, which puts the new rule in front of it.
        int ruleOrder = 0;
        boolean afterFound = false;

        // Add to position in the list
        ListIterator iter = _ruleList.listIterator();
        while( iter.hasNext() && !afterFound )
        {
            if( iter.next() == afterRule )
            {
                // The rule is observed only if it is inserted; when afterRule is missing the list,
                // the flags and the observers are left unchanged.
                newRule.addObserver( this );
                _ruleList.add( ruleOrder, newRule );
                afterFound = true;
                setDirtyFlag( true );
                setInherittedFlag( false );
            }

            ruleOrder++;
        }

        if( !afterFound )
        {
            JOptionPane.showMessageDialog( null, "Trying to add a rule before a non-existent rule in RulesNode", "Program Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    //
    // Removes the rule from the list and stops observing it.
    public void deleteRule( ImportRule existingRule )
    {
        // Vector.remove finds the rule by equals; the observer is dropped so later edits to it no
        // longer mark this node dirty.
        _ruleList.remove( existingRule );
        existingRule.deleteObserver( this );

        setDirtyFlag( true );

        if( !_ruleList.isEmpty() )
        {
            // The distinction between a default rule vs
            // a user-specified rule will have been lost.
            setInherittedFlag( false );
        }
        else
        {
            // This rule should be set to inherent default
            setInherittedFlag( true );
        }
    }

    /**
     * Swaps the rule with the one above it, using the old value that Vector.set returns. The first
     * rule stays where it is, and the flags are left untouched.
     */
    public void moveUpRule( ImportRule existingRule )
    {
        ImportRule beforeRule = null;
        int ruleOrderOrig = -1;

        int tempOrder = _ruleList.indexOf( existingRule );
        if( -1 != tempOrder )
        {
            ruleOrderOrig = tempOrder;
            if( ruleOrderOrig > 0 )
            {
                beforeRule = (ImportRule) _ruleList.set( ruleOrderOrig - 1, existingRule );
                _ruleList.set( ruleOrderOrig, beforeRule );
                setDirtyFlag( true );
                setInherittedFlag( false );
            }
        }
        else
        {
            JOptionPane.showMessageDialog( null, "Trying to moveUp a non-existent rule in RulesNode", "Program Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Swaps the rule with the one below it; the last rule stays where it is, and the flags are
     * left untouched.
     */
    public void moveDownRule( ImportRule existingRule )
    {
        ImportRule afterRule = null;
        int ruleOrderOrig = -1;

        int tempOrder = _ruleList.indexOf( existingRule );
        if( -1 != tempOrder )
        {
            ruleOrderOrig = tempOrder;
            if( ruleOrderOrig != _ruleList.size() - 1 )
            {
                afterRule = (ImportRule) _ruleList.set( ruleOrderOrig + 1, existingRule );
                _ruleList.set( ruleOrderOrig, afterRule );
                setDirtyFlag( true );
                setInherittedFlag( false );
            }
        }
        else
        {
            JOptionPane.showMessageDialog( null, "Trying to moveDwon a non-existent rule in RulesNode", "Program Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Each rule is cloned, so changes to the returned list or its rules do not reach this node.
     */
    public Vector cloneRules()
    {
        Vector vector = new Vector();
        ImportRule importRule = null;
        for( int i=0; i<_ruleList.size(); i++ )
        {
            importRule = (ImportRule) _ruleList.elementAt( i );
            vector.add( importRule.clone() );
        }

        return vector;
    }

    public boolean isRequiredEntity()
    {
        return _requiredEntityFlag;
    }

    // There are two fundamental types: default rules and user-specified rules.
    // This determines whether or not the node still uses the default rules.
    public boolean isInheritted()
    {
        return _inherittedFlag;
    }

    //
    // Keeps the configured child counts of the ancestors in step with
    // the inheritted flag and refreshes this node in the tree model.
    public void setInherittedFlag( boolean inheritted )
    {
        // The counts change only on a real change of state, so each node adds at most one to its
        // parent's configured count.
        if( inheritted != _inherittedFlag )
        {
            DefaultTreeModel model = getDefaultTreeModel();
            _inherittedFlag = inheritted;
            if( _inherittedFlag )
            {
                // when inheritted set to true, we must go up
                // the chain and decrement configured counts until
                // an ancestor's count drops to zero no more
                decrementAncestorConfiguredCounts();
            }
            else
            {
                increaseAncestorConfiguredCounts();
            }

            // The model is null when the node is not in a tree model; then only the counts are
            // updated.
            if( null != model )
            {
                model.nodeChanged( this );
            }
        }
    }

    //
    // Walks up the ancestors incrementing their configured counts,
    // stopping after the first ancestor that was already configured.
    private void increaseAncestorConfiguredCounts()
    {
        boolean notJustChanged = true;
        RuleTreeNode ruleTreeNode = this;

        do
        {
            ruleTreeNode = (RuleTreeNode) ruleTreeNode.getParent();

            // The old count before increment is what we seek.
            if( ruleTreeNode.getConfiguredChildCount() > 0 )
            {
                notJustChanged = false;
            }

            ruleTreeNode.incrementConfiguredChildCount();
        }
        while( notJustChanged && !ruleTreeNode.isRoot() );
    }

    //
    // Walks up the ancestors decrementing their configured counts,
    // continuing only while an ancestor's count has just dropped to zero.
    private void decrementAncestorConfiguredCounts()
    {
        boolean justChanged = false;
        RuleTreeNode ruleTreeNode = this;

        do
        {
            justChanged = false;
            ruleTreeNode = (RuleTreeNode) ruleTreeNode.getParent();

            // At this point, the configured count has not
            // yet been decremented for this child.
            ruleTreeNode.decrementConfiguredChildCount();

            if( 0 == ruleTreeNode.getConfiguredChildCount() )
            {
                justChanged = true;
            }
        } while( justChanged && !ruleTreeNode.isRoot() );
    }

    // Dirty means the JDOM subtree must be rebuilt from the rules in memory.
    public boolean isDirty()
    {
        return _dirtyFlag;
    }

    public void setDirtyFlag( boolean dirty )
    {
        // Same rule as the configured counts: a change only on a real change, each walk stopping
        // at the first ancestor whose state did not flip, and at the root.
        if( dirty != _dirtyFlag )
        {
            DefaultTreeModel model = getDefaultTreeModel();

            _dirtyFlag = dirty;

            if( _dirtyFlag )
            {
                increaseAncestorDirtyCounts();
            }
            else
            {
                decrementAncestorDirtyCounts();
            }

            if( null != model )
            {
                model.nodeChanged( this );
            }
        }
    }

    private void increaseAncestorDirtyCounts()
    {
        boolean notJustChanged = true;
        RuleTreeNode ruleTreeNode = this;

        do
        {
            ruleTreeNode = (RuleTreeNode) ruleTreeNode.getParent();

            // The old count before increment is what we seek.
            if( ruleTreeNode.getDirtyChildCount() > 0 )
            {
                notJustChanged = false;
            }

            ruleTreeNode.incrementDirtyChildCount();
        }
        while( notJustChanged && !ruleTreeNode.isRoot() );
    }

    private void decrementAncestorDirtyCounts()
    {
        boolean justChanged = false;
        RuleTreeNode ruleTreeNode = this;

        do
        {
            justChanged = false;
            ruleTreeNode = (RuleTreeNode) ruleTreeNode.getParent();

            // At this point, the dity count has not
            // yet been decremented for this child.
            ruleTreeNode.decrementDirtyChildCount();

            if( 0 == ruleTreeNode.getDirtyChildCount() )
            {
                justChanged = true;
            }
        } while( justChanged && !ruleTreeNode.isRoot() );
    }

    //
    // If any of the rules in the list is dirty, then the node
    // is no longer inheritted.
    private void updateInherittedFlag()
    {
        boolean found = false;
        for( int i=0; (i<_ruleList.size() & !found); i++ )
        {
            ImportRule importRule = (ImportRule) _ruleList.elementAt( i );
            if( importRule.isDirty() )
            {
                _inherittedFlag = false;
                found = true;
            }
        }
    }
	
    private void updateDirtyFlag()
    {
        boolean dirty = false;
        for( int i=0; (i<_ruleList.size() & !dirty); i++ )
        {
            ImportRule importRule = (ImportRule) _ruleList.elementAt( i );
            if( importRule.isDirty() )
            {
                _dirtyFlag = true;
                dirty = true;
            }
        }
    }

    public void clearRules()
    {
        _ruleList.removeAllElements();
    }

    //
    // This method is where the child elements of the node element
    // are deleted and recreated if dirty flag set true.
    //
    // The dirty flag for each rule and the dirty flag of the node
    // are cleared afterwards.
    public void marshallRules()
    {
        if( isDirty() )
        {
            // Every child element is removed, so a node that is inheritted again is written with
            // no rules.
            _nodeElement.removeChildren();

            if( !isInheritted() )
            {
                int ruleOrder = 1;
                ListIterator iter = _ruleList.listIterator();
                while( iter.hasNext() )
                {
	            Element ruleElement;
                    ImportRule importRule = (ImportRule) iter.next();
                    ruleElement = importRule.toXML();
                    // ruleOrder is rewritten from 1 on every marshall, so it always matches the
                    // current list order.
                    ruleElement.setAttribute("ruleOrder", ruleOrder + "");

                    _nodeElement.addContent( ruleElement );

                    // update ignores notifications from clean rules, so clearing a rule here does
                    // not mark the node dirty again.
                    importRule.setDirtyFlag( false );
                    ruleOrder++;
                }
            }

            // Cleared last, which lowers the ancestors' dirty counts only once the element matches
            // memory.
            setDirtyFlag( false );
        }
    }

    public abstract void unmarshallRules( Element ruleElement );

    /**
     * Rules are appended to the current list, not put in its place. An element with no children
     * leaves the node inheritted.
     */
    protected void unmarshallImportRules( Element ruleElement )
    {
        if( ruleElement.hasChildren() )
        {
            List<Element> children = ruleElement.getChildren();
            ImportRule importRule = null;
            for( Element nestedElement : children )
            {
                importRule = new ImportRule( nestedElement );
                importRule.addObserver( this );
                _ruleList.addElement( importRule );
            }

            // rules were read, so the node is configured rather than inheritted
            setInherittedFlag( false );
		
        }
    }

    protected void unmarshallNullHandlingImportRules( Element ruleElement )
    {
        if( ruleElement.hasChildren() )
	    {
            List<Element> children = ruleElement.getChildren();
            FieldUpdateRule fieldUpdateRule = null;
            for( Element nestedElement : children )
            {
                fieldUpdateRule = new FieldUpdateRule( nestedElement );
                fieldUpdateRule.addObserver( this );
                _ruleList.addElement( fieldUpdateRule );
            }

            // rules were read, so the node is configured rather than inheritted
            setInherittedFlag( false );
		
        }
    }

    protected void unmarshallMarkSweepImportRules( Element ruleElement )
    {
        if( ruleElement.hasChildren() )
	    {
            List<Element> children = ruleElement.getChildren();
            MarkSweepRule importRule = null;
            for( Element nestedElement : children )
            {
                importRule = new MarkSweepRule( nestedElement );
                importRule.addObserver( this );
                _ruleList.addElement( importRule );
            }

            // rules were read, so the node is configured rather than inheritted
            setInherittedFlag( false );
		
        }
    }

    //
    // When an observed rule becomes dirty, this node becomes dirty and
    // configured, and the titles of the rule panels are refreshed.
    public void update( Observable observable, Object arg )
    {
        // The notification argument must be the rule itself; the Observable argument is ignored.
        ImportRule importRule = (ImportRule) arg;
        if( importRule.isDirty() )
        {
            RulesPanel rulesPanel = getRulesPanel();

            setDirtyFlag( true );
            setInherittedFlag( false );

            // The node has no rules panel while it is not displayed; the counts are still updated.
            if( null != rulesPanel )
            {
                rulesPanel.recalculatePanelTitles();
            }
        }
    }

    //
    // Lists the criteria file names of the rules that are missing
    // from the rulecriteria directory.
    //
    public Vector listMissingCriteriaFiles()
    {
        Vector missingFiles = new Vector();

        for( int i=0; i<_ruleList.size(); i++ )
        {
            ImportRule importRule = (ImportRule) _ruleList.elementAt( i );
            String filename = importRule.getCriteriaName();
            if( !"<none>".equalsIgnoreCase( filename ) )
            {
                // The directory is resolved against the working directory; if it does not exist,
                // nothing is reported. A name used by several rules is listed once per rule.
                File criteriaDir = new File( "rulecriteria" );
                if( criteriaDir.exists() )
                {
                    File criteriaFile = new File( criteriaDir, filename );
                    if( !criteriaFile.exists() ) missingFiles.add( filename );
                }
            }
        }

        return missingFiles;
    }
}
