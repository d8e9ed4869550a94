/*
 * Represents one imported row awaiting reconciliation, together with its nested child rows, and
 * keeps review decisions and status in sync with the import tables. Construction loads the row
 * through RecordBase. init then marks fields that have audit entries and locks the field that
 * points back to the parent. explore then builds each child Record recursively, so the whole
 * subtree is loaded depth-first on one connection. saveToDB writes field decisions, cascades
 * rejections to descendants and recomputes a numeric status. That status takes the lowest value
 * among the children and, when it changes, is pushed up through the parent chain.
 */
package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.constants.StatusSum;
import org.priratra.hdms.export.RefNames;
import org.priratra.hdms.reconcile.record.ChildRecord;
import org.priratra.hdms.reconcile.record.ChildRecordComparator;
import org.priratra.hdms.reconcile.record.RecordInfos;
import org.priratra.hdms.reconcile.record.UnmatchedRecord;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * <p>Title: ABI</p>
 *
 * <p>Description: This is Record, a class
 * representing a single imported record of a single import file.
 * The RecordDialog displays this to the user for review/acceptance.
 * All records derive from RecordBase.
 * Not all records have a parent (not all are child tables).
 * Not all records are fields with rules.
 * </p>
 *
 */

public class Record extends RecordBase
    implements ChildRecord {

  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  /**
   * Returns the distinct column names of this import row that have at least one hold_col_audit
   * entry; init uses them to flag fields with audit history.
   */
  private static final String SELECT_FIELD_AUDITING =
      "SELECT DISTINCT(column_name) FROM import_detail_col idc, hold_col_audit hca " +
      " WHERE idc.import_detail_id = ? AND idc.import_detail_col_id = hca.import_detail_col_id";

  /**
   * Single listener; addRecordDirtyListener replaces any earlier one, and setDirty notifies only
   * this one.
   */
  private RecordDirtyListener _recordDirtyListener;
  /**
   * Name of the field whose value references the parent row; stays null for top-level records or
   * when no field matches the parent.
   */
  protected String _parentkeyName;
  /**
   * Guards explore so children are built only once until reload clears it.
   */
  private boolean _explored = false;
  protected boolean _isDirty;

  protected Record _parent = null;
  /**
   * Keyed by child table name, so iteration follows the sorted order of the names. Each value is
   * an ArrayList that can hold both Record and UnmatchedRecord entries, which is why every
   * traversal checks instanceof.
   */
  protected TreeMap _childRecordMap = new TreeMap();
  private String[] _displayedFieldNames;
  /**
   * Shared by every Record: createField makes these columns non-editable, and getFieldSetAsChild
   * leaves them out of child displays.
   */
  public static HashSet auditingFieldSet = new HashSet();

  // Auditing columns are never editable
  static {
    auditingFieldSet.add("REC_LAST_MOD_DATE");
    auditingFieldSet.add("REC_CREATE_DATE");
    auditingFieldSet.add("REC_LAST_MOD_USER");
    auditingFieldSet.add("REC_CREATE_USER");
  }

  protected CustViewData _custViewData = null;
  private boolean _dataChanged = false;
  protected RecordDialog _dialog;
  protected String _uid;
  private RecordHtmlView _recordHtmlView = new RecordHtmlView();
  protected String _keyName;
  /**
   * Holds the target-side modification timestamp.
   */
  protected Timestamp _DbModifiedDate;
  private String _notes;
  RecordInfos _recordInfos;
  /**
   * Set by getMoreRecordInfo when the row has no parent id above zero.
   */
  private boolean _isToplevel;

  /*
   * Store the record rec_status
   */
  private int _statusSum;

  //Constructor
  public Record(long id, RecordDialog dialog, Connection conn) throws Exception {
    // The base constructor loads the row and its fields before init runs, so init can walk
    // _fieldsMap.
    super(id, conn);
    init(dialog, conn);
  }

  public Record(Record parent, long id, RecordDialog dialog, Connection conn) throws
      Exception {
    // _parent is assigned only after the base load and before init, because init needs the parent
    // to detect the parent key field.
    super(id, conn); //Get all extra info about a record besides fields
    _parent = parent;
    init(dialog, conn);
  }

  /**
   * The order matters here. Audit flags and the parent key are settled on the loaded fields first,
   * and explore is called last. Children are built inside explore and receive this record as their
   * fully prepared parent.
   */
  private void init(RecordDialog dialog, Connection conn) throws Exception {

    _dialog = dialog;
    _recordHtmlView.setRecord(this);
    _keyName = getKeyName();

    Iterator it = _fieldsMap.values().iterator();
    // columns of this record that have auditing entries
    PreparedStatement stmt = null;
    ResultSet rslt = null;
    // Used only as a set of column names; the empty-string values are placeholders so a get()
    // lookup returns non-null for audited columns.
    HashMap auditingMap = new HashMap(21);
    try {
      stmt = conn.prepareStatement(SELECT_FIELD_AUDITING);
      stmt.clearParameters();
      stmt.setLong(1, _id);
      rslt = stmt.executeQuery();
      for (; rslt.next(); ) {
        auditingMap.put(rslt.getString(1), "");
      }
    } finally {
      // Only the statement is closed here.
      DbSchemaCache.close(stmt);
    }
    for (; it.hasNext(); ) {
      Field field = (Field) it.next();
      if (auditingMap.get(field.getName()) != null) {
        field.setHasAuditing();
      }
      //Save a reference to the parentkey field so that we can disable
      //editing of this field in the child.
      if (field.isRefField()) {
        // A field counts as the parent key only when it references the parent's table by name
        // (ignoring case) and its value equals the parent's incoming id as text. For example, a
        // parent with incoming id 42 needs the value "42". Such a field is locked so a child
        // cannot be moved to another parent.
        if (_parent != null && _parent.getName().equalsIgnoreCase(field.getRefTableName())
            && field.getValue() != null
            && field.getValue().equals(_parent.getIncomingId() + "")) {
          _parentkeyName = field.getName();
          field.setNotEditable();
        }
      }
    }
    // Recursively loads the children; each child's constructor calls its own init and explore with
    // the same connection.
    explore(conn);
  }

  //Copy To Record all elements in RecordInfos
  protected void getMoreRecordInfo(ResultSet rslt) throws Exception {
    // Called while the base class reads the import_detail row; the ResultSet must expose NOTES,
    // the parent id, the OU/SEQ uid columns and rec_status.
    try {
      _notes = rslt.getString("NOTES");
      // A parent id of zero, negative or SQL NULL (getLong returns 0 for NULL) marks the row as
      // top level.
      if (rslt.getLong("IMPORT_DETAIL_PARENT_ID") < 1) {
        _isToplevel = true;
      }
      // The uid is built only when the OU uid is positive, as "OU|SEQ": for example OU 3 and SEQ
      // 17 give "3|17". Otherwise _uid stays null.
      if (rslt.getLong("IMPORT_DETAIL_OU_UID") > 0) {
        _uid = rslt.getString("IMPORT_DETAIL_OU_UID") + "|" +
            rslt.getString("IMPORT_DETAIL_SEQ_UID");
      }

      _recordInfos = new RecordInfos(rslt);

      //Get rec status & Set Status Sum
      this._statusSum = StatusSum.getStatusSum(rslt.getString("rec_status"));
    }
    catch (Exception e) {
      throw e;
    }
  }

  public boolean isTopLevel() {
    return _isToplevel;
  }

  /**
   * Load
   * pretty much unused A place to add custom fields or operations
   * to subclasses.
   *
   */
  protected void loadFields() throws Exception {
  }

  // collects this record and its descendants whose target changed
  public void getDbChangeAfterMatch(ArrayList list) {
    // Pre-order walk: this record is added before its descendants. UnmatchedRecord entries are
    // skipped and are not descended into.
    if (this._targetChanged) {
      list.add(this);
    }
    Iterator it = _childRecordMap.values().iterator();
    for (; it.hasNext(); ) {
      ArrayList list2 = (ArrayList) it.next();
      for (Object o : list2) {
        if (o instanceof Record) {
          Record rec = (Record) o;
          rec.getDbChangeAfterMatch(list);
        }
      }
    }
  }

  public void tochMatchDate() {
    // Clears the target-changed flag so getDbChangeAfterMatch no longer reports this record.
    this._targetChanged = false;
  }

  /**
   * Reload
   * Reload field objects
   */
  public void reload(boolean computeStatus) throws Exception {
    // Must be cleared first, or explore returns immediately and keeps the old child tree.
    _explored = false;
    Connection conn = null;
    try {
      conn = _dbsc.getConnection();
      super.load(conn); //Reload the immediate DB reference record  May have changed as the result of a prior commit
      explore(conn); //Find out if there is any child records
      // Status is recomputed after explore so the minimum is taken over the freshly loaded
      // children.
      if (computeStatus) {
        computeStatusAfterReload(conn);
        // Commits only when the connection is not auto-committing; with auto-commit on, the status
        // updates are already persisted.
        if (conn.getAutoCommit() == false) {
          conn.commit();
        }
      }
      _isDirty = false;
    }
    finally {
      // The connection is returned even when load, explore or the status update throws.
      _dbsc.releaseConnectionInstance(conn);

    }
  }

  /**
   * Refreshes only this row's data; the child map and _explored are left as they were.
   */
  public void reloadCurrentOnly() throws Exception {
    Connection conn = null;
    try {
      conn = _dbsc.getConnection();
      super.load(conn); //Reload the immediate DB reference record  May have changed as the result of a prior commit
      _isDirty = false;
    }
    finally {
      _dbsc.releaseConnectionInstance(conn);
    }
  }

  /**
   * Method to indicate to UI whether it should
   * display a twistie for this record.
   * Right now, this just returns true if there is a child.
   * @return boolean
   */
  public boolean haschildren() {
    // Counts table buckets rather than records, so a bucket holding only UnmatchedRecord entries
    // still counts as a child.
    return _childRecordMap != null && _childRecordMap.size() > 0;
  }

  /*
     * Routine to make tree for navigation purposes.  All
     * sibling of same tablename are ganged
   */
  public DefaultMutableTreeNode getRecordTreeNode() {
    // The Record itself is the user object of the node. Each table bucket gets an intermediate
    // node labeled by the private overload, and only Record entries get their own subtrees.
    // UnmatchedRecord entries are counted in the label but are not added as nodes.
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
    /*
     * create a group node per table name and add the child records
     * of that table beneath it.
     */
    for (Iterator mapit = _childRecordMap.entrySet().iterator(); mapit.hasNext(); ) {
      Map.Entry entry = (Map.Entry) mapit.next();
      String tableName = (String) entry.getKey();
      ArrayList recList = (ArrayList) entry.getValue();
      DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(getRecordTreeNode(recList, tableName));
      node.add(tableNode);
      /*
       * Now add record node as children to table
       */
      for (int i = 0; i < recList.size(); i++) {
        if ( (recList.get(i) instanceof Record)) {
          tableNode.add( ( (Record) recList.get(i)).getRecordTreeNode());
        }

      }
    }
    return node;
  }

  /*
       * Give a descriptive string to contain "Tablename (<number>)"
       * Take into effect subtypes that don't have records and only
   * have child records.
   */
  private String getRecordTreeNode(ArrayList childRecordList, String tableName) {
    StringBuffer buffer = new StringBuffer();
    int nodes = 0;
    int records = 0;
    boolean isSubtype;
    isSubtype = false;
    for (int i = 0; i < childRecordList.size(); i++) {
      if ( ( (childRecordList.get(i)) instanceof Record)) {
        TableInfo tableInfo = ( (Record) childRecordList.get(i)).getTableInfo();
        // A child whose table has a primary-key owner makes the whole group a subtype group, shown
        // in italics without a count.
        if (tableInfo != null && tableInfo.getPrimaryKeyOwner() != null) {
          isSubtype = true;
        }
        records++;
      }
      else {
        nodes++;
      }
    }
    if (isSubtype) { //Make text italic for subtypes
      buffer.append("<html><i>" + tableName + "</i></html>");
    }
    else {
      // Only Record entries are counted: 2 records give "TABLE(2 records)", 1 gives "TABLE(1
      // record)", and a bucket with only unmatched entries gives "TABLE()".
      buffer.append(tableName + "(");
      if (records > 1) {
        buffer.append(records + " records");
      }
      else if (records > 0) {
        buffer.append(records + " record");
      }
      buffer.append(")");
    }
    return buffer.toString();
  }

  /**
   * Converts a position in a mixed child list into the index among the tree nodes, which exist
   * only for Record entries. For example, with the list [Record, Unmatched, Record], child index 2
   * maps to node index 1. Child index 1 returns -1 because that entry has no node. The lookup
   * assumes the table has a bucket.
   */
  public int getNodeIndexForChildIndex(int childIndex, String tableName) {
    int nodeIndex = -1; // start counting at 0
    ArrayList list = (ArrayList) _childRecordMap.get(tableName);
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) instanceof Record) {
        nodeIndex++; // increment for each record node
        if (i == childIndex) { // we found the node at this sibling index
          return nodeIndex;
        }
      }
    }
    return -1;
  }

  /**
   * This method only handles record.  It doesn't handle all the fields
   * of a record.
   * @return String
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    // Top-level records also show the table name and the text form of the status sum; child
    // records show only the id and the match and import status.
    if (_parent == null) {
      ret.append(_tableName +
                 "'" + _id + "'" + "(" + _matchStatus +
                 " | " + _importStatus + " | " +
                 StatusSum.getStatusSum(_statusSum) + ")");
    }
    else {
      ret.append(_id + "(" + _matchStatus + " | " + _importStatus + ")");
    }

    return ret.toString();
  }

  protected void createField(String fldName,
                             ResultSet rslt, ResultSet trgtRslt, Connection
                             conn) throws Exception {
    // The Field is registered before the checks below, so it stays in the map even when an early
    // return skips the target lookup.
    Field fld = new Field(rslt, trgtRslt, conn, this);

    _fieldsMap.put(fldName, fld);

    // Accessed through this, but auditingFieldSet is static and shared by every record.
    if (this.auditingFieldSet.contains(fldName)) {
      fld.setNotEditable();
    }

    // Fetch from target database for FK Fields to display on GUI instead of
    // just an ID field. Only if qualifies i.e. target rec != null
    if (fld.isFkField() && trgtRslt != null) {
      // Skip EO.PRINCIPAL_EO_SHAPE_ID, EO_SOURCE_FEATURE.EO_SHAPE_ID and
      // EO_SOURCE_FEATURE.SOURCE_FEATURE_SHAPE_ID
      if (("EO".equalsIgnoreCase(_tableName) && "PRINCIPAL_EO_SHAPE_ID".equalsIgnoreCase(fldName))
          || ("EO_SOURCE_FEATURE".equalsIgnoreCase(_tableName) && (
                  "EO_SHAPE_ID".equalsIgnoreCase(fldName) ||
                  "SOURCE_FEATURE_SHAPE_ID".equalsIgnoreCase(fldName)))) {
        // These shape-id columns keep the value the Field constructor gave them; no target lookup
        // is made.
        return;
      }

      // only numeric foreign key columns are looked up in the target
      ColInfo ci = fld.getColumnInfo();
      // A column without ColInfo is still looked up; only a column known to be non-numeric is
      // skipped.
      if (ci != null && ! ci.isNumericType()) {
        return;
      }

      // Without table info the raw column name is used as the label in the target result set.
      String targetFKDispName = (_ti == null) ? fldName :
          _ti.makeDispName(fldName);
      String oldValue = null;
      try {
        oldValue = SqlHandyMethods.getResEmptyString(trgtRslt, targetFKDispName);
      } catch (Exception e) {
        // Wraps any read failure in an unchecked exception naming the table, column and record id,
        // so the caller gets the context without declaring a new checked type.
        throw new RuntimeException(
            "Error retrieving value for field from target DB." + "  " +
        _tableName + "." + targetFKDispName + ", rec ID=" + _id + "\n" + e, e);
      }
      fld.setDbValue(oldValue);
    }
  }

  protected FieldBase createPKField(ResultSet rslt, ResultSet trgtRslt,
                                    Connection conn) throws Exception {
    // Primary keys use PKField, which saveToDB later casts to in order to read isRejectChildren.
    return new PKField(rslt, trgtRslt, conn, this);
  }

  public String getTableName() {
    // "Logical" record types resolve through the UVW name helper; every other type resolves
    // through the DVW helper.
    if ("Logical".equals(_recType)) {
      return RefNames.getTableUVWNameOnly(_tableName);
    }

    return RefNames.getTableDVWNameOnly(_tableName);
  }

  private void showMatchedMissing() {
    // Modal error naming the key column and the matched id.
    JOptionPane.showMessageDialog(
      _dialog,
      "Record with " + _keyName + " = " + _matchedId +
      " not found in the Target database",
      "Matched Record Missing!", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Explore
   * This method should be only one in charge of
   * exploring children recusively
   */

  private void explore(Connection conn) throws Exception {

    PreparedStatement childRecordsStmt = null;
    ResultSet childRecordsRslt = null;
    // Deleted and domain records are never expanded, so they always report no children.
    if (_explored || isDeletedRec() || isDomainRec()) {
      return; //We don't go deeper under a deleted or domain record
    }

    //SQL Stmts
    final String childPartNestedSql =
        "SELECT IMPORT_DETAIL_ID FROM import_detail WHERE IMPORT_DETAIL_PARENT_ID = ?";

    //Reset childRecordMap
    _childRecordMap = new TreeMap();
    try {
      //  Go look for children
      childRecordsStmt = conn.prepareStatement(childPartNestedSql);
      childRecordsStmt.clearParameters();
      childRecordsStmt.setLong(1, _id);
      childRecordsRslt = childRecordsStmt.executeQuery();
      for (; childRecordsRslt.next(); ) {
        // Skipping a self-reference prevents endless recursion, because each child constructor
        // explores in turn.
        if (childRecordsRslt.getLong(1) == _id) { //Record is it's own child
          _log.log(Level.WARNING,
              "ERROR: Record " + _id +
              " cannot be a child of itself.");
          continue;
        }

        // Building the child loads it and its whole subtree before the next result row is read.
        Record rec = new Record(this, childRecordsRslt.getLong(1), _dialog,
                                conn);
        String tableName = rec.getName();
        ArrayList recs = (ArrayList) _childRecordMap.get(tableName);
        if (recs == null) {
          recs = new ArrayList();
          _childRecordMap.put(tableName, recs);
        }
        recs.add(rec);
      }
      // Unmatched entries are merged only while the import is not committed.
      if (!"COMMITTED".equals(_importStatus)) {
        addUnmatchedChildren();
      }
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      DbSchemaCache.close(childRecordsStmt);
    }

    _explored = true;
  }

  /**
   * Unmatched records are appended to the same table buckets as real children, so one table can
   * hold both kinds. Each affected bucket is then re-sorted.
   */
  private void addUnmatchedChildren() throws Exception {
    // now add unmatched children
    Map unmatchedMap = UnmatchedRecord.getUnmatchedRecords(_id, this);
    for (Iterator it_unmatched = unmatchedMap.entrySet().iterator();
         it_unmatched.hasNext(); ) {
      Map.Entry mapEntry = (Map.Entry) it_unmatched.next();
      String tableName = (String) mapEntry.getKey();
      ArrayList urList = (ArrayList) mapEntry.getValue();
      ArrayList recs = (ArrayList) _childRecordMap.get(tableName);
      if (recs == null) {
        recs = new ArrayList();
        _childRecordMap.put(tableName, recs);
      }
      recs.addAll(urList);
      sortChildRecords(tableName, recs);
    }
  }

  private void sortChildRecords(String tableName, ArrayList recs) {
    TableInfo ti = _dbsc.getTableInfo(tableName);
    String[] colNames = ti.getColumnNames();
    // Sorting with ChildRecordComparator happens only for tables with exactly 8 or 4 columns that
    // include DISPLAY_ORDER; other buckets keep their query and append order.
    if ( (colNames.length == 8 || colNames.length == 4) &&
        Arrays.asList(colNames).contains("DISPLAY_ORDER")) {
      Collections.sort(recs, new ChildRecordComparator());
    }
  }

  public void setCustViewData(CustViewData custViewData) {
    this._custViewData = custViewData;

  }

  public boolean isFieldAcceptRejectable() {
    // Field-level decisions also need the record to not be deleted; record-level decisions do not.
    if (hasRuleApplied() && !isDeletedRec() && !isCommitted()) {
      return true;
    }
    return false;
  }

  public boolean isRecordAcceptRejectable() {
    if (hasRuleApplied() && !isCommitted()) {
      return true;
    }
    return false;

  }

  public boolean isEditable() {
    return ! isCommitted();
  }

  public String getNotes() {
    return _notes;
  }

  public void setNotes(String notes) {
    this._notes = notes;
  }

  public Record getParent() {
    return _parent;
  }

  public boolean isExplored() {
    return _explored;
  }

  public boolean isDirty() {
    return _isDirty;
  }

  public boolean isSubtype() {
    // Same subtype test as the tree label: the table has a primary-key owner.
    return _ti != null && _ti.getPrimaryKeyOwner() != null;
  }

  /**
   * Notifies the single registered listener each time it is called, even when the record is
   * already dirty.
   */
  public void setDirty() {
    _isDirty = true;
    if (_recordDirtyListener != null) {
      _recordDirtyListener.handleRecordDirty();
    }
  }

  public int getStatusSum() {
    return this._statusSum;
  }

  public String getUidString() {
      return this._uid;
  }

  public String getParentkeyName() {
    return _parentkeyName;
  }

  public String getKeyName() {
    // Lazily caches the base key name; init sets it once at construction.
    if (_keyName == null) {
      _keyName = super.getKeyName();
    }
    return _keyName;

  }

  public RecordDialog getRecordDialog() {
    return _dialog;
  }

  /**
   * Order of work: every field saves its own state first. A rejectable record then cascades a
   * rejection if the PK requests it, and saves the PK rule result and the unmatched children. A
   * read-only record saves only the PK label. The import_detail row is then updated and the notes
   * are written. Returns true only when children were rejected.
   */
  public boolean saveToDB(Connection conn) throws Exception {
    boolean hasRejectedChildren = false;
    for (Field field : (Collection<Field>) _fieldsMap.values()) {
      field.saveField(conn);
    }

    if (isRecordAcceptRejectable()) { // record is not read only
      // Only a record that can be accepted or rejected can cascade a rejection to its children.
      if (((PKField) _pkField).isRejectChildren()) {
        /*
         * Should only applied to PK when record has been rejected
         */
        hasRejectedChildren = true;
        rejectChildren(conn);
      }

      _pkField.saveRuleResult(conn);

      // update unmatched record status
      for (Iterator it_unmatched = _childRecordMap.entrySet().iterator();
           it_unmatched.hasNext(); ) {
        Map.Entry mapEntry = (Map.Entry) it_unmatched.next();
        String tableName = (String) mapEntry.getKey();
        ArrayList urList = (ArrayList) mapEntry.getValue();
        for (Object o : urList) {
          if (o instanceof UnmatchedRecord) {
            UnmatchedRecord ur = (UnmatchedRecord) o;
            ur.saveToDB();
          }
        }
      }
    }
    else {
      _pkField.saveLabelOnly(conn); // save label only
    }

    StringBuffer updateSql = new StringBuffer();
    updateSql.append(getFirstPartSql());
    if (isRecordAcceptRejectable()) {
      updateSql.append(getRuleSql());
    }

    // Must run before rec_status is appended so the UPDATE carries the freshly computed value. It
    // may also rewrite the parents' statuses.
    computeStatusSum(conn);

    updateSql.append(", rec_status = " + "'" + _recStatus + "'");
    updateSql.append(getWhereSql());
    doUpdate(updateSql.toString(), conn);
    saveNotes(conn);

    _isDirty = false;

    return hasRejectedChildren;
  }

  public String[] getDisplayedFieldNames() {
    return _recordHtmlView.getDisplayedFieldNames();
  }

  public String getViewHtml(boolean showAsIs) {
    // For a deleted record, an accepted deletion is shown as a message; otherwise the view is
    // rendered as-is regardless of showAsIs.
    if (!showAsIs && isDeletedRec()) {
      if (this.isAccept()) {
        return "The matched target record will be deleted";
      }
      else {
        return _recordHtmlView.getViewHtml(true);
      }
    }
    else {
      return _recordHtmlView.getViewHtml(showAsIs);
    }
  }

  public String getHtml() {
    return _recordHtmlView.getHtml();
  }

  public String getChildHtml(String tableName) {
    return _recordHtmlView.getChildHtml(tableName);
  }

  public String getHtmlAsChild(int order, Set fieldSet, boolean
                               isDispOrderDisplayed) {
    return _recordHtmlView.getHtmlAsChild(order, fieldSet, isDispOrderDisplayed);
  }

  public String getHtmlAsChildView(boolean isDispOrderDispayed, Set fieldSet) {
    return _recordHtmlView.getHtmlAsChildView(isDispOrderDispayed, fieldSet);
  }

  public Field getPKField() {
    return (Field) _pkField;
  }

  public Field findField(String fName) {
    // "PRIMARYKEY" is a reserved lookup name for the PK field, which is kept outside _fieldsMap.
    if ("PRIMARYKEY".equals(fName)) {
      return (Field) _pkField;
    }
    else {
      return (Field) _fieldsMap.get(fName);
    }
  }

  /**
   * Forces acceptance of every non-nullable field that is not yet accepted; returns true if at
   * least one changed.
   */
  public boolean acceptRequirdFields() {
    boolean changed = false;
    for (Field f : (Collection<Field>) _fieldsMap.values()) {
      if (f.isAccept() == false && f.isNullable() == false) {
        f.setAccept();
        changed = true;
      }
    }
    return changed;
  }

