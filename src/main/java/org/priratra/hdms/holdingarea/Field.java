package org.priratra.hdms.holdingarea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.priratra.hdms.constants.ImportDetailCol;
import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * Represents one column of one record of one table in the holding area
 * (an IMPORT_DETAIL_COL row). The field's name is the column name in the
 * original table and its value is the column's data value.
 */
public class Field extends AbstractField implements ImportDetailCol {

	private Record _rec = null;
	private Long _linkID = null;
	
	// data type assignment arrays
	public static final String[] LONG_FIELDS = {
		"IMPORT_DETAIL_COL_ID"
		,"IMPORT_DETAIL_ID"
		,"LINK_ID"
	};
	
	public static final String[] STRING_FIELDS = {
		"ACCEPT_IND"
		,"CLOB_IND"		
		,"COLUMN_NAME"
		,"CONFIRM_REQUIRED"
		,"DATA_VALUE"
		,"DISPLAY_VALUE"
		,"IMPORT_NOTE"
		,"FK_IND"		
	};

	public static final String[] DATE_FIELDS = {
		"ORIG_COL_MOD_DATE"
	};

	// data type assignment lists
	public static final List LONG_FIELD_LIST = Arrays.asList(LONG_FIELDS);
	public static final List STRING_FIELD_LIST = Arrays.asList(STRING_FIELDS);
	public static final List DATE_FIELD_LIST = Arrays.asList(DATE_FIELDS);

	public static final String GET_HOLD_COL_LAST_MOD_DATE_SQL = 
		"SELECT MAX(mod_date) FROM hold_col_audit WHERE import_detail_col_id = ?";

	public static final String GET_IMPORTED_COL_LAST_MOD_DATE_SQL = 
		"SELECT MAX(audit_date) FROM imported_audit ia, imported_col_audit ica WHERE " +
		"ia.imported_audit_id = ica.imported_audit_id AND import_detail_id = ? AND column_name = ?";

	// list of all fields, grouped by type
	public static final ArrayList FIELD_LIST = new ArrayList();

	public static final String SELECT_LIST;

