package org.priratra.hdms.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.util.db.DbSchemaCache;

/**
 * Standalong class for maintaining current user information.
 */
public class UserNames {

    /**
     * All state is static. The instance carries nothing, and every getInstance call overwrites the
     * current user.
     */
    private static UserNames _singleton = null;
    private static String _userName = null;
    private static int _userID = -1;

    private UserNames(String userName, int userID) {
	_userName = userName;
	_userID = userID;
    }

    /**
     * Every call, not just the first, replaces the current name and id with a fresh database
     * lookup.
     */
    public static UserNames getInstance(String userName) {
	if (_singleton == null) {
	    _singleton = new UserNames(userName, getSecurityUserId(userName));
	} else {
		_userName = userName;
		_userID = getSecurityUserId(userName);	    // sets the user's id
	}

	return _singleton;
    }

    /**
     * This id value is the security_user_id which is the key value for the
     * security_users table associated with the user_name used to enter the
     * application.
     * @param userName the user name which identifies the user within the 
     * 		application.
     * @return the security_user_id which is the key value for the
     * 		security_users with a security_users_name that matches
     * 		<code>userName</code>.  If the userName is not found, 1
     * 		is returned.
     * @throws RuntimeException will be thrown if a database error occurs
     * 		while looking up <code>userName</code>.
     */
    public static int getSecurityUserId(String userName) {
	PreparedStatement psmt = DbSchemaCache.getInstance().getPreparedStatement(GET_SECURITY_USER_ID);
	ResultSet rset = null;
	// An unknown user name yields 1, not -1. Once getInstance has run, getCurrentUserID therefore
	// never falls back to its default for an unknown name.
	int ret = 1;

	try {
	    psmt.setString(1, userName);
	    rset = psmt.executeQuery();

	    if (rset.next()) {
		ret = rset.getInt(1);
	    }
	} catch (SQLException sqle) {
	    throw new RuntimeException("An error occurred while attempting to retrieve security credentials for " + userName + ".\n" + sqle, sqle);
	} finally {
	    // Runs whether or not the query succeeded.
	    DbSchemaCache.close(psmt);
	}

	return ret;
    }

    public static String getCurrentUserName() {
	return UserNames.getCurrentUserName(null);
    }

    public static String getCurrentUserName(String defaultUserName) {
	// Before getInstance runs, the OS login name from "user.name" is used. defaultUserName is used
	// only if that property is absent.
	if (_userName == null) {
	    return System.getProperty("user.name", defaultUserName);
	} else {
	    return _userName;
	}
    }

    public static int getCurrentUserID() {
	// Default 1 matches the not-found value of getSecurityUserId.
	return UserNames.getCurrentUserID(1);
    }

    public static int getCurrentUserID(int defaultID) {
	// -1 means getInstance has not run yet.
	if (_userID < 0) {
	    return defaultID;
	} else {
	    return _userID;
	}
    }

    private static final String GET_SECURITY_USER_ID = "SELECT security_users_id FROM security_users WHERE security_users_name = ?";

    public static void main(String[] args) {
	// Lists all system properties, including the "user.name" fallback used above.
	System.getProperties().list(System.out);
    }
}
