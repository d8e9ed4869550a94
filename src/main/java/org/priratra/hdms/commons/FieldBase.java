package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.constants.ImportDetailCol;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.RecordCacheFullException;
import org.priratra.hdms.util.ClobUtil;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

/**
 * Represents a row in import_detail_col table and all the information related
 * to it, specifically any RuleCode flags and corresponding labels that have to
 * be printed next to it in the 'Problem Report'.
 * <p>
 * Also, provides methods to access/modify the data in this class as well as
 * persisting it to database.
 */
public class FieldBase extends SqlUtil implements ImportDetailCol {

	protected static final int MATCH_REJECT = 1;
	protected static final int RULE_REJECT = 2;

	public static final String NON_FINAL_MATCH_STATUS = "NON_FINAL_MATCH_STATUS";
	public static final String DOUBLE_SHOULD_BE_LONG = "DOUBLE_SHOULD_BE_LONG";

	/**
	 * Is this field to be accepted
	 */
	protected boolean _isAccept = true;

	/**
	 * Has a RuleCode normal flag
	 */
	protected boolean _hasFlag = false;

	/**
	 * column name that this row represents
	 */
	protected String _name;

	/**
	 * id record pulled from like-named column in import_detail_col table
	 */
	protected long _id;

	/**
	 * This field's incoming data value. Note: clob type data is stored as a
	 * string
	 */
	protected String _value;

	/**
	 * indicates if this column's datatype is a clob or other large object
	 * string variant
	 */
	protected boolean _clobInd = false;

	/**
	 * this field's hda value
	 */
	protected long _linkId;

	/**
	 * This field's error or info from rule that processed it
	 */
	protected String _label;

	/**
	 * This field's columninfo/meta-data obtained from target table metadata if
	 * available
	 */
	protected ColInfo _ci = null;

	/**
	 * The parent instance of this field
	 */
	protected RecordBase _rec;

	/**
	 * This field's current value in target db (if present)
	 */
	protected String _oldValue;

	/**
	 * Indicates if a fk field was already checked against its holding area
	 * counterpart.
	 */
	protected boolean _fkLinkChecked = false;

	/**
	 * The reject status of the holding area parent record associated with
	 * this link field value. Default is -1 unless changed
	 */
	protected long _linkStatus = -1L;

	/**
	 * The matched id in the target db of the holding area parent record
	 * associated with this link field value. Default is -1 unless changed
	 */
	protected long _linkMatchedId = -1L;

	/**
	 * Constructor
	 * 
	 * @param aHaRs
	 *            this field's resultset
	 * @param aOldRs
	 *            this field's target db (old) resultset
	 * @param aConn
	 *            connection instance to be used for any ancillary db activity
	 * @param aRec
	 *            this field's parent instance
	 * @throws Exception on error occurs 
	 */
	public FieldBase(ResultSet aHaRs, ResultSet aOldRs, Connection aConn,
			RecordBase aRec) throws Exception {
		_rec = aRec;
		_id = aHaRs.getInt("IMPORT_DETAIL_COL_ID");
		_name = aHaRs.getString("COLUMN_NAME");
		// Any ACCEPT_IND other than Y or y, including null, marks the field rejected and overrides
		// the default of true.
		_isAccept = ("Y".equalsIgnoreCase(aHaRs.getString("ACCEPT_IND")));
		_hasFlag = ("Y".equalsIgnoreCase(aHaRs.getString("CONFIRM_REQUIRED")));
		_label = aHaRs.getString("IMPORT_NOTE");

		if ("Y".equalsIgnoreCase(aHaRs.getString("CLOB_IND"))) {
			_clobInd = true;
		}

		if (_clobInd) {
			// A clob field takes its value from import_col_clob by this row's id, and DATA_VALUE
			// is ignored. The value is null when there is no clob row.
			_value = FieldUtil.getClobData(_id, aConn);
		} else {
			_value = aHaRs.getString("DATA_VALUE");
		}
		_linkId = aHaRs.getLong("LINK_ID");

		// Without table metadata _ci stays null. The field then reads as VARCHAR, nullable and not
		// a foreign key, and isEqual always returns false.
		TableInfo ti = _rec.getTableInfo();

		if (ti != null) {
			_ci = ti.findColumn(_name);
		} else {
			_ci = null;
		}

		if (_ci == null) {
		}

		// The target value is read only when there is both an old row and column metadata.
		// Otherwise _oldValue stays null, which isTargetNull reports as a null target.
		if (aOldRs != null && _ci != null) {

			if (_ci.getTypeName().equals("CLOB")) {
				_oldValue = ClobUtil.getStringResult(aOldRs, _name);
			} else {
				Object objVal = aOldRs.getObject(_name);

				if (objVal != null) {
					_oldValue = objVal.toString();
					// Timestamps are parsed and reformatted with DbUtils, so the stored text has
					// the toOraDate format that isEqual compares as a plain string.
					if (_ci.getType() == java.sql.Types.TIMESTAMP) {
						_oldValue = DbUtils.toOraDate(DbUtils
								.parseOraDate(objVal.toString()));
					}
				}
			}
		}

	}

