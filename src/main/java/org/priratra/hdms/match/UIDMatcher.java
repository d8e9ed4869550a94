package org.priratra.hdms.match;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.util.db.TableInfo;

/**
 * Finds matches based on the OU UID and sequence UID.
 */
//==================================================
public class UIDMatcher implements ImportMatcher
{
	private static ImportMatcher CHILD_MATCHER= new AltKeyMatcher();

	/**
	 * Sets the match key of the result to the record with the same UID, if any.
	 */
	public void match(MatchResult mr)
		throws MatchException
	{
		Record rec= mr.getRecord();
		TableInfo ti= rec.getTableInfo();
		String seqUIDName= null;
		String ouUIDName= null;
		Field ouUIDField= null;
		Field seqUIDField= null;
		PreparedStatement ps= null;
		ResultSet rs= null;

		if (ti == null) {
			throw new MatchException("No UID exists for this table: "+
				rec.getTableName());
		}
		seqUIDName= ti.getSeqUidColumnName();
		ouUIDName= ti.getOuUidColumnName();
		ouUIDField= (Field) rec.getField(ouUIDName);
		seqUIDField= (Field) rec.getField(seqUIDName);
		if (ouUIDField == null || seqUIDField == null) {
			throw new MatchException("No UID exists for this table: "+
				rec.getTableInfo().getName());
		}
		// Get the UID and match on that
		ps= rec.getPreparedStatement(
			"SELECT "+ti.getPrimaryKeyColumnName()+
			" FROM "+ti.getName()+
			" WHERE "+ouUIDName+" = ? AND "+seqUIDName+" = ?");
		try {
			ps.setLong(1, ouUIDField.getLongValue());
			ps.setLong(2, seqUIDField.getLongValue());
			rs = ps.executeQuery();
			// If there isn't a match, continue, otherwise change the value
			// of matchID
			if(rs.next())
				mr.setMatchKey(rs.getInt(1));
			if (rs.next()) {
				throw new IllegalStateException("Multiple matches found on"+
					" UID! Holding area record ID: "+
					rec.getRecInfo("IMPORT_DETAIL_ID")+", Table: "+
						ti.getName() + ", UID: " +
					ouUIDField.getStringValue()+"-"+
					seqUIDField.getStringValue());
			}
		} catch (SQLException sqlEx) {
			throw new RuntimeException(
				"An unexpected error occurred while attempting to match UIDs"+
				" for this record:\n"+rec, sqlEx);
		} finally {
			Record.close(rs);
			Record.close(ps);
		}
	}

	public ImportMatcher getChildMatcher() {
		return CHILD_MATCHER;
	}

	public void setMatchEngine(ImportMatchEngine engine) {
		// Does nothing.
	}
}
