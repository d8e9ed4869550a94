/*
 * Tracks one column value of a holding-area record stored in import_detail_col, with pending edits
 * layered over the loaded data until it is saved. setAttribute records each change in _mods and
 * marks both the field and its parent record dirty; getAttribute reads _mods first and falls back
 * to the loaded _data. save runs an UPDATE for fields loaded from a result set and an INSERT for
 * fields built in memory. A value longer than 4000 characters is also written in full to a
 * separate import_col_clob row, while the column row keeps the first 4000 characters and sets
 * CLOB_IND to Y.
 */
package org.priratra.hdms.hatransform;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.logging.Level;

import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

/**
 * Holds a single table field value during transform operations. A newly
 * created field is registered with the owner record passed to the constructor.
 * To store the field in the holding area, the save() method must be invoked.
 * Field changes are cumulative, i.e. they are kept until the field is saved.
 *
 */
public class Field extends org.priratra.hdms.holdingarea.Field {

        private Record   _parent;
        /**
         * Set by every setAttribute call; saveChanges does nothing while it is false.
         */
        private boolean _dirty;
        /**
         * True once the row exists in import_detail_col; it decides between saveChanges and
         * saveNew.
         */
        private boolean _stored;
        /**
         * Whether an import_col_clob row exists for this field as far as this object knows; a
         * loaded field takes it from CLOB_IND.
         */
        private boolean _hasClob;
        /**
         * Pending attribute changes keyed by column name. A key mapped to null still hides the
         * loaded value.
         */
        private HashMap _mods = new HashMap(7);

        private static String DELETE_CLOB_COL_SQL =
            "DELETE FROM import_col_clob WHERE import_detail_col_id = ?";

        public static final String INSERT_HA_COL_SQL;
        public static final String UPDATE_HA_COL_SQL;
        public static final String INSERT_CLOB_COL_SQL =
        		"INSERT INTO import_col_clob "
        		+ "(import_detail_col_id, clob_value)"
        		+ " VALUES (?, empty_clob())";

        public static final String SELECT_CLOB_COL_FOR_UPDATE_SQL =
        	"SELECT clob_value FROM import_col_clob " +
        	"WHERE import_detail_col_id = ? " +
        	"FOR UPDATE";

        static {
             // Both statements are built from the base class column lists. For example, with three
             // entries in FIELD_LIST the insert ends in VALUES( ?, ?, ?), and the update gets
             // three 'name = ?' assignments.
             StringBuffer sb = new StringBuffer("INSERT INTO import_detail_col (");
             sb.append(Field.SELECT_LIST);
             sb.append(") VALUES( ?");

             for (int i = 1; i < Field.FIELD_LIST.size(); i++) {
                   sb.append(", ?");
             }
             sb.append(")");
             INSERT_HA_COL_SQL = sb.toString();

             sb = new StringBuffer("UPDATE import_detail_col ");
             sb.append("SET ");

             for (int i = 0; i < Field.FIELD_LIST.size(); i++) {
                  if (i != 0) sb.append(", ");
                  sb.append(Field.FIELD_LIST.get(i));
                  sb.append(" = ?");
             }
             // The key placeholder comes last, which is why setUpdateParams binds
             // IMPORT_DETAIL_COL_ID after all listed fields.
             sb.append(" WHERE import_detail_col_id = ?");
             UPDATE_HA_COL_SQL = sb.toString();
        }

        /**
         * This constructor is for specifying a freshly retrieved
         * database result set.
         */
        public Field(Record parent, ResultSet rs) {
            super(parent, rs);
            _parent = parent;
            _stored = true;
            _dirty = false;
            // CLOB_IND is read through getAttribute after super has filled _data from the row.
            _hasClob = "Y".equals(getAttribute("CLOB_IND"));
        }

        /**
         * This constructor is for specifying non-saved values. It will be
         * registered with the supplied parent record.
         * @param parent Containing record object
         * @param name Column name
         * @param value Field value.
         */
        Field(Record parent, String name, Object value) {
             super(parent, name, value);
             _parent = parent;
             _stored = false;
             // A new field starts dirty and unstored, so its first save inserts it.
             _dirty = true;
             _hasClob = false;
        	 _parent.addField(this);
        }

        public void setValue(Object obj) {
            setAttribute("DATA_VALUE", obj);
        }

