package org.priratra.hdms.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.TextUtils;

/**
 * This class is used to provide helper functions for manipulation of the database.
 * These methods provide utilities for generating and overwriting
 * WORKING_LIST and WL_* records in the Core Database.
 */
public class WLHelper extends org.priratra.hdms.util.db.DbUtils {
	private static WLHelper _singleton = null;

    /*
     * This method is used to return a WLHelper instance associated with the given
     * DbSchemaCache.
     * 
     * @param dbc the DbSchemaCache instance to use.
     * @return the WLHelper instance associated with dbc.
     */
	public static synchronized WLHelper getInstance(DbSchemaCache dbc) {
		// One helper is kept per DbSchemaCache. The method is synchronized because _helpers is a
		// plain HashMap.
		WLHelper ret = (WLHelper) _helpers.get(dbc);
		if (ret == null) {
			ret = new WLHelper(dbc);
			_helpers.put(dbc, ret);
		}
		return ret;
	}



    /*
     * This method is used to create the data exchange working list record.
     * 
     * @param tableName the entity table (like "SAMPLE") whose working list type is used.
     * @param listName the (seldom used) unique name of the working list.
     * @param description the user-friendly description (or title) of the list.
     * @return the working list key value.
     * @throws RuntimeException if an error occurs with over with the insert execution.
     */
    public long createList(String tableName, String listName, String description) {
        // The id is taken from the sequence before the insert and returned, so the caller can key
        // WL_* rows by it.
        long ret = getNextWorkingListID();

        // May insert and commit the 'Data Exchange' group on its own, before this list is
        // inserted.
        int groupID     = getDxWorkingListGroupID();
        // Null when no top-level system working list matches the table. The null is bound as is.
        String type     = getWorkingListType(tableName);
        // "DATA EXCHANGE USER" applies only when no user is set and "user.name" is missing.
        String userName = UserNames.getCurrentUserName("DATA EXCHANGE USER");
        int userId      = UserNames.getCurrentUserID();

		PreparedStatement psmt = getPreparedStatement(INSERT_DX_WL_REC_SQL);
		try {
			// Pre-increment gives JDBC's 1-based indices, matching the seven ? placeholders in
			// order. The date, SHARED and UPDATES_ALLOWED values are literals in the SQL.
			int index = 0;
			psmt.setLong(++index, ret);        // working_list_id
			psmt.setString(++index, listName);        // working_list_name
			psmt.setString(++index, type);            // working_list_type
			psmt.setString(++index, description);     // working_list_desc
			psmt.setInt(++index, groupID);            // working_list_group_id
			psmt.setInt(++index, userId);              // user_id
			psmt.setString(++index, userName);        // rec_last_mod_user

			// Exactly one inserted row is required. Any other count is reported as an error.
			if (psmt.executeUpdate() != 1) {
				throw new RuntimeException("Error inserting new working list record.");
			}

			commit(psmt, 10);
		} catch (SQLException e) {
			throw new RuntimeException("Error inserting new working list record." + e, e);
		} finally {
			close(psmt);
		}

        return ret;
    }



    private WLHelper(DbSchemaCache dbc) {
		super(dbc);
    }