	static {
		// This order fixes the column order of SELECT_LIST: long fields, then string fields, then
		// date fields. For example, "IMPORT_DETAIL_COL_ID, IMPORT_DETAIL_ID, LINK_ID, ACCEPT_IND,
		// ...". The lists are declared above this block because static initializers run in text
		// order.
		FIELD_LIST.addAll(LONG_FIELD_LIST);
		FIELD_LIST.addAll(STRING_FIELD_LIST);
		FIELD_LIST.addAll(DATE_FIELD_LIST);

		// comma separated list of the fields
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < FIELD_LIST.size(); i++) {
			if (i != 0)
				buf.append(", ");
			buf.append(FIELD_LIST.get(i));
		}
		SELECT_LIST = buf.toString();
	}

	public static final String SELECT_CLOB_VALUE_SQL = 
		"SELECT clob_value FROM import_col_clob WHERE import_detail_col_id = ?";

	
	/**
	 * Loads the field data from the current row of the given result set.
	 * 
	 * @param rec The record that this field object belongs to
	 * @param fieldRs contains the field data that this field references (ImportDetailCol table)
	 */
	public Field(Record rec, ResultSet fieldRs) { 

		super(rec.getDbSchemaCache());
		_rec = rec;
		
		try {
			Helper.loadRsToMap(fieldRs, _data, null, LONG_FIELDS, STRING_FIELDS, DATE_FIELDS);
			_name = (String)_data.get("COLUMN_NAME");
			
			_value = _data.get("DATA_VALUE");
			// If loading fails, the error is logged and rethrown, so no field is built.
			_id = ((Long)_data.get("IMPORT_DETAIL_COL_ID")).longValue();			
		} catch (Exception e) {
			LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, 
				e.getMessage() + " error loading field data.", e);
			throw new RuntimeException("Error loading IMPORT_DETAIL_COL data: " + e, e);
		}

		// identify the column in the table metadata using the ColInfo class
		TableInfo ti = _rec.getTableInfo();
		// _ci stays null when the record has no TableInfo. getColInfo() retries the lookup later.
		if (ti != null) 
			_ci = ti.findColumn(_name);
	}

	/**
	 * Creates a new field for the given record, with a new ID taken from the
	 * DETAIL_COL_SEQ sequence.
	 * @param parentRec
	 * @param name
	 * @param value
	 */
	protected Field(Record parentRec, String name, Object value) {
		super(parentRec.getDbSchemaCache());
		_rec = parentRec;

		try {
			// Each new field consumes a sequence value, whether or not it is ever stored.
			_id = _dbsc.getNextOraSeq("DETAIL_COL_SEQ");
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving next id for IMPORT_DETAIL_COL table: " + e, e);
		}
		_name = name;
		_value = value;
		// Fill in the map with column data so it behaves as if this were a record from the result list
		_data.put("COLUMN_NAME", name);
		_data.put("DATA_VALUE", value);
		_data.put("IMPORT_DETAIL_COL_ID", new Long(_id));
		_data.put("IMPORT_DETAIL_ID", new Long(parentRec.getID()));
		_data.put("ACCEPT_IND", "N");
		_data.put("CLOB_IND", "N");
		_data.put("CONFIRM_REQUIRED", "N");
		_data.put("FK_IND", "N");
		// -1 matches what getLinkID() returns for a null LINK_ID, so the new field reads as
		// unlinked. The "N" flags make it a plain value that is neither a CLOB nor a key.
		_data.put("LINK_ID", new Long(-1));
	}
	
	/**
	 * Gets the name of the field, which will match the name of the HDMS column that the
	 * field was retrieved (eg. MEA_SITE_NO)
	 * 
	 * @return field name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Gets a string representation of this field. Useful for logging and debugging,
	 * but not necesarily for screen display purposes.
	 * @return detailed representation of the database field
	 */
	public String toStringDetailed() {
		return "Import detail column record:\n" + _data.toString();
	}

	/**
	 * Get an arbitrary attribute of this field, by column name of the
	 * IMPORT_DETAIL_COL record.
	 * @return attribute value
	 */
	public Object getAttribute(String name) { 
		return _data.get(name);
	}

	/**
	 * Get the long integer representation of field value. The value is string, so this method
	 * will attempt to parse it. If the value can not be parsed as a number, then an
	 * exception is thrown.
	 * @return the long int value of this field
	 */
	public long getLongValue() { 
		long l = Long.MIN_VALUE;
		String s = getStringValue();
		try {
			// The value is parsed through Double, so decimal and exponent strings are accepted.
			// For example, "12.9" gives 12 (truncated) and "1.5E3" gives 1500. A null or
			// non-numeric value throws IllegalArgumentException.
			l = (new Double(s)).longValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("The field value could not be converted to a long integer: " + 
				_rec.getTableName() + "." + _name + "=" + s);
		}
		return l;
	}

	/**
	 * Get the date representation of field value after converting the string contained, using
	 * the DbUtils class for converting Oracle date strings to java.util.Date.
	 * @return field value
	 */
	public java.util.Date getDateValue() { 
		return _value == null ? null : parseOraDate(getStringValue());
	}


	/**
	 * The time the data within this field object was last modified, taken from the
	 * HA auditing or, if not found there, from the imported auditing.
	 * 
	 * @return the date & time when this field's data was last modified
	 */
	public java.util.Date getLastModDate() { 
		java.util.Date d = null;
		Connection conn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// first sql stmt
		try {
			ps = conn.prepareStatement(GET_HOLD_COL_LAST_MOD_DATE_SQL);
			ps.setLong(1, _id);
			rs = ps.executeQuery();
			if (rs.next()) {
				d = rs.getTimestamp(1);
			}
		} catch (SQLException e) {
			// SQL errors in either lookup are only logged. The method returns null when neither
			// source gives a date.
			LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, 
				e.getMessage() + " error getting the LAST_MOD_DATE from HA auditing.", e);
		} finally {
			close(rs);
			close(ps);
		}

		// MAX returns one row even when there are no audit rows, with a NULL value. In that case d
		// stays null and the imported audit is tried next.
		if (d != null) 
			return d;

		// second sql stmt
		try {
			// This lookup uses the parent record's ID plus this column's name, not this field's
			// ID.
			ps = conn.prepareStatement(GET_IMPORTED_COL_LAST_MOD_DATE_SQL);
			ps.setLong(1, _rec.getID()); 
			ps.setString(2, _name);				
			rs = ps.executeQuery();
			if (rs.next()) {
				d = rs.getTimestamp(1);
			}
		} catch (SQLException e) {
			LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, 
				e.getMessage() + " error getting the LAST_MOD_DATE from imported auditing.", e);
		} finally {
			close(rs);
			close(ps);
		}

		return d;
	}

	
	/**
	 * Gets the value of the LINK_ID attribute of this field, or -1 if it is null.
	 * @return the link ID 
	 */
	public long getLinkID() { 
		// The value is cached on the first call. A null LINK_ID becomes -1, so non-key columns
		// read as unlinked.
		if (_linkID == null) {
			
			// for non-key columns the link ID is null, but we're returning a long value
			Number n = (Number)_data.get("LINK_ID");
			if (n == null)
				_linkID = new Long(-1);
			else
				_linkID = new Long(n.longValue());
		}
		return _linkID.longValue();
	}
	
	/**
	 * Retrieves the parent record, from the holding area, that this foreign key
	 * field refers to. Returns null if the field has a link ID, is not a foreign
	 * key, or has no value.
	 * 
	 * @return the parent HDMS domain object
	 */
	public AbstractRecord getParentRecord() { 
		// A linked field (link ID of 0 or more) gets null here. getParent() resolves it from the
		// target database instead.
		if (getLinkID() >= 0)
			return null;
		if (getColInfo().getForeignKeyInfo() == null) 
			return null;
		// if the FK to the intended parent doesn't have a value, then, of course, it can't be found.
		if (getLongValue(-1) < 0) 
			return null;
		
		// This is reached only for unlinked foreign-key fields whose value is 0 or more. A null
		// value becomes -1 through getLongValue(-1), but a non-numeric value throws there. A
		// failed lookup becomes a RuntimeException naming the record, column and parent table.
		try {
			return _rec.getProject().getParentRecord(this, true);
		} catch (Exception e) {
			throw new RuntimeException(
				"Parent record not found in the holding area! HA Rec ID=" + _rec.getRecInfo("IMPORT_DETAIL_ID") +
			    ", Table=" + _rec.getTableInfo().getName() + 
				", Col: " + _name + "=" + _value + 
				", parent table: " + (_ci.getForeignKeyInfo()).getRefTabName(), e);
		}

	}
	
	/**
	 * Gets the parent record that this field points to. The parent is first looked up
	 * in the HA; if it is not found there and the field has a link ID, the parent is
	 * retrieved from the target table by that link ID.
	 * 
	 * @return the record that corresponds to the value contained within this object
	 */
	public AbstractRecord getParent() {
		AbstractRecord parentRec = getParentRecord();

		if (parentRec == null) {
			long linkId = getLinkID();
			if (linkId >= 0) {
				// if there was no HA parent record, check in the target database
				String parTabName = getColInfo().getForeignKeyInfo().getRefTabName();
				parentRec = _rec.getProject().getTargetRecord(parTabName, linkId);
			}
		}
		
		return parentRec;
	}

	/**
	 * Check whether the value of this field is equal to the given value. A Field object's <i>value</i>
	 * is the value returned from <code>getValue()</code>.
	 * @param fieldObj value to compare with
	 * @return true if the two values are equal
	 */
	public boolean equals(Object fieldObj) { 
		if (_value == null)
			return (fieldObj == null);
		else if (fieldObj == null)
			return false;
		else
			return fieldObj.equals(_value); 
	}

	/**
	 * Returns the snippet of SQL code that can be used to retrieve a record
	 * from the database table with this field value. If the value of this 
	 * field is null, then the form "column_name IS NULL" is returned.
	 * @param ignoreCase if true, then a UPPER function is applied
	 * @return filter SQL expression
	 */
	public String toSQL(boolean ignoreCase) {
		// A null value is handled before _ci is consulted.
		if (_value == null)
			return _name + " IS NULL";
		String s = getColInfo().toSQL(_value);		
		// The whole ColInfo literal is upper-cased. With ignoreCase, a value rendered as 'Elm'
		// gives "UPPER(NAME) = 'ELM'". Non-character columns ignore the flag.
		if (_ci.isCharType() && ignoreCase) 
			return "UPPER(" + _name + ") = " + s.toUpperCase();
		else
			return _name + " = " + s;
	}
	
	/**
	 * Gets the column metadata of this field, looked up in the record's TableInfo
	 * if not yet known.
	 *  
	 * @return column metadata
	 */
	public ColInfo getColInfo() {
		// _ci is filled in lazily, for example for fields made with the three-argument
		// constructor, which never sets it.
		if (_ci == null && _rec.getTableInfo() != null) {
			_ci = _rec.getTableInfo().findColumn(_name);
		}
		
		return _ci;
	}

	public Record getRecord() {  return _rec; }

	/**
	 * Get the full string value of this field. In some cases, the fields 
	 * are kept in an external table as text <i>Character Large Objects</i>
	 * (CLOBs). When this field contains a CLOB, then in order to get the
	 * entire string, We force the download of the external field in a
	 * separate JDBC Statement execution. You can determine whether this
	 * must happen by checking the "CLOB_IND" attribute of the field.
	 * @return the complete field value string
	 */
	public Object getFullValue() {
		Object value = getValue();

		// Only the exact string "Y" triggers the extra CLOB query. Otherwise DATA_VALUE is
		// returned as loaded.
		if ("Y".equals(getAttribute("CLOB_IND")))
			value = getClobValue();
		
		return value;
	}
	
	public String getClobValue() {
		String result = null;
		PreparedStatement ps = this.getPreparedStatement(SELECT_CLOB_VALUE_SQL);
		ResultSet rs = null;

		try {
			ps.setLong(1, _id);
			rs = ps.executeQuery();
			// A missing CLOB row is reported and yields null. Only an SQL failure throws.
			if (!rs.next()) {
				LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.WARNING, 
					"WARNING: no IMPORT_COL_CLOB record found with ID=" + _id);
				System.err.println(
					"WARNING: no IMPORT_COL_CLOB record found with ID=" + _id);
			} else {
				result = ClobUtil.getStringResult(rs, 1);
			}
		} catch (SQLException e) {
			throw new RuntimeException("Error retrieving CLOB_VALUE with ID=" + 
				_id + "\n" + e, e);
		} finally {
			close(rs);
			close(ps);
		}

		return result;
	}
}