// display order support
  public Set getFieldSetAsChild() {
    Set fieldSet = RecordHtmlView.copySet(_fieldsMap.keySet());
    fieldSet.removeAll(this.auditingFieldSet);
    // The key and the parent key are hidden because they are redundant in a child listing.
    // Removing a null parent key has no effect on a HashSet.
    fieldSet.remove(_keyName);
    fieldSet.remove(_parentkeyName);
    return fieldSet;
  }

  public int getDisplayOrder() {
    int order = -1;
    Field orderField = (Field) _fieldsMap.get("DISPLAY_ORDER");
    if (orderField != null) {
      try {
        // A missing DISPLAY_ORDER field or a value that cannot be parsed yields -1.
        order = Integer.parseInt(orderField.getOldValue());
      }
      catch (Exception e) {
      }
    }
    return order;
  }

  public Record[] findRecords(String tableName) {
    ArrayList list = (ArrayList) _childRecordMap.get(tableName);
    // Returns null when the table has no bucket, but an empty array when the bucket holds only
    // unmatched entries.
    if (list == null) {
      _log.log(Level.WARNING, "Child Table " + tableName + "has no record");
      return null;
    }
    else {
      ArrayList recs = new ArrayList();
      for (Object o : list) {
        if (o instanceof Record) {
          recs.add(o);
        }
      }
      return (Record[]) recs.toArray(new Record[0]);
    }
  }

  public ChildRecord findChildRecord(String tableName, int order) {
    // Indexes the mixed list directly, so the result may be an UnmatchedRecord. An order outside
    // the list throws IndexOutOfBoundsException.
    for (Iterator mapit = _childRecordMap.keySet().iterator(); mapit.hasNext(); ) {
      String tn = (String) mapit.next();
      if (tn.equals(tableName)) {
        ArrayList list = (ArrayList) _childRecordMap.get(tn);
        return (ChildRecord) list.get(order);
      }
    }
    return null;
  }

  public void addRecordDirtyListener(RecordDirtyListener listener) {
    _recordDirtyListener = listener;
  }

  public void rejectAll() {
    for (Field field : (Collection<Field>) _fieldsMap.values()) {
      field.setReject();
    }
  }

  public void acceptAll() {
    for (Field field : (Collection<Field>) _fieldsMap.values()) {
      field.setAccept();
    }
  }

  public void removeAllFlags() {
    for (Field field : (Collection<Field>) _fieldsMap.values()) {
      field.setFlagForReview(false);
    }
  }

  protected void showException(Exception ex) {
    // Falls back to logging when no dialog is attached.
    if (_dialog != null) {
      _dialog.showException(ex);
    }
    else {
      _log.log(Level.WARNING, ex.getMessage() +
               " exception unable to be displayed to user because RecordDialog is null.",
               ex);
    }
  }

  /*
   * Compute status sum of this record from its own match and import
   * status and the lowest status among its child records.
   */
  private int computeCurrentStatusSum() {
    int thisRecordStatus = -1;
    // The checks run in priority order: rejection beats commit, and so on down to pending. Unknown
    // statuses leave -1, which then also becomes the minimum over the children.
    if (_matchStatus.equals("REJECT") || _importStatus.equals("REJECT")) {
      thisRecordStatus = 8; // rejected
    }
    else if (isCommitted()) {
      thisRecordStatus = 9; // committed
    }
    else if (_importStatus.equals("COMMITFAILED")) {
      thisRecordStatus = 6;
    }
    else if (_importStatus.equals("COMMITREADY")) {
      thisRecordStatus = 7;
    }
    else if (_importStatus.equals("FLAG")) {
      thisRecordStatus = 5;
    }
    else if (_importStatus.equals("RULEFAILED")) {
      thisRecordStatus = 3;
    }
    else if (_matchStatus.equals("NEW")||!isNew()) {
      thisRecordStatus = 4;
    }
    else if (_matchStatus.equals("FAIL")) {
      thisRecordStatus = 1; // match review
    }
    else if (_matchStatus.equals("NOMATCH") || _matchStatus.equals("PARTIAL")) {
      thisRecordStatus = 2; // partial match
    }
    else if (_matchStatus.equals("PENDING")) {
      thisRecordStatus = 0;
    }
    else {
      _log.log(Level.WARNING,
               "Unable to compute status: No such status. MatchStatus is " +
               _matchStatus +
               ". ImportStatus is" + _importStatus);
    }
    // Statuses 8, 1 and 2 are returned as they are, without looking at the children.
    if (thisRecordStatus == 8
        || thisRecordStatus == 1
        || thisRecordStatus == 2
        ) {
      return thisRecordStatus; //Rejected, match review or partial match: children are not considered
    }
    // Otherwise the lowest status of any counted child wins. For example, a COMMITREADY record (7)
    // with children at 4 and 3 ends at 3. The children's cached _statusSum values are used, not
    // recomputed ones.
    for (Iterator mapit = _childRecordMap.values().iterator(); mapit.hasNext(); ) {
      ArrayList recList = (ArrayList) mapit.next();
      /*
       * Children without table info and match-rejected children
       * do not count in the parent's status.
       */
      for (Object o : recList) {
        if (o instanceof Record) {
          Record rec = (Record) o;
          if (rec.getTableInfo() != null && !rec.isMatchReject()) {
            if (rec._statusSum < thisRecordStatus) {
              thisRecordStatus = rec._statusSum;
            }
          }
        }
      }

    }
    return thisRecordStatus;
  }

  private void computeStatusSum(Connection conn) throws SQLException {
    int thisRecordStatus = computeCurrentStatusSum();
    // Writes and propagates only on change. The parent is recomputed when it differs, so a change
    // ripples upward until an ancestor's value stays the same.
    if (thisRecordStatus != _statusSum) {
      _statusSum = thisRecordStatus;
      _recStatus = StatusSum.getStatusSum(_statusSum);
      saveNewStatusSum(conn);
      if (_parent != null && (_parent._statusSum != _statusSum)) {
        _parent.computeStatusSum(conn);
      }
    }
  }

  /**
   * Unlike computeStatusSum, this does not refresh _recStatus. It also asks the parent to
   * recompute even when this record's own value did not change.
   */
  private void computeStatusAfterReload(Connection conn) throws SQLException {
    int thisRecordStatus = computeCurrentStatusSum();
    if (thisRecordStatus != _statusSum) {
      _statusSum = thisRecordStatus;
      saveNewStatusSum(conn);
    }
    if (_parent != null && (_parent._statusSum != _statusSum)) {
      _parent.computeStatusSum(conn);
    }
  }

  private void saveNewStatusSum(Connection conn) throws SQLException {
    PreparedStatement updStmt = null;
    try {
      updStmt = conn.prepareStatement(SAVE_REC_STATUS);
      updStmt.clearParameters();
      // Persists the text form of the numeric status.
      updStmt.setString(1, StatusSum.getStatusSum(this._statusSum)); //Status
      updStmt.setLong(2, _id); //id
      updStmt.executeUpdate();
      _dbsc.commit(updStmt, 10);
    }
    catch (SQLException sqle) {
      _log.log(Level.SEVERE,
               sqle.getMessage() +
               " exception rethrown; Error saving record status: ", sqle);
      throw sqle;
    }
    finally {
      _dbsc.close(updStmt);
    }
  }

  static final String SAVE_REC_STATUS =
      "UPDATE import_detail SET rec_status = ? WHERE import_detail_id = ?";

  static final String SAVE_NOTES =
      "UPDATE import_detail SET notes = ? WHERE import_detail_id = ?";

  private void saveNotes(Connection conn) throws SQLException {
    PreparedStatement updStmt = null;
    try {
      updStmt = conn.prepareStatement(SAVE_NOTES);
      updStmt.clearParameters();
      // Null notes are stored as an empty string.
      updStmt.setString(1, _notes == null ? "" : _notes); //Notes
      updStmt.setLong(2, _id); //id
      updStmt.executeUpdate();
      _dbsc.commit(updStmt, 10);
    }
    finally {
      _dbsc.close(updStmt);
    }
  }

  static final String RECONCIL_REJEC_ALL_CHILDREN =
      "UPDATE IMPORT_DETAIL SET " +
      "MATCH_STATUS = ?, IMPORT_STATUS = 'REJECT', " +
      "IMPORT_NOTE = 'Parent is rejected', REC_STATUS = 'REJECT' " +
      "WHERE IMPORT_DETAIL_ID = ?";

  /**
   * Rejects all field decisions of this record, then marks each child Record that is not
   * match-rejected as rejected, both in memory and in import_detail, and recurses into that child.
   * Match-rejected children and their subtrees are left untouched. UnmatchedRecord entries are
   * skipped.
   */
  protected void rejectChildren(Connection dbConn)
      throws SQLException {

    //Reject all fields
    SqlUtil.rejectAllFields(dbConn, _id);

    for (Iterator mapit = _childRecordMap.values().iterator(); mapit.hasNext(); ) {
      ArrayList recList = (ArrayList) mapit.next();
      for (Object o : recList) {
        if (o instanceof Record) {
          Record child = (Record) o;
          if (!child.isMatchReject()) { //Skip children already match-rejected
            child._statusSum = 8;
            child._importStatus = "REJECT";
            child.setReject(true);
            // Only undecided match states become REJECT; any other match status, for example FAIL,
            // is kept and written back unchanged.
            if (child._matchStatus.equals("NOMATCH")
                || child._matchStatus.equals("PENDING")
                || child._matchStatus.equals("PARTIAL")) {
              child._matchStatus = "REJECT";
            }
            PreparedStatement updStmt = null;
            try {
              updStmt = dbConn.prepareStatement(
                  RECONCIL_REJEC_ALL_CHILDREN);
              updStmt.clearParameters();
              updStmt.setString(1, child._matchStatus);
              updStmt.setLong(2, child._id);
              updStmt.executeUpdate();
              _dbsc.commit(updStmt, 10);
            }
            catch (SQLException sqle) {
              _log.log(Level.WARNING, sqle.getMessage() +
                       " exception rethrown; Error trying to reject " +
                       "a record with IMPORT_DETAIL_ID=" + child._id + "\n", sqle);
              // The failure is logged with the child id and rethrown, so the children that follow
              // are not processed.
              throw sqle;
            }
            finally {
              _dbsc.close(updStmt);
            }

            // Depth-first: a child's whole subtree is rejected before the next sibling is handled.
            child.rejectChildren(dbConn);
          }
        }
      }

    }
  }

}
