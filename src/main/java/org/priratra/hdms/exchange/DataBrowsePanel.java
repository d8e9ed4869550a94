package org.priratra.hdms.exchange;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.sql.Types;
import java.text.ParseException;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * This class is a panel to display data in a table view. It will show each
 * table's row value. There is also a filter combo box to allow user to set
 * filters for tables as well. Saved filter management is implemented as well.
 * 
 */

public class DataBrowsePanel extends JPanel implements ActionListener,
		TableModelListener {
	protected JTable _table;

	protected String _tableName;

	protected DBJTableModel _dbJTableModel;

	protected FilterComboBox _filterComboBox;

	// by default, the menu is named Tools
	private JMenu _optionMenu = new JMenu("Tools");

	// one of them will be null.
	private JFrame _frameParent = null;

	private JDialog _dialogParent = null;

	private JLabel _currentpageLabel = new JLabel("");

	private JButton _next;

	private JButton _previous;

	private Box _northBox = Box.createHorizontalBox(); // to be used in subclass

	/**
	 * constructor. will init the members and create a default layout
	 */
	public DataBrowsePanel() {
		setLayout(new BorderLayout());
	}

	/**
	 * constructor. will init the members and create a default layout
	 */
	public DataBrowsePanel(JFrame frame, DBJTableModel.SqlInfo sqlInfo,
			String filterList) {
		this();
		_frameParent = frame;
		// The frame must implement TableModelListener; any other frame fails here with a
		// ClassCastException.
		init((TableModelListener) frame, sqlInfo, filterList);
	}

	/**
	 * constructor. will init the members and create a default layout
	 */
	public DataBrowsePanel(JDialog dialog, DBJTableModel.SqlInfo sqlInfo,
			String filterList) {
		this();
		_dialogParent = dialog;
		// The dialog must implement TableModelListener; any other dialog fails here with a
		// ClassCastException.
		init((TableModelListener) dialog, sqlInfo, filterList);
	}

	public JTable getTable() {
		return _table;
	}

	public JMenu getOptionMenu() {
		return _optionMenu;
	}

	public String getSelectedSavedFilterName() {
		return _filterComboBox.getSelectedSavedName();
	}

	public String getFilterValue() {
		return _filterComboBox.getSelectedFilterValue();
	}

	/**
	 * further initialization. should be called by constructor
	 */
	public void init(TableModelListener listener,
			DBJTableModel.SqlInfo sqlInfo, String filterValue) {
		// Sorts ascending by the primary key, so sqlInfo._primaryKey must not be null or the
		// upper-casing in the next overload throws.
		init(listener, sqlInfo, filterValue, sqlInfo._primaryKey, /* descend */
		false);
	}

	public void init(TableModelListener listener,
			DBJTableModel.SqlInfo sqlInfo, String filterValue,
			String sortByColumn, boolean descend) {
		_tableName = sqlInfo._tableName;
		// The north panel must be built before the model, because it creates or resets
		// _filterComboBox, whose selected value becomes the model's initial filter.
		add(createNorthPanel(filterValue), BorderLayout.NORTH);

		// create a table model
		if (filterValue != null)
			_dbJTableModel = new DBJTableModel(sqlInfo, _filterComboBox
					.getSelectedFilterValue());
		else
			_dbJTableModel = new DBJTableModel(sqlInfo);

		// sort by col name
		String sortCol = sortByColumn.toUpperCase();
		// The column name is upper-cased first, so callers may pass any case.
		if (descend)
			_dbJTableModel.setSortDescending(sortCol);
		else
			_dbJTableModel.setSortedCol(sortCol);

		// load the data;
		_dbJTableModel.reloadData();

		// The table is built only after reloadData, so the first page is already in the model when
		// the table is shown.
		_table = new TTJTable(this, _dbJTableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_dbJTableModel.addTableModelListener(listener);
		// Both the owner and this panel listen; this panel only refreshes the paging controls.
		_dbJTableModel.addTableModelListener(this);

		TableHeaderMouseListener headlistener = createHeaderListener();
		_table.getTableHeader().addMouseListener(headlistener);
		add(new JScrollPane(_table), BorderLayout.CENTER);

		// create menus and popup
		createMenus();
		// The control panel reads hasNext, hasPrevious and the page string, so it must come after
		// the first reloadData.
		add(createControlPanel(), BorderLayout.SOUTH);

		// add mouse listener for cell selection
		_table.addMouseListener(new TableCellMouseListener(this));

		// set the header renderer on each column
		TableColumnModel cm = _table.getColumnModel();
		// Only columns that exist at this point get the decorated header renderer.
		int cols = cm.getColumnCount();
		for (int i = 0; i < cols; i++) {
			cm.getColumn(i).setHeaderRenderer(new TableHeaderDecorator());
		}
	}

	protected TableHeaderMouseListener createHeaderListener() {
		return new TableHeaderMouseListener(_table);
	}

	public String getSelectedFilterValue() {
		return _filterComboBox.getSelectedFilterValue();

	}

	/**
	 * add a component to the north side of this panel.
	 */
	public void addToNorth(Component c) {
		// Components added here sit left of the glue and the filter label, because _northBox is
		// nested at the start of the north box.
		_northBox.add(c);
	}

	private Box createNorthPanel(String filterValue) {
		Box northBox = Box.createHorizontalBox();
		northBox.add(_northBox);
		northBox.add(Box.createHorizontalGlue());

		// init _filterComboBox
		if (_filterComboBox == null)
			_filterComboBox = new FilterComboBox(_tableName, filterValue);
		else
			_filterComboBox.reset(_tableName, filterValue);
		northBox.add(new JLabel("Filter:"));
		northBox.add(_filterComboBox);

		// The panel then reloads data whenever the filter selection fires an action.
		addFilterListener();
		return northBox;
	}

	protected void addFilterListener() {
		_filterComboBox.addActionListener(this);
	}

	/**
	 * create the horizontal buttons to support the previous page and next page
	 * functions.
	 */
	private Box createControlPanel() {
		Box controlBox = Box.createHorizontalBox();
		controlBox.add(Box.createHorizontalGlue());

		// The mnemonic character doubles as the direction code passed to changePage.
		_previous = createControlButton("Previous "
				+ DBJTableModel.MAX_RECORD, 'P', controlBox);
		controlBox.add(Box.createHorizontalStrut(20));

		controlBox.add(_currentpageLabel);
		_currentpageLabel.setText(_dbJTableModel.getPageString());
		controlBox.add(Box.createHorizontalStrut(20));

		_next = createControlButton("Next " + DBJTableModel.MAX_RECORD, 'N',
				controlBox);
		_next.setEnabled(_dbJTableModel.hasNext());
		_previous.setEnabled(_dbJTableModel.hasPrevious());

		controlBox.add(Box.createHorizontalGlue());
		return controlBox;
	}

	private JButton createControlButton(String name, final char key, Box box) {
		JButton b = new JButton(name);
		b.setMnemonic(key);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePage(key);
			}
		});
		box.add(b);
		return b;
	}

	/**
	 * 'P' pages back and 'N' pages forward; any other character only refreshes the button states.
	 */
	private void changePage(char c) {
		if (c == 'P')
			_dbJTableModel.previous();
		else if (c == 'N')
			_dbJTableModel.next();
		_next.setEnabled(_dbJTableModel.hasNext());
		_previous.setEnabled(_dbJTableModel.hasPrevious());
	}

	public void tableChanged(TableModelEvent e) {
		// Only header-row events, or events whose last row exceeds the literal below, refresh the
		// buttons and page label; ordinary row updates leave them alone.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW
				|| e.getLastRow() > 1147483647) {
			_next.setEnabled(_dbJTableModel.hasNext());
			_previous.setEnabled(_dbJTableModel.hasPrevious());
			_currentpageLabel.setText(_dbJTableModel.getPageString());
		}
	}

	/**
	 * reload the data in the database table.
	 * 
	 */
	public void reload() {
		_dbJTableModel.reloadData();
	}

	/**
	 * reload one page span of data in the database table given the center data
	 * of page.
	 * 
	 */
	public long[] reload(long centerValue) {
		return _dbJTableModel.reloadData(centerValue);
	}

	protected void createAutoResizeMenu(JMenu optionMenu) {
		JCheckBoxMenuItem resizeCkb = new JCheckBoxMenuItem("Auto resize", false);
		optionMenu.add(resizeCkb);
		resizeCkb.setMnemonic('A');

		// Starts with auto-resize off to match the unchecked menu item.
		_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		resizeCkb.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				} else {
					_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				}
			}
		});

	}

	private void createMenus() {
		_optionMenu.setMnemonic('T');

		// create new filter
		createMenuItem("New Filter", 'N', _optionMenu).addActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						createNewFilter();
					}
				});

		// saved filter management
		createMenuItem("Filter Management", 'M', _optionMenu).addActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						manageFilter();
					}
				});

		_optionMenu.addSeparator();

		createAutoResizeMenu(_optionMenu);
	}

	private JMenuItem createMenuItem(String name, char mnemonic, JMenu parent) {
		JMenuItem m = new JMenuItem(name);
		m.setMnemonic(mnemonic);
		parent.add(m);
		return m;
	}

	private void createNewFilter() {
		AddFilterDialog dialog = null;
		if (_frameParent != null)
			dialog = new AddFilterDialog(_frameParent, _tableName);
		else
			dialog = new AddFilterDialog(_dialogParent, _tableName);
		ImportFilter filter = dialog.showAddFilter();
		if (filter != null) {
			// A cancelled dialog returns null, and then nothing is added.
			_filterComboBox.addFilter(filter);
		}
	}

	private void manageFilter() {
		FilterMenuDialog dialog = null;
		if (_frameParent != null)
			dialog = new FilterMenuDialog(_frameParent, _tableName,
					_filterComboBox);
		else
			dialog = new FilterMenuDialog(_dialogParent, _tableName,
					_filterComboBox);
		dialog.show();
	}

	/*****************************************************************************************************************
	 * implementation of action listener
	 ****************************************************************************************************************/

	public void actionPerformed(ActionEvent e) {
		// the filter has changed, reload the data
		String filter = _filterComboBox.getSelectedFilterValue();
		Debug
				.println("DEBUG: data browse panel filter is "
						+ filter);
		// The filter is stored before the reload, so the reload uses the newly selected value.
		_dbJTableModel.setFilter(filter);
		_dbJTableModel.reloadData();
	}

	/****************************************************************************************************************
	 * TTJTable: Table that shows the cell value as tooltip, cut to 100
	 * characters.
	 ****************************************************************************************************************/
	static class TTJTable extends JTable implements MouseMotionListener {
		/**
		 * This is the last mouse position inside the table; it stays null until the mouse first
		 * moves, and then no tooltip is shown.
		 */
		Point _p; // for the mouse motion

		public TTJTable(DataBrowsePanel dataBrowsePanel, TableModel model) {
			super(model);
			_p = null;
			addMouseMotionListener(this);
		}

		public String getToolTipText() {
			if (_p == null)
				return null;
			int r = rowAtPoint(_p);
			// The column is converted to model order, but the row is passed to the model as given.
			int c = convertColumnIndexToModel(columnAtPoint(_p));
			if (r != -1 && c != -1) {
				String retVal = String.valueOf(getModel().getValueAt(r, c));
				// Long values are cut; for example, a 250-character value becomes its first 100
				// characters followed by " ...".
				if (retVal.length() > 100)
					retVal = retVal.substring(0, 100) + " ...";
				return retVal;
			}
			return null;
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
			_p = e.getPoint();
		}
	}

	/****************************************************************************************************************
	 * inner class TableCellMouseListener
	 ****************************************************************************************************************/
	private static class TableCellMouseListener extends MouseAdapter implements
			ActionListener {

		private final DataBrowsePanel _panel;

		private JPopupMenu _popupMenu;

		private JMenuItem _tempFilterMenuItem;

		private String _filterString;

		@SuppressWarnings("unused")
		private int _triggerIndex;

		@SuppressWarnings("unused")
		private boolean _isPopup;

		public TableCellMouseListener(DataBrowsePanel dataBrowsePanel) {
			_panel = dataBrowsePanel;
			_popupMenu = new JPopupMenu();
			_tempFilterMenuItem = new JMenuItem("Apply as temp filter");

			//init data members
			_filterString = "";
			_triggerIndex = -1;//default to unknown column
			_isPopup = false;

			_popupMenu.add(_tempFilterMenuItem);
			addActions(_tempFilterMenuItem, 'A');
		}

		private void addActions(JMenuItem menuItem, char key) {
			menuItem.addActionListener(this);
			menuItem.setMnemonic(key);
		}

		/**
		 * when user select this menu option, we will generate a temp filter.
		 */
		public void actionPerformed(ActionEvent e) {
			JMenuItem m = (JMenuItem) e.getSource();
			if (m == _tempFilterMenuItem) {
				// add the to the filter combo box and notify the table model to
				// reload
				_panel._filterComboBox.setTempFilter(_filterString);
				_panel._dbJTableModel.reloadData();
			}
		}

		public void mousePressed(MouseEvent e) {
			// The popup is checked on both press and release because Swing platforms differ on
			// which event is the popup trigger.
			if (e.isPopupTrigger())
				showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			int col = _panel._table.columnAtPoint(e.getPoint());
			int row = _panel._table.rowAtPoint(e.getPoint());
			// A click outside any cell gives -1 and shows no popup.
			if (col < 0 || row < 0)
				return;

			// The column is stored in model order so the column name and type match the model even
			// after columns are reordered.
			_triggerIndex = _panel._table.convertColumnIndexToModel(col);
			// create filter string
			StringBuffer buf = new StringBuffer();
			buf.append(_panel._dbJTableModel.getColumnName(_triggerIndex));
			int colType = _panel._dbJTableModel.getColType(_triggerIndex);

			// get value from the table model
			String valueText = _panel._dbJTableModel
					.getValueAt(row, _triggerIndex).toString();

			// An empty value yields "COL IS NULL "; otherwise the result is "COL = value".
			if (valueText != null && !"".equals(valueText)) {
				buf.append(" = ");
				if (colType == Types.TIMESTAMP) {
					try {
						// A value that cannot be parsed as a date is logged and rethrown as an
						// unchecked exception, so no popup is shown.
						buf.append(DbUtils.toEscapedOraDate(valueText));
					} catch (ParseException e1) {
						LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
								.log(Level.SEVERE,
										e1.getMessage()
												+ " error creating temporary filter on a date field.",
										e1);
						throw new RuntimeException("Invalid date", e1);
					}
				} else {
					// Only CHAR values are quoted; for example, O'Brien becomes NAME = 'O''Brien'.
					// Other types are appended as they are, for example ID = 42.
					if (colType == Types.CHAR) {
						buf.append("'");
						// double the quotes inside the literal
						buf.append(valueText.replace("'", "''"));
					} else {
						buf.append(valueText);
					}

					if (colType == Types.CHAR) {
						buf.append("'");
					}
				}
			} else {
				buf.append(" IS NULL ");
			}
			// The string is only kept here; it becomes the temp filter only if the menu item is
			// chosen.
			_filterString = buf.toString();
			_popupMenu.show(_panel._table, e.getX(), e.getY());
		}
	}
}
