/*
 * Queries the tables an import project touched and shows them as a single-selection Swing tree,
 * grouped under six category nodes below the "All tables" root. Construction reads entity names
 * from the display-order configuration, runs TREE_SQL, sorts each returned table into a category
 * by its record type, then builds the tree; categories with no tables are left out. Several arrays
 * are parallel and indexed by the *_NODE constants: category names, nodes, table lists and two
 * sets of type codes. getTableType maps a selected node back to one of those codes, and
 * getTableNames returns a category's list by name.
 */
package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.priratra.hdms.util.ConfigFileProcessor;
import org.priratra.hdms.util.TreeRootCollapseInhibiter;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class HoldingAreaTables extends JScrollPane  {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    private JTree _tree;
    /**
     * The root label must stay equal to ROOT_NAME, because getTableType recognises the root by
     * that text.
     */
    private DefaultMutableTreeNode _root = new DefaultMutableTreeNode("All tables");
    private DefaultMutableTreeNode _nodes[] = new DefaultMutableTreeNode[6];
    public static final String ROOT_NAME = "All tables";
    private String _nodeNames[] = {"Domain", "Supporting",  "Deleted", "Logical", "Logical Child", "Other"};
    /**
     * Code returned when a category node is selected, e.g. selecting Deleted gives 2.
     */
    private int _tableNodeTypes[] = { 3, 1, 2, 4, 5, 6 };
    /**
     * Code returned for a table leaf, taken from its parent category, e.g. a table under Deleted
     * gives 8.
     */
    private int _tableTypes[] = { 9, 7, 8, 10, 11, 12 };
    /**
     * Per-category table names; a null entry means the category had no tables and is left out of
     * the tree.
     */
    private String[][] _tableNames = new String[6][];
    private int DOMAIN_NODE = 0, SUPPORTING_NODE = 1, DELETED_NODE = 2,
    LOGICAL_NODE = 3, LOGICAL_CHILD_NODE = 4, CUSTOM_NODE = 5;
    private long _projectId;
    
    /**
     * Entity names in configuration order; a table's position here sets its place among the
     * Logical tables and decides whether a Logical or Deleted row counts as an entity.
     */
    private ArrayList _entityDisplayOrder;

    /**
     * Domain rows come only from the second branch, joined to domain_tables so each carries its
     * action_order; a Domain table absent there is not listed. Rows from the first branch take
     * order 0 and sort first, then rows sort by rec_type and name, and that order is kept in every
     * category except Logical.
     */
    static final String TREE_SQL = 
        "SELECT DISTINCT table_name, rec_type, 0 as action_order " +
        "FROM import_detail " +
        "WHERE import_project_id = ? AND rec_type <> 'Domain' " +
        "UNION ALL " + 
        "SELECT DISTINCT i.table_name, rec_type, action_order " +
        "FROM import_detail i, domain_tables d " +
        "WHERE import_project_id = ? AND i.table_name = d.table_name " +
        "ORDER BY action_order, rec_type, table_name";
    
    /**
     * init must run first because it creates _tree, which the listener, viewport and selection
     * mode then use.
     */
    public HoldingAreaTables(long importProjectId) {
        _projectId = importProjectId;
        init();
        _tree.addTreeWillExpandListener(new TreeRootCollapseInhibiter(_tree));
        getViewport().add(_tree);
        _tree.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
    }
    
    public JTree getTree() {
        return _tree;
    }
    
    /**
     * Returns null when the name is not a category or the category has no tables.
     */
    public String[] getTableNames(String nodeName) {
        for (int i = 0; i < _nodeNames.length; i++) {
            if (nodeName.equals(_nodeNames[i])) return _tableNames[i];
        }
        
        return null;
    }
    
    /**
     * The root gives 0, a category node its node code, and a leaf its parent's table code;
     * anything else gives 0. The root is checked first because it has no parent to look up.
     */
    public int getTableType(DefaultMutableTreeNode node) {
        String nodeName = (String) node.getUserObject();
        if (nodeName.equals(ROOT_NAME)) return 0;
        
        for (int i = 0; i < _nodeNames.length; i++) {
            if (nodeName.equals(_nodeNames[i])) return _tableNodeTypes[i];
        }        
        
        nodeName = (String) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
        for (int i = 0; i < _nodeNames.length; i++) {
            if (nodeName.equals(_nodeNames[i])) return _tableTypes[i];
        }
        
        return 0;
    }
    
    private void init() {
        _entityDisplayOrder = new ArrayList(31);

        Iterator i;
        try {
            // Only the element names of the root's children are used, in document order. A load
            // failure is logged and rethrown unchecked, so the constructor fails.
            i = ConfigFileProcessor.getEntityDisplayOrder().getRootElement().getChildren().iterator();
        } catch (Exception e) {
            _log.log(Level.SEVERE, "HoldingAreaTables: Error adding entity nodes: " +
                "unable to load conf/entityDisplayOrder.xml", e);
            throw new RuntimeException("HoldingAreaTables: Error adding entity nodes", e);
        }        
        while (i.hasNext()) {
            Element ele = (Element) i.next();
            String entityName = ele.getName();
            _entityDisplayOrder.add(entityName);
        }
        
        refreshData();
        buildTree();
    }
    
    
    private void refreshData() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        
        // One slot per configured entity, so Logical tables end up in configuration order whatever
        // order the query returns them in.
        String logicalTables[] = new String[_entityDisplayOrder.size()];        
        int logicalTablesCount = 0;
        
        // No list is made for LOGICAL_NODE, because Logical tables go through the slot array
        // instead.
        ArrayList tableNamesAl[] = new ArrayList[6];
        tableNamesAl[DOMAIN_NODE] = new ArrayList(21);
        tableNamesAl[DELETED_NODE] = new ArrayList(3);
        tableNamesAl[SUPPORTING_NODE] = new ArrayList(11);
        tableNamesAl[LOGICAL_CHILD_NODE] = new ArrayList(31);
        tableNamesAl[CUSTOM_NODE] = new ArrayList(3);
        
        try {           
            conn = DbUtils.getConnectionInstance();

            ps = conn.prepareStatement(TREE_SQL);            
            // Both branches of the UNION take the same project id.
            ps.setLong(1, _projectId);
            ps.setLong(2, _projectId);
            rs = ps.executeQuery();
                        
            while(rs.next()) {
                String tableName = rs.getString(1);
                String recType = rs.getString(2);
                
                // Logical and Deleted rows for tables not in the configuration both go to Logical
                // Child; configured Deleted rows keep query order.
                if (recType.equals("Logical") || recType.equals("Deleted")) {
                    int index = _entityDisplayOrder.indexOf(tableName);
                    if (index > -1) {
                        if (recType.equals("Logical")) {
                            logicalTables[index] = tableName;
                            logicalTablesCount++;
                        } else {
                            tableNamesAl[DELETED_NODE].add(tableName);
                        }
                    } else {
                        tableNamesAl[LOGICAL_CHILD_NODE].add(tableName);
                    }
                    
                } else if (recType.equals("Domain")) {
                    tableNamesAl[DOMAIN_NODE].add(tableName);
                    
                } else if (recType.equals("Supporting")) {
                    tableNamesAl[SUPPORTING_NODE].add(tableName);
                    
                } else {
                    // Any other rec_type falls into Other.
                    tableNamesAl[CUSTOM_NODE].add(tableName);
                }                
            }
            
        } catch (Exception e) {
            _log.log(Level.SEVERE, "HoldingAreaTables: unexpected initializing table list:\n" +
                " error sql is "+TREE_SQL, e);
            throw new RuntimeException("HoldingAreaTables: unexpected error initializing table list", e);
        
        } finally {
           // Runs on both the success and the failure path.
           DbUtils.releaseConnectionInstance(conn);
           DbUtils.close(ps, rs);
        }
        
        // Compacts the slots, e.g. configuration order A, B, C with rows for C and A gives slots
        // [A, null, C] and the list [A, C].
        if (logicalTablesCount > 0) {
            _tableNames[LOGICAL_NODE] = new String[logicalTablesCount];
            int count = 0;
            for (int i=0; i<logicalTables.length; i++) {
                if (logicalTables[i] != null) {
                    _tableNames[LOGICAL_NODE][count++] = logicalTables[i];        
                }
            }
        }
        
        for (int i=0; i < _tableNames.length; i++) {
            if (tableNamesAl[i] != null && tableNamesAl[i].size() > 0) {
                // The zero-length array makes toArray return a String[] sized to the list.
                _tableNames[i] = new String[0];
                _tableNames[i] = (String[]) tableNamesAl[i].toArray(_tableNames[i]);
            } else {
                // Not overwrite non-empty LOGICAL_TABLES
                if (i != LOGICAL_NODE)
                    _tableNames[i] = null;
            }
        }
    }
    
    
    /**
     * Each category gets a fresh node, attached to the root only if it has tables, in _nodeNames
     * order; the expansion event is then fired on the root.
     */
    private void buildTree() {       
        _tree = null;
        _tree = new JTree(_root);        
        for (int i = 0; i < _nodes.length; i++) {
            _nodes[i] = new DefaultMutableTreeNode(_nodeNames[i]);
            refreshNode(_nodes[i], _tableNames[i]);
        }      
        _tree.fireTreeExpanded(new TreePath((_root).getPath()));
    }
    
    private void refreshTree() {
        // Check for update
        Object[][] copy = new Object[_tableNames.length][];
        for (int i = 0; i < _tableNames.length; i++) {
            copy[i] = new Object[_tableNames[i].length];
            System.arraycopy(_tableNames[i], 0, copy[i], 0, _tableNames[i].length);
        }        
        refreshData();
        
        // Remove all old data
        _root.removeAllChildren();        
        for (int i = 0; i < _tableNames.length; i++) {
            if (!Arrays.equals(copy[i], _tableNames[i])) {
                refreshNode(_nodes[i], _tableNames[i]);                
            } else {
                if (_tableNames[i] != null) {
                }
                _root.add(_nodes[i]);
            }
        }
        
        // Expand nodes
        _tree.fireTreeExpanded(new TreePath((_root).getPath()));
    }

    /**
     * Replaces the node's children with one leaf per name, attaches the node under the root and
     * fires a collapse event for it; with null the node gets no children and is not attached here.
     */
    private void refreshNode(DefaultMutableTreeNode node, Object[] tableNames) {
        node.removeAllChildren();
        if (tableNames != null) {
            for (int i = 0; i < tableNames.length; i++) {
                node.add(new DefaultMutableTreeNode(tableNames[i]));
            }
            _root.add(node);
            _tree.fireTreeCollapsed(new TreePath(node.getPath()));
        }
    }    
    
}
