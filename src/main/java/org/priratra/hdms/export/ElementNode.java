package org.priratra.hdms.export;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import org.priratra.util.LogUtil;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * The tree structure:
 * Entities
 * entity
   |_Fields
   |   |_field
   |_ChildEntities
   |     |_entity
   |            |_Fields
   |            |..
   |            |  ..
   |            |_ChildEntities
 */


/**
 * Element node for the tree generated from the config xml
 */
public class ElementNode extends DefaultMutableTreeNode
{
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    private boolean _selected = false;
    /**
     * How many childs are counted for full selection (for a fields node only
     * the non-required fields)
     */
    int _totalChild = 0;

    /**
     * Full selected meaning that all the required fields have been selected
     */
    int _fullSelectedChild = 0;
    private Element _nodeElement;
    private int _nodeType;
    
    public static final int TABLE = 1;
    public static final int FIELDS = 2;
    public static final int CHILDENTITIES = 3;
    public static final int REQ_FIELD = 4;
    public static final int NON_REQ_FIELD = 5;

    /**
     * Constructor
     */
    public ElementNode(Element nodeElement)
    {
        _nodeElement = nodeElement;
        setNodeType();
        loadChildren();
    }


    /**
     * Increases full selected child count and returns true if all the child
     * get full selection
     */
    public boolean increaseFullSelectedChild()
    {
        _fullSelectedChild ++;
        if(_fullSelectedChild == _totalChild)
        {
            return true;
        }

        return false;
    }

    /**
     * Decreases full selected child count and returns true if it had full
     * selection before the decrease
     */
    public boolean decreaseFullSelectedChild()
    {
        // The full state is read before the decrement, so this is true only when the node was full
        // before the call.
        boolean needsUnSelec = hasFullSelection();
        _fullSelectedChild--;
        return needsUnSelec;
    }

    
    public int getNodeType()
    {
        return _nodeType;
    }
    
    public ElementNode getFieldsNode()
    {
        return getChildNode(FIELDS);
    }
    
    public void setFullSelectedChildCount(int selectCount)
    {
        _fullSelectedChild = selectCount;
    }
    
    public ElementNode getChildEntitiesNode()
    {
       return getChildNode(CHILDENTITIES);
    }
            
   
    /**
     * Returns the node for the type, if the node can be found
     */
    private ElementNode getChildNode(int type)
    {
        ElementNode node = null;
        for(int i=0; i< getChildCount(); i++)
        {
            node = (ElementNode)getChildAt(i);
            if(node.getNodeType() == type)
            {
                return node;
            }
        }

        return null;
    }
    
    


    public Element getElement()
    {
        return _nodeElement;
    }
    
    
    private void setNodeType()
    {
        String name = _nodeElement.getName();
        if("Entity".equalsIgnoreCase(name))
        {
            _nodeType = TABLE;
        }
        else if("Field".equalsIgnoreCase(name))
        {
            // Any "required" attribute makes the field required, whatever its value.
            if(_nodeElement.getAttributeValue("required") != null)
            {
                _nodeType = REQ_FIELD;
            }
            else
            {
               _nodeType = NON_REQ_FIELD;
            }
        }
        else if("Fields".equalsIgnoreCase(name))
        {
            _nodeType = FIELDS;
        }
        else if("ChildEntities".equalsIgnoreCase(name))
        {
            _nodeType = CHILDENTITIES;
        }
        else
        {
             // An unknown tag leaves _nodeType at 0, which matches no constant; toString() then
             // returns blanks.
             _log.log(Level.SEVERE,"no such tag in the config: " + name);
        }
    }

    public boolean isSelected()
    {
        return _selected;
    }


    public void setSelected(boolean selected)
    {
        _selected = selected;
    }

    /**
     * Sets only the direct children's selected flags; their own counts are not changed.
     */
    public void setAllFieldsSelected(boolean selected)
    {
        setSelected(selected);
        if(selected)
        {
            _fullSelectedChild = _totalChild;
        }
        else
        {
            _fullSelectedChild = 0;
        }
        ElementNode childNode = null;
        for(int i=0; i< getChildCount(); i++)
        {
            childNode = (ElementNode)getChildAt(i);
            childNode.setSelected(selected);
        }
    }

    /**
     * returns true if all the required fields were /have been selected
     */
    public boolean hasFullSelection()
    {
        return (_fullSelectedChild==_totalChild);
    }


    public void setFullSelection(boolean selected)
    {
        if(selected)
        {
            _fullSelectedChild =_totalChild;
        }
        else
        {
           _fullSelectedChild = 0;
        }
    }


    /**
     * Sets the non-required field selected or not
     * returns true if need to call its parents setFullSelectd(true)
     */
    public boolean setNonReqFieldSelected(boolean selected)
    {
        setSelected(selected);

         //update the selection count of the parent fields node
         ElementNode parentEntityNode = (ElementNode)getParent();
         if(selected)
         {
            parentEntityNode._fullSelectedChild ++;
            if(parentEntityNode._fullSelectedChild == parentEntityNode._totalChild)
            {
                return true;
            }
         }
         else
         {
             parentEntityNode._fullSelectedChild --;
             if(parentEntityNode._fullSelectedChild == (parentEntityNode._totalChild-1))
             {
                 return true;
             }
         }

         return false;
    }

    /**
     * Sets this node and its required field children selected or not.
     * Returns true if this node has no counted children.
     * @return boolean
     */

