package org.priratra.hdms.exchange;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;

/**
 * This class will create a dialog to get user input for saved_filter record.
 * It also shows other filter related info, such as who created it and when.
 * 
 */

public class EditFilterDialog extends AddFilterDialog implements ChangeListener {
    // display the create and last modified user name and date
    private JEditorPane _user_date_pane = new JEditorPane();

    private ImportFilter _oldFilter;

    public EditFilterDialog(JFrame parentFrame, String tableName) {
        super(parentFrame, tableName);
        init(tableName);
    }

    public EditFilterDialog(JDialog parentDialog, String tableName) {
        super(parentDialog, tableName);
        init(tableName);
    }

    private void init(String tableName) {
        setTitle("Edit Filter For " + tableName);
        _centerPanel.add(new JScrollPane(_user_date_pane), BorderLayout.SOUTH);
        _user_date_pane.setBorder(BorderFactory.createTitledBorder("Auditing info"));
        _user_date_pane.setEditable(false);
        _user_date_pane.setContentType("text/html");

        _sqlPanel.addChangeEventListener(this);
        // Only insertions and removals mark the dialog dirty; changedUpdate is left empty.
        _description.getDocument().addDocumentListener(new TextInputListener());
    }

    public void stateChanged(ChangeEvent e) {
        setDirty();
    }

    /**
     * use the oldFilter's value to fill the gui
     * 
     */
    private void setDataToGUI() throws Exception {
        // Setting these values can fire the change and document listeners, which enable OK;
        // showEditFilter disables it again afterwards.
        _sqlPanel.setSql(_oldFilter.getFilterValue());
        _nameField.setText(_oldFilter.getName());
        // The name identifies the saved filter, so it is shown read-only.
        _nameField.setEditable(false);// not allow to modify the filter name

        // get the filter description and shared_ind columns from DB
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DbUtils.getConnectionInstance();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT * FROM saved_filter " + "WHERE  saved_filter_id = "
                    + _oldFilter.getId());

            // only process the first instance.
            if (rs.next()) {
                _description.setText(rs.getString("FILTER_DESC"));

                String isShared = rs.getString("SHARED_IND");
                // Both "Y" and "y" count as shared; null or any other value means not shared.
                _sharedCheck.setSelected(isShared != null && "y".equalsIgnoreCase(isShared));

                // Once a filter is shared, this dialog cannot unshare it.
                if (_sharedCheck.isSelected())
                {
                    // disable the shared check
                    _sharedCheck.setEnabled(false);
                }
                // fill the audit panel
                setInfoToEditorPane(rs);
            }
        } finally {
            DbUtils.close(stmt, rs);
            DbUtils.releaseConnectionInstance(conn);
        }
    }

    /**
     * display the create/modify date and user
     * 
     * @param rs
     */
    private void setInfoToEditorPane(ResultSet rs) throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append("<table>");

        buf.append("<tr>");
        buf.append("<td>Filter_create_date</td>");
        String temp = rs.getString("REC_CREATE_DATE");
        buf.append("<td>");
        // A null column is appended as the text "null".
        buf.append(temp);
        buf.append("</td>");
        buf.append("</tr>");

        buf.append("<tr>");
        buf.append("<td>Filter_create_user</td>");
        temp = rs.getString("REC_CREATE_USER");
        buf.append("<td>");
        buf.append(temp);
        buf.append("</td>");
        buf.append("</tr>");

        buf.append("<tr>");
        buf.append("<td>Filter_last_mod_date</td>");
        temp = rs.getString("REC_LAST_MOD_DATE");
        buf.append("<td>");
        buf.append(temp);
        buf.append("</td>");
        buf.append("</tr>");

        buf.append("<tr>");
        buf.append("<td>Filter_last_mod_user</td>");
        temp = rs.getString("REC_LAST_MOD_USER");
        buf.append("<td>");
        buf.append(temp);
        buf.append("</td>");
        buf.append("</tr>");

        buf.append("</table>");

        _user_date_pane.setText(buf.toString());
    }

    /**
     * The caller should call this member to set the old filter to this edit
     * dialog.
     * 
     * @param oldFilter
     * @return the change filter
     * @exception Exception
     */
    public ImportFilter showEditFilter(ImportFilter oldFilter) throws Exception {
        // The old filter must be set before setDataToGUI, which reads its value, name and id.
        _oldFilter = oldFilter;
        setDataToGUI();
        // set okButton to disable first until other values are changed through
        // GUI
        super.setOKButtonEnabled(false);
        return super.showAddFilter();
    }

    public void setDirty() {
        super.setOKButtonEnabled(true);
    }

    // override the super to update the existing record
    protected long updateDb() throws Exception {
        // The existing id is kept and returned, so an edit never creates a new saved_filter row.
        long retval = _oldFilter.getId();
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = DbUtils.getConnectionInstance();

            StringBuffer strBuf = new StringBuffer();
            strBuf.append("UPDATE saved_filter SET");
            strBuf.append(" FILTER_VALUE = ?, ");
            strBuf.append(" FILTER_DESC = ?, ");
            strBuf.append(" SHARED_IND = ?, ");
            strBuf.append(" REC_LAST_MOD_DATE = ?, ");
            strBuf.append(" REC_LAST_MOD_USER = ? ");
            strBuf.append(" WHERE SAVED_FILTER_ID = " + retval);

            stmt = conn.prepareStatement(strBuf.toString());
            stmt.setString(1, _sqlPanel.getSql());
            stmt.setString(2, _description.getText().trim());
            stmt.setString(3, _sharedCheck.isSelected() ? "Y" : "N");
            // The modification date is taken from the client clock at the time of saving.
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setString(5, UserNames.getCurrentUserName());
            stmt.executeUpdate();
            // The commit is explicit only when the pooled connection is not in auto-commit mode.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DbUtils.close(stmt);
            DbUtils.releaseConnectionInstance(conn);
        }

        return retval;
    }

    /**
     * This does not call the parent method. Invalid SQL keeps the dialog open with _ok unchanged.
     */
    protected void okClicked() {
        // validate the sql first
        if (!_sqlPanel.validateSQL())
            return;
        _ok = true;
        setVisible(false);
        dispose();
    }

    private class TextInputListener implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            setDirty();
        }

        public void removeUpdate(DocumentEvent e) {
            setDirty();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    }
}
