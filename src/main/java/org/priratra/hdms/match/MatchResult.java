package org.priratra.hdms.match;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.priratra.hdms.holdingarea.Record;

//==================================================
public class MatchResult
{
	static final int NONMATCH = -1;

	private HashMap _candidates;
	private long _matchKey;
	/**
	 * The record that is being matched.
	 */
	private Record _haRec;
	/**
	 * Any explanation associated with the match result.
	 * May be null.
	 */
	private String _note;
	/**
	 * Whether to reject the record being matched.
	 */
	private boolean _rejectFlag;

	private int _recStatus= NONMATCH;

	/**
	 * Creates a new, empty result.
	 */
	public MatchResult()
	{
		reset(null);
	}

	/**
	 * Creates a new, empty result.
	 */
	public MatchResult(Record haRec)
	{
		reset(haRec);
	}

	// Public methods

	/**
	 * Resets this result for re-use for a new Record.
	 * @param haRec the new Record to be matched.
	 */
	public void reset(Record haRec)
	{
		_matchKey = NONMATCH;
		_candidates = new HashMap(11);
		_haRec = haRec;
		_note = null;
		_rejectFlag= false;
		_recStatus= NONMATCH;
	}

	public long getMatchKey()
	{
		return _matchKey;
	}

	public void setMatchKey(long matchKey)
	{
		_matchKey= matchKey;
	}

	public void clearMatchKey()
	{
		_matchKey = NONMATCH;
	}

	public Record getRecord()
	{
		return _haRec;
	}

	public List getCandidates()
	{
		return new ArrayList(_candidates.values());
	}

	public void reject()
	{
		_rejectFlag= true;
	}

	public void addCandidate(CandidateMatch candidateMatch) {
		Long key= new Long(candidateMatch.key);
		CandidateMatch existingMatch= null;
		//===
		synchronized (_candidates) {
			existingMatch= (CandidateMatch) _candidates.get(key);
			if (existingMatch != null) {
				existingMatch.merge(candidateMatch);
			} else {
				_candidates.put(key, candidateMatch);
			}
		}
		//===
	}

	/**
	 * Clear all candidate matches.
	 */
	public void clearCandidates()
	{
		_candidates.clear();
	}

	/**
	 * Clear all candidate matches and a match key.
	 * Matching methods should call this
	 * if and only if they need to revoke a previous match.
	 */
	public void clear()
	{
		clearCandidates();
		clearMatchKey();
	}

	public void setNote(String note)
	{
		_note= note;
	}

	public String getNote()
	{
		return _note;
	}

	public boolean hasMatch()
	{
		return _matchKey != NONMATCH;
	}

	public int getRecStatus() {
		return _recStatus;
	}

	public void save(ImportMatchEngine.MatchAction action)
	{
		String matchStatus= null;
		String importStatus= null;
		//===
		if (_haRec == null) {
			throw new IllegalStateException(
				"Attempted to invoke save() on an uninitialized MatchResult!");
		}
		//===
		try {
			_haRec.clearCandidateMatches();
			if (_rejectFlag) {
				matchStatus= "REJECT";
				importStatus= "REJECT";
			} else if (_matchKey >= 0) {
				matchStatus= action.matchStatusForUpdate;
				importStatus= action.importStatusForUpdate;
			} else if (_candidates.size() > 0) {
				matchStatus= "PARTIAL";
				importStatus= "PENDING";
			} else {
				matchStatus= action.matchStatusForInsert;
				importStatus= action.importStatusForInsert;
			}
			if (_candidates.size() > 0) {
				Iterator iter= _candidates.values().iterator();
				while (iter.hasNext()) {
					CandidateMatch cm= (CandidateMatch) iter.next();
					cm.addToRec(_haRec);
				}
			}
			_haRec.setMatch(_matchKey, matchStatus, importStatus, _note);
		} catch (SQLException sqlEx) {
			throw new RuntimeException("Error while attempting to save"
				+ " match information for this record:\n"+
				_haRec.toString(), sqlEx);
		}
	}

	public void failMatch(Exception ex) throws SQLException
	{
		String note= null;
		//===
		if (ex != null) {
			note= "Error: " + ((ex.getMessage() != null) ?
				ex.getMessage() : ex.toString());
		} else {
			note= "Match failed.  No information available.  Check the error log.";
		}
		_recStatus= 1;
		_haRec.setMatch(NONMATCH, "FAIL",
			"PENDING", note);
	}
}
