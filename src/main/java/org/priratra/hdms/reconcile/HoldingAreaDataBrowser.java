/*
 * Shows one import project's holding area as a split frame: a tree of holding-area tables on the
 * left and, on the right, either a browsable grid of import_detail rows or an HTML status summary
 * rendered through a WebMacro template. showDetail builds the tree and split pane, and selecting a
 * tree node runs valueChanged, which saves the filter of the table being left, records the new
 * _tableType and _tableName, and lets showEntityTable build a WHERE condition and a
 * CustBrowsePanel that showTable installs. The Match, Apply rule, View&Edit and Commit buttons act
 * on ids from getImportDetailIds and then call reload(ids), which only stores the ids and turns
 * Refresh red. The Refresh button's reload() then reloads the panel and reselects those rows. The
 * table type, table name, project id, current table, data panel and pending ids are fields shared
 * by all of these steps.
 */
package org.priratra.hdms.reconcile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.priratra.hdms.commit.CommitProgress;
import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.exchange.CustBrowsePanel;
import org.priratra.hdms.exchange.DBJTableModel;
import org.priratra.hdms.exchange.ImportTool;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.ruleApply.RuleApplyProgress;
import org.priratra.hdms.ruleConfig.ImportRulesMainFrame;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.ImportDetailViewCreator;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.IconUtil;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.wm.WMApp;
import org.webmacro.datatable.ResultSetDataTable;

/** Reconcile frame for import holding area.
 * List of tables on west panel and table data on table panel for selected table. */

