package org.priratra.hdms.match;

import java.util.Arrays;
import java.util.List;

import org.priratra.hdms.holdingarea.Record;

/**
 * a matcher for managed area records: matches on UID, MA code, or
 * MA name and state, falling back to the SHAPE_ID child.
 */
public class MAMatcher extends AbstractMatcher
{
	private static final String MA_CODE = "MACODE_BCD";

	public MAMatcher() { }


	public void match(MatchResult result) throws MatchException {

		// A UID miss is ignored. The MA code is tried next, but only when that field has a value.
		try {
		    UID_MATCHER.match(result);
		}
		catch(MatchException me) { }

		Record r = result.getRecord();
		if (result.hasMatch() == false) {
			if ( r.getField(MA_CODE).getValue(null) != null ) {
				// no matches; try to match on MA code
				MatchByFields.matchSingleField(result, MA_CODE);
			}
		}

		// SHAPE_ID is consulted after a UID or code match, and again when nothing matched.
		// Name/state hits instead become score-50 candidates and return early.
		if (result.hasMatch() ) {
			// matched on UID or MA code
			ShapeMatcher.matchFromChild(result, "SHAPE_ID");
		}
		else {
			// look for matches by MA name and state
			MatchByFields mbf = new MatchByFields(r, new String[] {"MANAGED_AREA_NAME", "D_STATE_ID"}, true);
			List altMatches = null;
			// A MatchException from this search reaches the caller.
			altMatches = mbf.match();

			if ( altMatches.size() != 0) {
				// at least one match; build appropriate candidates and exit
				for(int i=0; i < altMatches.size(); i++) {
				    long currUID = ((Long)altMatches.get(i)).longValue();
				    CandidateMatch cm = new CandidateMatch(currUID,
				        50, "Matched on " + Arrays.asList(new String[] {"MANAGED_AREA_NAME", "D_STATE_ID"}));
				    result.addCandidate(cm);
				}
				return;
			}
			
			ShapeMatcher.matchFromChild(result, "SHAPE_ID");
		}
	}
}
