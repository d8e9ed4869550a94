package org.priratra.hdms.ruleConfig;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

//
// This panel lays out one rule panel per rule of the rules node
// it is showing, and keeps the state of each panel's buttons
// in step with its position in the list.
//
public class RulesPanel extends JPanel implements Serializable
{
    private static final String PROP_SAMPLE_PROPERTY = "SampleProperty";

    private String sampleProperty;

    private PropertyChangeSupport propertySupport;

    private Vector _panelComponent = new Vector();
    private RuleTreeNode _ruleTreeNode = null;	// this rule tree node will have one or more ImportRules

    public RulesPanel()
    {
        propertySupport = new PropertyChangeSupport(this);
    }


    //----------------------- bean crap -------------------
    public String getSampleProperty()
    {
        return sampleProperty;
    }

    public void setSampleProperty(String value)
    {
        String oldValue = sampleProperty;
        sampleProperty = value;
        propertySupport.firePropertyChange(PROP_SAMPLE_PROPERTY, oldValue, sampleProperty);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertySupport.removePropertyChangeListener(listener);
    }
    //---------------------- end bean crap -------------------------


    public void setRuleTreeNode( RuleTreeNode ruleTreeNode )
    {
        _ruleTreeNode = ruleTreeNode;
    }

    public void displayRules( Vector ruleBalancerRules )
    {
    }

    //
    // Recompute the size based on changed state of the panel, make sure that it
    // is repacked by the parent frame.
    public void doPanelResdisplay()
    {
        // Walks up to the nearest JFrame and packs it; without one, only this panel is validated.
        Component ancestor = null;

        invalidate();
        validate();

        // force parent to re-layout and resize
        ancestor = this;
        while( null != ancestor  )
        {
            ancestor = ancestor.getParent();
            if( null == ancestor  ) break;

            if( ancestor instanceof JFrame )
            {
                JFrame frame = (JFrame) ancestor;
                frame.pack();
                break;
            }
        }
    }

    //
    // Removes all Swing components and all saved panel components.
    //
    public void removeAll()
    {
        // Clears both the Swing children and the saved panel list; displayAllComponents calls
        // super.removeAll so that it keeps the list.
        super.removeAll();
        _panelComponent.removeAllElements();
    }

    //
    // Appends the component to the panel components; they are laid
    // out by displayAllComponents.
    //
    public Component add( Component component )
    {
        // Only the panel list is changed. displayAllComponents places the components with
        // add(Component, Object), which this method does not override.
        _panelComponent.add( component );

        return component;
    }

    //
    // Inserts the component in front of beforeComponent in the
    // panel components.
    //
    public Component addComponent( Component component, Component beforeComponent ) throws Exception
    {
        // Add to position in the list
        int ruleNum = 0;
        ListIterator iter = _panelComponent.listIterator();
        boolean foundBeforeComponent = false;
        while( iter.hasNext() && !foundBeforeComponent )
        {
            if( iter.next() == beforeComponent )
            {
                _panelComponent.add( ruleNum, component );
                foundBeforeComponent = true;
            }

            ruleNum++;
        }

        if( !foundBeforeComponent )
        {
            // Thrown when beforeComponent is absent; the list is unchanged then.
            throw new Exception ("Trying to add a component before a non-existing component in RulesPanel");
        }

        return component;
    }

