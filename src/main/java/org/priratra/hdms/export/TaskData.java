package org.priratra.hdms.export;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.priratra.util.LogUtil;
import org.jdom.Element;

public class TaskData extends AbstractTaskData {

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    /**
     * Static, so every TaskData shows its dialogs over the same component.
     */
    static Component _component;
    private String _sqlSelection; //sql for select ...
    private PreparedStatement _preparedStatement = null;

    public TaskData() {
    }


    protected TaskData(Connection con, Element element,
            boolean includeEmpty, TaskData parent)
    throws SQLException {
        super.init(con, element, includeEmpty, parent);
    }


    /**
     * Built lazily. _sqlSelection holds only the SELECT list, with no FROM or WHERE.
     */
    public String getSelectionSql() {
        if (_sqlSelection == null)
        {
            setSqlString();
        }
        return _sqlSelection;
    }


    protected AbstractTaskData createChild(Connection con, Element element,
            boolean includeEmpty)
    throws SQLException {
        return new TaskData(con, element, includeEmpty, this);
    }


    /**
     * get Child Element
     * @param rs ResultSet   result set for its parent element
     * @param obj Object     child task data
     * @return Element       Element
     * @throws SQLException
     */
    protected Element getChildElement(ResultSet rs, Object obj)
    throws SQLException {
        return ((TaskData) obj).getTableElement(rs);
    }


    private void setSqlString() {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        // Columns keep the order of _dispFields, and DEL_IND is always last. For example, fields A
        // and B give "SELECT A , B , DEL_IND".
        for (int i = 0; i < _dispFields.length; ++i)
        {
            if (i != 0)
            { //not first time
                sql.append(" , ");
            }
            sql.append(_dispFields[i]);
        }
        sql.append(" , ");
        //sql select must contain this delete indicator
        sql.append("DEL_IND");

        //impossible condition
        if (sql.length() < 10)
        {
            _log.log(Level.SEVERE, _tableName + " has no fields");
        }
        _sqlSelection = sql.toString();

        sql.append(getFromWhereSql());

        if (_parent != null)
        {
            sql.append(TaskDataBrowser.exportDelSql);
        }
        _sql = sql.toString();
    }


    protected PreparedStatement createTopDataElementStmt()
    throws SQLException {
        if (_sql == null)
        {
            setSqlString();
        }
        // A new statement is prepared on every call. getTopDataElementStmt returns only the most
        // recent one.
        _preparedStatement = _con.prepareStatement(_sql);
        return _preparedStatement;
    }


    public String getKeyName() {
        return _keyName;
    }


    /**
     * This method display error messages whenever unrecognized colums exist or too many columns requested.
     * @param msg String
     * @return boolean false if the user chose not to continue
     */
    protected boolean getShowInvalidCol(String msg) {
        // Only an explicit NO stops the export. Closing the dialog counts as continuing.
        if (JOptionPane.showConfirmDialog(_component,
                msg +
                " do you want to continue", "Invalid colums",
                JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
        {
            return false;
        } else
        {
            return true;
        }

    }


    protected PreparedStatement getTopDataElementStmt() {
        return _preparedStatement;
    }
}
