package org.priratra.hdms.match;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;

//==================================================
public class MatchByFields
{
	private String[] _fieldNames;
	private ArrayList _matchList = null;
	private Record _rec;
	private boolean _ignoreCase = false;
	private ImportMatchEngine _ime = null;

	public MatchByFields(Record rec, String[] fieldNames)
	{
		this(rec, fieldNames, false);
	}

	public MatchByFields(Record rec, String[] fieldNames, boolean ignoreCase)
	{
		_fieldNames = fieldNames;
		_rec = rec;
		_ignoreCase = ignoreCase;
	}

	public List match() throws MatchException
	{
		// Get the Record's TableInfo
		TableInfo ti = _rec.getTableInfo();
		if (ti == null)
			return Collections.EMPTY_LIST;
		String pk = ti.getPrimaryKeyColumnName();
		String tn = ti.getName();
		/* Start the SQL Statement (sql) that will be used to find any
			 matches based on specified fields */
		String sql = "SELECT "+pk+" FROM "+tn+" WHERE ";
		Field f;
		String fieldVal;
		Record pRec;

		/* For each of the fields specified for finding a match,
			 find the record in the actual HDMS database that has
			 that value for the specified field */
		for (int i = 0; i < _fieldNames.length; i++) {
			if (i != 0)
				sql += " AND ";
			f = (Field) _rec.getField(_fieldNames[i]);
			if (f == null) {
				throw new MatchException("Required matching field "+
					_fieldNames[i] + " is missing.");
			}
			pRec = (Record)f.getParentRecord();
			// Field is an HDMS foreign key if its parent != null
			if (pRec != null) {
				// Foreign key
				if (pRec.hasMatch()) {
					/* If the parent's record has a match then it is ok to include
						 the field.  Add it's parent's match ID to the search string
						 so that the parent's match ID would bet set to that field
						 for the record being searched on */
					long matchVal = pRec.getMatchID();
					sql += f.getName() + " = " + matchVal;
				}
				else {
					/* The parent doesn't have a match yet but it is ok to
						 try to match a field if the parent record is not marked
						 as a new record, ie if The parent's record's matching
						 status is anything but 'NEW'*/
					if ("NEW".equals(pRec.getMatchStatus())) {
						return Collections.EMPTY_LIST;
					}
					/* If the parent of the field is not 'NEW' then
						 attempt to find the parent's match by calling
						 the AutoMatch function for the parent Record */
					long linkedID = f.getLinkID();
					if (linkedID >= 0) {
						/* The field already has the match value
							 so just add the linked value to the
							 find string */
						sql += f.getName() + " = " + linkedID;
					}
					else {
						// Don't have the link.  Look for it.
						if (_ime == null) {
							_ime = new ImportMatchEngine(_rec.getDbSchemaCache());
						}
						_ime.autoMatch(_rec, pRec);
						sql += f.getName() + " = " + pRec.getMatchID();
					}
				} // Field is not an HDMS foreign key, use the value
			}
			else {
				// Non-foreign key
				fieldVal = f.toSQL(_ignoreCase);
				if(fieldVal == null)
					throw new MatchException("Cannot match on NULL value for "+
						_fieldNames[i] + ".");
				sql += fieldVal;
			}
		}
		_matchList = findMatches(_rec, sql);
		return _matchList;
	}

	private static ArrayList findMatches(DbUtils db, String sql)
	{
		ArrayList col = new ArrayList();
		long id = Long.MIN_VALUE;

		PreparedStatement ps = db.getPreparedStatement(sql);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			while(rs.next()) {
				id = rs.getLong(1);
				col.add(new Long(id));
			}
		}
		catch(SQLException sqle) {
			throw new RuntimeException("An unexpected exception occurred while"+
				" attempting to find matches using the following SQL:\n"+
				sql, sqle);
		}
		finally {
			DbUtils.close(ps);
		}
		return col;
	}

	// 'Utility' methods.

	/* Convenience method. Find possible match based on a single (string) field. */
	public static List getMatchesBySingleField(Record record,
			String stringFieldName) throws MatchException {
		String[] names= { stringFieldName };
		MatchByFields mbf= new MatchByFields(record, names, true);
		return mbf.match();
	}

	public static void matchSingleField(MatchResult result,
			String fieldName) throws MatchException
	{
		List<Long> matches= getMatchesBySingleField(result.getRecord(),
			fieldName);
		if (matches.size() == 1) {
			result.setMatchKey(matches.get(0));
			result.setNote("Matched by \""+ fieldName + "\"");
		}
	}

}