    public void displayAllComponents()
    {
        Component component = null;
        RulePanel rulePanel = null;
        RulesNode rulesNode = null;

        // Every redraw rebuilds the layout from the panel list, so the list order alone decides
        // the display order.
        super.removeAll();

        setLayout( new GridBagLayout() );

        // now install the new panel components and update
        // all of the state information for each instance.
        int componentIndex = 0;
        ListIterator iter = _panelComponent.listIterator();
        while( iter.hasNext() )
        {
            component = (Component) iter.next();
            if( component instanceof RulePanel )
            {
                // The panel must have been given a RulesNode through setRuleTreeNode before any
                // rule panels are shown.
                rulesNode = (RulesNode) _ruleTreeNode;
                rulePanel = (RulePanel) component;

                rulePanel.changeTitle( ( componentIndex + 1), rulesNode.isInheritted() );

                // Set move up state
                if( 0 == componentIndex ) rulePanel.enableMoveUp( false );
                else rulePanel.enableMoveUp( true );

                // Set delete and move down state
                if( componentIndex == _panelComponent.size() - 1 )
                { // Last component
                    // The last rule cannot move or be renamed, and can be deleted only when it is
                    // the only one. Example with three panels: the first cannot move up, the
                    // second cannot move down, and the third cannot move at all.
                    rulePanel.enableMoveDown( false );
                    rulePanel.enableMoveUp( false );
                    rulePanel.enableCriteria( false );
                    rulePanel.enableName( false );

                    // Either the component is first and last
                    // thereby deleteable, or not deleteable
                    if( 0 == componentIndex ) rulePanel.enableDelete( true );
                    else rulePanel.enableDelete( false );
                }
                else if( componentIndex == _panelComponent.size() - 2 )
                { // Second to last component
                    // The second to last rule cannot move down, so no rule can ever pass below the
                    // last one.
                    rulePanel.enableMoveDown( false );
                }
                else rulePanel.enableMoveDown( true );

                // Check for 'required entity' nature of parent table
                if( rulesNode.isRequiredEntity() )
                {
                    // This runs after the other button settings, so a required entity ends up with
                    // every control disabled.
                    rulePanel.disableAll();
                }
            }

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = .5;
            c.gridy = componentIndex;
            c.gridx = 0;

            add( component, c );
            componentIndex++;
        }

        revalidate();
    }

    private void recalculateRuleOrders()
    {
        int componentIndex = 0;     // ordering in this Vector is zero-based
        ListIterator iter = _panelComponent.listIterator();
        while( iter.hasNext() )
        {
            RulePanel rulePanel = (RulePanel) iter.next();
            rulePanel.setRuleOrder( componentIndex );
            componentIndex++;
        }
    }

    public void recalculatePanelTitles()
    {
        int ruleOrder = 1;       // titles are numbered from one
        RulesNode rulesNode = (RulesNode) _ruleTreeNode;
        boolean inherittedFlag = rulesNode.isInheritted();

        ListIterator iter = _panelComponent.listIterator();
        while( iter.hasNext() )
        {
            RulePanel rulePanel = (RulePanel) iter.next();
            rulePanel.changeTitle( ruleOrder, inherittedFlag );
            ruleOrder++;
        }
    }

    //
    // Removes the panel component at the given index
    //
    public void delete( int index )
    {
        // An index outside the list makes Vector throw ArrayIndexOutOfBoundsException.
        _panelComponent.removeElementAt( index );
    }

    //
    // Removes the given panel component
    //
    public void delete( Component component )
    {
        _panelComponent.remove( component );
    }

    /**
     * Swaps the panel with the one above it, as RulesNode.moveUpRule does for the rules; the first
     * panel stays where it is. Throws if the panel is not in the list.
     */
    public void moveUp( Component panel ) throws Exception
    {
        Component afterComponent = null;
        int tempOrder = -1;

        tempOrder = _panelComponent.indexOf( panel );
        if( -1 != tempOrder )
        {
            if( tempOrder > 0)
            {
                afterComponent = (Component) _panelComponent.set( tempOrder - 1, panel );
                _panelComponent.set( tempOrder, afterComponent );
            }
        }
        else
        {
            throw new Exception( "Trying to moveUp a non-existent component in RulesPanel" );
        }
    }

    /**
     * Swaps the panel with the one below it; the last panel stays where it is. Throws if the panel
     * is not in the list.
     */
    public void moveDown( Component panel ) throws Exception
    {
        Component beforeComponent = null;
        int tempOrder = -1;

        tempOrder = _panelComponent.indexOf( panel );
        if( -1 != tempOrder )
        {
            if( tempOrder != _panelComponent.size() - 1 )
            {
                beforeComponent = (Component) _panelComponent.set( tempOrder + 1, panel );
                _panelComponent.set( tempOrder, beforeComponent );
            }
        }
        else
        {
            throw new Exception( "Trying to moveDown a non-existent component in RulesPanel" );
        }
    }

}
