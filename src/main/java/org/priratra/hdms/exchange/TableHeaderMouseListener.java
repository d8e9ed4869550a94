package org.priratra.hdms.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Header mouse handling: a single click sorts by that column, and the pop-up hides or restores
 * columns.
 */
public class TableHeaderMouseListener extends MouseAdapter implements ActionListener
{
  /** the associated table */
  private JTable _table;

  /** the associated TableModel; used for column names and sorting */
  protected DBJTableModel _dbJTableModel;

  /** the JPopupMenu */
  private JPopupMenu _popupMenu = new JPopupMenu();

  private JMenuItem _hideMenuItem = new JMenuItem("Hide this column");
  private JMenu _unhideMenu = new JMenu("Unhide columns");
  private JMenuItem _unhideAllMenuItem = new JMenuItem("All columns");

  /** a map where the key is column name and value is TableColumn */
  protected TreeMap _hiddenCols = new TreeMap();

  /** the column model */
  protected TableColumnModel _columnModel;

  /** identifies which column triggered the pop-up */
  private int _triggerIndex = -1;

  /** is the pop-up menu currently visible? */
  private boolean _isPopup = false;

  /** The column that was last sorted */
  private TableColumn _oldCol = null;

  
  /**
   * Fields stay null until init is called.
   */
  public TableHeaderMouseListener ()
  {}

  public TableHeaderMouseListener (JTable table)
  {
    init(table);
  }

  public void init (JTable table)
  {
    _table = table;

    // assume that the TableModel will be a DBJTableModel
    _dbJTableModel = (DBJTableModel)table.getModel();

    // Cached once; a column model set on the table later is not seen.
    _columnModel = _table.getColumnModel();

    createPopUpMenu();
  }

  /**
   * Creates and initializes the <code>JPopupMenu</code>
   */
  private void createPopUpMenu()
  {
    _popupMenu.add(_hideMenuItem);
    addActions(_hideMenuItem, 'H');

    _popupMenu.addSeparator();

    _popupMenu.add(_unhideMenu);
    // Stays disabled until a column is hidden.
    _unhideMenu.setEnabled(false);
    _unhideMenu.setMnemonic('U');
    _unhideMenu.add(_unhideAllMenuItem);
    addActions(_unhideAllMenuItem, 'U'); // unhide all the hidden columns
  }

  private void addActions(JMenuItem mi, char mnemonic)
  {
    mi.addActionListener(this);
    mi.setMnemonic(mnemonic);
  }
  
  /**
   * {@inheritDoc} The ActionEvent is from the JPopupMenu.
   * 
   * @see #_hideMenuItem
   * @see #_unhideAllMenuItem
   */
  public void actionPerformed(ActionEvent ae)
  {
    // the source is always one of the pop-up menu's items
    JMenuItem mi = (JMenuItem)ae.getSource();

    // Identity checks. Any other item is a per-column unhide entry.
    if (mi == _hideMenuItem) {
      hideCol();
    }
    else if (mi == _unhideAllMenuItem) {
      unhideAllCols();
    }
    else {
      unhideCol(mi); // it's one of the hidden columns
    }
  }

  /**
   * Hide the column that triggered this pop-up menu.
   */
  private void hideCol ()
  {
    // At least one column always stays visible.
    if (_columnModel.getColumnCount() <= 1) {
      return;
    }

    // _triggerIndex is the view index recorded by showPopup.
    hideCol(_columnModel.getColumn(_triggerIndex));
  }

  /**
   * Hide the column
   */
  protected void hideCol (TableColumn col)
  {
    // The name comes from the model, not the header text. Hidden columns are keyed by it, so two
    // columns with one name keep only the later one.
    String name = _dbJTableModel.getColumnName(col.getModelIndex());

    _columnModel.removeColumn(col);

    // A TreeMap, so unhide-all restores columns sorted by name.
    _hiddenCols.put(name, col);

    JMenuItem smi = new JMenuItem(name);
    smi.addActionListener(this);
    // Carries the name that unhideCol uses for its lookup.
    smi.setActionCommand(name);
    _unhideMenu.add(smi);
    _unhideMenu.setEnabled(true);
  }

  /**
   * Restore the hidden columns to view.
   */
  private void unhideAllCols ()
  {
    _unhideMenu.removeAll(); // remove all the added columns
    _unhideMenu.add(_unhideAllMenuItem); // and add back the menu item
    _unhideMenu.setEnabled(false);

    TableColumnModel colModel = _table.getColumnModel();

    for (Iterator i = _hiddenCols.values().iterator(); i.hasNext();) {
      TableColumn col = (TableColumn)i.next();
      // Appended at the right end; earlier positions are not restored.
      colModel.addColumn(col);
    }

    _hiddenCols = new TreeMap();
  }

  /**
   * Restore the hidden column to view.
   *
   * @param mi this was the selected JMenuItem
   */
  private void unhideCol (JMenuItem mi)
  {
    String name = mi.getActionCommand();

    // The restored column is appended at the right end.
    _unhideMenu.remove(mi);

    TableColumn col = (TableColumn)_hiddenCols.get(name);

    _columnModel.addColumn(col);

    _hiddenCols.remove(name);

    // Disabled once nothing is hidden.
    _unhideMenu.setEnabled(_hiddenCols.size() > 0);
  }

  public void mouseClicked(MouseEvent me)
  {
    // sort when the JTableHeader is clicked, but ignore the action if the
    // pop-up has just been closed
        
    if (_isPopup) {
      // Set when a pop-up trigger is seen, so the click that ends the gesture does not also sort.
      return;
    }

    int colIndex = _table.columnAtPoint(me.getPoint());
    int modelIndex = _table.convertColumnIndexToModel(colIndex);

    if (me.getClickCount() == 1) { // sort the column when single clicked
      // Sort state lives in the model. Data is reloaded before the header icons are updated.
      _dbJTableModel.setSortedCol(modelIndex);
      
      _dbJTableModel.reloadData();
      setSortingHead(colIndex);
    }
  }
  
  public void setSortingHead(int colIndex)
  {
    try {
      //Set the new column
      TableColumn col = _columnModel.getColumn(colIndex);
      // Fresh renderers for the new and the previous sorted column, so each header redraws from
      // the model's current sort state.
      col.setHeaderRenderer(new TableHeaderDecorator());

      //And reset the old one
      if (_oldCol != null)
        _oldCol.setHeaderRenderer(new TableHeaderDecorator());

      _oldCol = col;
    }
    catch (IllegalArgumentException e) {
      // ignore a column that is no longer valid
    }
  }
  
  public void mousePressed(MouseEvent me)
  {
    // Cleared when a gesture starts, so a trigger on press or on release keeps the flag until
    // the click that ends that gesture.
    _isPopup = false;
    showPopup(me);
  }

  public void mouseReleased(MouseEvent me)
  {
    showPopup(me);
  }

  private void showPopup(MouseEvent me)
  {
    // Platforms report the trigger on either press or release, so both handlers check it.
    if (me.isPopupTrigger()) {
      _isPopup = true;
      _triggerIndex = _table.columnAtPoint(me.getPoint()); // get the trigger
      _popupMenu.show(_table, me.getX(), me.getY());
    }
  }
}
