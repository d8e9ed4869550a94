package org.priratra.hdms.exchange.postload;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.priratra.hdms.util.UIDUtil;
import org.priratra.util.TextUtils;
import org.jdom.Element;

/**
 * An extension of <code>ChangeItem</code> class that will handle the parsing
 * of the passed in XML for UID changes
 */
public class UIDChangeItem extends ChangeItem {

	// Data structure will be an ArrayList of LongArrays, specifically
	// {long oldOUID, long oldSequID, long newOUID, long newSequID}
	// holding numeric UID value pairs
	protected ArrayList _changes;

	// constants for indices into the 4 number array that we store
	public static int OLD_OU_UID = 0;
	/**
	 * These indices address each long[4] in _changes; UIDChanger reads them by these names.
	 */
	public static int OLD_SEQ_UID = 1;
	public static int NEW_OU_UID = 2;
	public static int NEW_SEQ_UID = 3;

	/**
	 * Constructor will parse out all the fields into their appropriate
	 * subfields.
	 */
	public UIDChangeItem(String type, Element changeEl) {
		super(type, changeEl);

		// process _data to get uidpairs
		StringTokenizer st = new StringTokenizer(_data, ",");
		_changes = new ArrayList(st.countTokens());
		while (st.hasMoreTokens()) {
			long[] longs = new long[4];
			String currPair = st.nextToken().trim();
			String[] uids = TextUtils.split(currPair, " ");
			long[] nums;
			// process oldstr
			nums = UIDUtil.parseLongUID(uids[0]);
			longs[OLD_OU_UID] = nums[0];
			longs[OLD_SEQ_UID] = nums[1];
			// process newstr
			nums = UIDUtil.parseLongUID(uids[1]);
			longs[NEW_OU_UID] = nums[0];
			longs[NEW_SEQ_UID] = nums[1];

			// shove longs[] into list
			_changes.add(longs);
		}
	}

	/**
	 * return an ArrayList of long[] of length 4 to store all 4 UID values.
	 */
	public List getChanges() {
		// Returns the internal list itself, not a copy.
		return _changes;
	}

}
