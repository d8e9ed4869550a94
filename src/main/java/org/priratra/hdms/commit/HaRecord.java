package org.priratra.hdms.commit;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.reconcile.SqlHandyMethods;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

public class HaRecord extends RecordBase {
  private static int _targetOU = -1;
  protected HaRecord _parent = null;
  protected ArrayList _children = null;
  private Committer _committer;
  // set once insert sql has been generated, so a failed commit can reset the matched id:
  private boolean _isNewBefore = false;
  private String _ouUidCol = null;
  private String _seqUidCol = null;
  private Project _proj;
  private ArrayList _computedFields = null;

  private static HashSet ignoredFields = new HashSet(5);

  static {
    ignoredFields.add("REC_CREATE_USER");
    ignoredFields.add("REC_CREATE_DATE");
    ignoredFields.add("REC_LAST_MOD_USER");
    ignoredFields.add("REC_LAST_MOD_DATE");
  }

  public HaRecord(long importDetailId, Connection dbConnection, Committer committer)
    throws Exception {
    super(importDetailId, dbConnection);
    // only top-level records add themselves to the common commit list.
    committer.addTopRecord(this);
    init(committer, dbConnection);
  }

  public HaRecord(long importDetailId, Connection dbConnection, Committer committer, HaRecord parent)
    throws Exception {
    super(importDetailId, dbConnection);
    _parent = parent;
    if (_ti != null)
      init(committer, dbConnection);
  }

  private void init(Committer committer, Connection dbConnection)
    throws Exception {
    _committer = committer;
    _committer.setRecord(_id, this);
    if (isCommitted()) {
      return;
    }
    if (!isCommmitable()) {
      throw new NotCommittableException(_id);
    }
    if (_targetChanged && !committer.isIgnoreDbDataChange(this, dbConnection)) {
      throw new CommitException(_id, "Matched record modified after matching");
    }
    _proj = getProject();
    _ouUidCol = _ti.getOuUidColumnName();
    _seqUidCol = _ti.getSeqUidColumnName();
    _targetOU = _ti.getDbSchemaCache().getOrgUnit();
    explore(dbConnection);

  }

  private boolean isCommmitable() {
    return (_importStatus.equalsIgnoreCase("COMMITREADY") ||
      _importStatus.equalsIgnoreCase("COMMITFAILED") ||
      _importStatus.equalsIgnoreCase("REJECT") || isMatchReject());
  }

  protected Committer getCommitter() {
    return _committer;
  }

  protected void createField(String fieldName, ResultSet rs, ResultSet mrs,
    Connection connction)
    throws Exception {
    if (!ignoredFields.contains(fieldName)) {
      _fieldsMap.put(fieldName, new HaField(rs, mrs, connction, this));
    }
  }

