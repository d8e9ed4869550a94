/*
 * Swing table model that shows one ImportProjectInfo per row, with name, description and status
 * columns. setRoot replaces all rows from a ResultSet, addRow appends one row and removeRow drops
 * one by index. Each change builds a new array and fires a matching TableModelEvent, so attached
 * JTables update. _projectInfos is null until setRoot runs, so the row-based methods expect
 * setRoot to be called first.
 */
package org.priratra.hdms.exchange;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class ImportTableModel extends AbstractTableModel {

    private String[] _colNames =
            {
            "Project Name", "Project Description", "Project Status"};

    /**
     * Replaced as a whole on every change and never resized in place. After the first setRoot it
     * is never null.
     */
    private ImportProjectInfo[] _projectInfos;
    
    
    public ImportTableModel() {
    }

    public void setRoot(ResultSet rs) {
        // The delete event covers the old rows before the array is replaced. For example, with 5
        // old rows it reports rows 0 to 4.
        if (_projectInfos != null && _projectInfos.length > 0) {
            this.fireTableRowsDeleted(0, _projectInfos.length - 1);
        }

        ArrayList projectInfos = new ArrayList();
        
        // If an SQLException stops the loop, the rows read before it are still stored by the
        // finally block.
        try {
            while (rs.next()) {
                projectInfos.add(new ImportProjectInfo(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace(System.out);
        } finally {
            // An empty result stores an empty array and fires no insert event.
            if (projectInfos.size() > 0) {
                _projectInfos = (ImportProjectInfo[]) projectInfos.toArray(new ImportProjectInfo[0]);
                this.fireTableChanged(
                        new TableModelEvent(
                                this,
                                0,
                                this.getRowCount() - 1,
                                TableModelEvent.ALL_COLUMNS,
                                TableModelEvent.INSERT));
            } else {
                _projectInfos = new ImportProjectInfo[0];
            }
        }
    }


    /**
     * Advances the cursor once and adds at most one row. oldCount is taken before the change, so
     * the insert event fires only when the count grew. For example, 3 rows become 4 and row 3 is
     * reported.
     */
    public void addRow(ResultSet rs) {
        int oldCount = this.getRowCount();
        try {
            if (rs.next()) {
                ImportProjectInfo info = new ImportProjectInfo(rs);
                if (info != null) {
                    // The new array is one slot longer. The old rows are copied in order and the
                    // new row goes in the last slot.
                    ImportProjectInfo[] newInfos = new ImportProjectInfo[this.getRowCount()+1];
                    System.arraycopy(_projectInfos, 0, newInfos, 0, _projectInfos.length);
                    newInfos[newInfos.length - 1] = info;
                    _projectInfos = newInfos;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace(System.out);
        }
        if (this.getRowCount() > oldCount) {
        this.fireTableChanged(
                new TableModelEvent(
                        this,
                        this.getRowCount() - 1,
                        this.getRowCount() - 1,
                        TableModelEvent.ALL_COLUMNS,
                        TableModelEvent.INSERT));
        }

    }
    
    
    /**
     * row must be in the range 0 to length-1. For example, with length 4 and row 1, index 0 is
     * copied, then indices 2 and 3 move to 1 and 2.
     */
    public void removeRow(int row) {
        ImportProjectInfo[] newInfos = new ImportProjectInfo[_projectInfos.length - 1];
        System.arraycopy(_projectInfos, 0, newInfos, 0, row);
        System.arraycopy(_projectInfos, row + 1, newInfos, row, _projectInfos.length - row - 1);
        _projectInfos = newInfos;
        this.fireTableRowsDeleted(row, row);
    }
    
    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return _projectInfos.length;
    }

    public ImportProjectInfo getImportProjectInfo(int rowIndex) {
        return _projectInfos[rowIndex];
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return _colNames.length;
    }

    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int index) {
        return _colNames[index];
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int colIndex) {

        // The column index follows the order of _colNames.
        switch (colIndex) {
            case 0:
                return _projectInfos[rowIndex].getProjectName();
            case 1:
                return _projectInfos[rowIndex].getProjectDescription();
            case 2:
                return _projectInfos[rowIndex].getProjectStatus();
            // Any other column index is logged and gives null.
            default:
                System.err.println("err ");
                return null;
        }
    }
}
