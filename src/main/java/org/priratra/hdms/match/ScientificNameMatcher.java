package org.priratra.hdms.match;

import java.util.Collections;
import java.util.List;

import org.priratra.hdms.holdingarea.Record;

//==================================================
public class ScientificNameMatcher extends AbstractMatcher
{
	private static String[] NAME_AUTHOR= new String[] {
		"SCIENTIFIC_NAME", "AUTHOR_NAME", "D_NAME_CATEGORY_ID" };
	private static String[] NAME_ONLY= new String[] {
		"SCIENTIFIC_NAME", "D_NAME_CATEGORY_ID" };

	public void match(MatchResult mr) throws MatchException
	{
		Record rec = mr.getRecord();
		long matchKey;
		boolean success= false;

		//=== If there's an existing ID
		UID_MATCHER.match(mr);
		if (mr.hasMatch()) {
			MatchByFields mbf= new MatchByFields(rec, NAME_AUTHOR, true);
			List matches = null;
			try {
				matches = mbf.match();
			} catch (MatchException mEx) {
				matches = Collections.EMPTY_LIST;
			}
			if (matches.size() > 0 &&
					matches.contains(new Long(mr.getMatchKey()))) {
				success= true;
			}
			if (!success) {
				CandidateMatch cm= new CandidateMatch(
					mr.getMatchKey(), 1,
					"Matched on UID but not SCIENTIFIC_NAME and/or AUTHOR");
				mr.clearMatchKey();
				mr.addCandidate(cm);
			}
		}

		//=== If UID wasn't successful, match by name/author.
		if (!success) {
			MatchByFields mbf = new MatchByFields(rec, NAME_AUTHOR, true);
			List matches = null;
			try {
				matches = mbf.match();
			} catch (MatchException mEx) {
				matches = Collections.EMPTY_LIST;
			}
			if (matches.size() == 0) {
				mbf= new MatchByFields(rec, NAME_ONLY, true);
				matches= mbf.match();
				if (matches.size() > 0) {
					for (int i = 0; i < matches.size(); i++) {
						long matchID = ((Long) matches.get(i)).longValue();
						mr.addCandidate(
							new CandidateMatch(matchID, 1,
								"Matched on SCIENTIFIC_NAME only."));
					}
				}
				//=== Perhaps it's just a change in author's name.
				// XXX A match on name only might indicate a UID change?
				//===
			} else {
				// Set confident match. If there are multiple exact
				//   matches with the same project id,
				//   just get one of them.
				// A match on name and author might indicate a UID change?
				matchKey = ((Long)matches.get(0)).longValue();
				mr.setNote("UID change");
				mr.setMatchKey(matchKey);
			}
		}
	}
}
