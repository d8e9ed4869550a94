/*
 * Matches by UIDs, falls back to the ELEMENT_SUBNATIONAL_ID and EO_NUM fields, and then runs shape
 * matching from the SHAPE_ID child.
 */
package org.priratra.hdms.match;

import java.util.Arrays;
import java.util.List;

public class EOMatcher extends AbstractMatcher {
    
    private static final String[] ALTKEY_FIELDS = {
        "ELEMENT_SUBNATIONAL_ID", "EO_NUM" };
    private static final String ALTKEY_FIELDS_DISPLAY =
            Arrays.asList(ALTKEY_FIELDS).toString();

    public void match(MatchResult result) throws MatchException {
        // A MatchException from UID matching propagates from here, so the field fallback is not
        // tried.
        UID_MATCHER.match(result);
        if (!result.hasMatch()) {
            MatchByFields mm = new MatchByFields(result.getRecord(), 
                    ALTKEY_FIELDS);
            List matches = mm.match();
            // A key is set only when exactly one record matches; zero or several matches leave the
            // result unset.
            if (matches.size() == 1) {
                result.setMatchKey(
                    ((Long) matches.get(0)).longValue());
                result.setNote("Matched on " + ALTKEY_FIELDS_DISPLAY + 
                        ", not UIDs");
            }
        }
        ShapeMatcher.matchFromChild (result, "SHAPE_ID" );
    }

}
