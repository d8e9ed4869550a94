package org.priratra.hdms.match;

import java.util.Collections;
import java.util.List;

import org.priratra.hdms.holdingarea.Record;

/** an ImportMatcher for finding names.  Accept a match if name + author
 *  are already there, even if UIDs are different.
 *  @see ImportMatchEngine
 */
public class LaxScientificNameMatcher extends AbstractMatcher {
    private static String[] NAME_AUTHOR = { "SCIENTIFIC_NAME",
					    "AUTHOR_NAME",
					    "D_NAME_CATEGORY_ID" };
    private static String[] NAME_ONLY = { "SCIENTIFIC_NAME",
					  "D_NAME_CATEGORY_ID" };

    public LaxScientificNameMatcher() { }

    public void match(MatchResult result) throws MatchException {
	Record r = result.getRecord();
	r.getTableInfo();
	boolean found = false;
	
	// A UID miss is not fatal; the name searches below still run.
	try {
	    UID_MATCHER.match(result);
	}
	catch(MatchException me) { }

	// The UID match stands only if the same key also matches on name, author and category.
	// Otherwise it is demoted to a score-1 candidate and the match key is cleared.
	if ( result.hasMatch() ) {
	    MatchByFields mbf = new MatchByFields(r, NAME_AUTHOR, true);
	    List altMatches = null;
	    try {
		altMatches = mbf.match();
	    } catch (MatchException e) {
		altMatches = Collections.EMPTY_LIST; // no matches
	    }

	    if ( altMatches.size() > 0 ) {
		if (altMatches.contains(new Long(result.getMatchKey()))) {
		    found = true;
		} 
	    }
	    
	    if ( found == false ) {
		// uid matched but SCIENTIFIC_NAME and/or AUTHOR did not;
		CandidateMatch cm = new CandidateMatch(result.getMatchKey(),
						       1,
						       "Matched on UID but not SCIENTIFIC_NAME and/or AUTHOR");

		result.clearMatchKey();
		result.addCandidate(cm);

	    }
	}

	// Only the first name/author hit is used, as a UID change; any further hits are ignored.
	if (found == false) {
	    // look for matches by s.name/author; the first match is taken
	    // as a UID change
	    MatchByFields mbf = new MatchByFields(r, NAME_AUTHOR, true);
	    List altMatches = null;
	    try {
		altMatches = mbf.match();
	    } catch (MatchException e) {
		altMatches = Collections.EMPTY_LIST; // no matches
	    }

	    if ( altMatches.size() == 0 ) {
		
		// look for matches by s.name; accept exactly one match only if
		// there are no candidates yet, otherwise record all as candidates
		mbf = new MatchByFields(r, NAME_ONLY, true);
		// Unlike the name/author search, a MatchException from this search reaches the caller.
		altMatches = mbf.match();
		
		if ( altMatches.size() > 0 ) {
		    // Don't match if there are already prior candidates
		    if ( altMatches.size() != 1 ||   (result.getCandidates().size() != 0) ) {
			for(int i=0; i < altMatches.size(); i++) {
			    long currUID = ((Long)altMatches.get(i)).longValue();
			    CandidateMatch cm = new CandidateMatch(currUID,
								   1,
								   "Matched on SCIENTIFIC_NAME only.");
			    result.addCandidate(cm);
			}
			return;
		    }
		    else {
			// 1 name match, no prior candidates
			long uid = ((Long)altMatches.get(0)).longValue();
			result.setNote("Matched on SCIENTIFIC_NAME only.");
			result.setMatchKey(uid);
		    }
		}
	    }
	    else {
		// name/author matched under a different UID
		long uid = ((Long)altMatches.get(0)).longValue();
		result.setNote("UID change");
		result.setMatchKey(uid);
	    }
	}
    }
}