public class HoldingAreaDataBrowser extends B4XFrame
        implements javax.swing.event.TableModelListener,
                   javax.swing.event.TreeSelectionListener
{ 
    /**
     * Uses the ImportTool logger name, so this frame's messages go to the same logger as the
     * import tool.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Created in createReconcileButtons; their enabled state is decided only by
     * setActionButtonsEnabled.
     */
    private JButton _matchButton;
    private JButton _applyRuleButton;
    private JButton _reconcileButton;
    private JButton _commitButton;
    private JButton _refreshButton;

    /**
     * When checked, actions use every key of the table model instead of the selected rows, and the
     * buttons stay enabled whatever the selection, as long as the table has rows.
     */
    private JCheckBox _allBox = new JCheckBox("All records");
    /**
     * Must be an ImportTool, because exit casts it to call removeDetail and show.
     */
    private javax.swing.JFrame _parent;
    /**
     * Option menu of the current data panel; dataPanelChanged removes it from the menu bar before
     * adding the next panel's menu.
     */
    private JMenu _optionMenu = null;
    /**
     * Right side of the split pane; its viewport holds either the data panel or the summary
     * editor, never both.
     */
    private JScrollPane _tablePane = new JScrollPane();
    private JScrollPane _treePane;
    private JSplitPane _splitPane;
    /**
     * Table of the current data panel; null until the first table node is selected.
     */
    private JTable _table;
    JTree _tree;
    private Box _buttonBox = Box.createHorizontalBox();
    /**
     * Created on the first right-click and reused after that.
     */
    private TreePopupMenu _popUpMenu;
    /**
     * Static, so the icons are loaded once and shared by every browser instance.
     */
    private static ImageIcon _selectedIcon = null;
    private static ImageIcon _allIcon = null;
    private CustBrowsePanel _dataPanel;

    /**
     * Preference key suffix shared by every table type except Logical (10) and Deleted (8); it
     * also serves as the "no saved filter" default in showEntityTable.
     */
    private static final String OTHER_RECORDS = "OtherRecordS";
    private static final String IMPORT_DETAIL_ID = "IMPORT_DETAIL_ID";
    /**
     * Static, but set from getClass() in each init; it prefixes every preference key so filter
     * names are stored per class.
     */
    private static String _className;
    /**
     * Name of the last selected table node whose type is above 6; it is used in the SQL condition,
     * in the view name and as the preference key for Logical and Deleted tables.
     */
    private String _tableName = null;
    private int _selectedRow = -1;
    /**
     * Type code returned by the tree for the selected node. In showEntityTable, 7 is Supporting, 8
     * Deleted, 9 Domain, 10 Logical, 11 Logical or Deleted child rows, and any other value above 6
     * takes the Custom condition; 1 to 6 are summary types in computeSummary.
     */
    private int _tableType;
    /**
     * Stays -1 until showDetail; summaries, conditions, clearCache and exit all read it.
     */
    private int _projectId = -1;

    /**
     * Per-user preference node that keeps the saved filter name chosen for each table key.
     */
    private java.util.prefs.Preferences _preference;
    private static DbSchemaCache _dbsc;
    
    private WMApp _wmApp = null;

    /**
     * Created in showDetail, so getTableNames and getTableType can only be called after
     * showDetail.
     */
    private HoldingAreaTables _westJScrollPane;

    /**
     * Yields one row per match_status and import_status pair, with its count, for the project's
     * Domain records; the single placeholder is the project id.
     */
    private static final String GET_DOMAIN_STATUS_SUMMARY_SQL = 
        "SELECT dtl.match_status, dtl.import_status, count(*) AS "
        + "record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND "
        + "dtl.rec_type = 'Domain' " 
        + "GROUP BY dtl.match_status, dtl.import_status";
    
    /**
     * Same grouping and counts as the Domain query, restricted to Supporting records.
     */
    private static final String GET_SUPPORTING_STATUS_SUMMARY_SQL = 
        "SELECT dtl.match_status, dtl.import_status, count(*) AS "
        + "record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND "
        + "dtl.rec_type = 'Supporting' " 
        + "GROUP BY dtl.match_status, dtl.import_status";
    
    /**
     * Counts Custom records per table name and status pair, only for top-level rows (parent id
     * -1), so child rows stored under a custom table are not counted.
     */
    private static final String GET_CUSTOM_STATUS_SUMMARY_SQL = 
        "SELECT dtl.table_name, dtl.match_status, dtl.import_status, "
        + "count(*) AS record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND dtl.rec_type = 'Custom' " 
        + "AND dtl.import_detail_parent_id = -1 "
        + "GROUP BY dtl.table_name, dtl.match_status, dtl.import_status";
    
    /**
     * Counts top-level Deleted records per table and status pair, ordered so rows for one table
     * are adjacent.
     */
    private static final String GET_DELETED_STATUS_SUMMARY_SQL = 
        "SELECT dtl.table_name, dtl.match_status, dtl.import_status, "
        + "count(*) AS record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND dtl.rec_type = 'Deleted' "
        + "AND dtl.import_detail_parent_id = -1 "
        + "GROUP BY dtl.table_name, dtl.match_status, dtl.import_status "
        + "ORDER BY dtl.table_name, dtl.match_status, dtl.import_status";

    /**
     * Counts top-level Logical records per table and status pair, ordered by table and status.
     */
    private static final String GET_LOGICAL_STATUS_SUMMARY_SQL = 
        "SELECT dtl.table_name, dtl.match_status, dtl.import_status, "
        + "count(*) AS record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND dtl.rec_type = 'Logical' "
        + "AND dtl.import_detail_parent_id = -1 "
        + "GROUP BY dtl.table_name, dtl.match_status, dtl.import_status "
        + "ORDER BY dtl.table_name, dtl.match_status, dtl.import_status";

    /**
     * Counts only Logical child rows (parent id above 0) per table and status pair.
     */
    private static final String GET_LOGICAL_CHILD_STATUS_SUMMARY_SQL = 
        "SELECT dtl.table_name, dtl.match_status, dtl.import_status, "
        + "count(*) AS record_count FROM import_detail dtl WHERE "
        + "import_project_id = ? AND dtl.rec_type = 'Logical' "
        + "AND dtl.import_detail_parent_id > 0 "
        + "GROUP BY dtl.table_name, dtl.match_status, dtl.import_status "
        + "ORDER BY dtl.table_name, dtl.match_status, dtl.import_status";

    /** Color of the button without clicking by the user. */
    private Color _origButtonColor;

    /** This is a list of ids we want to be loaded in the table. If null it means to load all */
    private long[] _loadableIds = null;

    /**
     * The menu bar is created before init, because init adds the File menu to it.
     */
    public HoldingAreaDataBrowser(javax.swing.JFrame parent)
    {
        _parent = parent;
        createMenubar();
        init();
    }

    private void init()
    {
        // Closing the window goes through exit, so the parent ImportTool is told to drop this
        // project and is shown again.
        this.addWindowListener( new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent e) 
            {
                HoldingAreaDataBrowser.this.exit();
            }

        });

        _className = getClass().getName();

        _preference = java.util.prefs.Preferences.userNodeForPackage(getClass());

        createReconcileButtons(_buttonBox);

        addFileExitMenu();

        _dbsc = DbSchemaCache.getInstance();

        // Places the frame inside the parent. For example, a parent at (100, 50) sized 800x600
        // gives this frame (110, 60) and 780x580.
        Point p = _parent.getLocation();
        setLocation(p.x + 10, p.y + 10);

        Dimension dimParent = _parent.getSize();
        setSize(dimParent.width - 20, dimParent.height - 20);
    }
    
    /** Creates the WebMacro application on first use. */
    private void initWmApp() {
        
        // Created lazily on the first summary, then reused.
        if (_wmApp != null) {
            return;
        }
        try {
            _wmApp = WMApp.getInstance();
        } catch (Exception ex) {
            _log.log(Level.SEVERE, "HoldingAreaDataBrowser: Error initializing WMApp.", ex);
            // Rethrown unchecked; computeProjectSummary catches it and turns it into an error
            // page.
            throw new RuntimeException("HoldingAreaDataBrowser: Error starting WMApp: " + ex, ex);
        }       
    }
    
    private void addFileExitMenu()
    {
        // The File menu holds "Rule Config", which opens the rule configuration frame, and "Exit".
        JMenu fileMenu = addToMenuBar("File", 'F');
        JMenuItem controledVocabMenu = MenuUtil
                .createMenuItem(fileMenu, "Rule Config", 'R');

        controledVocabMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                HoldingAreaDataBrowser.this.createRule();
            }
        });
        JMenuItem exitMenu = MenuUtil.createMenuItem(fileMenu, "Exit", 'E');
        exitMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                HoldingAreaDataBrowser.this.exit();
            }
        });
    }

    /**
     * The flag b starts as the argument, or true when the All box is checked. It is forced false
     * when no table is shown or the table is empty, and each button then adds its own type rule.
     */
    void setActionButtonsEnabled(boolean enabled)
    {
        boolean b = true;
        if (_allBox.isSelected())
        {
            b = true;
        }
        else
        {
            b = enabled;
        }
        // With no rows there is nothing to act on, even if the All box is checked.
        if (_table == null || _table.getRowCount() < 1)
        {
            b = false;
        }

        // Match is off for types 5, 6, 11 and 12. For example, a type 11 table with a selected row
        // enables only View&Edit.
        _matchButton.setEnabled(b 
            && (_tableType != 6 
            && _tableType != 5 
            && _tableType != 11) 
            && _tableType != 12);

        _reconcileButton.setEnabled(b);

        _commitButton.setEnabled(b
            && (_tableType != 6 
            && _tableType != 5 
            && _tableType != 11) 
            && _tableType != 12);

        // Apply rule is enabled only for Logical (10) and Deleted (8) tables.
        _applyRuleButton.setEnabled(
            b && (_tableType == 10 
            || _tableType == 8));
    }

    /**
     * Delegates to the tree pane, so it needs showDetail to have run first.
     */
    public String[] getTableNames(String schemaOwner)
    {
        return _westJScrollPane.getTableNames(schemaOwner);
    }

    public int getTableType(DefaultMutableTreeNode treeNode)
    {
        return _westJScrollPane.getTableType(treeNode);
    }
    
    /** Shows the detail tables of the given project. */
    public void showDetail(int projectId)
    {
        // Stored before the tree is built; the tree selection listener and every summary query
        // read it.
        _projectId = projectId;

        this.setTitle("Exchanger - Project " + projectId);
        _westJScrollPane = new HoldingAreaTables(projectId);
        _tree = _westJScrollPane.getTree();
        _tree.addTreeSelectionListener(this);

        // A right-click first selects the row under the pointer, so the popup acts on that node;
        // the selection also fires valueChanged.
        _tree.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(java.awt.event.MouseEvent e)
            {
                int selRow = _tree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = _tree.getPathForLocation(e.getX(), e.getY());

                // Only single presses on an actual row open the menu; presses on empty space
                // return -1.
                if (selRow != -1 && e.getClickCount() == 1)
                {
                    if (SwingUtilities.isRightMouseButton(e))
                    {
                        _tree.setSelectionPath(selPath);
                        showTreeContextMenu(selPath, e.getX(), e.getY());
                    }
                }
            }

        });
        _splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
                _westJScrollPane, _tablePane);
        // Gives the tree a 200-pixel-wide left side.
        _splitPane.setDividerLocation(200);

        this.getContentPane().add(_splitPane, BorderLayout.CENTER);
        // Puts the parent's cursor back to the default once the detail frame is built.
        _parent.setCursor(java.awt.Cursor.getDefaultCursor());
        this.show();
    }

    /**
     * Installs the new _dataPanel on the right. Its table allows several selection ranges so
     * actions can cover many rows, and TableCheckListener updates the buttons on each mouse
     * release. Buttons start disabled because no row is selected yet.
     */
    private void showTable()
    {
        try
        {
            _table = _dataPanel.getTable();
            _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            TableCheckListener listener = new TableCheckListener(this);
            _table.addMouseListener(listener);

            _tablePane.getViewport().removeAll();
            // Replaces whatever the viewport held, whether a summary or an earlier panel.
            _tablePane.getViewport().add(_dataPanel);

            // Moves the option menu and the shared button box onto the new panel before the
            // buttons are updated.
            dataPanelChanged();
            setActionButtonsEnabled(false);
            resetButtonBackground(_refreshButton);
            validate();
            repaint();
        }
        catch (Exception ex)
        {
            showException("showTable()", ex);
        }
    }
    
    /** Shows html summary produced by WebMacro and with text given. */
    private void showSummary(String summaryText) {
        // Read-only HTML view; the button row is disabled and Refresh returns to its saved color
        // while a summary is shown.
        final javax.swing.JEditorPane ed = 
            new javax.swing.JEditorPane("text/html", summaryText);
        ed.setEditable(false);

        _tablePane.getViewport().removeAll();
        _tablePane.getViewport().add(ed);

        setActionButtonsEnabled(false);
        resetButtonBackground(_refreshButton);
        validate();
        repaint();
    }

    /** Computes html summary, passing the tableType to determine the details of how. */
    private String computeSummary(int tableType) {
        // Maps 1 to Supporting, 2 to Deleted, 3 to Domain, 4 to Logical, 5 to Logical child and 6
        // to Custom; any other code is logged and thrown.
        switch (tableType) {
            case 1:
                return computeSupportingSummary();
            case 2:
                return computeDeletedSummary();
            case 3:
                return computeDomainSummary();
            case 4:
                return computeLogicalSummary();
            case 5:
                return computeLogicalChildSummary();
            case 6:
                return computeCustomSummary();
            default:
                _log.log(Level.SEVERE, getClass().getName() 
                    + ".computeSummary() called with unknown TableType: " + tableType);
                throw new RuntimeException(getClass().getName() 
                    + ".computeSummary() called with unknown TableType: " + tableType);
        }        
    }

    /** Computes WebMacro-produced html summary of Domain record status for a project. */
    private String computeDomainSummary() {
        final String summaryName = "Domain";
        final String summarySql = GET_DOMAIN_STATUS_SUMMARY_SQL;
        final String template = "conf/wmtemplates/DomainSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }
    
    /** Computes WebMacro-produced html summary of Supporting record status for a project. */
    private String computeSupportingSummary() {
        final String summaryName = "Supporting";
        final String summarySql = GET_SUPPORTING_STATUS_SUMMARY_SQL;
        final String template = "conf/wmtemplates/SupportingSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }
    
    /** Computes WebMacro-produced html summary of Custom record status for a project. */
    private String computeCustomSummary() {
        final String summaryName = "Custom";
        final String summarySql = GET_CUSTOM_STATUS_SUMMARY_SQL;
        final String template = "conf/wmtemplates/CustomSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }

    /** Computes WebMacro-produced html summary of Deleted record status for a project. */
    private String computeDeletedSummary() {
        final String summaryName = "Deleted";
        final String summarySql = GET_DELETED_STATUS_SUMMARY_SQL;
        // Deleted records are rendered with the Logical summary template.
        final String template = "conf/wmtemplates/LogicalSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }

    /** Computes WebMacro-produced html summary of Logical record status for a project. */
    private String computeLogicalSummary() {
        final String summaryName = "Logical";
        final String summarySql = GET_LOGICAL_STATUS_SUMMARY_SQL;
        final String template = "conf/wmtemplates/LogicalSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }

    /** Computes html summary for Logical records and their detail rows. */    
    private String computeLogicalChildSummary() {
        // Uses the name "Logical", so error messages for child rows read the same as for top-level
        // Logical rows.
        final String summaryName = "Logical";
        final String summarySql = GET_LOGICAL_CHILD_STATUS_SUMMARY_SQL;   
        final String template = "conf/wmtemplates/LogicalSummary.wmt";
        return computeProjectSummary(summaryName, summarySql, template);
    }
    
    /** error message contains summaryName to indicate exception type:
     * e.g. saying "for Domain records" rather than actual error message */
    private String computeProjectSummary(String summaryName
        , String summarySql
        , String template) 
    {
        
        // Taken from the schema cache and closed in the finally block on every exit path.
        final PreparedStatement ps = _dbsc.getPreparedStatement(summarySql);
        
        try {
            // Binds the project id to the query's only placeholder.
            ps.setInt(1, _projectId);
            ResultSet rs = ps.executeQuery();
            ResultSetDataTable dataTable = 
                ResultSetDataTable.create(rs, 1000, 0);
            // The template receives three values: the result table as DataTable, the project
            // object as Project, and the stylesheet path as StyleSheet.
            Map wmValues = new HashMap();
            wmValues.put("DataTable", dataTable);

            wmValues.put("Project", 
                ProjectProvider.getInstance(_dbsc).getProject(_projectId));
            wmValues.put("StyleSheet", "conf/wmtemplates/StyleSheet.css");

            String summaryHtml = null;

            // Template failures produce a red error page instead of an exception, so the summary
            // pane still shows something. Query or project lookup failures reach the outer catch
            // and are rethrown unchecked, with the summary name in the message.
            try {
                initWmApp();
                summaryHtml = _wmApp.evaluateFileTemplate(template, wmValues);
            } catch (Exception ex) { // WMApp and/or merge errors
                _log.log(Level.SEVERE, ex.getMessage() 
                  + " error evaluating the "
                  + summaryName 
                  + " record summary template: " 
                  + template, ex);
                summaryHtml = "<html><font color='RED' size='x-large'>"
                  + "<b>Error evaluating the "
                  + summaryName
                  + " record summary template: " 
                  + template + "</b></font>"
                  + "<p>See the error log for details."; 
            }
            return summaryHtml;
        } catch (Exception ex) {
            final String msg = "Error computing status summary for " 
                + summaryName + " records";
            _log.log(Level.SEVERE, msg, ex);
            throw new RuntimeException(msg + ": " + ex, ex);
        } finally {
            DbSchemaCache.close(ps);
        }        
    }

    /**
     * Only one option menu is on the bar at a time: the previous panel's menu is removed before
     * the new one is added. The shared button box moves to the new panel's north side, and the All
     * box is unchecked so actions start on the selection.
     */
    private void dataPanelChanged()
    {
        if (_optionMenu != null)
        {
            JMenuBar jbm = this.getJMenuBar();
            jbm.remove(_optionMenu);
        }
        _optionMenu = _dataPanel.getOptionMenu();
        this.addToMenuBar(_optionMenu);
        _dataPanel.addToNorth(_buttonBox);

        _allBox.setSelected(false);
    }

    private void setAllBoxSelected(boolean selected)
    {
        _allBox.setSelected(selected);
    }

    /**
     * Used by the right-click handler after it has selected the clicked path.
     */
    final void showTreeContextMenu(TreePath selPath, int x, int y)
    {
        DefaultMutableTreeNode clickedNode = (DefaultMutableTreeNode) selPath
                .getLastPathComponent();
        if (_popUpMenu == null)
        {
            _popUpMenu = new TreePopupMenu(this);
        }
        _popUpMenu.showTreePopupMenu(clickedNode, _tree, x, y);
    }

    public int getProjectId()
    {
        return _projectId;
    }

    /**
     * Tree selection handler: it saves the filter of the table being left, then loads the newly
     * selected table node.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) (_tree
                .getLastSelectedPathComponent());

        // Null when the selection is cleared; nothing is saved or loaded then.
        if (node == null)
        {
            return;
        }

        // The filter still selected in the panel is saved under the keys of the table being left,
        // so this block must run before _tableType and _tableName are overwritten below. Logical
        // (type 10) and Deleted (type 8) tables keep one filter per table name; every other type
        // shares the OTHER_RECORDS key.
        if (_dataPanel != null)
        {
            String currentSavedFilter = _dataPanel
                    .getSelectedSavedFilterName();

            String prefKey = OTHER_RECORDS;
            if (_tableType == 10 || _tableType == 8)
            { //the user is saving specific saved filter for a logical
                //table. Completely separate from any other record type: domain, supporting, custom
                prefKey = _tableName;
            }

            try
            {
                // A chosen filter is stored under the key. Otherwise the key is removed, but only
                // if an entry exists: get returns the literal default only when no value is
                // stored.
                if (currentSavedFilter != null)
                {
                    _preference.put(_className + prefKey, currentSavedFilter);

                    _preference.flush();
                }
                else if (!"QQQQQQAAAAA".equals(_preference.get(_className
                        + prefKey, "QQQQQQAAAAA")))
                {
                    _preference.remove(_className + prefKey);

                    _preference.flush();

                }
            }
            catch (java.util.prefs.BackingStoreException ex)
            {
            }

        }

        // Read from the tree pane only after the old filter has been saved under the old type's
        // key.
        _tableType = getTableType(node);
        
        // Only table leaves (types above 6) get a data panel; other types leave the right side
        // unchanged.
        if (_tableType > 6)
        {
            _tableName = (String) node.getUserObject();
            // Wait cursor while the panel's query runs on the event thread.
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            showEntityTable();
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        else if (_tableType == 0)
        {
        }

        // Runs on every non-null selection: it drops any pending reselect ids and the project's
        // cached records.
        clearCache();
    }

    /** Shows the html summary for the given table type. */
    public void showSummary(int tableType) {
        String summaryHtml = computeSummary(tableType);
        showSummary(summaryHtml);
    }
    
    /**
     * Builds the row condition, picks the source table and restores the saved filter for the
     * selected table. For example, type 9, table SAMPLE and project 42 give "table_name ='SAMPLE'
     * AND import_project_id = 42 AND rec_type = 'Domain'" against import_detail.
     */
    private void showEntityTable()
    {
            // Same text as OTHER_RECORDS. Passing it as the default means a result equal to it
            // says no filter was saved.
            String prefKey = "OtherRecordS";
            StringBuffer condition = new StringBuffer();
            String savedFilterName;

            //Domain, Supporting and Custom has the tableName and recType, 
            //Logical has the tableName and viewName. 
            if (_tableType == 10) 
            {
                // Column names go through getHAColName because Logical and Deleted rows are read
                // from a per-table view, not from import_detail.
                condition.append(ImportDetailViewCreator.getHAColName("table_name"));
                condition.append(" = '").append(_tableName).append("' AND ");
                condition.append(ImportDetailViewCreator.getHAColName("import_project_id"));
                condition.append(" = ").append(_projectId).append(" AND (");

                String haColName = ImportDetailViewCreator.getHAColName("rec_type");
                condition.append(haColName).append(" = '")
                .append("Logical").append("')");

                //get the saved filter name key using the table specific key.
                savedFilterName = _preference.get(_className + _tableName, prefKey);
            } else if (_tableType == 8) {
                condition.append(ImportDetailViewCreator.getHAColName("table_name"));
                condition.append(" = '").append(_tableName).append("' AND ");
                condition.append(ImportDetailViewCreator.getHAColName("import_project_id"));
                condition.append(" = ").append(_projectId).append(" AND (");

                String haColName = ImportDetailViewCreator.getHAColName("rec_type");
                condition.append(haColName).append(" = '")
                        .append("Deleted").append("')");

                //get the saved filter name key using the table specific key.
                savedFilterName = _preference.get(_className + _tableName, prefKey);
            }
            else
            {
                // Plain column names, because these types query import_detail directly.
                condition.append("table_name").append(" ='")
                .append(_tableName).append("' AND ");
                condition.append("import_project_id").append(" = ").append(_projectId);
                
                switch (_tableType) {
                
                    case 9:  condition.append(
                        " AND rec_type").
                        append(" = '").append("Domain")
                        .append("'");
                        break;
                    case 7:  condition.append(
                        " AND rec_type").
                        append(" = '").append("Supporting")
                        .append("'");
                        break;                    
                    // Type 11 shows Logical and Deleted child rows together, only those with a
                    // parent.
                    case 11: condition.append(
                        " AND (rec_type").
                        append(" = '").append("Logical")
                        .append("' OR ").
                        append(" rec_type").
                        append(" = '").append("Deleted")
                        .append("')");
                        condition.append(" AND import_detail_parent_id > 0");
                        break;
                    // The fallback also covers every type code above 6 not named above.
                    default: // i.e. Custom
                        condition.append(" AND rec_type").
                        append(" = '").append("Custom")
                        .append("'");
                        // for custom, ensure that we don't display any logical
                        // or deleted records that are in a custom table:
                        condition.append(" AND import_detail_parent_id = -1");
                        
                }

                // Domain, Supporting, Custom and child tables share one saved filter.
                savedFilterName = _preference.get(_className + OTHER_RECORDS, prefKey);
            }

            Debug.println("DEBUG: sql where clause is "
                    + condition.toString());

            try
            {
                // logical and deleted records are browsed through their view
                String tName = "import_detail";
                // Logical and Deleted tables are read from the view named for the table.
                if (_tableType == 10
                  || _tableType == 8) 
                {
                    tName = ImportDetailViewCreator.getLogicalViewName(_tableName);
                }
                // Tells the panel to key its rows by import_detail_id, which getImportDetailIds
                // reads back.
                DBJTableModel.SqlInfo sqlInfo = new DBJTableModel.SqlInfo(tName, "import_detail_id",
                        "SELECT * FROM " + tName, condition.toString());
                // savedFilterName is never null, because a default was given. When it equals the
                // default, the panel opens with no saved filter.
                if (savedFilterName.equals(prefKey))
                {
                    _dataPanel = new CustBrowsePanel(this, sqlInfo, null);
                }
                else
                {
                    _dataPanel = new CustBrowsePanel(this, sqlInfo, savedFilterName);
                }
                showTable();
            } catch (Exception ex) {
                showException("showEntityTable()", ex);
            }
    }

    /**
     * Hides the frame, has the parent ImportTool drop this project's detail and show itself again,
     * then releases the frame.
     */
    final void exit()
    {
        this.setVisible(false);
        ((ImportTool) _parent).removeDetail(_projectId);
        ((ImportTool) _parent).show();
        this.dispose();
    }

    private void setButtonIcon(boolean isAllRecord)
    {
        if (_selectedIcon == null || _allIcon == null)
        {
            _selectedIcon = IconUtil.getImageIcon("selected.gif");
            _allIcon = IconUtil.getImageIcon("all.gif");
        }

        ImageIcon icon = null;
        String selectedStr = "";
        if (isAllRecord)
        {
            icon = _allIcon;
            selectedStr = " all records";
        }
        else
        {
            icon = _selectedIcon;
            selectedStr = " selected records";
        }

        _matchButton.setIcon(icon);
        _matchButton.setToolTipText("Match" + selectedStr);
        _applyRuleButton.setIcon(icon);
        _applyRuleButton.setToolTipText("Apply rule to" + selectedStr);
        _reconcileButton.setIcon(icon);
        _reconcileButton.setToolTipText("Browse" + selectedStr);
        _commitButton.setIcon(icon);
        _commitButton.setToolTipText("Commit" + selectedStr);
    }

    /**
     * Checking the box enables the buttons. Unchecking disables them only when no row is selected,
     * so an existing selection keeps them usable.
     */
    private void setAllBoxStatus()
    {
        _allBox.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e)
            {
                if (_allBox.isSelected())
                {
                    HoldingAreaDataBrowser.this.setActionButtonsEnabled(true);
                }
                else
                {
                    if (_table == null || _table.getSelectedRow() < 0)
                    {
                        HoldingAreaDataBrowser.this.setActionButtonsEnabled(false);
                    }
                }
            }
        });

        _allBox.setSelected(false);
    }

    /**
     * Adds the buttons left to right in this order, then an 8-pixel gap and the All box. Each
     * listener calls one private action method.
     */
    private void createReconcileButtons(Box buttonBox)
    {
        _matchButton = createButton(buttonBox, "Match", 'M',
                "Match selected records");
        _matchButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                HoldingAreaDataBrowser.this.match();
            }

        });

        _applyRuleButton = createButton(buttonBox, "Apply rule", 'A',
                "Apply rule to selected records");
        _applyRuleButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                HoldingAreaDataBrowser.this.applyRule();
            }

        });

        _reconcileButton = createButton(buttonBox, "View&Edit", 'V',
                "View and edit selected records");
        _reconcileButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                HoldingAreaDataBrowser.this.reconcile();
            }
        });

        _commitButton = createButton(buttonBox, "Commit", 'C',
                "Commit selected records");
        _commitButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                HoldingAreaDataBrowser.this.commit();
            }

        });

        _refreshButton = createButton(buttonBox, "Refresh", 'R',
            "Refresh data");
        // Saved right after creation, while Refresh still has its default look, so
        // resetButtonBackground can undo the red marking.
        saveButtonBackground(_refreshButton);
        _refreshButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                HoldingAreaDataBrowser.this.reload();
            }

        });
        
        buttonBox.add(Box.createHorizontalStrut(8));

        buttonBox.add(_allBox);
        setAllBoxStatus();
    }

    /**
     * The text sits left of any icon, and each button is followed by a 3-pixel strut and gets the
     * given mnemonic.
     */
    private JButton createButton(Box buttonBox, String text,
                                 char shortCutKey, String tooltip)
    {
        JButton button = new JButton(text);
        button.setToolTipText(tooltip);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        buttonBox.add(button);
        buttonBox.add(Box.createHorizontalStrut(3));
        button.setMnemonic(shortCutKey);

        return button;
    }

    /**
     * Requires a shown table whose model is a DBJTableModel. Selected view rows map to ids one by
     * one; for example, rows {0, 3} give the ids of those two rows. No selection gives an empty
     * array, and only a null from getAllKeyValue makes callers stop early.
     */
    private long[] getImportDetailIds()
    {
        long[] entityIds = null;
        DBJTableModel model = (DBJTableModel) _table.getModel();
        if (!_allBox.isSelected())
        {
            int[] selectedRows = _table.getSelectedRows();
            entityIds = new long[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++)
            {
                entityIds[i] = model.getIdForRow(selectedRows[i]);
            }
        }
        else
        {
            entityIds = model.getAllKeyValue();
        }
        return entityIds;
    }

    /**
     * Runs the match and then marks the ids for reselection; the marking also happens after a
     * failure, so Refresh shows the rows that were attempted.
     */
    private void match()
    {
        long[] entityIds = null;
        try
        {
            entityIds = getImportDetailIds();
            if(entityIds == null)
            {
                return;
            }            

            MatchAction matchAction = new MatchAction(this);
            matchAction.match(_tableType, _tableName, entityIds, false);
        }
        catch (Exception ex)
        {
            showException("match()", ex);
        }
        reload(entityIds);
    }

    /**
     * Applies rules by table name to the ids, then marks them for reselection even if it failed.
     */
    private void applyRule()
    {
        long[] entityIds = null;
        try
        {
            entityIds = getImportDetailIds();
            if(entityIds == null)
            {
                return;
            }

            RuleApplyProgress ruleApplyFrame = new RuleApplyProgress(this);
            ruleApplyFrame.applyRule(_tableName, entityIds, false);
        }
        catch (Exception ex)
        {
            showException("applyRule()", ex);
        }
        reload(entityIds);
    }
    
    /**
     * Opens the rule configuration frame through its main method.
     */
    private void createRule()
    {
        ImportRulesMainFrame.main(null);
    }
    
    /**
     * Opens the record dialog on the ids. The dialog is cleaned up in finally even if it fails;
     * afterwards the ids are marked for reselection and the cursor is restored.
     */
    private void reconcile()
    {
        long[] entityIds = null;
        RecordDialog reconcileDialog = null;
        try
        {
            entityIds = getImportDetailIds();
            if(entityIds == null)
            {
                return;
            }           

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            reconcileDialog = new RecordDialog(this);
            reconcileDialog.reconcileSelected(entityIds);
        }
        catch (Exception ex)
        {
            showException("reconcile()", ex);
        }
        finally
        {
            if (reconcileDialog != null)
            {
                reconcileDialog.cleanUp();
            }
        }
        reload(entityIds);
        setCursor(java.awt.Cursor.getDefaultCursor());
    }

    /**
     * Asks for confirmation before committing. Declining returns before reload, so nothing is
     * marked for refresh.
     */
    private void commit()
    {
        long[] entityIds = null;

        try
        {
            entityIds = getImportDetailIds();
            if(entityIds == null)
            {
                return;
            }

            // Only an explicit Yes goes on to commit; any other answer aborts the commit.
            if (JOptionPane.showConfirmDialog(this, 
                    "Are you sure you want to commit these records to database?", 
                    "Commit Confirm", 
                    JOptionPane.YES_NO_OPTION)
                    != JOptionPane.YES_OPTION)
            {
                return;
            }

            CommitProgress commitProgress = new CommitProgress(this);
            commitProgress.commit(entityIds);
        }
        catch (Exception ex)
        {
            showException("commit()", ex);
        }
        reload(entityIds);
    }

    public void refresh()
    {
        reload();
    }

    /**
     * Without pending ids, or with the All box checked, this is a plain panel reload. Otherwise
     * the ids are sorted (binarySearch needs that order), the panel reloads from the smallest id,
     * and each loaded row whose id is pending is selected. For example, pending {57, 12} becomes
     * {12, 57}; loaded [12, 13, 57] selects rows 0 and 2.
     */
    public void reload()
    {
        if( _allBox.isSelected() || _loadableIds == null )
        {
            if( _dataPanel != null )
            {
                _dataPanel.reload();
            }
        }
        else
        {
            // Returns before clearCache, so the pending ids are kept until a panel exists.
            if( _dataPanel == null ) return;

            try
            {
                Arrays.sort(_loadableIds);
                long [] loadedIds = _dataPanel.reload(_loadableIds[0]);
                boolean selected = false;

                for( int x=0; x < loadedIds.length; x++)
                {
                    if( Arrays.binarySearch(_loadableIds, loadedIds[x]) > -1 )
                    {
                        _table.addRowSelectionInterval(x, x);
                        selected = true;
                    }
                }
                
                // Buttons are enabled only if at least one pending row was found and selected.
                if( selected ) {
                    setActionButtonsEnabled(true);
                }
            }
            catch (Exception ex) 
            {
                showException("reload(ids)", ex);
            }           
        }

        // Both paths finish by dropping pending ids and cached records and restoring Refresh's
        // color.
        clearCache();
        resetButtonBackground(_refreshButton);
    }

    /**
     * Also clears the pending ids, so a later Refresh does a plain reload.
     */
    private void clearCache()
    {
        _loadableIds = null;
        ProjectProvider.getInstance().getProject(_projectId).clearRecCache();
    }

    /** Saves the original button background color. */
    private void saveButtonBackground(JButton button) {
        _origButtonColor = button.getBackground();
    }

    private void resetButtonBackground(JButton button) {
        button.setBackground(_origButtonColor);
    }

    /**
     * Red marks that records changed and a Refresh is due.
     */
    private void setButtonRed(JButton button)
    {
        button.setBackground( java.awt.Color.red );
    }

    /**
     * Loads nothing by itself: it stores the ids and marks Refresh red. The reselect happens on
     * the next reload(), unless a tree selection clears the ids first.
     */
    public void reload(long[] idsToLoad)
    {
        _loadableIds = idsToLoad;
        setButtonRed(_refreshButton);
    }

    /**
     * Builds a zoom view title from the row's TABLE_NAME column.
     */
    protected String getTitle(DBJTableModel model, int row)
    {
        return "Zoom View of " + model.getValueAt(row, "TABLE_NAME");
    }

    public void tableChanged(TableModelEvent e)
    {
        // A first row of -1, or a last row beyond the fixed limit, disables the buttons and resets
        // Refresh, since the old selection no longer applies.
        if (e.getFirstRow() == -1 || e.getLastRow() > 1147483647)
        {
            setActionButtonsEnabled(false);
            resetButtonBackground(_refreshButton);
        }
    }

    private void showException(String method, Exception e)
    {
        // A null message falls back to the method name and the exception text; the dialog blocks
        // until dismissed, and the error is then logged at WARNING with its stack trace.
        String errMsg = e.getMessage();
        if (errMsg == null)
        {
            errMsg = method + ":" + e.toString();
        }
        else if (errMsg.startsWith("ORA-01013"))
        { //database lock exception
            //send more meaningful message
            errMsg = method
                    + ": Records have been locked by other users, please try later";
        }

        JOptionPane.showMessageDialog(this, errMsg, "Error!",
                JOptionPane.ERROR_MESSAGE);
        _log.log(Level.WARNING, errMsg, e);
    }

    /**
     * Mouse listener on the data table that keeps the buttons in step with the selection and opens
     * View&Edit on a double click.
     */
    static class TableCheckListener extends java.awt.event.MouseAdapter
    {
        private final HoldingAreaDataBrowser browser;

        public TableCheckListener(HoldingAreaDataBrowser browser)
        {
            this.browser = browser;
        }

        public void mouseReleased(java.awt.event.MouseEvent e)
        {
            // Releasing with no row selected disables the buttons.
            if (browser._table.getSelectedRow() == -1)
            {
                browser.setActionButtonsEnabled(false);
            }
            else
            {
                // Clicking a row unchecks the All box, so the actions apply to the selected rows.
                browser.setAllBoxSelected(false);

                browser.setActionButtonsEnabled(true);
                // A double click on a selected row opens the record dialog for the selection.
                if (e.getClickCount() > 1)
                {
                    browser.reconcile();
                }
            }
        }
    }
}
