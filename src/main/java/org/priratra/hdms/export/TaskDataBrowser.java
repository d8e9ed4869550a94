/*
 * Shows the rows of one export task's entity in a dialog table and lets the user zoom into a row
 * to see its child records. The constructor stores the project's deleted-records SQL, then
 * loadData builds a TaskData from the task's Entity element, turns its selection SQL into a query
 * on the entity's view, and hands it to a DataBrowsePanel. A double click or the zoom button calls
 * zoomIn, which fetches the row's data tree through the same TaskData, flattens its Records
 * wrappers and opens a ZoomDialog. Closing the window or choosing File > Exit runs cleanUp, which
 * releases the TaskData and its connection before the dialog is disposed.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.priratra.hdms.exchange.DBJTableModel;
import org.priratra.hdms.exchange.DataBrowsePanel;
import org.priratra.hdms.exchange.ZoomDialog;
import org.priratra.hdms.util.WorkingListUtilException;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.IconUtil;
import org.jdom.Element;

/**
 * Display Export data in a single table
 */

public class TaskDataBrowser extends JDialog
    implements TableModelListener
{
    /**
     * Logs under the export tool's logger name, so messages from this dialog appear with the rest
     * of the export tool's output.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    private JButton _zoomButton;
    private DataBrowsePanel _dataPanel;
    private JTable _table;
    private int _selectedRow = -1;
    private String _keyName;
    /**
     * Created in loadData and reused by zoomIn; cleanUp releases resources only when this is
     * non-null.
     */
    private TaskData _taskData = null;
    /**
     * Set by createTaskData from DbUtils and handed back to DbUtils in cleanUp.
     */
    private Connection _con = null;
    private Element _task;
    /**
     * Static, so each new browser overwrites the value for every instance; it is set in the
     * constructor before any data is loaded.
     */
    static String exportDelSql = "";

    protected TaskDataBrowser(Frame owner, Element task, ProjectInfo info)
    throws RecordSelectionException, WorkingListUtilException
    {
        super(owner, "HDMS Export Task Data Browser");

        //allow exit by window close
        addWindowListener(new WindowAdapter()
        {
            // Closing the window goes through exit, so the connection is released the same way as
            // with File > Exit.
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        // Runs before loadData so the static SQL is in place before the panel queries data.
        exportDelSql = RecordSelections.getDeletedSql(info);
        loadData(task, info);
    }


    /**
     * Toggles only the zoom button; loadData disables it, and mousePressed enables it when the
     * table has a selected row.
     */
    void setProjectMenuEnabled(boolean enable)
    {
        _zoomButton.setEnabled(enable);
    }

    private void loadData(Element task, ProjectInfo info)
    throws RecordSelectionException, WorkingListUtilException
    {
        // Must be set before createTaskData, which reads the Entity child from this field.
        _task = task;
        Element entity = task.getChild("Entity");
        _keyName = entity.getAttributeValue("primaryKey").trim();
        String name = entity.getAttributeValue("name").trim();

        _taskData = createTaskData();
        String rootSql = _taskData.getSelectionSql();
        //remove del_ind
        if (rootSql.indexOf(", DEL_IND") > 0) rootSql = rootSql.substring(0, rootSql.indexOf(", DEL_IND"));
        // The query reads from the view name RefNames derives for the entity, not from the entity
        // name itself.
        String tableName = RefNames.getTableDVWName(name);
        String fromSql = " FROM " + tableName;
        String sqlStr = rootSql + fromSql;

        // The clause is trimmed and then its first five characters are cut, so " WHERE A = 1"
        // becomes "WHERE A = 1" and then " A = 1"; the result is the last argument of SqlInfo.
        String sortSql = RecordSelections.getTaskWhereSql(task, info, true).trim();
        //drop the leading keyword of the where clause
        sortSql = sortSql.substring(5);
        DBJTableModel.SqlInfo sqlInfo = new DBJTableModel.SqlInfo(tableName, _taskData.getKeyName(), sqlStr, sortSql);

        // createZoomButton adds the button to this panel's north area, so the panel has to exist
        // first.
        _dataPanel = new DataBrowsePanel(this, sqlInfo, null);
        createZoomButton();
        _table = _dataPanel.getTable();

        //set mouse listener
        TableCheckListener tcl = new TableCheckListener(this);
        // Gives the table double-click zooming and enables the zoom button when a row is pressed.
        _table.addMouseListener(tcl);

        this.getContentPane().add(_dataPanel, BorderLayout.CENTER);
        // Resets the static cancel flag of DbXmlWriter before the browser is used.
        DbXmlWriter._cancel = false;

        createMenus();
        // Starts disabled because no row is selected yet.
        setProjectMenuEnabled(false);
        this.validate();
        this.repaint();
    }

    private void createZoomButton()
    {
        _zoomButton = IconUtil.getIconButton("browse.gif","Zoom to see all the child records");
        _zoomButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoomIn();
            }
        });
        _dataPanel.addToNorth(_zoomButton);
    }

    private void createMenus()
    {

        JMenuBar mb = new JMenuBar();
        setJMenuBar(mb);

        //add File and Exit Menu
        addFileExitMenu(mb);

        //add option menu
        mb.add(_dataPanel.getOptionMenu());
    }

    private void addFileExitMenu(JMenuBar mb)
    {
        JMenu m = new JMenu("File");
        m.setMnemonic(KeyEvent.VK_F);
        mb.add(m);
        JMenuItem exitItem = new JMenuItem("Exit");
        m.add(exitItem);
        exitItem.setMnemonic(KeyEvent.VK_E);
        exitItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                exit();
            }
        });
    }
    /**
     * Registers this dialog on TaskData's static _component, takes a connection and initialises
     * the TaskData for the task's Entity; an SQLException is rethrown as a RuntimeException, so
     * callers see an unchecked failure.
     */
    private TaskData createTaskData()
    {

        TaskData td = null;
        try
        {
            td = new TaskData();
            TaskData._component = this;
            _con = DbUtils.getConnectionInstance();

            td.init(_con, _task.getChild("Entity"), true, null);
        }
        catch(SQLException sqe)
        {
            throw new RuntimeException("Unexpected Error at TaskDataBrowser.createTaskData(), retrieving data for the task: " + sqe,sqe);
        }

        return td;
    }

    /**
     * Releases database resources first, then hides and disposes the dialog.
     */
    final void exit()
    {
        cleanUp();
        this.setVisible(false);
        this.dispose();
    }

    private void zoomIn()
    {
        // The table model maps the selected view row to the record id used to fetch the data tree.
        int row = _table.getSelectedRow();
        long rid = ((DBJTableModel)_table.getModel()).getIdForRow(row);
        //make the connection
        try
        {

            // The TaskData used for zooming is the one created in loadData, created here only if
            // missing, and then reused. Each creation replaces _con.
            if (_taskData == null)
                _taskData = createTaskData();
            //query the data
            Element data = _taskData.getTopDataElement(rid);
            // A null data tree means there is nothing to show; returning here skips the wait
            // cursor.
            if (data == null)
                return;
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ZoomDialog dlg = new ZoomDialog(this);
            dlg.setTitle("Zoom view of " + _task.getAttributeValue("name"));
            // Flattening must happen before showZoom so the zoom dialog receives child records
            // directly under each child table.
            deleteRecordsTag(data);
            dlg.showZoom(data, 1);

        }
        catch(Exception e)
        {
            // Any failure, including one from ZoomDialog, is only logged; control falls through so
            // the cursor is still restored.
            _log.log(Level.WARNING, e.getMessage() + " exception caught but not handled in TaskDataBrowser.zoomIn()",e);
        }

        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Moves every record out of each child table's Records element into the child table itself,
     * drops the Records wrapper, then recurses into each moved record; e.g.
     * ChildTables/T/Records/R1 becomes ChildTables/T/R1, and R1's own ChildTables are flattened
     * the same way.
     */
    private void deleteRecordsTag(Element task)
    {
        Element cht = task.getChild("ChildTables");
        if (cht == null) return;
        List lis = cht.getChildren();
        for(Iterator it = lis.iterator(); it.hasNext(); )
        {
            Element el = (Element)it.next();
            Element records = el.getChild("Records");
            // Detaching removes Records from el; its children are then re-added to el one by one.
            records.detach();

            //copy, as detaching modifies the live child list
            List ls = new ArrayList(records.getChildren());
            for(Iterator it1 = ls.iterator(); it1.hasNext(); )
            {
                Element el1 = (Element)it1.next();
                el1.detach();
                el.addContent(el1);
                deleteRecordsTag(el1);
            }
        }
    }

    public void cleanUp()
    {
        if (_taskData != null)
        {
            _taskData.cleanUp();
            // The connection is released only when _taskData has been created.
            DbUtils.releaseConnectionInstance(_con);
        }
    }

    //listen to table change event
    public void tableChanged(TableModelEvent e)
    {
        // A first row of -1 is TableModelEvent.HEADER_ROW, meaning the table structure changed, so
        // the zoom button is disabled until a row is pressed again.
        int row = e.getFirstRow();

        if (row == -1 || e.getLastRow() > 1147483647)
        {
            setProjectMenuEnabled(false);
        }
    }

    public void showDetail()
    {
        // Sizes the dialog to ContainerBounds' large centred bounds before showing it.
        setBounds(ContainerBounds.getLargeCenterBounds());
        this.show();
    }

    // check whether mouse clicked on table
    static class TableCheckListener extends MouseAdapter
    {
        /**
         * The listener is a static nested class, so it holds the browser explicitly to reach its
         * table and zoom method.
         */
        private final TaskDataBrowser browser;

        public TableCheckListener(TaskDataBrowser browser)
        {
            this.browser = browser;
        }
        public void mouseClicked(MouseEvent e)
        {

            // Single clicks are ignored; only a double click with a selected row zooms.
            if (e.getClickCount() < 2)
                return;

            int selectedRow = browser._table.getSelectedRow();
            if (selectedRow < 0) return;
            browser.zoomIn();
        }


        /**
         * Enables zoom exactly when the table reports a selected row at the moment of the press.
         */
        public void mousePressed(MouseEvent e)
        {
            if (browser._table.getSelectedRow() == -1)
                browser.setProjectMenuEnabled(false);
            else
                browser.setProjectMenuEnabled(true);
        }
    }

}
