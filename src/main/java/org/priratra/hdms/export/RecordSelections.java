/*
 * Panel for choosing which records of one entity are exported. An include part and an exclude part
 * each hold up to four saved working-list choices and one free SQL text, and these are saved as
 * Includes and Excludes elements under a RecordSelections element. Static methods turn such a
 * saved task into a SQL where clause: the include items are OR'ed inside " where( ... )", an
 * optional deletion check follows, and each exclude item adds an AND NOT term. Other static
 * methods render a saved selection as HTML or plain text. Whether a database connection is
 * available is checked once in init, and without one the validation and SQL-assistance buttons are
 * disabled.
 */
package org.priratra.hdms.export;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.priratra.hdms.util.SqlUtil;
import org.priratra.hdms.util.WorkingListUtil;
import org.priratra.hdms.util.WorkingListUtilException;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class RecordSelections extends JPanel {
    /**
     * Sentinel placed at index 0 of every combo box; getSelection compares against it by identity
     * to skip boxes with nothing chosen.
     */
    private static final WorkingListItem EMPTY_ITEM =
            new WorkingListItem("--none--", 0, 0L);
    private static Logger _log =
            LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    private boolean _hasConnection = false;
    private RecordSelection _includes;
    private RecordSelection _excludes;
    public static final String MINUS = " MINUS ";
    public static final String INCLUDES = "Includes";
    public static final String EXCLUDES = "Excludes";
    public static final String INCLUDE = "Include";
    public static final String EXCLUDE = "Exclude";
    public static final String SELECTIONS = "RecordSelections";
    String _entityName;
    private javax.swing.JDialog _parentDialog;

    public RecordSelections(String entityName, Element savedList, JDialog dialog) {
        init(entityName, savedList, dialog);
    }

    public RecordSelections(String entityName, JDialog dialog) {
        init(entityName, null, dialog);

    }

    /**
     * Leaves both sub-panels null; init must run before any instance method that uses them.
     */
    public RecordSelections() {
    }

    /**
     * Appends to the exclude SQL and switches that part to its SQL tab.
     */
    void setExcludeInitSQL(String s) {
        _excludes.setinitialSQL(s);
    }

    void init(String entityName, Element savedList, JDialog dialog) {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        _parentDialog = dialog;
        _entityName = entityName;
        // Must run before the sub-panels are built, because RecordSelection.init reads
        // _hasConnection to enable or disable its buttons; _entityName must likewise be set first
        // for the working-list lookup.
        setConnectionStatus();
        Element includes = null;
        Element excludes = null;
        // With no saved list, both parts start with no working lists chosen and empty SQL.
        if (savedList != null) {
            includes = savedList.getChild(INCLUDES);
            excludes = savedList.getChild(EXCLUDES);
        }
        _includes = new RecordSelection(this, INCLUDE, includes);
        _excludes = new RecordSelection(this,
                    EXCLUDE + " (This will override the include)", excludes);
        JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, _includes,
                _excludes);
        add(sp);
    }

    /**
     * Same as the three-argument form with the deletion check included.
     */
    public static String getTaskWhereSql(Element taskNode, ProjectInfo info)
            throws Exception {
        return getTaskWhereSql(taskNode, info, false);
    }

    /** Return the where sql for the task, with the entity deletion check
     *  unless skipDeletion is set.
     *
     *  @return the full sql which can append after 'select...from ....'
     */
    public static String getTaskWhereSql(Element taskNode, ProjectInfo info,
            boolean skipDeletion)
            throws RecordSelectionException, WorkingListUtilException {
        // The task must have an "Entity" child and a RecordSelections child, or a
        // NullPointerException follows; the Excludes part is optional.
        Element entNode = taskNode.getChild("Entity");
        String entName = entNode.getAttributeValue("name");
        String primaryKey = entNode.getAttributeValue("primaryKey");
        Element selectsEl = taskNode.getChild(SELECTIONS);
        Element includesEl = selectsEl.getChild(INCLUDES);
        if (includesEl == null) {
            throw new RecordSelectionException("There is no record selection for " + entName);
        }
        String whereSql =
                getSqlForSelection(entName, includesEl, primaryKey, info, skipDeletion);
        if (whereSql == null) {
            throw new RecordSelectionException("There is no record selection for " + entName);
        }
        Element excludesEl = selectsEl.getChild(EXCLUDES);
        String excludeSql = "";
        // excludeSql is assigned inside the condition, so the clause is only appended when the
        // exclude element exists and yields a non-null string.
        if (excludesEl != null
                && (excludeSql = getSqlForExclusion(entName, excludesEl, primaryKey))
                != null) {
            whereSql += excludeSql;
        }
        return whereSql;
    }

    private static String getSqlForSelection(String entName, Element includesEl,
            String primaryKey, ProjectInfo info,
            boolean skipDeleted)
            throws WorkingListUtilException {
        // For an include list with working list A and SQL s, the result is " where( " plus A's
        // SQL, then " or (" plus the processed s plus ") ", then ") " and the deletion check.
        StringBuffer sbWhere = new StringBuffer(" where( ");
        List list = includesEl.getChildren();
        boolean isFirst = true;
        boolean isValid = false;
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            String tagName = el.getAttributeValue("type");
            // Every item needs a type attribute, or equals throws on null; any type other than
            // "WL" is treated as SQL.
            if (tagName.equals("WL")) {
                isValid = true;
                if (isFirst) {
                    isFirst = false;
                } else {
                    sbWhere.append(" or ");
                }
                sbWhere.append(WorkingListUtil.getSql(entName, el.getTextTrim(), primaryKey));
            } else {
                if (isFirst) {
                    isFirst = false;
                    sbWhere.append(" (");
                } else {
                    // Each SQL item is wrapped in parentheses so that an OR inside it cannot bind
                    // with the neighbouring items.
                    sbWhere.append(" or (");
                }
                String sql = SqlUtil.deleteWhere(el.getTextTrim());

                sbWhere.append(sql).append(") ");
            }
        }
        // The prefix alone is 8 characters, so an include element with no children returns null
        // here, and getTaskWhereSql reports it as having no record selection.
        if (sbWhere.length() < 10) {
            return null;
        }
        sbWhere.append(") ");

        // Add deletion check constraint
        if (!skipDeleted) {
            // The check is appended after the closing parenthesis, so it applies to every included
            // record, not just the last item.
            sbWhere.append(getDeletedSql(info));
        }
        return sbWhere.toString();
    }
    // Add an AND NOT clause for each exclusion
    private static String getSqlForExclusion(String entName, Element excludesEl,
            String primaryKey)
            throws WorkingListUtilException {
        StringBuffer notSql = new StringBuffer();
        List list = excludesEl.getChildren();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            String tagName = el.getAttributeValue("type");
            notSql.append(" AND NOT ");
            if (tagName.equals("WL")) {
                notSql.append(WorkingListUtil.getSql(entName, el.getTextTrim(), primaryKey));
            } else {
                String sql = SqlUtil.deleteWhere(el.getTextTrim());
                notSql.append(" (").append(sql).append(") ");
            }
        }
        // Each item adds at least 9 characters, so null is returned only when the exclude element
        // has no children.
        if (notSql.length() < 2) {
            return null;
        }
        return notSql.toString();
    }

    /**
     * Keeps records that are not deleted, or that were deleted after the audit export date. The
     * date goes in a JDBC {d 'yyyy-mm-dd'} escape, giving " AND (DEL_IND = 'N'  OR  (DEL_IND = 'Y'
     * AND  DELETION_DATE > {d '...'} ))".
     */
    public static String getDeletedSql(ProjectInfo info) {
        StringBuffer deletedSql = new StringBuffer();
        deletedSql.append(" AND (");
        deletedSql.append("DEL_IND = 'N' ");
        deletedSql.append(" OR ");
        deletedSql.append(" (DEL_IND = 'Y' AND  ");
        deletedSql.append("DELETION_DATE > {d '");
        deletedSql.append(ProjectPropertyDialog.getAuditExportDate(info)).append("'} ))");
        return deletedSql.toString();
    }

    // Detailed record selection information as HTML
    static String getHtmlFormat(Element entElement) {
        // The element must have an Includes child, since getDetail reads its children; Excludes is
        // added only if present.
        StringBuffer detail = new StringBuffer();
        detail.append(SELECTIONS).append(":<br>");
        detail.append(INCLUDES).append(":<br>");
        detail.append(getDetail(entElement.getChild(INCLUDES)));
        Element exl = entElement.getChild(EXCLUDES);
        if (exl != null) {
            detail.append(EXCLUDES).append(":<br>");
            detail.append(getDetail(exl));
        }
        return detail.toString();
    }

    static String getTextFormat(Element entElement) {
        // Unlike the HTML form, both parts are optional here and a missing one is simply left out.
        StringBuffer detail = new StringBuffer();
        Element inc = entElement.getChild(INCLUDES);
        if (inc != null) {
            detail.append(INCLUDES).append("\n");
            detail.append(getTextDetail(inc));
        }
        Element exc = entElement.getChild(EXCLUDES);
        if (exc != null) {
            detail.append(EXCLUDES).append("\n");
            detail.append(getTextDetail(exc));
        }
        return detail.toString();
    }

    /**
     * Working-list names go on one line after a single label, separated by three spaces. The SQL
     * goes on the next line. A newline is always added, so a list with no working lists still
     * starts with an empty line.
     */
    private static String getTextDetail(Element listEle) {
        StringBuffer detail = new StringBuffer();
        List selectionsList = listEle.getChildren();

        String sql = "";
        boolean wlFirst = true;
        for (Iterator it = selectionsList.iterator(); it.hasNext();) {
            Element itemEl = (Element) it.next();
            String tagName = itemEl.getAttributeValue("type");
            if (tagName.equals("WL")) {
                if (wlFirst) {
                    detail.append("     Working list:   ");
                    wlFirst = false;
                }
                detail.append(itemEl.getTextTrim()).append("   ");
            } else {
                // Only the last SQL item is kept, which matches getSelection writing at most one
                // SQL item per part.
                sql = "     SQL:    " + itemEl.getTextTrim() + "\n";
            }
        }
        detail.append("\n");
        detail.append(sql);
        return detail.toString();
    }

    /**
     * Each working list goes on its own <br> line, and the single SQL line is placed after all of
     * them.
     */
    private static String getDetail(Element listEle) {
        StringBuffer detail = new StringBuffer();
        List selectionsList = listEle.getChildren();
        String sql = "";
        for (Iterator it = selectionsList.iterator(); it.hasNext();) {
            Element itemEl = (Element) it.next();
            String tagName = itemEl.getAttributeValue("type");
            if (tagName.equals("WL")) {
                detail.append("Working list: ");
                detail.append(itemEl.getTextTrim()).append("<br>");
            } else {
                sql = "SQL: " + itemEl.getTextTrim() + "<br>";
            }
        }
        detail.append(sql);
        return detail.toString();
    }

    /**
     * A part with nothing chosen is left out, so the result may have no children; getTaskWhereSql
     * then reports that there is no record selection.
     */
    public Element getSelections() {
        Element selectionEl = new Element(SELECTIONS);
        Element includes = _includes.getSelection(INCLUDES, INCLUDE);
        if (includes != null) {
            selectionEl.addContent(includes);
        }
        Element excludes = _excludes.getSelection(EXCLUDES, EXCLUDE);
        if (excludes != null) {
            selectionEl.addContent(excludes);
        }
        return selectionEl;
    }

    private void setConnectionStatus() {
        _hasConnection = DbUtils.canGetConnectionInstance();
    }

    /** Check if the full saved list for the includes are empty
     *  @return true if the saved list is empty
     */
    public boolean isSavedListEmpty() {
        return _includes.getSelection(INCLUDES, INCLUDE) == null;
    }

    /** Check sql errors for includes and excludes; the first error
     *  found is thrown.
     */
    public void hasSqlErrors() throws Exception {
        // The include part is checked first; if it throws, the exclude part is not checked.
        _includes.checkSqlError();
        _excludes.checkSqlError();
    }
    //=========================inner class definition=========================
    static class RecordSelection extends JPanel implements ActionListener {
        private JComboBox[] _savedListBox = new JComboBox[4];
        private JTextArea _sqlField = new JTextArea(4, 40);
        private JButton _validButton;
        private JButton _sampleButton;
        private JTabbedPane _tabbedPane = new JTabbedPane();
        /**
         * Owning panel, used for its connection flag, entity name and parent dialog.
         */
        final RecordSelections _selections;

        public RecordSelection(RecordSelections selections, String title, Element itemsElement) {
            _selections = selections;
            init(title, itemsElement);
        }

        private void init(String title, Element itemsElement) {
            setLayout(new FlowLayout(FlowLayout.LEFT));
            setBorder(new TitledBorder(BorderFactory.createLoweredBevelBorder(),
                    title, TitledBorder.CENTER, TitledBorder.ABOVE_TOP));
            int selectedTabId = 0;
            int wlId = 0;
            if (itemsElement != null) {
                List list = itemsElement.getChildren();
                for (Iterator it = list.iterator(); it.hasNext();) {
                    Element itemEl = (Element) it.next();
                    String tagName = itemEl.getAttributeValue("type");
                    // Saved working lists fill the boxes in order; more than four would overrun
                    // the array and throw ArrayIndexOutOfBoundsException.
                    if (tagName.equals("WL")) {
                        _savedListBox[wlId] = getComboBox(itemEl.getTextTrim());
                        wlId++;
                    } else { //SQL
                        _sqlField.setText(itemEl.getTextTrim());
                        // A saved SQL item also selects the SQL tab so the user sees the text
                        // first.
                        selectedTabId = 1;
                    }
                }
            }
            for (int i = wlId; i < _savedListBox.length; i++) {
                _savedListBox[i] = getComboBox(null);
            }
            // Runs after all boxes exist because it adds them to the panel, and before the
            // connection check because it creates the buttons that check disables.
            layoutContent();
            if (!_selections._hasConnection) {
                _sampleButton.setEnabled(false);
                _validButton.setEnabled(false);
            }
            _tabbedPane.setSelectedIndex(selectedTabId);
        }

        private void layoutContent() {
            JPanel sqleditorPanel = new JPanel();
            sqleditorPanel.setLayout(new BorderLayout());
            sqleditorPanel.add(new JScrollPane(_sqlField));
            sqleditorPanel.add(createSqlButtons(), BorderLayout.SOUTH);
            Box savedListPanel = Box.createVerticalBox();
            for (int i = 0; i < _savedListBox.length; i++) {
                savedListPanel.add(_savedListBox[i]);
                savedListPanel.add(Box.createVerticalStrut(10));
            }
            JPanel listpanel = new JPanel();
            listpanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            listpanel.add(savedListPanel);
            _tabbedPane.addTab("Saved list", listpanel);
            _tabbedPane.addTab("SQL", sqleditorPanel);
            add(_tabbedPane);
        }

        private JComboBox getComboBox(String selectedName) {
            JComboBox box = null;
            try {
                // If the lookup fails, an error is shown and an empty box is used, so the panel is
                // still built, offering only --none--.
                box = new JComboBox(WorkingListUtil.getDbWorkinglistNames(_selections._entityName));
            } catch (Exception e) {
                _log.log(Level.WARNING
                        , "Error getting working lists for " + _selections._entityName, e);
                JOptionPane.showMessageDialog(this
                        , "Error in Getting Working List: " + e.getMessage()
                        , "Error in Getting Working List"
                        , JOptionPane.ERROR_MESSAGE);
                box = new JComboBox();
            }
            box.insertItemAt(EMPTY_ITEM, 0);
            box.setSelectedItem(EMPTY_ITEM);
            if (selectedName != null) {
                // Starts at 1 to skip the sentinel; every other item is cast to WorkingListItem
                // and matched by exact name.
                for (int i = 1; i < box.getItemCount(); i++) {
                    WorkingListItem item = (WorkingListItem) box.getItemAt(i);
                    // If no name matches, setSelectedIndex is never called and the box keeps
                    // --none-- selected.
                    if (item.getName().equals(selectedName)) {
                        box.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                box.setSelectedItem(EMPTY_ITEM);
            }
            return box;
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

        private JButton createButton(String name, char mnemonic) {
            JButton button = new JButton(name);
            button.setMnemonic(mnemonic);
            button.addActionListener(this);
            return button;
        }

        public void actionPerformed(ActionEvent ev) {
            Object src = ev.getSource();
            if (src == _validButton) {
                showSQLValidateResult();
            } else if (src == _sampleButton) {
                getSampleSQL();
            }
        }

        private void showSQLValidateResult() {
            String sql = _sqlField.getText().trim();
            // Empty or blank SQL is reported without going to the database.
            if (sql.length() < 1) {
                JOptionPane.showMessageDialog(this
                        , "Empty SQL", "Empty SQL"
                        , JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    SqlUtil.validateSQL(
                            "SELECT * FROM " + RefNames.getTableUVWName(_selections._entityName),
                            getSQLWithWhere());
                } finally {
                    // The wait cursor is restored even when validation throws; the success message
                    // is only reached if validateSQL returns normally.
                    setCursor(Cursor.getDefaultCursor());
                }
                JOptionPane.showMessageDialog(this
                        , "The SQL passed validation", "Valid SQL"
                        , JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                _log.log(Level.WARNING, "Error validating SQL", ex);
                JOptionPane.showMessageDialog(this
                        , ex.getMessage(), "SQL Error"
                        , JOptionPane.ERROR_MESSAGE);
            }
        }

        /** Validate the SQL; on error the SQL tab is selected and the
         *  exception rethrown.
         */
        void checkSqlError() throws Exception {
            String sql = _sqlField.getText().trim();
            // Empty SQL, or no connection, passes without any check.
            if (sql.length() < 1 || !_selections._hasConnection) {
                return;
            }
            try {
                SqlUtil.validateSQL(
                        "SELECT * FROM " + RefNames.getTableUVWName(_selections._entityName),
                        getSQLWithWhere());
            } catch (Exception ex) {
                // Switches to the SQL tab so the offending text is visible before the exception
                // goes back to the caller.
                _tabbedPane.setSelectedIndex(1);
                throw ex;
            }
        }

        private String getSQLWithWhere() {
            return SqlUtil.addWhere(_sqlField.getText().trim());
        }

        void setinitialSQL(String s) {
            // Appends to any existing text rather than replacing it.
            _sqlField.append(s);
            _tabbedPane.setSelectedIndex(1);
        }

        private void getSampleSQL() {
            SampleDialog sDialog = new SampleDialog(this, _selections._parentDialog);
            // The three-space separator is added before the dialog is shown, so a cancel leaves it
            // behind; getSelection trims it away.
            if (_sqlField.getText().trim().length() > 0) {
                _sqlField.append("   ");
            }
            _sqlField.append(sDialog.showGetSample());
        }

        Element getSelection(String rootName, String nameForItem) {
            Element rootElement = new Element(rootName);
            String sql = _sqlField.getText().trim();
            // The SQL item is written first, then one item per box not set to the sentinel, in box
            // order; choosing the same list in two boxes writes it twice.
            if (sql.length() > 0) {
                Element itemEl = new Element(nameForItem);
                itemEl.setAttribute("type", "SQL");
                itemEl.addContent(sql);
                rootElement.addContent(itemEl);
            }
            for (int i = 0; i < _savedListBox.length; i++) {
                WorkingListItem wli =
                        (WorkingListItem) _savedListBox[i].getSelectedItem();
                if (wli == EMPTY_ITEM) {
                    continue;
                }
                Element itemEl = new Element(nameForItem);
                itemEl.setAttribute("type", "WL");
                itemEl.addContent(wli.getName());
                rootElement.addContent(itemEl);
            }
            if (rootElement.getChildren().size() > 0) {
                return rootElement;
            }
            // Null, not an empty element, signals that nothing was chosen in this part.
            return null;
        }
    }
}
