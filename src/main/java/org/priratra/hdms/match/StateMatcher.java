/*
 * Runs the alternate-key matcher and, when it sets no key, promotes the result's only candidate,
 * if exactly one exists, to the match key.
 */
package org.priratra.hdms.match;

import java.util.List;

//==================================================
public class StateMatcher extends AbstractMatcher
{
	public void match(MatchResult mr) throws MatchException
	{
		mr.getRecord().getTableInfo();
		boolean mapsheetNameSuccess = false;
		boolean platNameSuccess = false;
		int totalOKMatches = 0;
		int totalMatches = 0;

		// 'Test' matcher first
		ALT_KEY_MATCHER.match(mr);
		if (mr.hasMatch())
			++totalMatches;
		else {
			List candidates= mr.getCandidates();
			// Zero or several candidates leave the result unmatched, with the candidates kept.
			if (candidates.size() == 1) {
				CandidateMatch cm= (CandidateMatch) candidates.get(0);
				mr.setMatchKey(cm.key);
			}
		}
	}
}
