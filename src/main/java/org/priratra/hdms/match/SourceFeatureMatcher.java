/*
 * Matches a source-feature record by UID and drops that match when the matched target holds the
 * placeholder descriptor but the incoming record does not. It then hands the outcome to the parent
 * SHAPE.
 */
package org.priratra.hdms.match;

import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Record;

/**
 * Match assigned for source features has a different default behavior.
 */
//==================================================
public class SourceFeatureMatcher extends AbstractMatcher
{
	private static final String DUMMY_FLAG_VALUE=
		"HDMS DEFAULT CONVERSION VALUES";

	public void match(MatchResult mr) throws MatchException
	{
		UID_MATCHER.match(mr);
		if (mr.hasMatch()) {
			Record rec = mr.getRecord();
			Field f= (Field) rec.getField("SOURCE_FEATURE_DESCRIPTOR");
			// An incoming record that lacks the field, or that itself holds the placeholder, keeps
			// its UID match without this check.
			if (f != null && !DUMMY_FLAG_VALUE.equals(f.getStringValue())) {
				f= (Field) rec.getProject().getTargetTable("SOURCE_FEATURE").
					getRecord(mr.getMatchKey()).
					getField("SOURCE_FEATURE_DESCRIPTOR");
				String s= f.getStringValue();
				if (DUMMY_FLAG_VALUE.equals(s)) {
					mr.clearMatchKey();
					mr.setNote(null);
				}
			}
		}
		//=== Pass the match on to the parent SHAPE.
		ShapeMatcher.matchFromChild(mr, "SHAPE_ID");
	}
}
