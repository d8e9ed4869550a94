/*
 * Turns one holding-area field into the column name and SQL text used when its record is
 * committed. getFieldSql returns a two-element array of name and value text, or null to leave the
 * column out. Regular values are quoted or formatted by column type. Foreign key values are
 * resolved to the matched id of the referenced record, and that record is committed first when it
 * is not yet committed. Clob columns are written as empty_clob() and filled later by saveClob,
 * while replaceValue and setComputed let callers override the value before the SQL is built.
 */
package org.priratra.hdms.commit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.commons.FieldBase;
import org.priratra.hdms.commons.RecordUtil;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

public class HaField extends FieldBase {
    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Set by getRegularData for clob columns; saveClob does nothing unless it is true.
     */
    private boolean _updateClob = false;
    //flag indicating the field value is computed and used as is
    private boolean _computed = false;

    public HaField(ResultSet hdmsRs, ResultSet hostRs, Connection hps, HaRecord hr)
            throws Exception {
        super(hdmsRs, hostRs, hps, hr);
    }

    public String[] getFieldSql() throws Exception {
        // A rejected field adds no column at all.
        if(isReject()) {
            return null;
        }
        return isFkField() ? getLinker() : getRegularData();
    }

    public String[] getLinker() throws Exception {
        // A link id set through replaceValue takes priority over the raw value.
        if (_linkId > 0) return createArray(_linkId);

        // An empty value or a link id of -100 leaves the column out of a new record and sets it to
        // NULL on an existing one.
        if (_value == null || "".equals(_value.trim())
          || _linkId == -100L) {
            if (_rec.isNew()) return null;
            return createArray("NULL");
        }

        //Biotix workaround
        if ( ("EO".equalsIgnoreCase(_rec.getName()) && "PRINCIPAL_EO_SHAPE_ID".equalsIgnoreCase(_name) )
             || ("EO_SOURCE_FEATURE".equalsIgnoreCase(_rec.getName())
                 && ("EO_SHAPE_ID".equalsIgnoreCase(_name) || "SOURCE_FEATURE_SHAPE_ID".equalsIgnoreCase(_name)) )
        ) {
            return biotixWorkaround();
        }

        // When the key points at the parent's table and holds the parent's incoming id, the
        // parent's matched id is used; for example, a parent with incoming id 17 matched to 905
        // gives [name, "905"]. An unmatched parent is committed alone first to obtain its id.
        HaRecord parentHr = ((HaRecord) _rec)._parent;
        if (parentHr != null &&
            _ci.getForeignKeyInfo().getRefTabName().equals(parentHr.getName()) &&
            _value.equals(parentHr.getIncomingId() + "")) {
            long mid = parentHr.getMatchedId();
            if (mid > 0) return createArray(mid + "");

            parentHr.commitThisOnly();
            return createArray(parentHr.getMatchedId() + "");
        }

        // Otherwise the link is resolved through the import status of the referenced row.
        return findFkLink();
    }

    private String[] createArray(String value) {
        // Index 0 holds the column name and index 1 the SQL text for its value.
        String[] key = new String[2];
        key[0] = _name;
        key[1] = value;
        return key;
    }

    private String[] createArray(long longId) {
        return createArray(longId + "");
    }

    private String[] getRegularData() {
        // Without column info the field is not written; an empty value is left out on insert and
        // written as NULL on update, and a computed value is used as it is.
        if (_ci == null) return null;    //Field not in pm table
        if (_value == null || "".equals(_value.trim())) {
            if (_rec.isNew()) return null;
            return createArray("NULL");  //update
        } else if (_computed) return createArray(_value);

        switch (_ci.getType()) {
            case Types.DECIMAL:
                // Decimal values go into the SQL unquoted.
                return createArray(_value);

            case Types.TIMESTAMP:
                try {
                    // Timestamps become an escaped date expression; a value that cannot be parsed
                    // aborts the commit with a RuntimeException.
                    return createArray(DbUtils.toEscapedOraDate(_value));
                } catch (ParseException ex) {
                    _log.log(Level.SEVERE, "Exception while formatting " + _name + " date field", ex);
                    throw new RuntimeException("Exception while formatting " + _name + " date field", ex);
                }

            //clob data is written later by saveClob
            case Types.OTHER:
                if (_ci.isClobType()) {
                    _updateClob = true;
                    return createArray("empty_clob()");
                }
                // A non-clob OTHER column falls through and is quoted like text.
                break;

            case Types.CLOB:
                _updateClob = true;
                return createArray("empty_clob()");

            default:
                break;
        }
        return createArray(SqlUtil.transformChar(_value)); //return string
    }

