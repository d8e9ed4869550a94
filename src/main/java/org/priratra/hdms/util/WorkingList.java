package org.priratra.hdms.util;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.util.TextUtils;

// normal code. subclasses should only be referencing protected or public
// members.
public class WorkingList {

	/*
	 * There are a pair of constructors for this class. One for abstract
	 * lists (not-yet-persisted -- 'abstract', no list description) and
	 * one for real lists (have come out of the working list data manager in the
	 * form of a result_set.) As a result, it is possible that there may be two
	 * distinct abstract lists that are functionally equivalent, but may in
	 * actuality be distinct records in the WORKING_LIST table. The resultset
	 * lists are all persisted (have come out of the working list data manager)
	 * and thus, all work list objects instantiated from a result set are
	 * guaranteed unique.
	 */

	private long _workingListID = -1;
	private String _workingListName;
	private String _workingListDesc = null;
	private String _workingListType; // The type of list (FULL_DATA,
										// SELECTED_COLUMN_DATA, etc.)
	private int _workingListGroupID = -1; // the 'folder' the list belongs to.
	/**
	 * Default for lists built from an entity name; the ResultSet constructor overwrites it with
	 * the stored USER_ID.
	 */
	private int _userID = UserNames.getCurrentUserID();
	private boolean _shared = true; // other people can see it when huntsman is
									// run against this hdms db.
	private boolean _updatesAllowed = true; // others can change it...
	private String _recLastModUser; // The last user who modified the row.
	private java.sql.Date _recLastModDate;
	private String _workingListDisplayName; // what's seen in the selector
	private long _workingListRecordCount;
	private String _entityName;

	// only one used for all workingList instances.
	private static WorkingListEntityUtil _wleu = WorkingListEntityUtil.getInstance();

	// constructor invoked by items read from the data base...
	public WorkingList(String entityName, ResultSet rs) throws SQLException {
		_entityName = entityName;
		_workingListID = rs.getLong("WORKING_LIST_ID");
		_workingListName = rs.getString("WORKING_LIST_NAME");
		_workingListDesc = rs.getString("WORKING_LIST_DESC");
		_workingListType = rs.getString("WORKING_LIST_TYPE");
		_workingListGroupID = rs.getInt("WORKING_LIST_GROUP_ID");
		_userID = rs.getInt("USER_ID");
		// A null SHARED column throws NullPointerException here; any value other than exactly "Y"
		// reads as not shared. UPDATES_ALLOWED below follows the same rule.
		_shared = rs.getString("SHARED").equals("Y");

		_updatesAllowed = rs.getString("UPDATES_ALLOWED").equals("Y");
		_recLastModUser = rs.getString("REC_LAST_MOD_USER");
		_recLastModDate = rs.getDate("REC_LAST_MOD_DATE");

		// brief version name.
		_workingListDisplayName = rs.getString("WORKING_LIST_DISPLAY_NAME");

		// record count for the list.
		_workingListRecordCount = rs.getLong("WORKING_LIST_RECORD_COUNT");

	}

	// constructor invoked by entity browsers / editors
	public WorkingList(String entityName, String listName) throws Exception {
		_entityName = entityName;
		_workingListName = listName;
		_workingListType = _wleu.getWorkingListType(entityName);
		Debug.println(_workingListType + ", " + entityName);
		_workingListGroupID = _wleu.getDefaultGroupID();
		_shared = true;
		_updatesAllowed = true;
	}

	/**
	 * Binds parameters 2 through 9 only, so the caller must bind 1 (the list id) and 10 (the
	 * modification date). A null statement is ignored.
	 */
	void setInsertWLParameters(PreparedStatement ps) throws SQLException {
		// typical use:
		// PreparedStatement preparedStatement =
		// connection.prepareStatement("insert into WORKING_LIST values
		// (?,?,...)");
		// workingList.setInsertWLParameters (preparedStatement);

		if (ps == null) {
			return;
		}

		// The current user name is stored on this object, so later inserts from the same instance
		// reuse it.
		if (_recLastModUser == null) {
			_recLastModUser = UserNames.getCurrentUserName();
		}

		/*
		 * Insert into WORKING_LIST ( COL_NAME VALUE
		 * ------------------------------------------- WORKING_LIST_ID
		 * WORKING_LIST_NAME WORKING_LIST_TYPE WORKING_LIST_DESC
		 * WORKING_LIST_GROUP_ID USER_ID SHARED
		 * UPDATES_ALLOWED REC_LAST_MOD_USER REC_LAST_MOD_DATE )
		 */

		// workingListID (parameter 1) is not set here.
		ps.setString(2, _workingListName);
		ps.setString(3, _workingListType);
		ps.setString(4, _workingListDesc);
		ps.setInt(5, _workingListGroupID);
		ps.setInt(6, _userID);
		ps.setString(7, _shared ? "Y" : "N");
		ps.setString(8, _updatesAllowed ? "Y" : "N");
		ps.setString(9, _recLastModUser);

		// recLastModDate is not set here.
		return;
	}

	// modifiers, abstract lists only
	protected boolean setShared(boolean val) {
		// Setters change only lists whose id is not positive. Each returns the value in effect
		// after the call, so a caller can tell whether the change took.
		if (!isRealList()) {
			_shared = val;
		}
		return _shared;
	}