  // explores and loads the children
  private void explore(Connection conn) throws Exception {
    PreparedStatement ids = null;
    if (isMatchReject() || isReject() || isDomainRec() || isDeletedRec())
      return;                   // no children for these record types
    try {
      String findSQL = "SELECT IMPORT_DETAIL_ID " +
        "FROM import_detail WHERE IMPORT_DETAIL_PARENT_ID = ?";
      HaRecord aChild;
      ids = conn.prepareStatement(findSQL);
      ids.clearParameters();
      ids.setLong(1, _id);
      ResultSet rs = ids.executeQuery();
      if (rs.next()) {
        _children = new ArrayList();
        aChild = new HaRecord(rs.getLong(1), conn, _committer, this);
        _children.add(aChild);
        while (rs.next()) {
          aChild = new HaRecord(rs.getLong(1), conn, _committer, this);
          _children.add(aChild);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      throw e;
    }
    finally {
      DbUtils.close(ids);
    }
  }

  public HaRecord getParent() {
    return _parent;
  }

  private void deleteMatched(Connection conn) throws CommitException {
    try {
      if (_parent == null) {
        LogicalDeleter.deleteRecord(_matchedId, conn, _tableName);
      }
      else {
        HaRecUtil.deleteRecord(_tableName, _matchedId, conn);
      }
    }
    catch (SQLException ex) {
      StringBuffer errorBuff = new StringBuffer("Failed to ");
      errorBuff.append(" delete target record with primary key of ");
      errorBuff.append(new StringBuffer().append(_id).append(" in ").append(
        _tableName).toString());
      errorBuff.append(" Error is: ");
      errorBuff.append(ex.getMessage());
      throw new CommitException(_id, errorBuff.toString());
    }
  }

  private boolean commitChildren() throws CommitException {
    if (_children == null)
      return true;
    if (isDeletedRec()) {
      return true;
    }

    HaRecord aChild;
    Iterator childIt = _children.iterator();
    while (childIt.hasNext()) {
      try {
        aChild = (HaRecord) childIt.next();
        aChild.commitThisAndchild();
      }
      catch (CommitException ex3) {
        throw new CommitException(_id, "Commiting failed in child record",
          ex3);
      }
    }

    return true;
  }

  // causes the object and all its children to be applied to the db
  public void commitLogicalRecord() throws CommitException {
    commitThisAndchild();
  }

  // main commit method -- handles both child and parent commits.
  void commitThisAndchild() throws CommitException {
    if (_ti == null) {
      // _ti should be set in RecordBase; without it the table is not usable.
      Debug.println(new StringBuffer().append("DEBUG: ").append(
        _tableName).append(" is not a valid table-no TableInfo ").toString());
      return;
    }

    commitThisOnly();
    commitChildren(); // exception thrown if a child fails.
    return;
  }

  // commits this record only, without its children
  void commitThisOnly() throws CommitException {
    if (_ti == null) {
      return;
    }
    Connection conn = _ti.getConnection();
    if (isCommitted())
      return; // nothing to do if it's already been committed
    try {
      _proj.invalidateRecord(_id);
      // split cases
      if (isReject() || isMatchReject()) {
        HaRecUtil.setRejectFinal(_id, conn, this);
        _importStatus = "COMMITTED";
      }
      else if (isDeletedRec()) {
        if (_matchedId > 0) {
          deleteMatched(conn);
          HaRecUtil.setCommittedDeleteStatus(_id, _matchedId, conn);
          _importStatus = "COMMITTED";
        }
        else {
          // deleting an unmatched record: nothing in the target to delete
          HaRecUtil.setRejectFinal(_id, conn, this);
          _importStatus = "COMMITTED";
        }
      }
      else {
        applyTransformations();
        String sql = null;
        if (isNew()) {
          sql = getNewSql();
        }
        else {
          sql = this.getUpdateSql();
        }
        commitSql(sql);
        saveClobData();
        HaRecUtil.deleteUnmatchedChildren(_id, conn);
        HaRecUtil.setCommittedStatus(_id, _matchedId, conn);
        _importStatus = "COMMITTED";
      }
    }
    // make sure a new record that failed to commit does not keep its generated id
    catch (CommitException selfEx) {
      if (_isNewBefore)
        _matchedId = -1;
      throw selfEx;
    }
    catch (Exception ex) {
      if (_isNewBefore)
        _matchedId = -1;
      ex.printStackTrace(System.err);
      throw new CommitException(_id, ex.getMessage());
    }
  }

  private void saveClobData() throws CommitException {

    HaField nextField;
    Connection conn = _ti.getConnection();
    Iterator iter = _fieldsMap.values().iterator();
    try {
      while (iter.hasNext()) {
        nextField = (HaField) iter.next();
        nextField.saveClob(conn);
      }
    }
    catch (Exception e) {
      throw new CommitException(_id, e.getMessage());
    }
  }

  private void commitSql(String sql) throws CommitException {
    Connection conn = _ti.getConnection();

    if (sql == null) {
      return;
    }
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      insertAuditRecord();
    }
    catch (java.sql.SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println(
        new StringBuffer().append("Error Sql is: ").append(sql).toString());
      String exMess = ex.getMessage();
      StringBuffer errorMess = new StringBuffer();
      if (exMess != null) {
        errorMess.append(" SQL error: ").append(exMess);
        errorMess.append(sql).append('.');
      }
      throw new CommitException(_id, errorMess.toString());
    }
    finally {
      SqlHandyMethods.closeSqlStatement(stmt);
    }
  }

  // Logic assumes that match has already been updated an thus, we can use
  // primary key and user as search criteria
  private void insertAuditRecord() {
    PreparedStatement getIdPs = _ti.getPreparedStatement(GET_AUDIT_ID_SQL);
    PreparedStatement insertCommentPs = null;
    try {
      getIdPs.setLong(1, _matchedId);
      getIdPs.setString(2, _tableName);
      getIdPs.setString(3, getLoginUser());
      ResultSet rs = getIdPs.executeQuery();
      if (rs.next()) {
        long auditId = rs.getLong(1);
        if (!rs.wasNull()) {
          insertCommentPs = _ti.getPreparedStatement(
            INSERT_AUDIT_COMMENT_SQL);
          insertCommentPs.setLong(1, auditId);
          insertCommentPs.setString(2,
            new StringBuffer().append("DX Project ").append(_projId).
            toString());
          if (insertCommentPs.executeUpdate() != 1) {
            System.err.println(
              new StringBuffer().append(
              "WARNING: Failed to insert auditing comment for ID=").append(
              auditId).append(", table=").append(_tableName).append(", pk=").
              append(_matchedId).toString());
          }
        }
        else {
          System.err.println(
            new StringBuffer().append(
            "WARNING: No RECORD found in AUDIT_LOG for this record. ID=").
            append(auditId).append(", table=").append(_tableName).append(
            ", pk=").
            append(_matchedId).append(".  No auditing comment inserted.").
            toString());
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      throw new RuntimeException(
        new StringBuffer().append("Error inserting audit information: ").append(
        e).
        toString(), e);
    }
    finally {
      TableInfo.close(insertCommentPs);
      TableInfo.close(getIdPs);
    }
  }

  private String getUpdateSql() throws CommitException {
    Connection conn = _ti.getConnection();
    ArrayList fieldsSql = getFieldsSql();
    int size = fieldsSql.size();
    StringBuffer sqlBuff = new StringBuffer();
    for (int i = 0; i < size; i++) {
      if (i > 0) {
        sqlBuff.append(", ");
      }
      String[] nextFieldSql = (String[]) fieldsSql.get(i);
      sqlBuff.append(new StringBuffer().append(nextFieldSql[0]).append(" = ").append(
        nextFieldSql[1]).toString());
    }

    if (sqlBuff.length() < 3)
      return null; // no SQL to generate
    // form the sql-first the update statement
    sqlBuff.insert(0, new StringBuffer().append("UPDATE ").append(_tableName)
      .append(" SET ").toString());
    sqlBuff.append(
      new StringBuffer().append(" WHERE ").append(_ti.getPrimaryKeyColumnName()).
      append(" = ")
      .toString());
    sqlBuff.append(getMatchedId());
    return sqlBuff.toString();
  }

  private void checkUIDs() {
    if (_ouUidCol == null) {
      return; // no ou_uid handling necessary - table does not have this column
    }
    HaField ouUidField, seqUidField;

    ouUidField = (HaField) _fieldsMap.get(_ouUidCol);
    seqUidField = (HaField) _fieldsMap.get(_seqUidCol);

    if (ouUidField != null && ouUidField.isAccept()) {
      String ou = ouUidField.getValue();
      long ouN = -1L;
      try {
        if (ou != null) {
          ouN = Long.parseLong(ou);
        }
      }
      catch (Exception ex) {
        System.err.println(
          new StringBuffer().append(
          "WARNING: Invalid OU_UID will be rejected. Value was: ").append(ou).
          append(" for holding area record ").append(_id).append(
          ", table ").append(_tableName).append(", id=").append(_incomingId).
          toString());
      }
      if (ouN == -1) {
        ouUidField.setAccept(false);
        if (seqUidField != null) {
          seqUidField.setAccept(false);
        }
      }
    }
    // check the sequid fields
    // logically equivalent to the ou_uid block.
    if (seqUidField != null && seqUidField.isAccept()) {
      String seqUidS = seqUidField.getValue();
      long seqUidN = -1L;
      try {
        if (seqUidS != null) {
          seqUidN = Long.parseLong(seqUidS);
        }
      }
      catch (Exception ex) {
        System.err.println(
          new StringBuffer().append(
          "WARNING: Invalid SEQ_UID will be rejected. Value was: ").append(seqUidS).
          append(" for holding area record ").append(_id).append(", table ").
          append(
          _tableName).append(", id=").append(_incomingId).toString());
      }
      if (seqUidN == -1) {
        seqUidField.setAccept(false);
        if (ouUidField != null) {
          ouUidField.setAccept(false);
        }
      }
    }
  }

  private ArrayList getFieldsSql()
    throws CommitException {
    HaField nextField;
    String[] fieldSql;
    checkUIDs();
    ArrayList fieldsSql = new ArrayList(20); //just a guess - most will be smaller
    Iterator iter = _fieldsMap.values().iterator();
    // the last modified by user is always set to the login user;
    // while collecting the field sql we also note whether any field differs
    // from the matched record
    String loginUser = getLoginUser();
    HaField lastModByUserField = (HaField) _fieldsMap.get("REC_LAST_MOD_USER");
    if (lastModByUserField != null) {
      if (!lastModByUserField.isAccept())
        lastModByUserField.setAccept(true);
      lastModByUserField.replaceValue(loginUser, false);
    }

    while (iter.hasNext()) {
      nextField = (HaField) iter.next();

      // once a difference has been found, don't test again
      if (!_hasDiff) {
        try {
          _hasDiff = !nextField.isEqual();
        }
        catch (Exception ex) {
          throw new CommitException(_id,
            new StringBuffer().append("Unexpected error while testing for field differences!\n").
            append(ex).toString());
        }
      }
      if (nextField.isAccept()) {
        try {
          fieldSql = nextField.getFieldSql();
          if (fieldSql != null) {
            fieldsSql.add(fieldSql);
          }
        }
        catch (CommitException e) {
          throw new CommitException(_id,
            new StringBuffer().append("Commit failed.  Field: ").append(nextField.
            getName()).append(" refers to a parent record whose commit failed.").
            append(e.getMessage()).toString(), e);
        }
        catch (NotCommittableException e) {
          throw new CommitException(_id,
            new StringBuffer().append("Commit failed. Field: ").append(nextField.
            getName()).append(" refers to a parent record that is not ready to commit.")
            .toString());
        }
        catch (Exception e) {
          throw new CommitException(_id,
            new StringBuffer().append("Commit failed. Field ").append(nextField.
            getName()).append(".  The system reported: ").append(e).toString());
        }
      }
    }
    if (_computedFields != null) {
      fieldsSql.addAll(_computedFields);
    }
    // Add the lastmodifieduser if table has it and not in our fields
    if ((lastModByUserField == null) && _ti.hasColumn("REC_LAST_MOD_USER")) {
      fieldsSql.add(new String[] {
        "REC_LAST_MOD_USER",
        quoteSql(loginUser)});
    }
    return fieldsSql;
  }

  // needed for audits - is there anythign better than this?
  private String getLoginUser() {
    return UserNames.getCurrentUserName();
  }

  // formats a value as a sql string literal, doubling embedded quotes
  private static String quoteSql(String value) {
    return new StringBuffer().append("'").append(String.valueOf(value).replace("'", "''"))
      .append("'").toString();
  }

  /**
   * If we are about to submit a new ou uid value and it equals the
   * ou uid for this target database, then we have some input data that was
   * never mapped properly.  Throw an exception.
   * @throws CommitException
   */
  private void checkNewOU() throws CommitException {
    if (_ouUidCol == null) {
      return; // table has no OU: do not do the check
    }
    HaField ouUidField = (HaField) _fieldsMap.get(_ouUidCol);
    if (ouUidField != null && ouUidField.isAccept()) { // there is a value to submit:
      long value = ouUidField.getLongValue();
      if (value == _targetOU) {
        throw new CommitException(_id, "Cannot commit new record with OU_UID = " +
          _targetOU + " -- this is the Org Unit for the target database.");
      }
    }
  }

  // returns sql to insert the target record
  private String getNewSql() throws CommitException {
    Connection conn = _ti.getConnection();
    _isNewBefore = true; // record whether "new" before call to commitSql is called
    ArrayList fieldsSql = getFieldsSql();
    checkNewOU(); // If new ou's and if same as target, exception is thrown
    if (_ti.hasColumn("REC_CREATE_USER")) {
      fieldsSql.add(new String[] {
        "REC_CREATE_USER",
        quoteSql(getLoginUser())});
    }

    int size = fieldsSql.size();
    StringBuffer sqlBuff = new StringBuffer(new StringBuffer().append(
      "INSERT INTO ").append(_tableName).
      append("(").toString());
    sqlBuff.append(_ti.getPrimaryKeyColumnName());
    for (int i = 0; i < size; i++) {
      sqlBuff.append(", ");
      sqlBuff.append(((String[]) fieldsSql.get(i))[0]);
    }
    sqlBuff.append(")");
    sqlBuff.append(" VALUES(");
    if (_ti.getPrimaryKeyOwner() != null) {
      _matchedId = this.getIdFromParent(conn);
    }
    else {
      _matchedId = this.getSequence(conn);
    }
    sqlBuff.append(_matchedId);
    for (int i = 0; i < size; i++) {
      sqlBuff.append(", ");
      sqlBuff.append(((String[]) fieldsSql.get(i))[1]);
    }
    sqlBuff.append(")");

    return sqlBuff.toString();
  }

  // the id of a subtype or extension record is its parent's id;
  // the parent is committed first if it has no id yet
  public long getIdFromParent(Connection conn) throws CommitException {

    if (_parent == null) {
      throw new CommitException(_id,
        new StringBuffer().append("Subtype or extension ").append(_tableName).
        append(
        " has no parent ").toString());
    }
    if (_parent.getMatchedId() > 0) {
      return _parent.getMatchedId();
    }
    _parent.commitThisOnly();
    return _parent.getMatchedId();
  }

  public long getSequence(Connection conn) throws CommitException {

    long nextId = -1;
    CallableStatement st = null;
    try {
      st = conn.prepareCall(new StringBuffer().append("{ ? = call GETNEXTSEQ('").append(
        _tableName).append("') }").toString());
      st.registerOutParameter(1, Types.NUMERIC);
      st.execute();
      nextId = st.getLong(1);
    }
    catch (Exception ex) {
      throw new CommitException(_id,
        new StringBuffer().append("Error in calling database function GETNEXTSEQ for ").
        append(_tableName).toString());
    }
    finally {
      DbUtils.close(st);
    }

    return nextId;
  }

  /**
   * Does any pre-formatting of the field or sets up values that need to be
   * known at the record level for field siblings.
   */
  public void applyTransformations() {
    OnCommitTransformer.getInstance().transform(this);
  }

  /**
   * Adds a computed field and the string value of its sql to the expected
   * commit unit.
   * This method is needed in at least two use cases:
   * -field is not an incoming field: sibling data was merged to set its value
   * -the incoming field and its column name do not match.
   * @param fieldName String.
   * @param sql String - must be formatted as a correct sql value.
   */
  void addComputedField(String fieldName, String sql) {
    if (_computedFields == null) {
      _computedFields = new ArrayList(7);
    }
    _computedFields.add(new String[] {fieldName, sql});
  }

  private static final String INSERT_AUDIT_COMMENT_SQL =
    "INSERT INTO audit_log_column ( audit_log_column_id, audit_log_id, column_name, old_value, comments )" +
    " VALUES (audit_log_column_seq.NEXTVAL, ?, 'DX import', null, ?)";

  private static final String GET_AUDIT_ID_SQL =
    "SELECT MAX(audit_log_id) FROM audit_log WHERE primary_key_id = ?" +
    " AND table_name = ? AND user_name = ?";

  private boolean _hasDiff = false;

}