    private String[] findFkLink() throws Exception {
        PreparedStatement fkStatusPst = null;
        ResultSet fkStatusRs = null;
        try {
            fkStatusPst = getFkStatusPst();
            fkStatusRs = fkStatusPst.executeQuery();
            // A missing status row for the key is an error, not a null link.
            if (!fkStatusRs.next()) {
                throw new Exception("Foreign key record missing for \"" + _name + "\"");
            }
            // A positive matched_id means the referenced record already exists in the target
            // table. A COMMITTED row without one gives null, so the column is left out; any other
            // status leads to committing the referenced record now.
            if (fkStatusRs.getLong("matched_id") > 0) {
                 return createArray(fkStatusRs.getString("matched_id"));
             } else if ( "COMMITTED".equals(fkStatusRs.getString("IMPORT_STATUS")) ) {
                 //fk is a reject record
                 return null;
             } else {
                long fkIdImportDetailId = fkStatusRs.getLong("import_detail_id");
                return commitFkLink(fkIdImportDetailId);
             }
        } catch (SQLException e) {
            StringBuffer errbuf = new StringBuffer("SQLException happened when");
            errbuf.append(" reading foreign key data for field \"")
                  .append(_name).append("\"")
                  .append(" Sql error is: ").append(e.getMessage());
            _log.log(Level.SEVERE, errbuf.toString(), e);
            // The SQL error is wrapped in a plain Exception whose message names the field.
            throw new Exception(errbuf.toString());
        } finally {
            DbUtils.close(fkStatusPst, fkStatusRs);
        }
    }

    private String[] commitFkLink(long fkImportDetailId) throws Exception {
        // The committer's map holds the records of the logical record being committed. A record
        // found there is committed alone, and one that still has no matched id gives null.
        HaRecord topParent = ((HaRecord) _rec).getCommitter().getRecord(fkImportDetailId);
        Connection hps = _ci.getConnection();
        if (topParent != null) {
            if (topParent.getMatchedId() > 0) {
                 return createArray(topParent.getMatchedId());
            } else {
                topParent.commitThisOnly();
                if (topParent.getMatchedId() < 1) return null;
                return createArray(topParent.getMatchedId());
            }
        } else {
            // Otherwise the whole logical record that owns the key is locked and committed through
            // the same committer, and the key's record is then looked up again in the committer's
            // map.
            long topId = RecordUtil.getTopImportDetailId(fkImportDetailId, hps);
            topParent = new HaRecord(topId, hps, ((HaRecord) _rec).getCommitter());

            ((HaRecord) _rec).getCommitter().lockRecord(topParent.getId());
            topParent.commitLogicalRecord();
            HaRecord parent = ((HaRecord) _rec).getCommitter().getRecord(fkImportDetailId);
            if (parent == null) return null;
            if (parent.getMatchedId() < 1) return null;
            return createArray(parent.getMatchedId());
        }
    }

