/*
 * Loads one holding-area record from IMPORT_DETAIL by id, with its column rows from
 * IMPORT_DETAIL_COL and, when the record is matched, the target row it was matched to. Each column
 * becomes a FieldBase stored in a map keyed by column name, while the key column is held apart in
 * _pkField. The constructor runs load, which reads the header row, looks up cached schema info,
 * calls the getMoreRecordInfo hook and then loadFields. Accept, reject, flag and label state all
 * live on _pkField, so those methods rely on load having found a key. computeRuleStatus and the
 * SQL fragment builders turn that state into an IMPORT_STATUS value and pieces of an UPDATE on
 * import_detail.
 */
package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.RecordConsts;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * Inherits doUpdate and the quoting helper from SqlUtil and gets the query strings and record
 * constants through its two interfaces, so subclasses can run statements directly.
 */
public class RecordBase extends SqlUtil implements RecordConsts, SqlQueries {
    /**
     * Shared by all instances; only checkTargetChanges writes to it.
     */
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Schema info for _tableName; it stays null when the cache throws for the table. A null value
     * makes loadFields and getKeyName find the key by scanning field values, and makes
     * getFieldsOrdered and getKnownColumns return empty lists.
     */
    protected TableInfo _ti = null;
    protected String _tableName = null;
    protected int _projId = -1;
    protected long _id = -1;
    /**
     * Id of the target row this record was matched to; a value below 1 means no match, so isNew is
     * true and no target row is read.
     */
    protected long _matchedId = -1;
    protected long _incomingId;
    protected String _importStatus;
    protected String _matchStatus;

    protected String _recStatus;
    protected String _recType;

    /**
     * Non-key fields keyed by COLUMN_NAME as read from import_detail_col; the key field is kept
     * out of this map and stored in _pkField.
     */
    protected HashMap _fieldsMap;
    /**
     * Every accept, reject, flag and label method delegates to this field.
     */
    public FieldBase _pkField;
    /*
       flag to indicate if the target record has been changed since original match.
       Initialized in load()
    */
    protected boolean _targetChanged = false;

    protected DbSchemaCache _dbsc;
    /**
     * Key column found by getKeyName's value scan, cached after the first call whether or not a
     * match was found.
     */
    private String _keyName = null;
    private static final String REC_LAST_MOD_DATE = "REC_LAST_MOD_DATE";

    /**
     * All loading happens here, so a missing IMPORT_DETAIL row makes construction fail with
     * IllegalArgumentException.
     */
    public RecordBase(long id, Connection conn) throws Exception {
        _id = id;
        // Must be set before load, because load asks this cache for the table's schema.
        _dbsc = DbSchemaCache.getInstance();
        load(conn);
    }

    protected void load(Connection conn) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(SELECT_IMPORT_DETAIL_REC);
            ps.setLong(1, _id);
            rs = ps.executeQuery();

            if (!rs.next()) {
                throw new IllegalArgumentException("No IMPORT_DETAIL record found with id " + _id);
            }
            _incomingId = rs.getLong("INCOMING_ID");
            _matchStatus = rs.getString("MATCH_STATUS");
            _projId = rs.getInt("IMPORT_PROJECT_ID");
            // getLong returns 0 for a SQL NULL, which isNew treats as unmatched.
            _matchedId = rs.getLong("MATCHED_ID");
            _importStatus = rs.getString("IMPORT_STATUS");
            _tableName = rs.getString("TABLE_NAME");
            _recType = rs.getString("REC_TYPE");
            _recStatus = rs.getString("REC_STATUS");

            // schema info
            try {
                // A lookup failure is swallowed, leaving _ti null so later steps fall back to
                // finding the key by value.
                _ti = _dbsc.getTableInfo(_tableName);
            } catch (Exception e) {
                // info only
                Debug.println("DEBUG: unknown table " + _tableName);
            }

            // hook for subclasses to read further columns of the record before the fields are loaded
            getMoreRecordInfo(rs);

