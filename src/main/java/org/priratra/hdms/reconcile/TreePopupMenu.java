/*
 * Builds the right-click menu for nodes of the holding-area tree and runs status summary, match,
 * rule application and commit on the import_detail records under the clicked node.
 * showTreePopupMenu must run first: it asks the browser for the node's numeric type, stores the
 * type, node name and table name in fields, enables the items for that type and places the menu.
 * Each action then reads those fields, turns the type into an SQL string through getSql, loads the
 * matching import_detail ids for the browser's project, hands them to a progress or match helper
 * and reloads the browser. Types 1 to 6 stand for a whole group of records, types 7 to 12 for one
 * table whose name is the node name.
 */
package org.priratra.hdms.reconcile;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.priratra.hdms.commit.CommitProgress;
import org.priratra.hdms.ruleApply.RuleApplyProgress;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.MenuUtil;
import org.priratra.util.gui.WindowUtil;

/**
 * Tree right click popup menu
 * 
 */
public class TreePopupMenu
{
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  private JPopupMenu _pm = new JPopupMenu();
  private JMenuItem _summaryMenu;
  private JMenuItem _matchMenu;
  private JMenuItem _applyRuleMenu;
  private JMenuItem _commitMenu;
  /**
   * Together with _tableName and _nodeName, this holds the node last passed to showTreePopupMenu,
   * and every menu action reads it.
   */
  private int _tableType;
  private String _tableName;
  private DefaultMutableTreeNode _node;
  private String _nodeName;
  private HoldingAreaDataBrowser _dataBrowser;
  /**
   * Created on the first match and reused for later ones.
   */
  private MatchAction _matchAction = null;

  static final String SINGLE_TABLE_SQL = " AND table_name = ? ";
  /**
   * The project id is placeholder 1 in every query; appending SINGLE_TABLE_SQL adds the table name
   * as placeholder 2.
   */
  static final String FIRST_HALF_SQL   = "SELECT import_detail_id FROM import_detail WHERE import_project_id = ? ";
  static final String LOGICAL_ALL_SQL
    = FIRST_HALF_SQL + " AND (rec_type = 'Logical') AND import_detail_parent_id = -1";
  static final String DELETED_ALL_SQL
    = FIRST_HALF_SQL + " AND (rec_type = 'Deleted') AND import_detail_parent_id = -1";
  /**
   * Top-level rows have import_detail_parent_id -1, while this picks child rows of both Logical
   * and Deleted types, which have a positive parent id.
   */
  static final String LOGICAL_CHILD_ALL_SQL
    = FIRST_HALF_SQL + " AND (rec_type = 'Deleted' OR rec_type = 'Logical') AND import_detail_parent_id > 0";
  static final String SUPPORTING_ALL_SQL
    = FIRST_HALF_SQL + " AND rec_type = 'Supporting'";
  /**
   * The join to domain_tables returns domain records in action_order; only the first column, the
   * detail id, is read.
   */
  static final String DOMAIN_ALL_SQL
      = "SELECT IMPD.import_detail_id, DTS.action_order FROM import_detail IMPD, domain_tables DTS "
      + "WHERE IMPD.import_project_id = ? "
      + " AND IMPD.rec_type = 'Domain' AND IMPD.table_name = DTS.table_name "
      + " ORDER BY DTS.action_order";
  static final String DOMAIN_SINGLE_SQL = FIRST_HALF_SQL + " AND rec_type = 'Domain'" + SINGLE_TABLE_SQL;

  static final String OTHER_ALL_SQL = FIRST_HALF_SQL + " AND rec_type = 'Custom'";