	/**
	 * Tests if this field, from the holding area record, has a null value.
	 * <p>
	 * For FK fields of normal or domain records, a positive link id or a
	 * non-empty value counts as not null.
	 * 
	 * @return true if field value is null
	 * @throws SQLException on error occurs
	 */
	public boolean isIncomingNull() throws SQLException {

		// For a foreign key on a normal or domain record, a positive link id or a non-empty raw
		// value both count as present. Every other field is null when its value is null or "".
		if (isFkField() && (_rec.isNormalRec() || _rec.isDomainRec())) {
			if (_linkId > 0)
				// base set status on link id
				// real error resolution elsewhere
				return false;
			else if (_value != null && !_value.equals(""))
				// base set status on value
				// to let error resolution catch it
				return false;
			else
				return true;
		} else {
			return (_value == null || "".equals(_value)) ? true : false;
		}
	}

	/**
	 * @return true if the target db value is null
	 */
	public boolean isTargetNull() {
		return _oldValue == null;
	}


	/**
	 * Compares the incoming value with the current target db value.
	 * 
	 * @return true if the incoming value equals the target value
	 * @throws SQLException on error occurs
	 */
	public boolean isEqual() throws SQLException {

		// New records and fields without metadata never count as equal, even when both values are
		// null.
		if (_ci == null || _rec.isNew()) { // If we don't have meta data or this is
			return false; // a new record, then it's not equal
		}

		if (_ci.isForeignKey()) {
			if (_rec.isDeletedRec()) {
				return false; // this case is not even checked for matchabilty
			} else if (_linkId > 0) {

				if (_oldValue == null) {
					return false;
				} // End if

				// The target text is parsed with Long.parseLong. Non-integer target text throws
				// NumberFormatException instead of returning false.
				return (_linkId == getLongValue(_oldValue));
			} else if (_value != null && !_value.equals("")) {

				// The lookup runs at most once per field once it succeeds. A lookup that throws
				// leaves the flag false, so the next call repeats it.
				if (_fkLinkChecked == false) {
					findFkMatchedStatus();
				}

				if (_linkMatchedId > 0) {

					if (_oldValue == null) {
						return false;
					} // End if

					return (_linkMatchedId == getLongValue(_oldValue));
				}

				// parent has no matched id, can't be equal
				return false;
			} else {
				// A foreign key with neither a link id nor a value equals only a null target.
				return (_oldValue == null);
			}
		} // End if

		// A non-FK comparison is an exact, case-sensitive string match. An empty incoming value
		// does not equal a null target.
		if (_value == null) {
			// a null incoming value equals only a null target value
			return isTargetNull();
		}

		if (_oldValue == null) {

			return false;
		} // End if

		return _value.equals(_oldValue.toString());
	}

	/**
	 * @return statement to find the holding area record of the fk parent
	 * @throws SQLException on error occurs
	 */
	protected PreparedStatement getFkStatusPst() throws SQLException {
		PreparedStatement pst = null;
		Connection conn = null;
		try {
			try {
				conn = DbUtils.getConnectionInstance();
			} catch (Exception e) {
				throw new SQLException("Error in getting DB Connection. "
						+ e.getMessage());
			}

			pst = conn.prepareStatement("SELECT * FROM import_detail WHERE import_project_id = ? AND table_name = ?  AND incoming_id = ?");

			pst.clearParameters();
			pst.setLong(1, _rec.getProjId());
			pst.setString(2, _ci.getForeignKeyInfo().getRefTabName());

			try {
				getLongValue(); // test conversion of value
			} catch (IllegalArgumentException iae) {
				if (iae.getMessage().indexOf(DOUBLE_SHOULD_BE_LONG) > 0) {
					// fall thru to set statement
				} else {
					throw iae;
				}
			}

			pst.setLong(3, getLongValue());

		} catch (SQLException | RuntimeException e) {
			if (pst != null) {
				pst.close();
			}
			throw e;
		} finally {
			DbUtils.releaseConnectionInstance(conn);
		}
		return pst;
	}