            // Runs while rs is still open, because checkTargetChanges reads MATCH_DATE from this
            // same header row.
            loadFields(rs, conn);

        } finally {
            DbUtils.close(rs);
            DbUtils.close(ps);
        }
    }

    /**
     * @param rs the ResultSet produced by SELECT_IMPORT_DETAIL_REC
     */
    protected void getMoreRecordInfo(ResultSet rs) throws Exception {
    }

    /**
     * Builds the field map in up to three steps. Without schema info, a first pass over the column
     * rows fixes the key name. A matched record then reads its target row by that key and
     * _matchedId and compares modification dates. Finally the column rows are read again and
     * turned into fields paired with the target row, or with null when the record is new or the
     * target row is gone.
     */
    private void loadFields(ResultSet rsIncoming, Connection conn) throws Exception {
        _fieldsMap = new HashMap(21);
        PreparedStatement psIncomingFields = null, psTarget = null;
        ResultSet rsIncomingFields = null, rsTarget = null;
        try {
            if (!this.isNew()) {
                if (_ti == null) {
                    // Without schema info the key is found by scanning field values, so the fields
                    // are read once without target values before the target query is built.
                    psIncomingFields = conn.prepareStatement(SqlQueries.SELECT_IMPORT_DETAIL_COL_RECS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    psIncomingFields.setLong(1, _id);
                    rsIncomingFields = psIncomingFields.executeQuery();
                    // A null target makes these fields carry incoming values only; this pass also
                    // throws if no key can be found.
                    loadFields(rsIncomingFields, null, conn);
                    DbUtils.close(psIncomingFields, rsIncomingFields);
                    // The first pass only served to fill _keyName inside getKeyName, so its fields
                    // and key are dropped; _keyName stays cached and is reused to build the target
                    // query.
                    _fieldsMap = new HashMap(21);
                    _pkField = null;
                }
                // Selects the target row by key column and matched id; for example, with key
                // KEY_ID and _matchedId 42 the clause reads KEY_ID = 42.
                psTarget = conn.prepareStatement("SELECT * FROM " + this.getTableName() + " WHERE " + this.getKeyName() + " = " + _matchedId);
                rsTarget = psTarget.executeQuery();
                // A target row that no longer exists counts as changed. rsTarget is set to null so
                // the fields are built without target values and the finally block does not close
                // it again.
                if (!rsTarget.next()) {
                    _targetChanged = true;
                    DbUtils.close(psTarget, rsTarget);
                    rsTarget = null;
                } else {
                    checkTargetChanges(rsIncoming, rsTarget);
                }
            }
            // Scroll-insensitive so the inner loadFields can rewind with beforeFirst when it must
            // find the key row by name.
            psIncomingFields = conn.prepareStatement(SqlQueries.SELECT_IMPORT_DETAIL_COL_RECS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            psIncomingFields.setLong(1, _id);
            rsIncomingFields = psIncomingFields.executeQuery();
            loadFields(psIncomingFields.executeQuery(), rsTarget, conn);

        } finally {
            DbUtils.close(psIncomingFields, rsIncomingFields);
            DbUtils.close(psTarget, rsTarget);
        }
    }

    /**
     * @return incoming table name from RecordBase object
     */
    public String getTableName() {
        return _tableName;
    }

    /*
       Note: caller closes the ResultSets
    */
    protected void loadFields(ResultSet rsIncoming, ResultSet rsTarget, Connection con)
            throws Exception {
        // Each column row becomes one field. The row whose COLUMN_NAME equals the schema key
        // column, ignoring case, becomes _pkField, and every other row goes into _fieldsMap, where
        // a repeated column name keeps only the last field.
        String colName;
        String pkCol = null;

        List knownColumns = this.getKnownColumns();
        // pkCol is null without schema info, so the first loop puts every column, key included,
        // into the map.
        pkCol = _ti == null ? null : _ti.getPrimaryKeyColumnName();

        while (rsIncoming.next()) {
            colName = rsIncoming.getString("COLUMN_NAME");

            if (!knownColumns.contains(colName)) {
            }

            if (colName.equalsIgnoreCase(pkCol)) {
                _pkField = createPKField(rsIncoming, rsTarget, con);
            } else {
                createField(colName, rsIncoming, rsTarget, con);
            }
        }
        // Without schema info the key is chosen by getKeyName, which scans the fields just loaded.
        // The matching row is found again, rebuilt as _pkField and removed from the map so the key
        // is not kept twice.
        if (pkCol == null) {
            String keyName = this.getKeyName();
            // An empty name means no field value parsed as a whole number.
            if (keyName == null || keyName.equals("")) {
                throw new IllegalStateException("No primary key found for table " + _tableName);
            }
            // Needs a scrollable ResultSet, as loadFields in this class provides.
            rsIncoming.beforeFirst();
            while (rsIncoming.next()) {
                if (rsIncoming.getString("COLUMN_NAME").equalsIgnoreCase(keyName)) {
                    _pkField = createPKField(rsIncoming, rsTarget, con);
                    _fieldsMap.remove(keyName);
                    break;
                }
            }
            if (_pkField == null) {
                throw new IllegalStateException("No primary key field " + keyName + " found for table " + _tableName
                        + " in HA record " + _id);
            }
        }
    }

    /**
     * Hook that decides which FieldBase type represents a non-key column; the base version keys it
     * by column name.
     */
    protected void createField(String colName, ResultSet rsIncoming, ResultSet rsTarget,
                               Connection con) throws Exception {
        _fieldsMap.put(colName, new FieldBase(rsIncoming, rsTarget, con, this));
    }

    /**
     * Hook for the key field's type; the base version builds a plain FieldBase from the current
     * row.
     */
    protected FieldBase createPKField(ResultSet rsIncoming, ResultSet rsTarget, Connection con)
            throws Exception {
        return new FieldBase(rsIncoming, rsTarget, con, this);
    }

    /**
     * Sets _targetChanged when the target row's REC_LAST_MOD_DATE is later than the header row's
     * MATCH_DATE. For example, a match at 10:00 and a target edit at 11:00 sets the flag. A null
     * date on either side leaves the flag as it was.
     */
    protected void checkTargetChanges(ResultSet rsIncoming, ResultSet rsTarget) throws Exception {
        // Warn if target record was changed after the original match.
        // Not checked for domain table records.
        if (_matchedId > 0 && !isDomainRec()) {
            try {
                Timestamp tTargetModDate = rsTarget.getTimestamp(REC_LAST_MOD_DATE);
                // some targets don't have this column
                if (tTargetModDate == null) {
                    return;
                }
                Timestamp tMatchDate = rsIncoming.getTimestamp("MATCH_DATE");
                if (tMatchDate == null) {
                    return;
                }
                if (tMatchDate.before(tTargetModDate)) {
                    _targetChanged = true;
                }
            } catch (Exception e) {
                //special case: it is possible in old schemas to find no
                // rec_last_mod_date column in the target. In that case we ignore the exception.
                if (!e.getMessage().equals("Invalid column name")) {
                    _log.log(Level.WARNING, "Exception in checkTargetChanges: " + e.getMessage() +
                            ", exception caught but not handled", e);
                }

            }
        }
    }

    /**
     * Returns the schema key column when schema info exists. Otherwise it scans the loaded fields
     * in ascending FieldBase id order and takes the name of the first field whose value parses as
     * a long; for example, values "ABC" then "17" pick the second field. The result is cached, so
     * the scan runs once, on the fields present at the first call.
     */
    public String getKeyName() {
        if (_ti != null) {
            return _ti.getPrimaryKeyColumnName();
        }
        if (_keyName != null) {
            return _keyName;
        }

        FieldBase field = null;
        Iterator it = _fieldsMap.values().iterator();
        // Keyed by field id to give an ascending, repeatable order, which HashMap iteration does
        // not provide.
        TreeMap fields = new TreeMap();

        while (it.hasNext()) {
            field = (FieldBase) it.next();
            fields.put(new Long(field._id), field);
        }

        String key = "";
        it = fields.values().iterator();
        while (it.hasNext()) {
            field = (FieldBase) it.next();
            field.getValue();
            try {
                // A null value also throws NumberFormatException, so such a field is skipped.
                Long.parseLong(field.getValue());
                key = field.getName();
                break;
            } catch (NumberFormatException nfe) {
                continue;
            }

        }
        _keyName = key;
        return _keyName;

    }

    public String getName() {
        return _tableName;
    }

    public String getImportStatus() {
        return _importStatus;
    }

    public String getMatchStatus() {
        return _matchStatus;
    }

    public String getRecordStatus() {
        return _recStatus;
    }

    public long getMatchedId() {
        return _matchedId;
    }

    /**
     * Confirming sets the flag on the key field.
     */
    public void setConfirm() {
        setflag(true);
    }


    public void setflag(boolean b) {
        _pkField.setFlag(b);
    }

    /**
     * Reject is stored as the inverse of accept on the key field, so setReject(true) has the same
     * effect as setAccept(false).
     */
    public void setReject(boolean b) {
        _pkField.setAccept(!b);
    }

    public void setAccept(boolean b) {
        _pkField.setAccept(b);
    }

    public void setLabel(String s) {
        _pkField.setLabel(s);
    }

    public String getLabel() {
        return _pkField.getLabel();
    }

    public boolean isReject() {
        return !_pkField.isAccept();
    }

    public boolean isAccept() {
        return _pkField.isAccept();
    }

    /**
     * Indicates if the record corresponds to a new target-db record, ie. it has an unmatched target-db record, or
     * fail to find any target-db record during matching
     */
    public boolean isNew() {
        // A _matchedId of 0, which comes from a NULL MATCHED_ID, counts as new, as does any
        // negative value.
        return _matchedId < 1;
    }

    public TableInfo getTableInfo() {
        return _ti;
    }

    public Project getProject() {
        // Looked up through the schema cache's project provider on each call; nothing is cached
        // here.
        return _dbsc.getProjectProvider().getProject(_projId);
    }


    public long getId() {
        return _id;
    }

    public long getIncomingId() {
        return _incomingId;
    }

    /**
     * Returns the live map, so changes made by the caller alter this record's fields.
     */
    public HashMap getFields() {
        return _fieldsMap;
    }

    public FieldBase getField(String name) {
        return (FieldBase) _fieldsMap.get(name);
    }

    /**
     * Orders the non-key fields by the schema's column order and skips columns with no field;
     * fields whose columns are not in the schema are left out.
     */
    public List getFieldsOrdered() {
        if (_ti == null) {
            return Collections.EMPTY_LIST;
        }
        List l = new ArrayList();
        String[] colNames = _ti.getColumnNames();
        for (int i = 0; i < colNames.length; i++) {
            Object obj = _fieldsMap.get(colNames[i]);
            if (obj != null) {
                l.add(obj);
            }
        }

        return l;
    }

    public List getKnownColumns() {
        if (_ti == null) {
            return Collections.EMPTY_LIST;
        }
        String[] colNames = _ti.getColumnNames();
        return Arrays.asList(colNames);
    }

    /**
     * Returns the fields whose column names are not in the schema, sorted by name; without schema
     * info every non-key field counts as unrecognized.
     */
    public List getUnrecognizedFields() {
        List known = getKnownColumns();
        List unrecognized = new ArrayList();
        // natural sort on columns names
        TreeMap unknown = new TreeMap();

        // find unrecognized cols
        Iterator iter = _fieldsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry me = (Map.Entry) iter.next();
            String col = (String) me.getKey();
            if (!known.contains(col)) {
                unknown.put(col, me.getValue());
            }
        }
        unrecognized.addAll(unknown.values());

        return unrecognized;
    }


    /**
     * Determines whether the import source record is a deleted record.
     */

    public boolean isDeletedRec() {
        return "Deleted".equals(_recType);
    }

    /**
     * Determines whether the import source record is a Domain record
     */

    public boolean isDomainRec() {
        return "Domain".equals(_recType);
    }

    /**
     * Determines whether the import source record is a Supporting record
     */

    public boolean isSupportingRec() {
        return "Supporting".equals(_recType);
    }

    /**
     * Determines whether the import source record is a logical record
     */

    public boolean isNormalRec() {
        return "Logical".equals(_recType);
    }

    public String getRecType() {
        return _recType;
    }


    /**
     * Indicates that essential match requirements were not met or flag for rejection
     *
     * @return boolean match value
     */

    public boolean isMatchReject() {
        return "REJECT".equals(_matchStatus);
    }


    //********** Special handling *****************

    public FieldBase findNonPkField(String colName) {
        return (FieldBase) _fieldsMap.get(colName);
    }

    /**
     * @return whether the match status is a final one
     */
    public boolean isMatchFinal() {
        // equals is called on _matchStatus itself, so a NULL MATCH_STATUS makes this throw
        // NullPointerException.
        return _matchStatus.equals("REJECT") || _matchStatus.equals("MATCHED") ||
                _matchStatus.equals("NEW") || _matchStatus.equals("MANUAL_MATCH");
    }


    public boolean isCommitted() {
        return "COMMITTED".equals(_importStatus);
    }

    // ***********************Rule Processing******************************
    public boolean hasRuleApplied() {
        // Any status other than PENDING or RULEFAILED, compared ignoring case, counts as rules
        // applied, including a null status.
        return !"PENDING".equalsIgnoreCase(_importStatus)
                && !"RULEFAILED".equalsIgnoreCase(_importStatus);
    }

    public int getProjId() {
        return _projId;
    }

    /**
     * Indicates whether the record key or any of its fields is flagged for rule processing
     *
     * @return boolean flag value
     */

    public boolean hasFlag() {
        // The key field is checked first because it is not stored in _fieldsMap.
        if (_pkField.hasFlag()) {
            return true;
        }
        Iterator it = _fieldsMap.values().iterator();
        FieldBase field = null;

        while (it.hasNext()) {
            field = (FieldBase) it.next();
            if (field.hasFlag()) {
                return true;
            }
        }
        return false;
    }

    public boolean isStopProcess() {
        return isDeletedRec() || isReject();
    }

    /**
     * A rejected record becomes REJECT, or FLAG if its key field is flagged; flags on other fields
     * do not change a rejected record's status. An accepted record becomes FLAG if the key or any
     * field is flagged, and COMMITREADY otherwise.
     */
    protected void computeRuleStatus() {
        if (isReject()) {
            _importStatus = "REJECT";
            if (_pkField.hasFlag()) {
                _importStatus = "FLAG";
            }
        } else {
            if (hasFlag()) {
                _importStatus = "FLAG";
            } else {
                _importStatus = "COMMITREADY";
            }
        }
    }

    /**
     * Calls computeRuleStatus first, so _importStatus is updated as a side effect. The fragment
     * starts with a comma so it can follow getFirstPartSql.
     */
    protected String getRuleSql() {
        StringBuffer sb = new StringBuffer();
        sb.append(", rules_applied_date = sysdate, ");
        computeRuleStatus();
        sb.append("IMPORT_STATUS = '" + _importStatus + "' ");
        return sb.toString();
    }

    /**
     * Limits the update to this record's own import_detail row.
     */
    protected String getWhereSql() {
        return (" WHERE import_detail_id = " + _id);
    }

    /**
     * Ends without a trailing comma, so any SET fragment appended after it, such as getRuleSql,
     * must begin with one.
     */
    protected String getFirstPartSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE import_detail SET rec_last_mod_date = sysdate,");
        String userName = UserNames.getCurrentUserName();
        // double quotes so the name stays inside the SQL literal
        sb.append(" rec_last_mod_user = '" + (userName == null ? null : userName.replace("'", "''")));
        // A null user name is written as the quoted text null, not as SQL NULL.
        sb.append("' ");
        return sb.toString();
    }
}
