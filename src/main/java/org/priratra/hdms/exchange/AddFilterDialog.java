/*
 * Runs a dialog where the user names, describes and optionally shares an SQL filter for one table,
 * then saves it as a row in saved_filter. okClicked checks the name and the SQL, and only if every
 * check passes does it set _ok and close the dialog. showAddFilter reads _ok after show() returns,
 * so it depends on show() blocking until the dialog closes. On OK it takes a new id from a
 * sequence, inserts the row, commits and reloads the filter by that id. A cancel and a failed save
 * both give null.
 */
package org.priratra.hdms.exchange;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.SqlPanel;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

/**
 * Dialog for editting the filter query for one
 * table.
 * To use it , just call showAddFilter() method to get results.
 */
public class AddFilterDialog extends AbstractOkCancelDialog {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    protected SqlPanel                _sqlPanel;
    protected JPanel               _centerPanel = new JPanel(new BorderLayout());
    private String _tableName;
    protected JTextField           _nameField = new JTextField(20);
    protected JCheckBox            _sharedCheck = new JCheckBox("Shared", false);
    protected JTextArea            _description = new JTextArea(3, 40);
    
    public AddFilterDialog(JFrame parent, String tableName) {
    	// GUI components intialization
        super(parent, true);
        // The SqlPanel must exist before init runs, because addGUIs puts _sqlPanel into the layout
        // and would otherwise add a null component.
        _sqlPanel = new SqlPanel(tableName, parent);
        init(tableName);
    }

    /**
     * @param tableName the Table Name of the filter, such as "FORMAT_COLUMN", etc
     */
    public AddFilterDialog(JDialog parent, String tableName) {
        super(parent, true);
        _sqlPanel = new SqlPanel(tableName, parent);
        init(tableName);
    }

    private void init(String tableName) {
        // The table name is kept because both the insert and the duplicate-name check are scoped
        // to it.
        _tableName = tableName;
        addGUIs();
        getContentPane().add(_centerPanel);
        setTitle("Add Filter For "+ tableName);
    }

    private void addGUIs() {
        Box box = Box.createVerticalBox();
        _centerPanel.add(box);
        Box nameBox = Box.createHorizontalBox();
        nameBox.add(new JLabel("Filter name: "));
        nameBox.add(_nameField);
        nameBox.add(Box.createHorizontalStrut(10));
        nameBox.add(_sharedCheck);
        box.add(nameBox);
        box.add(_sqlPanel);

        Box descBox = Box.createHorizontalBox();
        descBox.add(new JLabel("Description: "));
        descBox.add(new JScrollPane(_description));
        box.add(descBox);
    }
    
    /**
     * Return ImportFilter object if user clicks on OK, otherwise, null.
     * @return return ImportFilter object which is saved to db if user clicks OK.
     */
    public ImportFilter showAddFilter() {
        // Resetting _ok stops a reused dialog from returning a filter because of an earlier OK.
        _ok = false;
        pack();
        setLocation(ContainerBounds.getleftUpperQuaterPoint());
        show();
        // Nothing is written to the database unless the user confirmed; a cancel returns null
        // without touching the table.
        return (_ok ? getImportFilter() : null);
    }

    private ImportFilter getImportFilter() {
    	long filterId = 0;
    	try {
    		// Any failure while saving, including in the sequence query or the commit, is logged
    		// with only its message and becomes null, the same result as a cancel.
    		filterId = updateDb();
    	} catch (Exception ex) {
    		_log.log(Level.WARNING, ex.getMessage() + " exception in org.priratra.hdms.exchange.AddFilterDialog" );
    		return null;
    	}
    	return ImportFilter.getImportFilter(filterId);
    }