        public void setName(String name) {
            setAttribute("COLUMN_NAME", name);
        }


        /**
         * Rename this field. This results in attribute COLUMN_NAME being set
         * with supplied value;
         */
        public void rename(String newName) {
           setName(newName);
        }

        /**
         * Every attribute name except the row key is accepted. DATA_VALUE and COLUMN_NAME are also
         * copied into the cached _value and _name, and the name is upper-cased, e.g. 'code'
         * becomes 'CODE'. A null COLUMN_NAME fails with NullPointerException on toUpperCase after
         * the change has already been recorded in _mods.
         */
        public void setAttribute(String name, Object value) {
            if ("IMPORT_DETAIL_COL_ID".equals(name)) {
            	throw new IllegalArgumentException
            			("The attribute " + name + " may not be modified!");
            }

            _mods.put(name, value);
            setDirty();

            if ("DATA_VALUE".equals(name)) {
                _value = value;
            } else if ("COLUMN_NAME".equals(name)) {
                _name = ((String)value).toUpperCase();
            }
        }

        public Object getAttribute(String name) {
            Object obj = _mods.get(name);
            // containsKey separates a pending change to null from no change at all, so setting an
            // attribute to null hides its loaded value.
            if (obj == null && !_mods.containsKey(name)) {
            	obj = _data.get(name);
            }
            return obj;
        }

        public Object getDisplayValue() {
            return getAttribute("DISPLAY_VALUE");
        }

        public void setDisplayValue(Object value) {
            setAttribute("DISPLAY_VALUE", value);
        }

        /**
         * Passes the change up so the parent record knows one of its fields needs saving.
         */
        private void setDirty() {
             _parent.setFieldDirty();
             _dirty = true;
        }

        public void save() {
            if (_stored) {
                saveChanges();
            } else {
                saveNew();
            }
        }

        /**
         * Also sets CLOB_IND to N as a pending change. A failed delete is only logged at WARNING,
         * so the save continues even if the old CLOB row remains.
         */
        private void removeClobColRecord() {
        	setAttribute("CLOB_IND", "N");

        	PreparedStatement pstmt = getPreparedStatement(DELETE_CLOB_COL_SQL);

        	try {
        		pstmt.setLong(1, _id);
             	pstmt.executeUpdate();
        	} catch (Exception ex) {
                 LogUtil.getLogger("org.priratra.hdms.hatransform").log(Level.WARNING, ex.getMessage() +
                 		"Error while attempting to delete IMPORT_COL_CLOB record with ID = " + _id, ex);
        	} finally {
                DbUtils.close(pstmt);
        	}
        }

        /**
         * Works in two steps: it inserts a row holding an empty CLOB, then selects that row FOR
         * UPDATE, which locks it, and writes the data through ClobUtil. Any failure here is
         * rethrown as RuntimeException, which aborts the save before the column row is written.
         */
        private void createClobColRecord(String data) {
        	PreparedStatement pstmt = getPreparedStatement(INSERT_CLOB_COL_SQL);

        	try {
        		pstmt.setLong(1, _id);
             	pstmt.executeUpdate();
        	} catch (Exception ex) {
                 throw new RuntimeException("Error inserting IMPORT_COL_CLOB record: " + ex, ex);
        	} finally {
                DbUtils.close(pstmt);
        	}

        	ResultSet rs = null;
        	pstmt = getPreparedStatement(SELECT_CLOB_COL_FOR_UPDATE_SQL);

        	try {
        		pstmt.setLong(1, _id);
        		rs = pstmt.executeQuery();

        		if (rs.next()) {
        			ClobUtil.saveClob(rs, data);
        		} else {
        			throw new RuntimeException("Error retreiving CLOB_VALUE from IMPORT_COL_CLOB. "
        					+ "Record not found with ID=" + _id);
        		}
        	} catch (Exception ex) {
                 throw new RuntimeException("Error updating CLOB_VALUE in IMPORT_COL_CLOB: " + ex, ex);
        	} finally {
        		DbUtils.close(rs);
                DbUtils.close(pstmt);
        	}
        }

