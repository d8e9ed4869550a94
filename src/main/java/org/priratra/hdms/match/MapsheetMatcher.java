/*
 * Runs the shared alternate-key matcher first and, only if that sets no key, runs up to three
 * case-insensitive database lookups: MAPSHEET_CD alone, MAPSHEET_BCD alone, and MAPSHEET_NAME with
 * STATE_CD. If exactly one id is found across all lookups, it becomes the confident match key. Two
 * or more ids become weight-1 candidates on the MatchResult, and none leaves the result untouched.
 */
package org.priratra.hdms.match;

import java.util.Collections;
import java.util.List;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;

//==================================================
public class MapsheetMatcher extends AbstractMatcher
{
	private static String[] MAPSHEET_CD_ONLY = new String[] {"MAPSHEET_CD"};
	private static String[] MAPSHEET_BCD_ONLY = new String[] {"MAPSHEET_BCD"};
	private static String[] NAME_AND_STATE = new String[] {"MAPSHEET_NAME", "STATE_CD"};

	public void match(MatchResult mr) throws MatchException
	{

		Record rec = mr.getRecord();
		rec.getTableInfo();
		int numMatched = 0;
		boolean cdMatchSuccess = false;
		boolean bcdMatchSuccess = false;
		boolean stateAndNameMatchSuccess = false;
		int totalOKMatches = 0;

		// 'Test' matcher first
		ALT_KEY_MATCHER.match(mr);
		if (mr.hasMatch())
			++numMatched;
		else {
			// Match on only single fields
			MatchByFields mbf = new MatchByFields(rec, MAPSHEET_CD_ONLY, true);
			List matches = null;
			// A MatchException from MatchByFields, thrown when a listed field is missing or holds
			// null, counts as no matches, so the later lookups still run.
			try {
				matches = mbf.match();
			}
			catch (MatchException mEx) {
				matches = Collections.EMPTY_LIST;
			}
			if (matches.size() > 0) {
				cdMatchSuccess = true;
				totalOKMatches += matches.size();
			}

			List matches2 = null;

			// Was BCD non-null?
			Field f = null;
			// After this loop, f is null if any listed field is absent from the record, so the
			// lookup below runs only when every field is present.
			for (int i = 0; i < MAPSHEET_BCD_ONLY.length; i++) {
				f = (Field) rec.getField(MAPSHEET_BCD_ONLY[i]);
				if (f == null)
					break;
			}
			if (f != null) {
				mbf = new MatchByFields(rec, MAPSHEET_BCD_ONLY, true);
				try {
					matches2 = mbf.match();
				}
				catch (MatchException mEx) {
					matches2 = Collections.EMPTY_LIST;
				}
				if (matches2.size() > 0) {
					bcdMatchSuccess = true;
					totalOKMatches += matches2.size();
				}
			}

			List matches3 = null;

			// Was NAME_AND_STATE non-null?
			for (int i = 0; i < NAME_AND_STATE.length; i++) {
				f = (Field) rec.getField(NAME_AND_STATE[i]);
				if (f == null)
					break;
			}
			if (f != null) {
				mbf = new MatchByFields(rec, NAME_AND_STATE, true);
				try {
					matches3 = mbf.match();
				}
				catch (MatchException mEx) {
					matches3 = Collections.EMPTY_LIST;
				}
				if (matches3.size() > 0) {
					stateAndNameMatchSuccess = true;
					totalOKMatches += matches3.size();
				}
			}

			// A total of one means a single list holds a single id, and the success flags pick
			// that list. An id of 0 is not set as the match key.
			if (totalOKMatches == 1) {

				/* Set confident match.
			 	 * Since there is only one ...
			 	 * just get one from one of the unique ones ... .
			 	 */
				long m = 0;
				if (cdMatchSuccess)
					m = ((Long)matches.get(0)).longValue();
				if (bcdMatchSuccess)
					m = ((Long)matches2.get(0)).longValue();
				if (stateAndNameMatchSuccess)
					m = ((Long)matches3.get(0)).longValue();
				if (m != 0)
					mr.setMatchKey(m);
			}
			else {
				/* Set as tentative match(es).
			 	 * Note that each field could return multiple matches.
			 	 */
				if (cdMatchSuccess) {
					// Ids repeated across lookups are merged by addCandidate under one key. For
					// example, CD returning [5] and name/state returning [5] gives a total of 2
					// and a single candidate 5.
					for (int x = 0; x < matches.size(); x++) {
						long m = ((Long)matches.get(x)).longValue();
						mr.addCandidate(
							new CandidateMatch(
								m, 1,
								"Matched on MAPSHEET_CD only."));
					}
				}
				if (bcdMatchSuccess) {
					for (int x = 0; x < matches2.size(); x++) {
						long m = ((Long)matches2.get(x)).longValue();
						mr.addCandidate(
							new CandidateMatch(
							m, 1,
							"Matched on MAPSHEET_BCD only."));
					}
				}
				if (stateAndNameMatchSuccess) {
					for (int x = 0; x < matches3.size(); x++) {
						long m = ((Long)matches3.get(x)).longValue();
						mr.addCandidate(
							new CandidateMatch(
								m, 1,
								"Matched on MAPSHEET_NAME and STATE_CD only."));
					}
				}
			}
		}
	}
}