	/**
	 * This method is used to execute SQL that returns a
	 * single integer value, such as a
	 * <code>getNext***ID()</code>-like SQL query.
	 *
	 * @param sql the SQL select statement use to retreive the integer.
	 * @return the result of <code>sql</code>.
	 * @throws RuntimeException if an error occurs.  Note that
	 *			this exception can be cast to java.sql.SQLException using
	 *			that method's getCause() method.
	 */
	private int getIntFromQuery(String sql) {
		// Returned unchanged when the query yields no row.
		int ret = Integer.MIN_VALUE;
		PreparedStatement psmt = getPreparedStatement(sql);
		ResultSet rset = null;

		try {
			rset = psmt.executeQuery();
			if (rset.next()) {
				ret = rset.getInt(1);
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("Error retrieving a single integer value using the following SQL:\n" + sql + "\n" + sqle, sqle);
		} finally {
			close(rset);
			close(psmt);
		}

		return ret;
	}

	private static final String INSERT_DX_WL_REC_SQL =
		"INSERT INTO working_list " +
			"(working_list_id, working_list_name, working_list_type, WORKING_LIST_DESC, " +
			"WORKING_LIST_GROUP_ID, USER_ID, REC_LAST_MOD_DATE, SHARED, UPDATES_ALLOWED, REC_LAST_MOD_USER) " +
		"VALUES (?, ?, ?, ?, ?, ?, SYSDATE, 'Y', 'Y', ?)";

    /*
     * This method is used to retrieve the next key id value from the
     * working_list table.
     * 
     * @return the next valid working_list id.
     * @throws RuntimeException if an SQLException occurs.  If this occurs,
     *			the SQLException can be cast from the exception's getCause()
     *			method.
     */
    private int getNextWorkingListID() {
        // Despite its name, this holds the new working list id.
        int groupId = -1;
		Connection conn = getConnection();
		CallableStatement call = null;
		try {
			// Calls the database function getNextSeq through JDBC escape syntax. The result comes
			// back in out parameter 1.
			call = conn.prepareCall("{? = call getNextSeq('WORKING_LIST')}");
			call.registerOutParameter(1, java.sql.Types.NUMERIC);
			// A call running past 6 seconds fails with SQLException, which is rethrown below as
			// RuntimeException.
			call.setQueryTimeout(6);
			call.execute();
			groupId = call.getInt(1);
		} catch (SQLException sqle) {
			throw new RuntimeException("Failed to retrieve next WORKING_LIST id: " + sqle, sqle);
		} finally {
			close(call);
		}

		return groupId;
    }

    /*
     * This method is used to return the working list group id for those
     * working lists created for Data Exchange.
     * 
     * @return the non-negative group id for the default working list
     *			group used for data imports.
	 * @throws RuntimeException if a suitable working list group cannot be
	 *					found or created.
     */
    private int getDxWorkingListGroupID() {
		PreparedStatement psmt = getPreparedStatement(SELECT_DX_WL_GROUP_ID_SQL);
		ResultSet rset = null;
		int groupId = -1;

		try {
			rset = psmt.executeQuery();
			if (rset.next()) {
				groupId = rset.getInt(1);
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("An unexpected exception occurred while attempting to retrieve a record from the D_WORKING_LIST_GROUP table: " + sqle, sqle);
		} finally {
			close(rset);
			close(psmt);
		}

		// No group row was found, so one is inserted and the method recurses to read back its id.
		if (groupId == -1) {
			try {
				psmt = getPreparedStatement(INSERT_DX_WL_GROUP_SQL);
				psmt.executeUpdate();
				commit(psmt, 10);
				groupId = getDxWorkingListGroupID();
			} catch (SQLException sqle) {
				throw new RuntimeException("An unexpected exception occurred while attempting to insert a record into the D_WORKING_LIST_GROUP table: " + sqle, sqle);
			} finally {
				close(psmt);
			}
		}

		return groupId;
	}

	/**
	 * The group is identified by its description text. If several rows match, the first one
	 * returned is used.
	 */
	private static final String SELECT_DX_WL_GROUP_ID_SQL =
		"SELECT working_list_group_id " +
			"FROM d_working_list_group " +
			"WHERE working_list_group_desc = 'Data Exchange'";

	/**
	 * display_order is one past the current maximum. On an empty table MAX is NULL, so the new row
	 * gets a NULL display_order.
	 */
	private static final String INSERT_DX_WL_GROUP_SQL =
		"INSERT INTO d_working_list_group " +
			"(working_list_group_id, working_list_group_desc, display_order) " +
		"SELECT getNextSeq('D_WORKING_LIST_GROUP'), 'Data Exchange', MAX(display_order)+1 " +
		"FROM d_working_list_group";



    /*
     * This method is used to retrieve a String[] of names of working lists
     * (only) associated with the Data Exchange group of D_WORKING_LIST_GROUP
     * with the given entity and project id.
     * 
     * @param entity the entity name (like "SAMPLE" or "INDIVIDUAL").
     * @param projectId the project holding area id for the project of interest.
     * @return the working list names (or a zero-length String[] if no
     *			working lists exist like listname
     */
    public String[] getExistingWorkingListNames(String entity, int projectId) {
		// Same padding as buildWorkingListName, so the prefix lines up with stored names.
		String padded = TextUtils.lpad(projectId, 8);
		// Matches names that start with the padded id, a space, the entity and a space. Any % or _
		// inside entity also acts as a LIKE wildcard.
		String listNameLike = padded + " " + entity + " %";

		PreparedStatement psmt = getPreparedStatement(GET_WL_NAMES_SQL);
		ResultSet rset = null;
		ArrayList names = new ArrayList(11);

		try {
			psmt.setString(1, listNameLike);
			rset = psmt.executeQuery();
			while (rset.next()) {
				names.add(rset.getString(1));
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("ERROR retrieving working list names like " + listNameLike + "\nThe system reported: " + sqle, sqle);
		} finally {
			close(psmt);
		}

		// A zero-length array when nothing matches.
		String[] ret = new String[names.size()];
		names.toArray(ret);
		return ret;
	}

	private static final String GET_WL_NAMES_SQL =
		"SELECT working_list_name " +
			"FROM working_list " +
			"WHERE working_list_name LIKE ? " +
				"AND working_list_group_id = (SELECT working_list_group_id " +
											"FROM d_working_list_group " +
											"WHERE working_list_group_desc = 'Data Exchange')";

	/**
	 * Returns null when no row matches.
	 */
	private String getWorkingListType(String entity) {
		PreparedStatement psmt = getPreparedStatement(GET_WORKING_LIST_TYPE_SQL);
		ResultSet rset = null;
		String ret = null;
		try {
			psmt.setString(1, entity);
			rset = psmt.executeQuery();
			if (rset.next()) {
				ret = rset.getString(1);
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("Error retrieving working list type for table " + entity, sqle);
		} finally {
			close(rset);
			close(psmt);
		}

		return ret;
	}

	private static final String GET_WORKING_LIST_TYPE_SQL =
        "SELECT swl.working_list_type " +
        	"FROM SYSTEM_WL_DATA_TABLE swdt, SYSTEM_WORKING_LIST swl " +
        	"WHERE UPPER(swdt.wl_data_table) = UPPER(swl.working_list_data_table) " +
        		"AND swl.parent_working_list_view_name IS NULL " +
        		"AND swdt.table_name = ?";

    /*
     * This method is used to return the WL_* (data) table name for the
     * given entity.
     * 
     * @param entity the entity table (like "SAMPLE") whose working list
     *			data table name is returned.
     * @return the WL_* like name associated with the given entity.
     * @throws RuntimeException if an underlying SQLException occurs.  If this
     *			occurs, the SQLException can be retrieved from the getCause()
     *			method.
     */
    public String getWorkingListDataTable(String entity) {
        String ret = null;
		PreparedStatement pstmt = getPreparedStatement(GET_WL_DATA_TABLE_SQL);
		ResultSet rset = null;
		try {
			pstmt.setString(1, entity);
			rset = pstmt.executeQuery();

			if (rset.next()) {
				ret = rset.getString(1);
			} else {
				// A missing row is raised as SQLException so it is wrapped the same way as driver
				// errors.
				throw new SQLException("No working list data table found in SYSTEM_WL_DATA_TABLE with TABLE_NAME = '" + entity + "'");
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("Failed to retrieved the working list data table name for " + entity + ".\n" + sqle, sqle);
		} finally {
			close(rset);
			close(pstmt);
		}

		return ret;
    }

	private static final String GET_WL_DATA_TABLE_SQL =
		"SELECT wl_data_table FROM SYSTEM_WL_DATA_TABLE WHERE table_name = ?";


    /*
     * This method is used to return the entity name implied by the
     * working list name in <code>listName</code>.  The entity name
     * should always be the third "word" (word is defined as a set
     * of characters delimited by a space (' ') character).
     * 
     * @param listName the String version of the working list name
     *			(like 00000001 NEW SAMPLE US TEXAS).
     * @return the third "word" or "entity name" of <code>listName</code>.
     * @throws IndexOutOfBoundsException if there are not at least three spaces
     *			(' ') in <code>listName</code>.
     */
    public static String extractEntityFromListName(String listName) {
		// start is the index just past the second space, which is the beginning of the third word.
		// In "00000001 NEW SAMPLE US TEXAS", the spaces sit at 8 and 12, so start is 13, the next
		// space is at 19, and the result is "SAMPLE". With fewer than three spaces, indexOf
		// returns -1 and substring throws.
		int start = listName.indexOf(' ', listName.indexOf(' ')+1)+1;
		return listName.substring(start, listName.indexOf(' ', start+1));
	}

    /*
     * This method is used to delete all working list and working list entry
     * records associated with <code>listName</code>.
     * 
     * @param listName the working list name to delete.
     * @throws RuntimeException if an error occurs.
     */
    public void overwrite(String listName) {
    	// The entity word in the name decides which WL_* table is cleared.
    	String entity = extractEntityFromListName(listName);
    	String dataTable = getWorkingListDataTable(entity);
    	// The table name is concatenated into the SQL because identifiers cannot be bound as
    	// parameters.
    	PreparedStatement data = getPreparedStatement("DELETE FROM " + dataTable + " WHERE working_list_id = ?");
    	PreparedStatement wl = getPreparedStatement(DELETE_WORKING_LIST_SQL);

    	long wlId = -1L;
    	try {
    	// The lookup repeats because several Data Exchange lists may share a name. Each pass
    	// deletes one id until the lookup returns -1.
    	while ((wlId = lookupWorkingListID(listName)) != -1L) {
			// NOTE: do these deletes need to be in a try...catch, or can another "cycle" catch them??
			try {
				// Entry rows keyed by this list id are deleted and committed before the
				// working_list row itself.
				data.clearParameters();
				data.setLong(1, wlId);
				data.executeUpdate();
				commit(data, 10);
			} catch (SQLException sqle) {
				close(data);
				throw new RuntimeException("WARNING: and error occurred while attempting to delete the working list entries for the working list #" + wlId + ": " + listName + "\n" + sqle, sqle);
			}
			try {
				wl.clearParameters();
				wl.setLong(1, wlId);
				wl.executeUpdate();
				commit(wl, 10);
			} catch (SQLException sqle) {
				close(data);
				close(wl);
				throw new RuntimeException("WARNING: and error occurred while attempting to delete the working list #" + wlId + ": " + listName + "\n" + sqle, sqle);
			}
		}

		} finally {
			close(data);
			close(wl);
		}
	}

    private static String DELETE_WORKING_LIST_SQL = "DELETE FROM working_list WHERE working_list_id = ?";

    /*
     * This returns the working_list_id value associated with the given working
     * list name, or -1 if it has not be created.
     * 
     * @param listName the unique name of the working list whose working
     *			list id value is to be returned.
     * @return the non-negative working list id or -1.
     */
    public long lookupWorkingListID(String listName) {
		// Searches only the 'Data Exchange' group, so a list with the same name in another group
		// is reported as -1.
		PreparedStatement pstmt = getPreparedStatement(GET_WL_ID_SQL);
		ResultSet rset = null;
		long ret = -1;
		try {
			pstmt.setString(1, listName);
			rset = pstmt.executeQuery();

			if (rset.next()) {
				// If several rows match, only the first is returned.
				ret = rset.getLong(1);
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("Failed while retrieving working list id for working list: " + listName + ".\n" + sqle, sqle);
		} finally {
			close(rset);
			close(pstmt);
		}

		return ret;
    }

	private static final String GET_WL_ID_SQL =
		"SELECT working_list_id " +
			"FROM working_list " +
			"WHERE working_list_name = ? " +
				"AND working_list_group_id = (SELECT working_list_group_id " +
											"FROM d_working_list_group " +
											"WHERE working_list_group_desc = 'Data Exchange')";

	public static String buildWorkingListName(Project p, String entity, String subname) {
		return buildWorkingListName(p.getID(), entity, subname, p.getNationCode(), p.getSubnationCode());
	}

	/**
	 * Produces "<padded id> <subname> <entity> <nation><subnation>", with no space between the two
	 * codes. The entity must have no spaces for extractEntityFromListName to return it whole.
	 */
	public static String buildWorkingListName(int projId, String entity, String subname, String nationCode, String subNationCode) {
		String padded = TextUtils.lpad(projId, 8);
		return padded + " " + subname + " " + entity + " " + nationCode + subNationCode;
	}

    private int getWorkingListGroupID() {
		PreparedStatement psmt = getPreparedStatement(SELECT_DX_WL_GROUP_ID_SQL);
		ResultSet rset = null;
		int groupId = -1;

		try {
			rset = psmt.executeQuery();
			if (rset.next()) {
				groupId = rset.getInt(1);
			}
		} catch (SQLException sqle) {
			throw new RuntimeException("An unexpected exception occurred while attempting to retrieve a record from the D_WORKING_LIST_GROUP table: " + sqle, sqle);
		} finally {
			close(rset);
			close(psmt);
		}

		if (groupId == -1) {
			try {
				psmt = getPreparedStatement(INSERT_DX_WL_GROUP_SQL);
				psmt.executeUpdate();
				commit(psmt, 10);
				groupId = getWorkingListGroupID();
			} catch (SQLException sqle) {
				throw new RuntimeException("An unexpected exception occurred while attempting to insert a record into the D_WORKING_LIST_GROUP table: " + sqle, sqle);
			} finally {
				close(psmt);
			}
		}

		return groupId;
	}

    /*
     * This method is used to return a value indicating whether the create button
     * for <code>listName</code> should be disabled (because it has already been created).
     * 
     * @param listName the unique working list name to test.
     * @return true if the value returned by calling <code>lookupWorkingListID(listName)</code>
     *			is not -1, false otherwise.
     * @see lookupWorkingListID
     */
    public boolean isAlreadyCreated(String listName) {
    	// True when any Data Exchange list already has this exact name.
    	return lookupWorkingListID(listName) != -1;
	}

	/**
	 * This stores each instance of this class according to the DbSchemaCache that created
	 * it.
	 */
	private static HashMap _helpers = new HashMap(3);
}