    private String[] biotixWorkaround() throws Exception {
        //Biotix: in eo table, principal_eo_shape_id field (not pf) is fk.
        //We'll reuse _value as the shape to find the link.
        PreparedStatement fkStatusPst = null;
        ResultSet fkStatusRs = null;
        try {
            fkStatusPst = getFkStatusPst();
            fkStatusRs = fkStatusPst.executeQuery();
            if (!fkStatusRs.next()) {
                throw new Exception("Foreign key record missing for \"" + _name + "\"");
            }
            // Unlike findFkLink, a COMMITTED row is resolved through its matched_id, because the
            // linked value here is a column other than the key of the referenced table.
            if ( "COMMITTED".equals(fkStatusRs.getString("IMPORT_STATUS")) ) {
                 return biotixWorkaroundId(fkStatusRs.getLong("matched_id"));
            } else {
                long fkIdImportDetailId = fkStatusRs.getLong("import_detail_id");

                Committer committer = ((HaRecord) _rec).getCommitter();
                Connection hps = _ci.getConnection();
                HaRecord topParent = committer.getRecord(fkIdImportDetailId);
                if (topParent != null) {
                    topParent.commitThisOnly();
                    // A match-rejected parent gives no link.
                    if (topParent.isMatchReject()) return null;
                    return biotixWorkaroundId(topParent.getMatchedId());
                } else {
                    long topId = RecordUtil.getTopImportDetailId(fkIdImportDetailId, hps);
                    topParent = new HaRecord(topId, hps, committer);

                    committer.lockRecord(topParent.getId());
                    topParent.commitLogicalRecord();
                    HaRecord parent = committer.getRecord(fkIdImportDetailId);
                    if (parent == null) return null;
                    if (parent.isMatchReject()) return null;
                    return biotixWorkaroundId(parent.getMatchedId());
                }
            }
        } catch (SQLException e) {
            StringBuffer errbuf = new StringBuffer("SQLExceptin happened when");
            errbuf.append(" reading foreign key data for field \"")
                  .append(_name).append("\"")
                  .append(" Sql error is: ").append(e.getMessage());
            _log.log(Level.SEVERE, errbuf.toString(), e);
            throw new Exception(errbuf.toString());
        } finally {
           DbUtils.close(fkStatusPst, fkStatusRs);
        }
    }

    private String[] biotixWorkaroundId(long id) throws Exception {
        // An id below 1 means there is no match, so no link is written.
        if (id < 1) return null;
        StringBuffer selectStatementSb = new StringBuffer("SELECT ");
        ForeignKeyInfo fki = _ci.getForeignKeyInfo();
        String refTabName = fki.getRefTabName();
        TableInfo fktabInfo = _ci.getDbSchemaCache().getTableInfo(refTabName);
        // Builds SELECT referenced column FROM referenced table WHERE primary key = ?, bound to
        // the matched id; for example, id 42 reads the referenced column from the row whose key is
        // 42.
        selectStatementSb.append(fki.getRefColName()).append(" FROM ").append(refTabName);
        selectStatementSb.append(" WHERE ").append(fktabInfo.getPrimaryKeyColumnName()).append(" = ?");
        PreparedStatement fkIdPst = null;
        ResultSet fkIdRs = null;
        Connection hps = _ci.getConnection();
        try {
            fkIdPst = hps.prepareStatement(selectStatementSb.toString());
            fkIdPst.clearParameters();
            fkIdPst.setLong(1, id);
            fkIdRs = fkIdPst.executeQuery();
            // A missing row is an error, while a NULL in the referenced column gives no link.
            if (!fkIdRs.next()) {
                throw new Exception(refTabName + " doesn't have a record with id of " + id);
            }
            Object fkId = fkIdRs.getObject(1);
            if (fkId == null) return null;
            return createArray(fkId.toString());
        } finally {
            DbUtils.close(fkIdPst, fkIdRs);
        }
    }

    // for the clob case:
    // the row is written with empty_clob() first; the clob data is then
    // written here instead of being inlined into the SQL string
    public void saveClob(Connection con) throws Exception {
        // Only fields flagged as clob by getRegularData need this. It must run after the row
        // exists with empty_clob() and the record's matched id is set, because the row is found by
        // that id and locked FOR UPDATE.
        if (_updateClob == false) return;
        try {
            ClobUtil.saveClob("SELECT " + _name + " FROM " + _rec.getName() +
                              " WHERE " + _rec.getKeyName() + " = "  + _rec.getMatchedId()
                              + " FOR UPDATE", _value, con);
            } catch (Exception e) {
                StringBuffer errbuf = new StringBuffer("SQLException happened when");
            errbuf.append(" inserting clob data into ")
                  .append("\"" + _name + "\"")
                  .append(" Sql error is: ").append(e.getMessage());
            _log.log(Level.SEVERE, errbuf.toString(), e);
            throw new Exception(errbuf.toString());
        }
    }

    void replaceValue(String value, boolean isFk) {
        if (isFk) {
            _value = null;
            // For a foreign key the value is parsed as a link id and the raw value cleared, so
            // getLinker uses the id directly; a non-numeric value throws NumberFormatException.
            _linkId = Long.parseLong(value);
        } else {
            _value = value;
        }
    }

    void setComputed(boolean computed) {
        // A computed value is written into the SQL by getRegularData without quoting or type
        // formatting.
        _computed = computed;
    }

    boolean getComputed() {
        return _computed;
    }
}
