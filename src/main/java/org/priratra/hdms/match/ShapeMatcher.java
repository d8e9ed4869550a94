package org.priratra.hdms.match;

import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.TargetRecord;

//==================================================
public class ShapeMatcher extends AbstractMatcher
{
	private static final String MATCHED= "MATCHED";
	private static final String NEW= "NEW";
	private static final String RULES_PENDING= "PENDING";

	public void match(MatchResult mr) throws MatchException
	{
		//=== If there's an existing ID
		try {
			UID_MATCHER.match(mr);
		} catch (MatchException mEx) {
			// No UID available; fall back to related records below.
		}
		if (!mr.hasMatch()) {
			Record haRec= mr.getRecord();
			Record mappedRecord= null;
			Record[] mappedRecords= null;
			try {
				// From child table record, put parent's match,
				//   unless a new one ...
				//===
				// order checked: EO, MA, then CS, then SF.
				mappedRecords= (Record[])
					haRec.getChildRecords("EO", "SHAPE_ID");
				if (mappedRecords.length == 0) {
					mappedRecords= (Record[])
						haRec.getChildRecords("MA", "SHAPE_ID");
					if (mappedRecords.length == 0) {
						mappedRecords= (Record[])
							haRec.getChildRecords("CONSERVATION_SITE", "SHAPE_ID");
						if (mappedRecords.length == 0) {
							mappedRecords= (Record[])
								haRec.getChildRecords("SOURCE_FEATURE", "SHAPE_ID");
						}
					}
				}
				if (mappedRecords.length > 0) {
					mappedRecord= mappedRecords[0];
					if (mappedRecord.hasMatch()) {
						long haShapeID= mappedRecord.getProject().
							getRecord(mappedRecord.getID(), bumpCacheUp).
							getMatchingRecord().
							getField("SHAPE_ID").getLongValue(-1);
						if (haShapeID >= 0) {
							mr.setMatchKey(haShapeID);
							mr.setNote("Matched based on related " +
								mappedRecord.getTableName() + " record");
						}
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException("", ex);
			}
		}
	}

	/**
	 * Resolves the parent SHAPE of the record being matched.
	 * If the record has a match, it is marked MATCHED and the match
	 *   is passed on to the parent;
	 *   otherwise the parent is marked NEW.
	 */
	public static void matchFromChild(MatchResult mr,
		String multiParentIDFieldName) throws MatchException
	{
		Record haRec= mr.getRecord();
		Record haShape= (Record) haRec.getParentRecord(multiParentIDFieldName);
		if (haShape == null) {
			return;
		}
		if (mr.hasMatch()) {
			haRec.setMatch(mr.getMatchKey(), MATCHED, RULES_PENDING, mr.getNote());
			setInheritedMatch(haRec, haShape, multiParentIDFieldName);
		} else {
			setParentShapeNew(haRec, haShape);
		}
	}

	/**
	 * If parent (SHAPE) has a match,
	 *   verify that it matches what this record's match has;
	 * else copy match to parent!
	 * If SHAPE is logical, its import status is PENDING
	 *   instead of COMMITREADY.
	 */
	private static void setInheritedMatch(Record haRec, Record haShape,
		String multiParentIDFieldName) throws MatchException
	{
		TargetRecord targRec= haRec.getMatchingRecord();
		String note= "Matched by child " + haRec.getTableName() +
			" with ID=" + haRec.getPrimaryKeyValue();
		long haShapeMatch= haShape.getMatchID();
		//===
		if (RULES_PENDING.equals(haShape.getMatchStatus())) {
			MatchResult mrShape= new MatchResult(haShape);
			UID_MATCHER.match(mrShape);
			haShapeMatch= mrShape.getMatchKey();
			if (mrShape.hasMatch()) {
				haShape.setMatch(haShapeMatch, MATCHED, "COMMITREADY", null);
				haShape.saveAllMatches();
			}
		}
		//=== If there's a match, set the ref.
		long targShapeID= targRec.getField(multiParentIDFieldName).getLongValue();
		if (haShape.hasMatch()) {
			// Reject matches which conflict.
			if (targShapeID == haShapeMatch) {
				return;
			}
			throw new MatchException(
				"ERROR: the SHAPE [" + haShape.getPrimaryKeyValue() +
				"] for this " + haRec.getTableName() + " record [" +
				haRec.getPrimaryKeyValue() +
				"] has already been matched to a different SHAPE ["+
				targShapeID + "] than that of the matching " +
				haRec.getTableName() +	" record [" +
				targRec.getPrimaryKeyValue() + "].");
		} else {
			String status= "COMMITREADY";
			if (haShape.getRecordType().equals("Logical")) {
				status= RULES_PENDING;
			}
			haShape.setMatch(targShapeID, MATCHED, status, note);
			haShape.computeRecordStatus(true);
			haShape.saveAllMatches();
		}
	}

	private static void setParentShapeNew(Record haRec, Record haShape)
	{
		String status= "COMMITREADY";
		if (haShape.getRecordType().equals("Logical")) {
			status= RULES_PENDING;
		}
		haShape.setMatch(MatchResult.NONMATCH,
			NEW, status,
			"Parent of a new " + haRec.getTableName() + " record.");
		haShape.computeRecordStatus(true);
		haShape.saveMatch();
	}
}
