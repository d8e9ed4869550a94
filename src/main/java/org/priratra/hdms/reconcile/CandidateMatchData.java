package org.priratra.hdms.reconcile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.priratra.hdms.util.db.DbUtils;

/**
 * Simple class for storing candidate match data.
 */

public class CandidateMatchData {
	private long _keyId;
	private int _matchQuality;
	private String _matchNote;

	static final String GET_CANDIDATE_MATCH_SQL =
		"SELECT * FROM import_candidate_match WHERE import_detail_id = ?";

	private static String GET_UNMATCHED_CHILD_TARGETS_SQL =
			"SELECT pk_id FROM import_unmatched_target "
					+ "WHERE parent_import_detail_id = ? AND table_name = ?";

	/**
	 * Constructor with no args to allow subclasses to create object without
	 * passing in data.
	 */
	public CandidateMatchData() {
	}

	public CandidateMatchData(long keyId, int matchQuality, String matchNote) {
		init(keyId, matchQuality, matchNote);
	}

	private void init(long keyId, int matchQuality, String matchNote) {
		_keyId = keyId;
		_matchQuality = matchQuality;
		_matchNote = matchNote;
	}

	/**
	 * Returns a CandidateMatchData[] representing the candidate matches
	 * stored for the given logical record.  Returns null if no
	 * candidate data exists.
	 *
	 * @param logicalRecordId id of the logical record whose candidate data is to be retrieved
	 * @return a CandidateMatchData array.
	 * @throws Exception
	 */
	public static CandidateMatchData[] getCandidateMatchData(long logicalRecordId)
		throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = DbUtils.getConnectionInstance();
			ps = conn.prepareStatement(GET_CANDIDATE_MATCH_SQL);
			ps.clearParameters();
			ps.setLong(1, logicalRecordId);
			rs = ps.executeQuery();
			// Yields null, not an empty array, when the record has no candidates.
			return getCandidateMatchData(rs);
		} finally {
			// Statement and result set are closed before the connection is released, on success or
			// failure.
			DbUtils.close(ps, rs);
			DbUtils.releaseConnectionInstance(conn);
		}
	}

	/**
	 * Unmatched child targets of the given parent detail and table.
	 *
	 * @param parentDetailId
	 * @param tableName
	 * @return list of long (IDs)
	 * @throws Exception
	 */
	public static ArrayList getUnmatchedChildTargetIDs(long parentDetailId,
			String tableName) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = DbUtils.getConnectionInstance();
			ps = conn.prepareStatement(GET_UNMATCHED_CHILD_TARGETS_SQL);
			ps.setLong(1, parentDetailId);
			ps.setString(2, tableName);
			rs = ps.executeQuery();
			// Returns an empty list when nothing matches, unlike getCandidateMatchData, which
			// returns null.
			ArrayList keyIDs = new ArrayList();
			long keyID;
			while (rs.next()) {
				keyID = rs.getLong(1);
				keyIDs.add(new Long(keyID));
			}
			return keyIDs;
		} finally {
			DbUtils.close(ps);
			DbUtils.releaseConnectionInstance(conn);
		}
	}

	/*
	 * Retrieves candidate data from resultset rs.
	 */
	private static CandidateMatchData[] getCandidateMatchData(ResultSet rs)
		throws Exception {
		ArrayList cmds = new ArrayList();

		long keyId = -1;
		int matchQuality = -1;
		String matchNote = "";

		while (rs.next()) {
			keyId = rs.getLong("primary_key_id");
			matchQuality = rs.getInt("match_quality");
			matchNote = SqlHandyMethods.getResEmptyString(rs, "match_note");
			cmds.add(
				new CandidateMatchData(keyId, matchQuality, matchNote));
		}

		// Callers must check for null instead of an empty array.
		if (cmds.size() < 1)
			return null;
		return (CandidateMatchData[]) cmds.toArray(new CandidateMatchData[0]);
	}

	public long getKeyId() {
		return _keyId;
	}

	public Long getKeyIdObject() {
		return new Long(_keyId);
	}

	public String toString() {
		// The text form is the key id alone, e.g. "42".
		return _keyId + "";
	}
	public int getMatchQuality() {
		return _matchQuality;
	}
	public String getMatchNote() {
		return _matchNote;
	}

}