  /**
   * @param dataBrowser the parent dialog of the popup menu.
   */
  public TreePopupMenu(HoldingAreaDataBrowser dataBrowser)
  {
    _dataBrowser = dataBrowser;

    //show summary
    _summaryMenu = MenuUtil.createMenuItem(_pm, "Show Status Summary", 'S');
    _summaryMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _dataBrowser.showSummary(_tableType);
      }
    });

    //match action
    _matchMenu = MenuUtil.createMenuItem(_pm, "Match", 'M');
    _matchMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        match();
      }
    });

    _applyRuleMenu = MenuUtil.createMenuItem(_pm, "Apply rule", 'A');
    _applyRuleMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        applyRule();
      }
    });

    _commitMenu = MenuUtil.createMenuItem(_pm, "Commit", 'C');
    _commitMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        commit();
      }
    });

  }

  /**
   * 1. ask confirmation.
   * 2. commit to main db tables.
   */
  public void commit()
  {
    long detailIds[] = getImportDetailIds();
    // Null means the query found no rows or failed with an error already shown, so no confirmation
    // is asked.
    if ( detailIds == null )
    {
      return;
    }

    int ret = JOptionPane.showConfirmDialog(_dataBrowser,
        "Are you sure you want to commit these records to database?", 
        "Commit Confirm", JOptionPane.YES_NO_OPTION);
    if (ret != JOptionPane.YES_OPTION)
    {
      return;
    }

    try
    {
      CommitProgress c = new CommitProgress(_dataBrowser);
      c.commit(detailIds);
    }
    catch(Exception e)
    {
      _log.log(Level.WARNING, e.getMessage() + " exception displayed to user.", e);
      showException(e);
    }

    // Reached after success and after a shown error alike, so the browser is refreshed either way.
    _dataBrowser.reload();
  }

  /**
   * Applies the rules to the records of the selected node.
   */
  public void applyRule()
  {
    long detailIds[] = getImportDetailIds();
    if ( detailIds == null )
    {
      return;
    }

    try
    {
      RuleApplyProgress progress = new RuleApplyProgress(_dataBrowser);
      progress.applyRule(_tableName, detailIds, true);
    }
    catch(Exception e)
    {
      _log.log(Level.WARNING, e.getMessage() + " exception displayed to user.", e);
      showException(e);
    }

    _dataBrowser.reload();
  }

  /**
   * Matches the records of the selected node, either a whole group node
   * or a single table.
   */
  public void match()
  {
    if (_matchAction == null)
    {
      _matchAction = new MatchAction(_dataBrowser);
    }

    // Group nodes of types 2, 3 and 4 are matched over the table names the browser lists under the
    // node. Every other enabled type uses the single-table call, where _tableName is null for
    // group types such as 1.
    if ( _tableType == 3
      || _tableType == 4
      || _tableType == 2 )
    {
      _matchAction.matchWholeNode(_tableType, _dataBrowser.getTableNames(_nodeName), getImportDetailIds());
    }
    else
    {
      _matchAction.match(_tableType, _tableName, getImportDetailIds(), true);
    }
    _dataBrowser.reload();
  }

  /**
   * Returns the ids selected by getSql for the current project and node, or null when nothing
   * matches or the query fails. The statement is scrollable so that rs.last() and getRow() give
   * the row count used to size the array. For three rows getRow() returns 3, and absolute(1) to
   * absolute(3) fill ids[0] to ids[2].
   */
  private long[] getImportDetailIds()
  {
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    long ids[] = null;
    try 
    {
      conn = DbUtils.getConnectionInstance();
      ps = conn.prepareStatement(getSql(), 
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      ps.setLong(1, _dataBrowser.getProjectId());
      // single table node types need the table name as second parameter
      if (_tableType > 6)
      {
        ps.setString(2, _tableName);
      }

      rs = ps.executeQuery();
      rs.last();
      int rowSize = rs.getRow();
      if (rowSize > 0)
      {
        ids = new long[rowSize];
        for (int i=0;i<ids.length;i++)
        {
          rs.absolute(i+1);
          ids[i]=rs.getLong(1);
        }
      }
    } 
    catch (Exception e) 
    {
      _log.log(Level.WARNING, e.getMessage() + " exception displayed to user. sql is " + getSql(), e);
      showException(e);
    } 
    finally 
    {
      // The statement and result set are closed and the connection is released even when the query
      // throws.
      DbUtils.close(ps, rs); 
      DbUtils.releaseConnectionInstance(conn);
    }
    return ids;
  }

  /**
   * Maps the node type to its query. Types 1 to 6 select a whole record group, and 7 to 12 add the
   * table filter to the same groups; type 8, for example, gives DELETED_ALL_SQL plus the filter.
   * Type 9 uses the plain domain query without the action_order join. Any other type yields null.
   */
  private String getSql()
  {
    String sql = null;
    switch(_tableType)
    {
      case 1:
        sql = SUPPORTING_ALL_SQL;
        break;
      case 2:
        sql = DELETED_ALL_SQL;
        break;
      case 3:
        sql = DOMAIN_ALL_SQL;
        break;
      case 4:
        sql = LOGICAL_ALL_SQL;
        break;
      case 5:
        sql = LOGICAL_CHILD_ALL_SQL;
        break;
      case 6:
        sql = OTHER_ALL_SQL;
        break;
      case 7: 
        sql = SUPPORTING_ALL_SQL + SINGLE_TABLE_SQL;
        break;
      case 8:
        sql = DELETED_ALL_SQL + SINGLE_TABLE_SQL;
        break;
      case 9:
        sql = DOMAIN_SINGLE_SQL;
        break;
      case 10:
        sql = LOGICAL_ALL_SQL + SINGLE_TABLE_SQL;
        break;
      case 11:
        sql = LOGICAL_CHILD_ALL_SQL + SINGLE_TABLE_SQL;
        break;
      case 12:
        sql = OTHER_ALL_SQL + SINGLE_TABLE_SQL;
        break;
    }
    return sql;
  }

  /**
   * Shows the popup menu for the given node, moved up when it would
   * leave the bottom of the screen.
   */
  public void showTreePopupMenu(DefaultMutableTreeNode node, JTree tree, int x, int y)
  {
    _node = node;
    _nodeName = (String)_node.getUserObject();
    _tableType = _dataBrowser.getTableType(_node);
    // Returning here leaves the menu hidden, but the fields above already hold this node.
    if (_tableType == 0
      || _tableType == 11
      || _tableType == 12)
    {
      return;
    }

    // node types above 6 stand for a single table
    if (_tableType > 6)
    {
      _tableName = _nodeName;
    }
    else
    {
      _tableName = null;
    }

    // Example: a type 8 node (one table of deleted records) gets Match, Apply rule and Commit
    // enabled and Summary disabled. Apply rule is enabled only for types 8 and 10.
    _summaryMenu.setEnabled(_tableType <= 6);
    _matchMenu.setEnabled(_tableType != 6
                          && _tableType != 5
                          && _tableType != 11
                          && _tableType != 12);
    _applyRuleMenu.setEnabled(_tableType == 10
                              || _tableType == 8);
    _commitMenu.setEnabled(_tableType != 6
                          && _tableType != 5
                          && _tableType != 11
                          && _tableType != 12);

    int heightScr      = Toolkit.getDefaultToolkit().getScreenSize().height;
    Point loc          = tree.getLocationOnScreen();
    Dimension dim2     = _pm.getPreferredSize();
    // The menu is moved up by its own height when it would pass the screen bottom. With a screen
    // 1080 high, the tree at screen y 200, a click at y 800 and a menu 150 high, 1150 exceeds
    // 1080, so y becomes 650 and the menu ends at 1000.
    if(loc.y+y+dim2.height > heightScr)
    {
   	  y-=dim2.height;
    }

    _pm.show(tree, x, y);
  }

  private void showException(Exception e)
  {
    WindowUtil.showException(_dataBrowser, e);
  }
}