    protected long updateDb() throws Exception {
    	// If the sequence query returns no row, -1 stays the id that is inserted and returned.
    	long filterId = -1;
    	Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DbUtils.getConnectionInstance();
            stmt = conn.createStatement();
            // Oracle-style sequence read; the id is taken before the insert so the same value can
            // be used for the row and for the reload.
            rs = stmt.executeQuery("select saved_filter_seq.nextval from dual");
            if (rs.next()) {
            	filterId = rs.getLong(1);
            }
            insertFilterToDb( filterId, conn);
            // With auto-commit on, the insert is already committed, so an explicit commit is only
            // issued when it is off.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception ex) {
        	// The exception is rethrown unchanged; the finally block still closes the statement
        	// and result set before releasing the connection.
        	throw ex;
        } finally {
            DbUtils.close(stmt,  rs);
            DbUtils.releaseConnectionInstance(conn);
        }
        return filterId;
    }

    
    private void insertFilterToDb(long filterId, Connection conn)
              throws Exception {
        StringBuffer buf = new StringBuffer();
        buf.append("insert into saved_filter(SAVED_FILTER_ID, FILTER_NAME,");
        buf.append(" FILTER_VALUE, TABLE_NAME, FILTER_DESC, SHARED_IND, ");
        buf.append(" REC_CREATE_DATE, REC_CREATE_USER) ");
        buf.append(" values(?,?,?,?,?,?,?,?) ");
    	PreparedStatement st = null;
        try {
            st = conn.prepareStatement(buf.toString());
            // Parameter positions follow the column list above. Name and description are trimmed,
            // so the stored name matches the trimmed name that okClicked validated.
            st.setLong(1, filterId);
            st.setString(2, _nameField.getText().trim());
            st.setString(3, _sqlPanel.getSql());
            st.setString(4, _tableName);
            st.setString(5, _description.getText().trim());
            // The shared flag is stored as "Y" or "N".
            st.setString(6, _sharedCheck.isSelected() ? "Y" : "N");
            // The creation time comes from the client clock, not the database.
            Timestamp curTime = new Timestamp (System.currentTimeMillis());
            st.setTimestamp(7, curTime);
            st.setString(8, UserNames.getCurrentUserName());
            st.executeUpdate();
        } finally {
            try {
                if (st != null)
                    st.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Check the Filter name's validation:
     * It should not be null or empty string or "None" or "Temp_filter"
     * And should not be the name that is used. 
     */
    protected void okClicked() {
        // The checks run in order, and the first one that fails shows a warning and returns,
        // leaving the dialog open with _ok false. For example, " None " trims to "None" and is
        // rejected as reserved, while "none" passes because the comparisons are case-sensitive.
        String filterName = _nameField.getText().trim();
        if (filterName.length() == 0) {
            JOptionPane.showMessageDialog(this, 
                                         "Filter name is required",
                                         "Empty Name",
                                         JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The length is counted after trimming, so 50 characters are accepted and 51 are rejected.
        if (filterName.length() > 50) {
            JOptionPane.showMessageDialog(this, 
                    "Filter name must be 50 characters or less",
                    "Name to Long",
                    JOptionPane.WARNING_MESSAGE);
			return;
        }

        if (filterName.equals("None")) {
            JOptionPane.showMessageDialog(this, 
                                         "None is reserved name, please change the filter name",
                                         "Reserved  Name",
                                         JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (filterName.equals("Temp_filter")) {
            JOptionPane.showMessageDialog(this, 
                                         "Temp_filter is reserved name, please change the filter name",
                                         "Reserved  Name",
                                         JOptionPane.WARNING_MESSAGE);
            return;
        }
        // This database lookup runs before the SQL is checked, so a duplicate name is reported
        // first.
        if (filterAlreadyExists(filterName)) {
            JOptionPane.showMessageDialog(this, 
                                         filterName+" has been used, please change the filter name",
                                         "Filter Name Been Used",
                                         JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        if (!_sqlPanel.validateSQL()) {
        	return;
        }
        // _ok must be set before the dialog is hidden, because showAddFilter reads it once show()
        // returns.
        _ok = true;
        this.setVisible(false);
        this.dispose();
    }

    private boolean filterAlreadyExists(String filterName) {
        // The lookup is limited to this dialog's table, so the same name can exist for another
        // table.
        return ImportFilter.filterAlreadyExists(_tableName,
                                                filterName);
    }
}
