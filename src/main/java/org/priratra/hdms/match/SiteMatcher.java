/*
 * Matches a site record by UID, then by a unique SITECODE_BCD, and passes any match to its parent
 * SHAPE. Otherwise it proposes candidates matched on SITE_NAME plus D_STATE_ID.
 */
package org.priratra.hdms.match;

import java.util.Arrays;
import java.util.List;

import org.priratra.hdms.holdingarea.Field;

//==================================================
public class SiteMatcher extends AbstractMatcher
{
	private static final String SITE_CODE= "SITECODE_BCD";

	public void match(MatchResult mr) throws MatchException
	{
		try {
			UID_MATCHER.match(mr);
		} catch (MatchException mEx) { /* Ignore. */ }
		if (!mr.hasMatch()) {
			// The field is assumed to exist here. matchSingleField sets a key only when exactly
			// one row matches.
			Field f= (Field) mr.getRecord().getField(SITE_CODE);
			if (f.getValue(null) != null) {
				MatchByFields.matchSingleField(mr, SITE_CODE);
			}
		}
		//=== If matched, do not look for more!
		if (mr.hasMatch()) {
			ShapeMatcher.matchFromChild(mr, "SHAPE_ID");
		} else {
			String[] fieldNames= { "SITE_NAME", "D_STATE_ID" };
			MatchByFields mbf= new MatchByFields(mr.getRecord(), fieldNames, true);
			List matches= mbf.match();
			if (matches.size() != 0) {
				for (int i = 0; i < matches.size(); i++) {
					long m = ((Long)matches.get(i)).longValue();
					mr.addCandidate(
						new CandidateMatch(m, 50,
							"Matched on " + Arrays.asList(fieldNames)));
				}
				// Returning here skips matchFromChild, so a record with candidates leaves its
				// parent SHAPE unmarked rather than NEW.
				return;
			}
			ShapeMatcher.matchFromChild(mr, "SHAPE_ID");
		}
	}
}
