package org.priratra.hdms.match;

import java.util.Collections;
import java.util.List;

import org.priratra.hdms.holdingarea.Record;

/**
 * Matches a record by alternate key first, and only if that fails, by USFS_ECOREGION_FULL_CD
 * alone.
 */
public class USFSEcoregionMatcher extends AbstractMatcher {


	private static String[] USFS_ECOREGION_FULL_CD_ONLY = { "USFS_ECOREGION_FULL_CD" };

	public void match(MatchResult matchResult) throws MatchException {
		Record record = matchResult.getRecord();
		record.getTableInfo();
		boolean foundMatch = false;
		boolean foundMatchByFields = false;
		int matchingRecordCount = 0;

		// try key matcher first
		ALT_KEY_MATCHER.match(matchResult);
		if (matchResult.hasMatch()) {
			foundMatch = true;
		} else {
			// try match by fields.
			MatchByFields mbf = new MatchByFields(record,
					USFS_ECOREGION_FULL_CD_ONLY, true);
			// Stays empty when the field match throws, so a MatchException there counts as no
			// candidates rather than a failure.
			List foundKeys = Collections.EMPTY_LIST;
			try {
				foundKeys = mbf.match();
			} catch (MatchException me) {
				// treated as no keys found
			}
			if (foundKeys.size() > 0) {
				matchingRecordCount += foundKeys.size();
				foundMatchByFields = true;
			}

			// Determine the match.
			if (matchingRecordCount == 1) {
				// only one record has been matched, so it must be considered a final match.
				long matchKey = 0;
				if (foundMatchByFields) {
					matchKey = ((Long) (foundKeys.get(0))).longValue();
				}

				//set the match key in the match result
				if (matchKey != 0) {
					// A key of 0 is never set, so the result stays unmatched in that case.
					matchResult.setMatchKey(matchKey);
				}
			} else if (foundMatchByFields) {
				//multiple candidate matches were found, so add them as candidates
				for (int i = 0; i < foundKeys.size(); i++) {
					// With several hits none becomes final; each key is added as a candidate with
					// quality 1.
					long targetPrimaryKeyID = ((Long) (foundKeys.get(i)))
							.longValue();
					matchResult
							.addCandidate(new CandidateMatch(
									targetPrimaryKeyID,
									1,
									"Matched on USFS_ECOREGION_FULL_CD only."));
				}
			}
		}

	}
}
