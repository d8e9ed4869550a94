/*
 * Lets the user type a filter condition for one entity, check it against the database and insert
 * text built in an assistance dialog. Every insert or removal in the text area calls
 * fireChangeEvent, which notifies the single registered ChangeListener. Validation wraps the text
 * via SqlUtil.addWhere and passes it, with a SELECT over the entity's view, to
 * SqlUtil.validateSQL, reporting the outcome in message dialogs. getSql and getSQLWithWhere give
 * callers the trimmed text without and with the WHERE keyword.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.priratra.hdms.exchange.ExpressionPanel;
import org.priratra.hdms.util.SqlUtil;
import org.priratra.util.ContainerBounds;

/**
* SqlPanel - this class deals with the layout and handling of a panel
* that allows users to enter sql string to filter data entity
*/
public class SqlPanel
extends JPanel
implements ActionListener {

    private JTextArea _sqlField = new JTextArea(4, 40);
    public static final String SQL_LABEL = "Filter SQL(without \"WHERE\")";
    private JButton _validButton;
    private JButton _sampleButton;
    private String _entityName;

    /**
     * Only one of the two parent fields is set, depending on the constructor used; getSampleSQL
     * picks whichever is non-null as the owner of its dialog.
     */
    private JDialog _parentDialog;
    private JFrame _parentFrame;

    private ChangeListener _changeListener;

    public SqlPanel(String entityName, JDialog parent) {
        _entityName = entityName;
        _parentDialog = parent;
        layoutContent();
    }


    public SqlPanel(String entityName, JFrame parent) {
        _entityName = entityName;
        _parentFrame = parent;
        layoutContent();
    }


    private void layoutContent() {
        // Because the listener sits on the document, setSql calls fire change events too, not only
        // typing.
        _sqlField.getDocument().addDocumentListener(new TextInputListener());

        this.setLayout(new BorderLayout());
        this.add(new JScrollPane(_sqlField));
        this.add(createSqlButtons(), BorderLayout.SOUTH);
        this.add(new JLabel(SQL_LABEL), BorderLayout.NORTH);
    }


    private JPanel createSqlButtons() {
        JPanel buttonPanel = new JPanel();
        _validButton = createButton("Validate SQL", 'V');
        _sampleButton = createButton("SQL assistance", 'S');

        buttonPanel.add(_validButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(_sampleButton);
        return buttonPanel;
    }


    private JButton createButton(String label, char mnemonic) {
        JButton button = new JButton(label);
        button.setMnemonic(mnemonic);
        button.addActionListener(this);
        return button;
    }


    // Implementation of ActionListener
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        // One listener serves both buttons, so the event source decides which action runs.
        if (source == _validButton)
        {
            showSQLValidateResult();
        } else if (source == _sampleButton)
        {
            getSampleSQL();
        }
    }


    // Set the filter sql shown on this panel
    public void setSql(String sql) {
        _sqlField.setText(sql);
    }


    // Return the filter sql without a leading "WHERE"
    public String getSql() {
        String sql = _sqlField.getText().trim();
        return SqlUtil.deleteWhere(sql);
    }


    /**
     * Import tables and names ending in "_HVW" or containing a space are returned upper-cased as
     * given; any other name falls back to the update view of the entity itself, not of the
     * argument. For entity "orders" the result is "orders_UVW".
     */
    protected String getViewName(String tabName) {

        String refTableName = tabName.toUpperCase();
        if (refTableName.equals("IMPORT_PROJECT"))
        {
            return refTableName;
        } else if (refTableName.equals("IMPORT_DETAIL"))
        {
            return refTableName;
        } else if (refTableName.endsWith("_HVW"))
        {
            return refTableName;
        } else if (refTableName.trim().indexOf(' ') > -1) //entity's view name is specified
        {
            return refTableName;
        } else //use default view
        {
            return RefNames.getTableUVWNameOnly(_entityName);
        }
    }


    /**
     * show sql validation result, yes - valid, no
     */
    private void showSQLValidateResult() {
        if (validateSQL())
        {
            JOptionPane.showMessageDialog(this,
                    "The SQL passed validation",
                    "Valid SQL",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * disply whether sql is validated
     * @return true is valid, false otherwise
     */
    public boolean validateSQL() {
        // Blank input only warns and returns false, so showSQLValidateResult shows no success
        // message.
        if (_sqlField.getText().trim().length() < 1)
        {
            JOptionPane.showMessageDialog(this,
                    "Empty SQL",
                    "Empty SQL",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Validate the sql
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String tabName = _entityName.trim();
            // An entity name without a space gets its view name plus the name as alias, e.g.
            // "orders" becomes "orders_UVW orders", and the check runs "SELECT * FROM orders_UVW
            // orders" with the filter.
            if (tabName.indexOf(' ') == -1)
            {
                tabName = getViewName(tabName) + " " + tabName;
            }
            try
            {
                SqlUtil.validateSQL("SELECT * FROM " + tabName,
                        getSQLWithWhere());
            }
            finally
            {
                // The cursor is restored even when validation throws; the exception then reaches
                // the outer catch, which shows its message and returns false.
                setCursor(Cursor.getDefaultCursor());
            }
            return true;
        }
        catch (Exception sqle)
        {
            JOptionPane.showMessageDialog(this,
                    sqle.getMessage(),
                    "SQL Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } // catch
    }


    public String getSQLWithWhere() {
        return SqlUtil.addWhere(_sqlField.getText().trim());
    }


    public void fireChangeEvent() {
        if (_changeListener != null)
        {
            _changeListener.stateChanged(new ChangeEvent(this));
        }
    }


    public void addChangeEventListener(ChangeListener listener) {
        // Holds one listener; a later call replaces the earlier one instead of adding to it.
        _changeListener = listener;
    }


    private void getSampleSQL() {

        String sql;
        GetSampleSQL sample;
        if (_parentDialog != null)
        {
            sample = new GetSampleSQL(this, _parentDialog);
        } else
        {
            sample = new GetSampleSQL(this, _parentFrame);
        }
        sql = sample.showGetSample();

        if (sql != null)
        {
            // Three spaces separate new text from any existing filter so the two fragments don't
            // run together.
            if (_sqlField.getText().trim().length() > 0)
            {
                _sqlField.append("   ");
            }
            _sqlField.append(sql);
        }
    }


    /**
     * Modal dialog hosting an ExpressionPanel for the panel's entity; it returns the built
     * expression only when closed with OK.
     */
    private static class GetSampleSQL
    extends AbstractOkCancelDialog {

        private final SqlPanel sqlPanel;

        private ExpressionPanel expression;

        public GetSampleSQL(SqlPanel sqlPanel, javax.swing.JDialog parent) {
            super(parent, true);
            this.sqlPanel = sqlPanel;
            setTitle("SQL Assistance");
        }


        public GetSampleSQL(SqlPanel sqlPanel, javax.swing.JFrame parent) {
            super(parent, true);
            this.sqlPanel = sqlPanel;
            setTitle("SQL Assistance");
        }


        public String showGetSample() {
            // A fresh ExpressionPanel is added on each call, and _ok is reset before show so
            // closing or cancelling returns null; show blocks until the modal dialog is hidden.
            expression = new ExpressionPanel(sqlPanel._entityName,
                    this);
            getContentPane().add(expression);
            _ok = false;
            this.pack();
            setLocation(ContainerBounds.getleftUpperQuaterPoint());
            this.show();
            return _ok ? expression.getSqlString() : null;
        }


        /**
         * Sets acceptance before hiding, which lets showGetSample return the expression.
         */
        protected void okClicked() {
            _ok = true;
            this.setVisible(false);
            this.dispose();
        }
    }


    private class TextInputListener
    implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
            fireChangeEvent();
        }


        public void removeUpdate(DocumentEvent e) {
            fireChangeEvent();
        }


        /**
         * Attribute changes are ignored; only inserts and removals notify the listener.
         */
        public void changedUpdate(DocumentEvent e) {}
    }
}
