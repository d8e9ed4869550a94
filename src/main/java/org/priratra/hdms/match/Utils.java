package org.priratra.hdms.match;

import org.priratra.hdms.holdingarea.AbstractField;
import org.priratra.hdms.holdingarea.Field;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.TargetRecord;

public class Utils {

	private Utils() {
	}

	/**
	 * Get a string that contains any field diffs between a current record and an existing record
	 *
	 */
	public static String getFieldDiffsString(String[] fldCdsToCompare, Record newRec, long recId) throws MatchException {
		// Returns null when no field codes are given. If every field matches, the result is an
		// empty string, not null.
		FieldDiff[] fldDiffs = getFieldDiffs(fldCdsToCompare, newRec, recId);
		if (fldDiffs == null || fldDiffs.length == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		// Only mismatched fields are listed, joined by ", ", e.g. "A: 1[2], B: x[y]".
		for (int i = 0; i < fldDiffs.length; i++) {
			if (!fldDiffs[i].isMatch()) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(fldDiffs[i].toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Get an array of FieldDiff object that hold info on the comparisons between the current record and
	 * an existing record
	 *
	 */
	public static FieldDiff[] getFieldDiffs(String[] fldCdsToCompare, Record newRec, long recId) throws MatchException {
		// One entry per requested field code, in the same order.
		FieldDiff[] ret = new FieldDiff[fldCdsToCompare.length];
		Field fld;
		Object newFldVal;
		Object existingFldVal;
		Project proj = newRec.getProject();
		TargetRecord existingTargetRecord;

		existingTargetRecord = proj.getTargetRecord(newRec.getTableName(), recId);
		//now compare each field that's been requested
		for (int i = 0; i < fldCdsToCompare.length; i++) {
			fld = (Field) newRec.getField(fldCdsToCompare[i]);
			newFldVal = getFieldVal(fld);
			// A foreign key is compared by its parent's match id, not its raw value. This throws
			// UnmatchedParentException if the parent is unmatched.
			if (fld.getColInfo().isForeignKey()) {
				newFldVal = new Long(getParentMatch(fld));
			}

			existingFldVal = existingTargetRecord.getField(fldCdsToCompare[i]).getValue();
			ret[i] = new FieldDiff(fldCdsToCompare[i], newFldVal, existingFldVal);
		}
		return ret;
	}

	/**
	 * Null-safe: null equals only null.
	 */
	public static boolean isEqual(Object val1, Object val2) {
		if (val1 == null) {
			return val2 == null;
		} else {
			return val1.equals(val2);
		}
	}

	/**
	 * Compares field values.  If field is a foreign key
	 * compares the foreign key of the logical record associated with
	 * field to the physical record associated with physFld.
	 *
	 * @param field field whose value is to be compared to
	 * @param physFld physical field whose value is to be compared with logical field
	 * @return true if field value matches physical field value
	 * @throws UnmatchedParentException
	 */
	public static boolean compareFields(Field field, AbstractField physFld) throws MatchException {
		boolean matches;
		Object logicalValue = field.getValue();
		Object physicalValue = physFld.getValue();

		// The null checks come first, so a null foreign-key value never reaches getParentMatch.
		if (logicalValue == null) {
			matches = (physicalValue == null);
		} else if (physicalValue == null) {
			matches = false;
		} else if (field.getColInfo().isForeignKey()) {
			// The physical value is read as a long with -1 as the default. A field without a
			// parent record also yields -1, so those two cases compare equal.
			matches = getParentMatch(field) == physFld.getLongValue(-1);
		} else {
			matches = logicalValue.equals(physicalValue);
		}
		return matches;
	}

	/**
	 * @param field
	 * @return the match id if associated record exists, otherwise returns -1
	 * @throws UnmatchedParentException if associated record doesn't have a match
	 */
	public static long getParentMatch(Field field) throws UnmatchedParentException {
		// Stays -1 when the field has no parent record.
		long parentPrimaryKeyID = -1;
		Record parentRecord = (Record) field.getParentRecord();
		if (parentRecord != null) {
			if (!parentRecord.hasMatch()) {
				throw new UnmatchedParentException();
			}
			parentPrimaryKeyID = parentRecord.getMatchID();
		}
		return parentPrimaryKeyID;
	}

	/**
	 * Returns the current value of field.  If the field is
	 * a foreign key, returns the match id of its parent record instead.
	 */
	public static Object getFieldVal(Field fld) throws UnmatchedParentException {
		Object ret = null;

		if (fld.getColInfo().isForeignKey()) {
			long matchID;
			matchID = getParentMatch(fld);
			ret = new Long(matchID);
		} else {
			ret = fld.getValue();
		}
		return ret;
	}

	/**
	 * a simple struct for storing the values of a field
	 * in the current record vs. the field in a target record
	 */
	public static class FieldDiff {
	  String fieldName;
	  Object srcVal;
	  Object targVal;
	  public FieldDiff(String aFieldName, Object aSrcVal, Object aTargVal) {
		  fieldName = aFieldName;
		  srcVal = aSrcVal;
		  targVal = aTargVal;
	  }
	  public String getDiffString() {
		  // A matching pair gives just the source value, e.g. "5". A mismatch appends the target
		  // in brackets, e.g. "5[7]".
		  return srcVal + (isMatch() ? "" : "[" + targVal + "]");
	  }
	  public String toString() {
		  return fieldName + ": " + getDiffString();
	  }
	  public boolean isMatch() {
		  return isEqual(srcVal, targVal);
	  }
	}
}
