/*
 * Backs a read-only Swing table whose rows are jdom task elements kept in one list. Each task has
 * an "active" attribute, where only "Y" means active. It also has an "Entity" child whose name
 * attribute is the entity name, and an "Info" child read through ExportElementInfo for the
 * description and modify date. setRoot loads the rows from a root element's children, and
 * getRootCopy rebuilds a "Tasks" root from clones. Each row-changing method fires a matching
 * TableModelEvent so that attached tables repaint.
 */
package org.priratra.hdms.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

/**
 *  A table data model to keep track of entity information
 */
public class ProjectModel extends AbstractTableModel
{

    // List of org.jdom.Element, one for each entity
    private ArrayList _tasks = new ArrayList();
    private String[] _colNames =
    {
        "Active", "Entity", "Description", "Date"
    };
    /**
     * Lazily filled caches for getColumnClass; each is loaded through loadClass the first time a
     * column of that kind is asked for.
     */
    static Class objectClass;
    static Class booleanClass;

    // Get current data as a jdom root element
    public Element getRootCopy()
    {
        Element root = new Element("Tasks");
        int size = _tasks.size();
        for (int i = 0; i < size; i++)
        {
            // A jdom element already attached to a parent cannot be added under another one, so
            // each task is cloned; the caller gets a tree it can change without touching the rows.
            root.addContent((Element) (((Element) _tasks.get(i)).clone()));
        }
        return root;
    }

    /**
     * Returns the row elements themselves, not copies, in row order, keeping only those whose
     * active attribute is exactly "Y"; changes made to them show up in the table.
     */
    public ArrayList getSelectedTaskes()
    {
        ArrayList al = new ArrayList();
        int size = _tasks.size();
        for (int i = 0; i < size; i++)
        {
            Element task = (Element) _tasks.get(i);
            if (isActive(task))
            {
                al.add(task);
            }
        }
        return al;
    }
    /**
     * A null root leaves the table empty but still fires a data-changed event so views drop their
     * old rows.
     */
    public void setRoot(Element tasksRoot)
    {
        _tasks = new ArrayList();
        if (tasksRoot == null)
        {
            fireTableDataChanged();
            return;
        }
        List list = tasksRoot.getChildren();
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            Element taskEle = (Element) it.next();
            _tasks.add(taskEle);
        }
        fireTableDataChanged();
    }
    /**
     * Linear search that returns the first row whose entity name equals taskName, or -1 if none
     * does; every task must have an "Entity" child.
     */
    int getRowForName(String taskName)
    {
        for (int i = 0; i < _tasks.size(); i++)
        {
            Element task = (Element) _tasks.get(i);
            Element ent = task.getChild("Entity");
            String name = ent.getAttributeValue("name");
            if (taskName.equals(name))
                return i;
        }
        return -1;
    }

    public int addRow(Element task)
    {
        if (_tasks == null)
            _tasks = new ArrayList();
        this._tasks.add(task);
        // The new element is always last, so with three rows already present the new row index is
        // 3, and the INSERT event covers just that row (column -1 means all columns).
        int row = getRowCount() - 1;
        fireTableChanged(
                new TableModelEvent(this, row, row, -1, TableModelEvent.INSERT));
        return row;
    }

    public void rowReplaceTask(int row, Element task)
    {
        // row must be an existing index, or ArrayList.set throws IndexOutOfBoundsException before
        // any event is fired.
        _tasks.set(row, task);
        fireTableChanged(
                new TableModelEvent(
                        this,
                        row,
                        row,
                        TableModelEvent.ALL_COLUMNS,
                        TableModelEvent.UPDATE));
    }

    public void removeRow(int rowId)
    {
        this._tasks.remove(rowId);
        fireTableRowsDeleted(rowId, rowId);
    }

    public int getRowCount()
    {
        if (_tasks == null)
            return 0;
        return _tasks.size();
    }

    public int getColumnCount()
    {
        return _colNames.length;
    }

    public String getColumnName(int c)
    {
        return _colNames[c];
    }

    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    public Class getColumnClass(int columnIndex)
    {
        // Column 0 reports Boolean so a JTable renders the active flag as a check box; every other
        // column reports Object.
        return columnIndex == 0
                ? (booleanClass != null
                        ? booleanClass
                        : (booleanClass = loadClass("java.lang.Boolean")))
                : (objectClass != null
                        ? objectClass
                        : (objectClass = loadClass("java.lang.Object")));
    }

    public Element getSelectedTask(int rowId)
    {
        Element r = (Element) _tasks.get(rowId);
        return r;
    }

    /**
     * Toggles only between "Y" and "N"; a missing or other value counts as inactive and becomes
     * "Y". The event names just the given cell.
     */
    public void changeActive(int row, int column)
    {
        Element task = (Element) _tasks.get(row);

        if (isActive(task))
        {
            task.setAttribute("active", "N");
        }
        else
        {
            task.setAttribute("active", "Y");
        }
        fireTableChanged(new TableModelEvent(this, row, row, column));
    }

    private boolean isActive(Element task)
    {
        // Case-sensitive: "y", null or any other text is inactive.
        String s = task.getAttributeValue("active");
        if ("Y".equals(s))
            return true;
        return false;
    }

    String getEntityNameForRow(int row)
    {
        Element task = (Element) _tasks.get(row);
        Element entElem = task.getChild("Entity");
        return entElem.getAttributeValue("name");
    }
    public Object getValueAt(int row, int column)
    {
        Element task = (Element) _tasks.get(row);
        Element infoEle = task.getChild("Info");
        // Built on every call, even for columns 0 and 1, which do not use it.
        ExportElementInfo dialoginfo = new ExportElementInfo(infoEle);

        switch (column)
        {
            case 0 :
                return new Boolean(isActive(task));
            case 1 :
                Element entElem = task.getChild("Entity");
                return entElem.getAttributeValue("name");
            case 2 :
                return dialoginfo.getDescription();
            case 3 :
                return dialoginfo.getModifyDate();
            default :
                // Any column beyond 3 shows an empty string.
                return "";
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can sit inside
     * getColumnClass's conditional expression.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
}