        /**
         * Cases by value length: over 4000 characters, any old CLOB row is deleted, a new one is
         * written and _value is cut to 4000 characters. At 4000 or fewer with an existing CLOB,
         * that row is deleted and CLOB_IND is reset to N. Otherwise nothing CLOB-related happens,
         * and a null value also leaves the CLOB state unchanged.
         */
        private void saveChanges() {
        	if (_dirty) {
        		Field dstField = null;

        		if (_value != null) {
        			String str = _value.toString();
        			if (str.length() > 4000) {
        				if (_hasClob) {
        					removeClobColRecord();
        				}
                        setAttribute("CLOB_IND", "Y");
        				createClobColRecord(str);
        	        	_hasClob = true;
        				_value = str.substring(0, 4000);
        			} else if (_hasClob) {
        				removeClobColRecord();
        	        	_hasClob = false;
                        setAttribute("CLOB_IND", "N");
        			}
                }

            	// Records the possibly truncated value again so the bound DATA_VALUE matches it,
            	// e.g. a 5000-character value is stored as its first 4000 characters.
            	setAttribute("DATA_VALUE", _value);

                PreparedStatement pstmt = getPreparedStatement(UPDATE_HA_COL_SQL);

                try {
                     setUpdateParams(pstmt);
                     pstmt.executeUpdate();
                     _dirty = false;
                     _stored = true;
                     // Pending changes are merged into _data and cleared only after a successful
                     // update, so a failed update keeps them for another attempt.
                     _data.putAll(_mods);
                     _mods.clear();
                }
                catch (Exception ex) {
                     throw new RuntimeException("Error updating IMPORT_DETAIL_COL record: " + ex, ex);
                }
                finally {
                     DbUtils.close(pstmt);
                }

                _dirty = false;
        	}
        }

        /**
         * Follows the same length rule as saveChanges, but there is no old CLOB row to remove, and
         * a short value sets CLOB_IND to N explicitly. A null value sets no CLOB_IND at all.
         */
        private void saveNew() {

        	if (_value != null) {
    			String str = _value.toString();
    			if (str.length() > 4000) {
                    setAttribute("CLOB_IND", "Y");
    				createClobColRecord(str);
    	        	_hasClob = true;
    				_value = str.substring(0, 4000);
        		} else {
                    setAttribute("CLOB_IND", "N");
               }
            }

        	setAttribute("DATA_VALUE", _value);

        	PreparedStatement pstmt = getPreparedStatement(INSERT_HA_COL_SQL);

            try {
                setInsertParams(pstmt);
                pstmt.executeUpdate();
                _dirty = false;
                _stored = true;
            } catch (Exception ex) {
                 throw new RuntimeException("Error inserting IMPORT_DETAIL_COL record: " + ex, ex);
            } finally {
                DbUtils.close(pstmt);
            }
        }


        /**
         * Binds each named attribute at the next position and returns the last position used, so
         * successive calls continue the numbering. For example, two long and three string fields
         * take positions 1 to 2 and 3 to 5, and the call returns 5.
         */
        private int setPSParams(PreparedStatement stmt, String[] fields, int type, int index) {
        		int pos = index;
                for (int i = 0; i < fields.length; i++) {
                	DbUtils.setSQLParam(stmt, ++pos, fields[i], getAttribute(fields[i]), type);
                }
                return pos;
        }

        private void setInsertParams(PreparedStatement stmt) throws SQLException {
             int index = setPSParams(stmt, Field.LONG_FIELDS, Types.NUMERIC, 0);
             index = setPSParams(stmt, Field.STRING_FIELDS, Types.VARCHAR, index);
             index = setPSParams(stmt, Field.DATE_FIELDS, Types.TIMESTAMP, index);
        }

        private void setUpdateParams(PreparedStatement stmt) throws SQLException {
             int index = setPSParams(stmt, Field.LONG_FIELDS, Types.NUMERIC, 0);
             index = setPSParams(stmt, Field.STRING_FIELDS, Types.VARCHAR, index);
             index = setPSParams(stmt, Field.DATE_FIELDS, Types.TIMESTAMP, index);
             // This is one past the last field position, matching the WHERE placeholder.
             ++index;
             DbUtils.setSQLParam(stmt, index, "IMPORT_DETAIL_COL_ID", new Long(_id), Types.NUMERIC);
        }

        /**
         * Returns the parent given to the constructor, typed as the base holding-area record.
         */
        public org.priratra.hdms.holdingarea.Record getRecord() {
        	return _parent;
        }
 }