    public boolean setRequiredFieldsSelected(boolean selected)
    {
        setSelected(selected);


        ElementNode  childNode = null;
        for(int i=0; i< getChildCount(); i++)
        {
            childNode = (ElementNode)getChildAt(i);
            if(childNode._nodeType == REQ_FIELD)
            {
                childNode.setSelected(selected);
            }
        }

        // A node with no counted children, such as a fields node with only required fields, is
        // fully selected by selecting its required fields.
        if(_totalChild == 0)
        {
            return true;
        }

        return false;
    }




    /**
     * This node can be un-selected only if all the parents are un-selected
     */
    public boolean canUnSelectField()
    {
        ElementNode parentEntityNode = (ElementNode)getParent();
        //check if fields are full selected
        if(parentEntityNode._fullSelectedChild > 0)
        {
            return false;
        }

        if(!canUnSelectFields(parentEntityNode))
        {
            return false;
        }

        return true;
    }



    /**
     * Unselects the table parent, if parent got no children selected
     */
    public void unSelectTableParent()
    {
        ElementNode parent = (ElementNode)getParent();
        if(parent == null)
        {
            return;
        }
        if(parent._fullSelectedChild == 0)
        {
            parent.setSelected(false);
        }
    }




    /**
     *
     * The fields can be un-selected only if the child entities are un-selected
     */
    public boolean canUnSelectFields(final ElementNode parentTableNode)
    {
        // parentTableNode is expected to be a fields node. Its parent is the entity, whose child
        // entities node is checked.
        ElementNode childEntNode = ((ElementNode)parentTableNode.getParent()).getChildEntitiesNode();
        if(childEntNode == null)//no one refer it
        {
            return true;
        }
        if(childEntNode.isSelected())
        {
            return false;
        }

        return true;
    }


    public String toString()
    {
        if(_nodeType == TABLE || _nodeType == NON_REQ_FIELD)
        {
            return getName();
        }
        else if(_nodeType == FIELDS)
        {
            return _nodeElement.getName();
        }
        else if(_nodeType == CHILDENTITIES)
        {
            return "Child Tables";
        }
        else if(_nodeType == REQ_FIELD)
        {
            return getName() + "(Required)";
        }
        else
        {
            _log.log(Level.SEVERE,"no such type: " + _nodeType);
            return "  ";
        }
    }

    public String getName()
    {
        return _nodeElement.getAttributeValue("name");
    }

    /**
     * Fills the map: key: ref table    value: the ref field element node
     * The refTable/refField will include all the child entities' ref table/field
     */
    public void getRefField(HashMap map)
    {
        final ElementNode fielNode = getFieldsNode();
        //add all the fields
        int count = fielNode.getChildCount();
        String refTabName = null;
        ElementNode childNode = null;
        for(int i=0; i<count; i++)
        {
            childNode = (ElementNode)fielNode.getChildAt(i);
            refTabName = childNode.getElement().getAttributeValue("refTable");
            if(refTabName != null)
            {
                //don't want to add the parent table into this map
                final ElementNode parentTabNode = (ElementNode)getParent();
                if(parentTabNode == null)       //itself is a root node (parent is null)
                {
                    map.put(refTabName, childNode);
                }
                else if(!refTabName.equalsIgnoreCase(((ElementNode)parentTabNode.getParent()).getName()))
                {
                    map.put(refTabName, childNode);
                }
            }
        }


        final ElementNode childEntNode = getChildEntitiesNode();
        if(childEntNode == null)
        {
            return;
        }

        for(int i=0; i< childEntNode.getChildCount(); i++)
        {
            childNode = (ElementNode)childEntNode.getChildAt(i);
            childNode.getRefField(map);
        }
    }

    /**
     * Two entity element node are considered equal if their attributes and name
     * are the same
     */

    public boolean equals(ElementNode another)
    {
        Element anotherNode = another.getElement();
        if(anotherNode.getName().equals(_nodeElement.getName()))
        {
            List attrs = _nodeElement.getAttributes();
            Attribute attr;
            Attribute attr2;
            String value1;
            String value2;


            for(Iterator it = attrs.iterator(); it.hasNext(); )
            {
                attr = (Attribute)it.next();
                attr2 = anotherNode.getAttribute(attr.getName());
                if(attr2 == null)
                {
                    return false;
                }
                value1 = attr.getValue();
                value2 = attr2.getValue();
                if(value1 == null || value2 == null)
                {
                    if((value1 == null && value2 != null) ||
                            (value1 != null && value2 == null))
                    {
                        return false;
                    }
                }
                else if(!value1.equals(value2))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }



    private void loadChildren()
    {
        Element element = null;
        List children = _nodeElement.getChildren();
        ElementNode childNode;
        for(Iterator it = children.iterator(); it.hasNext(); )
        {
            element = (Element)it.next();
            // A table's child elements with no children get no node and are not counted.
            if(_nodeType == TABLE && !element.hasChildren())//don't add TABLE without child
            {
                continue;
            }
            // Each child node builds its own subtree in its constructor, so the whole config tree
            // is loaded here.
            childNode = new ElementNode(element);
            add(childNode);
            if(_nodeType == TABLE || _nodeType == CHILDENTITIES)
            {
                _totalChild ++;
            }
            if(_nodeType == FIELDS)
            {
                if(childNode._nodeType == NON_REQ_FIELD)
                {
                    _totalChild ++;
                }
            }
        }


    }

}
