/*
 * Applies a saved column layout to a JTable when it is built, on top of the hide and unhide
 * support it inherits. Columns named in the configuration stay visible in configuration order with
 * their saved widths. Every other column is hidden through hideCol, which also lists it in the
 * unhide menu. saveAsdefault writes the columns still in the model back as the user's view.
 */
package org.priratra.hdms.exchange;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.priratra.util.LogUtil;
import org.jdom.Element;

public class TableHeaderCustomizer extends TableHeaderMouseListener
{
  private static Logger _log =
      LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  private String _tableName;  
  private TableHeaderCustData _data;

  public TableHeaderCustomizer (JTable table, String tableName)
  {
    super(table);    
    _tableName = tableName;    
    _data = new TableHeaderCustData(tableName);
    // Needs the _columnModel that super(table) has already set through init.
    setDefaultConfs();
  }
    
  /**
   * Based on defaults & user customizations, set the column visibility
   */
  protected void setDefaultConfs ()
  {
    List conf = _data.getConf();
    if (conf == null) return;

    HashMap nameMap = new HashMap();
    Enumeration cols = _columnModel.getColumns();
    while (cols.hasMoreElements()) {
      TableColumn col = (TableColumn) cols.nextElement();

      // If two columns share a header text, the later one overwrites the earlier in the map.
      nameMap.put(col.getHeaderValue().toString(), col);
    }

    TableColumn [] removal = getDispCols(nameMap, conf);
    if (removal == null) return;

    for (int i = 0; i < removal.length; i++) {
      // Detaches the columns to keep, so removeAllCol hides only the rest. For model columns A, B,
      // C and config C, A: C and A are removed, B is hidden, and C and A are added back in that
      // order.
      _columnModel.removeColumn(removal[i]);
    }

    removeAllCol();

    for (int i = 0; i < removal.length; i++) {
    _columnModel.addColumn(removal[i]);
    }
  }
  
  private TableColumn [] getDispCols (HashMap nameMap, List conf)
  {
    TableColumn col = null;
    String sizeStr = "";
    Element conE = null;
    
    ArrayList dispCols = new ArrayList(); 
    
    for (Iterator itr = conf.iterator(); itr.hasNext();) {
      conE = (Element) itr.next();
      col = (TableColumn) nameMap.get(conE.getAttributeValue("name"));
      // Configured names with no matching column are skipped.
      if (col == null) continue;

      dispCols.add(col);
      
      try {    
        sizeStr = conE.getAttributeValue("size");
        // A missing or non-numeric size makes parseInt throw; this is logged and the column is
        // still shown at its current width.
        col.setPreferredWidth(Integer.parseInt(sizeStr));
      } catch (Exception e) {
        _log.log(Level.WARNING,
            "TableHeaderCustomizer.getDispCols " +
            "error setting the preferred column width", e);
      }
      
    }

    // Returns null when no configured name matches, so setDefaultConfs leaves the table untouched.
    if (dispCols.size() < 1) return null;

    return (TableColumn[]) dispCols.toArray(new TableColumn[0]);

    
  }

  /**
   * Remove all cols. Need to do this to get back to a known state
   */
  private void removeAllCol ()
  {
      // The columns are copied out first because each hideCol removes one from the model and
      // shifts the indexes.
      TableColumn [] cols = new TableColumn[_columnModel.getColumnCount()];
    
      for (int i = 0; i < cols.length; i++) {
        cols[i] = _columnModel.getColumn(i);
      }

      for (int i = 0; i < cols.length; i++) {
        hideCol(cols[i]);
      }
  }
  
  public  void saveAsdefault ()
  {
    try {            
        // Only the columns still in the model are saved, so hidden ones are left out of the view.
        _data.saveView(_columnModel.getColumns());      
    } catch (Exception e) {
      _log.log(Level.SEVERE, "error saving view",  e);
    }
  }
}
