package org.priratra.hdms.match;

import java.util.Arrays;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.TargetRecord;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.IndexInfo;
import org.priratra.hdms.util.db.TableInfo;

public class AltKeyMatch {

    static final int NOMATCH = Integer.MIN_VALUE;

    private IndexInfo _akIndex;
    private Record _rec;
    private long _matchKey = NOMATCH;
    boolean _matched = false;
    int _matchWeight = 1;
    ImportMatchEngine _ime = null;

    private String[] _colNames;

    public AltKeyMatch(Record rec, IndexInfo akIndex) {
        _akIndex = akIndex;
        _colNames = _akIndex.getColumnNames();
        _rec = rec;
    }

    public boolean isMatched() {
        return _matched;
    }

    /**
     * Get the column names for this alt key.
     */
    public String[] getColumnNames() {
        return _colNames;
    }

    public long match(ImportMatchEngine ime) throws MatchException {
        _ime = ime;

        TableInfo ti = _rec.getTableInfo();
        if (ti == null) {
            // No table info: nothing to match against
            return NOMATCH;
        } else {
            String pkCol = ti.getPrimaryKeyColumnName();
            String tab = ti.getName();
            String h;
            String sql = "SELECT " + pkCol + " FROM " + tab + " WHERE ";
            String colName = null;

            String[] colNames = getColumnNames();
            for (int i = 0; i < colNames.length; i++) {
                if (i != 0) {
                    sql += " AND ";
                }
                colName = colNames[i];
                Field f = (Field) _rec.getField(colName);

                // 3 cases:
                //  1.  The field is part of a fk and has a parent record
                //  2.  The field is part of a fk and has a link id
                //  3.  the field is not part of a fk.

                // Case 1.  Has FK and has a parent record.
                Record parent = null;
                try {
                    parent = (Record) f.getParentRecord();
                } catch (Exception e) {
                    ColInfo colInfo = f.getColInfo();
                    String fkTab = colInfo.getForeignKeyInfo().getRefTabName();
                    String fkCol = colInfo.getForeignKeyInfo().getRefColName();
                    throw new MatchException(
                        "An unexpected error occurred while attempting to retrieve a parent record.  The record may be missing from the holding area.  "
                            + "Table="
                            + tab
                            + "["
                            + pkCol
                            + "="
                            + _rec.getPrimaryKeyValue()
                            + "]"
                            + ", parent table="
                            + fkTab
                            + "["
                            + fkCol
                            + "="
                            + f.getValue()
                            + "]",
                        e);
                }

                if (parent != null) { // Case 1:  is part of FK and the
                    // parent rec has already been
                    // associated with this record
                    // See if we can get anything out of the parent.
                    if (!parent.isOkForMatch()) {
                        _ime.autoMatch(_rec, parent);
                    }
                    if (parent.isOkForMatch()) {
                        if (parent.hasMatch()) {
                            long parentVal = getFKValBioticsHack(f, parent);
                            String colNm = f.getName();
                            sql += colNm + " = " + parentVal;
                        } else { // parent does not have a match -- we can't
                            // find a match for this rec either.
                            return NOMATCH;
                        }
                    } else {
                        return NOMATCH;
                    }
                } else {
                    long linkID = f.getLinkID();
                    if (linkID >= 0) { // Case 2:  is part of a FK and
                        // has a link id.
                        if (needsBioticsHack(f)) {
                            // The FK does not reference the primary key, so
                            // take the referenced column's value from the
                            // target record.
                            linkID = getFKValBioticsHack(f, _rec.getProject().getTargetRecord ( 
                                f.getColInfo().getForeignKeyInfo().getRefTabName(), linkID) );
                        }
                        sql += f.getName() + " = " + linkID;
                    } else { // Case 3: Not part of a fk -- must include value
                        // - (if null, then IS NULL )
                        h = f.toSQL();
                        sql += h;
                    }
                }
            }

            _matchKey = _rec.getLongFromSQL(sql);
            if (_matchKey >= 0) {
                _matched = true;
            }
        }
        return _matchKey;
    }

    /** 
     * Returns the value to use for the FK field from the matched parent
     * record. Normally this is the parent's match id; when the FK references
     * a column other than the primary key, the referenced column's value is
     * read from the parent's matching record instead.
     */
    private long getFKValBioticsHack(Field f, Record rec) {
        long ret = rec.getMatchID();
        if (needsBioticsHack(f)) {
            String refCol = f.getColInfo().getForeignKeyInfo().getRefColName();
            TableInfo ti = rec.getTableInfo();
            String tab = ti.getName();
            String pKC = ti.getPrimaryKeyColumnName();
            ret =  rec.getMatchingRecord().getLongValue(
                f.getColInfo().getForeignKeyInfo().getRefColName());
        }
        return ret;
    }

    private long getFKValBioticsHack(Field f, TargetRecord rec) {
        long ret = rec.getPrimaryKeyValue();
        if (needsBioticsHack(f)) {
            // The FK references a column other than the primary key, so use
            // that column's value from the target record.
            String refCol = f.getColInfo().getForeignKeyInfo().getRefColName();
            ret = rec.getLongValue(refCol);
        }
        return ret;
    }

    
    /**
     * Returns true if the field is a FK whose referenced column is not the
     * primary key of the referenced table.
     */
    private boolean needsBioticsHack (Field f) {
        boolean ret = false;
        ColInfo ci = f.getColInfo();
        if (ci == null) {
            return false;
        } 
        String refCol = f.getColInfo().getForeignKeyInfo().getRefColName();
        String refTab = f.getColInfo().getForeignKeyInfo().getRefTabName();
        ret = !(refCol.equals(ci.getDbSchemaCache().getTableInfo(refTab).getPrimaryKeyColumnName()));
        return ret;
    }

    public int getWeight() {
        return _matchWeight;
    }

    public boolean containsField(String fieldName) {
        return Arrays.asList(getColumnNames()).contains(fieldName);
    }
}
