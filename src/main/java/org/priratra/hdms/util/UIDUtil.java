package org.priratra.hdms.util;

import java.util.StringTokenizer;

/**
 * A class for createing and parsing UIDs (Unique IDs) from the organizational
 * unit ID and sequence number, or for parsing them into separate tomponents.
 */
public class UIDUtil {

	/**
	 * Widths are minimums. Longer values are written in full, never truncated.
	 */
	public static final int OU_UID_LENGTH = 4;
	public static final int SEQ_UID_LENGTH = 10;
	public static final char[] UID_DELIMITER = new char[]{'~'};

	/**
	 * Creates a UID string from an organizational unit ID and a sequence number.
	 * @param ouUid the organizational unit ID for the new UI
	 * @param seqUid the sequence number for the new UID
	 * @return a padded string of the form &lt;ouUid&gt;~&lt;seqUid&gt; (ex: 0012~0000014358)
	 */
	public static String formatUID(int ouUid, long seqUid) {
		// Initial capacity is 4 + 10 digits plus the 1-char delimiter, so 15. It is only a size
		// hint.
		StringBuffer buff = new StringBuffer(14 + UID_DELIMITER.length);
		String ouUidString = Integer.toString(ouUid);
		String seqUidString = Long.toString(seqUid);
		// Goes negative when the value is wider than the field, and then the loop adds nothing.
		// For example, formatUID(25, 1341) gives "0025~0000001341".
		int len = OU_UID_LENGTH - ouUidString.length();
		int i = 0;

		for (i = 0; i < len; ++i) {
			buff.append('0');
		}
		buff.append(ouUidString);
		buff.append(UID_DELIMITER);

		len = SEQ_UID_LENGTH - seqUidString.length();
		for (i = 0; i < len; ++i) {
			buff.append('0');
		}
		buff.append(seqUidString);

		return buff.toString();
	}

	/**
	 * Parses a UID string, returning the component organizational ID and sequence ID
	 * numbers as an array of java.lang.Number objects.
	 * @param uidString the UID to be parsed
	 * @return a java.lang.Number[] containing the organizational unit ID at index 0, and the sequence ID
	 * at inded 1.
	 * @throws NumberFormatException if uidString cannot be parsed into a java.lang.Integer and a
	 * java.lang.Long separated by a tilde ('~') character
	 */
	public static Number[] parseUID(String uidString) {
		// StringTokenizer merges runs of '~' and ignores tokens after the second. A UID with no
		// second token throws NoSuchElementException from nextToken.
		StringTokenizer st = new StringTokenizer(uidString, new String(UID_DELIMITER));
		//!!!USE Integer.parseInt(String) AND Long.parseLong(String) FOR FASTER PARSING!!!
		Integer ou = new Integer(st.nextToken());
		Long seq = new Long(st.nextToken());
		return new Number[] {ou, seq};
	}

	/**
	 * Like parseUID, but the OU part is parsed as a long, so OU values beyond the int range are
	 * accepted.
	 */
	public static long[] parseLongUID(String uidString) {
		StringTokenizer st = new StringTokenizer(uidString, new String(UID_DELIMITER));
		long ou = Long.parseLong(st.nextToken());
		long seq = Long.parseLong(st.nextToken());
		return new long[] {ou, seq};
	}

	/**
	 * The int sequence is widened to long. Output is the same as formatUID.
	 */
	public static String format(int ouUid, int seqUid) {
		return UIDUtil.formatUID(ouUid, seqUid);
	}

	public static void main(String[] args) {
		Test.println(UIDUtil.formatUID(25, 1341));
		// The minus sign counts toward the 4-char width, so this prints "00-3~0000003206".
		Test.println(UIDUtil.formatUID(-3, 3206));
		Test.println(UIDUtil.format(25, 98765));

		// Both parts are wider than their fields and are printed unpadded.
		Test.println(UIDUtil.formatUID(898655, Long.parseLong("78998712341023461")));


		// Leading zeros are dropped on parse, so the OU becomes 2581.
		String uid = "0000002581~000083619843671";
		Number[] parts = UIDUtil.parseUID(uid);
		Test.println("from " + uid + ": ou_uid = " + parts[0] + "; seq_uid = " + parts[1]);


		uid = "0025~0000001341";
		parts = UIDUtil.parseUID(uid);
		Test.println("from " + uid + ": ou_uid = " + parts[0] + "; seq_uid = " + parts[1]);


		uid = "-003~0000003206";
		parts = UIDUtil.parseUID(uid);
		Test.println("from " + uid + ": ou_uid = " + parts[0] + "; seq_uid = " + parts[1]);


		uid = "0025~0000098765";
		parts = UIDUtil.parseUID(uid);
		Test.println("from " + uid + ": ou_uid = " + parts[0] + "; seq_uid = " + parts[1]);


		uid = "898655~78998712341023461";
		parts = UIDUtil.parseUID(uid);
		Test.println("from " + uid + ": ou_uid = " + parts[0] + "; seq_uid = " + parts[1]);
	}
}
