/*
 * Tree node that shows a table name and carries a TableType code. Nodes whose code is one of the
 * four ALL_ groups (domain, supporting, entity, other) can return their children's table names.
 * getTableNames casts every child to TableNode, so such group nodes should only hold TableNode
 * children.
 */
package org.priratra.hdms.reconcile;

import javax.swing.tree.DefaultMutableTreeNode;

public class TableNode   extends DefaultMutableTreeNode {

    private String _value;
    int _type;
    
    public TableNode(String value, int type) {
        _value=value;
        _type = type;
    }

    public String toString() {
        return _value;
    }
    public String getTableName() {
        return _value;
    }
    
    public String[] getTableNames() {
        
        // Any other code, including ALL_TABLES, gives null; a group node without children gives an
        // empty array.
        if ((_type != TableType.ALL_DOMAIN ) &&
            (_type != TableType.ALL_SUPPORTING) &&
            (_type != TableType.ALL_ENTITY) &&
            (_type != TableType.ALL_OTHER))
            return null;
        
        String[] strs = new String[super.getChildCount()];
        for(int i =0;i<strs.length;i++) {
            strs[i] = ((TableNode)super.getChildAt(i)).getTableName();   
        }
        return strs;
    }
    
    public int getTableType() {
        return _type;
    }
   
}