	protected boolean setUpdatesAllowed(boolean val) {
		if (!isRealList()) {
			_updatesAllowed = val;
		}
		return _updatesAllowed;
	}

	public String setWorkingListDesc(String val) {
		if (!isRealList()) {
			_workingListDesc = val;
		}
		return _workingListDesc;
	}

	protected int setWorkingListGroupID(int i) {
		if (!isRealList()) {
			_workingListGroupID = i;
		}
		return _workingListGroupID;
	}

	/**
	 * Once a positive id is set, later calls are ignored, so the id can be assigned only once.
	 */
	protected long setWorkingListID(long i) {
		if (!isRealList()) {
			_workingListID = i;
		}
		return _workingListID;
	}

	protected String setWorkingListName(String i) {
		if (!isRealList()) {
			_workingListName = i;
		}
		return _workingListName;
	}

	protected String setWorkingListType(String i) {
		if (!isRealList()) {
			_workingListType = i;
		}
		return _workingListType;
	}

	// methods for persisting a working list.

	public boolean deleteList() throws SQLException, WorkingListUtilException {

		// An abstract list has no id of its own, so it is resolved to stored lists that match it.
		// With two or more matches the intended row is ambiguous. With none there is nothing left
		// to delete, and that counts as success.
		if (isAbstract()) { // delete the single 'matching' list, to be on the safe
							// side.

			WorkingList wl[] = this._wleu.getExistingMatches(this);
			if (wl.length > 1) {
				throw new WorkingListUtilException("more than one matching list--can't delete this.");
			}
			else if (wl.length == 0) {
				return true;
			}

			return wl[0].deleteList();
		}

		// An id of 0 is neither abstract nor real, yet it still reaches this call.
		String dataTableName = WorkingListEntityUtil.getWorkingListDataTable(_entityName);

		// better have a non-negative list id!
		boolean success = _wleu.deleteList(dataTableName, _workingListID);

		if (success) {
			// Resetting to -1 makes the object abstract again, so the setters work on it once
			// more.
			_workingListID = -1;
		}

		return success;
	}

	protected void saveList(Object[] ndxList) throws SQLException {
		// ok is true if the list was saved for sure, or false if it's in doubt.
		boolean ok;
		ok = this._wleu.saveList(this, ndxList, false);

		// if ok and if wkList id is < 0, load up the list's id from the db.
		// otherwise, the caller has a crummy workingList id.
		if (ok) {
			// The id is looked up only when the save is certain. If the save is in doubt, the id
			// stays negative and the list remains abstract.
			if (_workingListID < 0) {
				this._wleu.getWorkingListId(this);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// end of methods for persisting a working list.

	// getters/accessors
	public long getWorkingListID() {
		return _workingListID;
	}

	public String getWorkingListName() {
		return _workingListName;
	}

	public String getEntityName() {
		return _entityName;
	}

	public String getWorkingListDisplayName() {
		return _workingListDisplayName;
	}

	public long getWorkingListRecordCount() {
		return _workingListRecordCount;
	}

	public int getWorkingListGroupID() {
		return _workingListGroupID;
	}

	public int getUserID() {
		return _userID;
	}

	/**
	 * Public requires both flags; a shared list that others cannot change is not public.
	 */
	public boolean isPublic() {
		return _shared && _updatesAllowed;
	}

	public boolean isAbstract() {
		return _workingListID < 0;
	}

	/**
	 * Strictly positive, so id 0 is neither real nor abstract.
	 */
	public boolean isRealList() {
		return _workingListID > 0;
	}

	public String toString() {
		// The combo box model uses this text as a map key. Two lists with the same display name
		// and record count produce the same string.
		return _workingListDisplayName + " (" + _workingListRecordCount + ")";
	}

	private static void test(String entityName, String folderName) {
		try {

			WorkingListEntityUtil wleu = WorkingListEntityUtil.getInstance();

			Test.println("\nTesting " + entityName + " lists"
					+ (folderName == null ? " in all folders." : " in the " + folderName + " folder."));

			// A null folder name is reported as covering all folders.
			WorkingList[] wlList = wleu.getWorkingListChoices(entityName, wleu.getWorkingListGroupID(folderName));
			for (int i = 0; i < wlList.length; i++) {
				WorkingList wl = wlList[i];
				long id = wl.getWorkingListID();
				String workingListEntryName = wl.toString();
				Debug.println("reading list item: " + TextUtils.lpad(Long.toString(id), 8, '0') + "|" + workingListEntryName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

		String folder = "Data Exchange";

		test("ELEMENT_GLOBAL", null);
		test("SCIENTIFIC_NAME", null);
		test("ELEMENT_SUBNATIONAL", null);
		test("CONTACT", null);
		test("CONSERVATION_SITE", null);
		test("REFERENCE", null);
		test("MA", null);

		test("ELEMENT_GLOBAL", folder);
		test("SCIENTIFIC_NAME", folder);
		test("ELEMENT_SUBNATIONAL", folder);
		test("CONTACT", folder);
		test("CONSERVATION_SITE", folder);
		test("REFERENCE", folder);
		test("MA", folder);

		Test.println(WorkingListEntityUtil.getWorkingListDataTable("REFERENCE"));

	}

}