	/**
	 * Looks up the holding area parent record of this fk value and records its
	 * matched id and reject status.
	 * 
	 * @throws SQLException on error occurs
	 */
	protected void findFkMatchedStatus() throws SQLException {

		try {
			// find this fk's incoming parent record in HDA
			long parentRecImportDetailId = _rec.getProject().getParentID(_ci, getLongValue());

			// A non-positive id means no holding area parent exists for this value.
			if (parentRecImportDetailId <= 0) {
				throw new SQLException(
					"FIELDBASE - MISSING_HA_RECORD: " + _rec.getName() + "." + _name 
					+ " with import_detail_col_id of " + _id 
					+ " points to non-existent holding area record");
			}

			Record pRecord = null;
			// A full record cache is handled the same way as a missing parent record.
			try {
				pRecord = _rec.getProject().getRecord(parentRecImportDetailId,
					true);
			} catch (RecordCacheFullException e) {
				// treated as a missing record below
			}

			if (null == pRecord) {
				throw new SQLException(
					"FIELDBASE - MISSING_HA_RECORD: " + _rec.getName() + "." + _name 
					+ " with import_detail_col_id of " + _id 
					+ " points to non-existent holding area record");
			}
			// get the matchid of the record found above
			_linkMatchedId = pRecord.getMatchID();
			_fkLinkChecked = true;

			String relatedMatchStatus = pRecord.getMatchStatus();

			// These four statuses count as non-final. Any other status falls through to the reject
			// checks.
			if (relatedMatchStatus.equals("FAIL")
					|| relatedMatchStatus.equals("NOMATCH")
					|| relatedMatchStatus.equals("PARTIAL")
					|| relatedMatchStatus.equals("PENDING")) {
				throw new SQLException(
					"FIELDBASE - NON_FINAL_MATCH_STATUS: FK Column with import_detail_id of " + 
					_id + " point a parent with non-final match status");
			}
			// A match REJECT is tested last, so it wins over an import REJECT. If neither applies,
			// _linkStatus stays -1.
			if ("REJECT".equals(pRecord.getImportStatus())) {
				_linkStatus = RULE_REJECT;
			}
			if (relatedMatchStatus.equals("REJECT")) {
				_linkStatus = MATCH_REJECT;
			}

		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * Indicates if a RuleCode defined a flag
	 * 
	 * @return Returns true when RuleCode set a flag for this row, else false
	 */
	public boolean hasFlag() {
		return _hasFlag;
	}

	/**
	 * Set flag for this row. Should be provided to change default false
	 * 
	 * @param aFlag
	 */
	public void setFlag(boolean aFlag) {
		_hasFlag = aFlag;
	}

	/**
	 * sets the accept flag. Should be provided to change default of true
	 * 
	 * @param aAccept
	 *            indicates if this row is accepted or rejected
	 */
	public void setAccept(boolean aAccept) {
		_isAccept = aAccept;
	}

	/**
	 * @return Returns the this attribute's current value before it is going to
	 *         be overwritten by accept.
	 */
	public String getDbValue() {
		return _oldValue;
	}

	/**
	 * 
	 * @return Returns the _isAccept.
	 */
	public boolean isAccept() {
		return _isAccept;
	}

	public boolean isNullable() {
		// A column with a default value counts as nullable even when the column itself is NOT
		// NULL.
		return (_ci == null || _ci.getDefaultValue() != null || _ci
				.isNullable());
	}

	public boolean isReject() {
		return (!_isAccept);
	}

	/**
	 * Gets the name
	 * 
	 * @return Returns a String that represents the column this row represents
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @return returns the java.sql type id or string for now for unresolved
	 *         tables fields
	 */
	public int getFieldDataType() {
		return (_ci == null) ? java.sql.Types.VARCHAR : _ci.getType();
	}

	/**
	 * @return Returns an incoming valued for this field
	 */
	public String getValue() {
		return _value;
	}

	public long getLinkId() {
		return _linkId;
	}

	/**
	 * Sets the label or rule code information associated with a parent column
	 * 
	 * @param aLabel
	 */
	public void setLabel(String aLabel) {
		_label = aLabel;
	}

	/**
	 * 
	 * @return Returns the label or rule code information associated with a
	 *         column
	 */
	public String getLabel() {
		return _label;
	}

	public boolean isFkField() {
		return (_ci != null && _ci.isForeignKey());
	}

	public ColInfo getColumnInfo() {
		return _ci;
	}

	public static long getLongValue(String val) {
		return Long.parseLong(val);
	}

	/**
	 * Parses this field's value as a long. A value that is a whole-number
	 * double raises a DOUBLE_SHOULD_BE_LONG error, any other non-integer value
	 * an EXPECTED_INTEGER error.
	 * 
	 * @return returns a long of this fields value
	 */
	public long getLongValue() {

		try {
			// Worked cases: "12" returns 12, "12.0" and "1e3" raise DOUBLE_SHOULD_BE_LONG, "12.5"
			// and "abc" raise EXPECTED_INTEGER, and null ends in a NullPointerException from new
			// Double.
			return getLongValue(_value);
		} catch (RuntimeException e) {

			try {
				Double dbl = new Double(_value);
				Long lng = new Long(dbl.longValue());

				Debug.println("double " + dbl.doubleValue() + " = "
						+ lng.doubleValue() + "?");
				// A whole-number double survives the long cast unchanged, for example 12.0 becomes
				// 12 and back to 12.0.
				if (dbl.doubleValue() == lng.doubleValue()) {
					// This IllegalArgumentException is not a NumberFormatException, so the
					// RuntimeException clause below passes it on unchanged.
					throw new IllegalArgumentException(
						"FIELDBASE -- DOUBLE_SHOULD_BE_LONG: \n"
						+ "The field value could not be converted to a long integer: \n"
						+ "   " + _rec.getTableName() + "." + _name 
						+ " = " + _value + "\n" 
						+ "A Holding Area Transformation may help resolve this issue.");
				}
				// The original NumberFormatException is caught by the next clause and reported as
				// EXPECTED_INTEGER.
				throw e; // came in as 00.0 or value is not a double
			} catch (NumberFormatException e1) {
				throw new IllegalArgumentException(
					"FIELDBASE -- EXPECTED_INTEGER: "
					+ "The field value could not be converted to a long integer: "
					+ _rec.getTableName() + "." + _name 
					+ "=" + _value);
			} catch (RuntimeException e1) {
				throw e1; // throw original passed exception
			}
		}
	}

	/**
	 * sql fragment for accept_ind
	 * 
	 * @return sql fragment
	 */
	protected String getAcceptSql() {
		return "ACCEPT_IND = '" + (_isAccept ? "Y" : "N") + "' ";
	}

	/**
	 * sets sql fragment for confirm_required
	 * @return sql fragment
	 */
	protected String getFlagSql() {
		return "CONFIRM_REQUIRED = '" + (_hasFlag ? "Y" : "N") + "' ";
	}

	/**
	 * sql fragment for import_note
	 * 
	 * @return sql fragment
	 */
	protected String getLabelSql() {
		if (_label == null) {
			// A null label is replaced by "" in the field itself, so getLabel returns "" after any
			// save.
			_label = "";
		}
		return "IMPORT_NOTE = " + SqlUtil.transformChar(_label);
	}

	/**
	 * sets where clause for the instance
	 * 
	 * @return sql fragment
	 */
	protected String getWhereSql() {
		return (" WHERE IMPORT_DETAIL_COL_ID = " + _id);
	}

	/**
	 * save result
	 * 
	 * @param conn
	 *            current open connection to be reused
	 * @throws SQLException on error occurs
	 */
	public void saveRuleResult(Connection conn) throws SQLException {

		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE import_detail_col SET ");
		sb.append(getAcceptSql());
		sb.append(", ");
		sb.append(getFlagSql());
		sb.append(", ");
		sb.append(getLabelSql());
		sb.append(getWhereSql());
		// The fragments form one UPDATE of this single import_detail_col row. Each fragment
		// supplies its own trailing or leading space.
		super.doUpdate(sb.toString(), conn);
	}

	/**
	 * save result
	 * 
	 * @param conn
	 *            current open connection
	 * @throws SQLException
	 *             if sql error occurs
	 */
	public void saveLabelOnly(Connection conn) throws SQLException {

		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE import_detail_col SET ");
		sb.append(getLabelSql());
		sb.append(getWhereSql());

		// The full statement, including the note text, goes to the debug output.
		Debug.println("saveLabelOnly is " + sb.toString());

		super.doUpdate(sb.toString(), conn);
	}

	/**
	 * @return returns parent record instance
	 */
	public RecordBase getRecord() {
		return _rec;
	}
}
