/*
 * Looks up users, their active flag and their permissions in the security tables of one database
 * alias, keeping one Login per alias. getInstance hands out the shared instance per alias.
 * getCredentials builds a Credentials object whose constructor runs the user query at once, and
 * checkPermission later runs two more queries through the same outer Login's statement helpers.
 * authenticate folds the validity and active checks into a single id.
 */
package org.priratra.hdms.security;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.DbUtils;

/**
* The Login class handles credentials management
* for applications connected to the ABI LGI authentication 
* database.  Each database requiring authentication must
* have its own instance of the Login class.

* <br>
* @see org.priratra.hdms.security.LGICrypto
*/

public class Login extends DbUtils
{
private static Login _singleton = null;
/**
 * Keyed by database alias; getInstance is synchronized so two callers asking for the same new
 * alias get one shared instance.
 */
private static HashMap _instances = new HashMap(5);

/**
 * The password is matched in its encoded form, so the second parameter must be LGICrypto output,
 * not clear text.
 */
private static final String GET_USER_INFO_SQL = "SELECT security_users_id, user_type, active FROM security_users WHERE security_users_name = ? AND password = ?";
/**
 * Function ids are only looked up under the application whose description is 'Exchanger'.
 */
private static final String GET_PERMISSION_ID = "SELECT sf.function_id FROM security_application sapp, security_category sc, security_function sf WHERE sapp.application_id = sc.application_id AND sc.category_id = sf.category_id AND sapp.application_desc = 'Exchanger' AND sf.function_desc = ?";
/**
 * A grant counts when held by the user directly or by any group the user belongs to; the user id
 * is therefore bound twice, at parameters 2 and 3.
 */
private static String CHECK_PERMISSION_SQL = "SELECT 'x' FROM security_application sapp, security_category sc, security_function sf, security_user_function suf, security_users su WHERE sapp.application_id = sc.application_id AND sc.category_id = sf.category_id AND sf.function_id = suf.function_id AND suf.security_users_id = su.security_users_id AND sf.function_id = ? AND (   su.security_users_id = ?   OR   su.security_users_id IN   (     SELECT sug.group_id      FROM security_users su, security_groupings sug, security_users sg     WHERE su.security_users_id = sug.user_id     AND sug.group_id = sg.security_users_id     AND su.security_users_id = ?   ) )";

private Login(String dbAlias) { super(dbAlias); }

public static synchronized Login getInstance(String dbAlias)
{
	Login login = (Login) _instances.get(dbAlias);
	
	if(login == null)
	{
		login = new Login(dbAlias);
		_instances.put(dbAlias, login);
	}
	
	return login;
}

private Login() {}

public Credentials getCredentials(String userName, String password)
{
	return new Credentials(userName, password);
}

/**
 * Yields -1 for an unknown user, a wrong password or an inactive account, and the database user id
 * otherwise.
 */
public int authenticate(String userName, String password)
{
	int userId = -1;
	
	Credentials c = getCredentials(userName, password);
	
	if(c.isValid() && c.isActive())
	{
		userId = c.getUserID();
	}
	
	return userId;
}

public static void main(String args[])
{
	int userId = Login.getInstance("b4dxcentral").authenticate("testuser", "a");
	
	Test.println("UserID=" + userId);
}

/**
 * Non-static, so each Credentials runs its queries through the Login, and thus the database alias,
 * that created it.
 */
public class Credentials 
{
	private String _userName, _osUser, _userType;
	private long _time;
	private int _userID;
	private boolean _valid = false, _active;

	public Credentials(String userName, String password)
	{
		_userName = userName;
		_osUser = System.getProperty("user.name", "{UNKNOWN}");
		
		touch();
		
		// The user name is the pass phrase: for user "testuser" and password "a", 'a' (97) plus
		// 't' (116) minus 1 is 212, giving "D4".
		String encPass = LGICrypto.encrypt(password, userName);
		PreparedStatement pstmt = getPreparedStatement(GET_USER_INFO_SQL);
		ResultSet rs = null;
	
		try
		{
			pstmt.setString(1, userName);
			pstmt.setString(2, encPass);
			rs = pstmt.executeQuery();
			// Only the first matching row is used; with no row, _valid and _active stay false and
			// _userID stays 0.
			if(rs.next())
			{
				_userID = rs.getInt(1);
				_userType = rs.getString(2);
				// Any value other than exactly 1 counts as inactive.
				_active = (rs.getInt(3)==1);
				_valid = true;
			}
		}
		catch(SQLException e)
		{ 
			throw new RuntimeException("An error occurred while attempting to retrieve security credentials for " + userName + ".\n" + e, e); 
		}
		finally { close(pstmt); }
	}

	public int getUserID() { return _userID; }
	public String getUserName() { return _userName; }
	public String getUserType() { return _userType; }
	public boolean isActive() { return _active; }

	public boolean isValid()
	{
		touch();
		return _valid;
	}

	private void touch() { _time = System.currentTimeMillis(); }

	/**
	 * An unknown permission name gives id -1, which is bound as is; the result is whether the
	 * query returns any row.
	 */
	public boolean checkPermission(String permissionName)
	{
		int permissionId = getPermissionID(permissionName);
		PreparedStatement pstmt = getPreparedStatement(CHECK_PERMISSION_SQL);
		ResultSet rs = null;
		
		int foo;

		try
		{
			pstmt.setInt(1, permissionId);
			pstmt.setInt(2, _userID);
			pstmt.setInt(3, _userID);
			rs = pstmt.executeQuery();
			
			return rs.next();
		}
		catch(SQLException e)
		{ 
			throw new RuntimeException("Error checking for security function access rights.  Function: \"" + permissionName + "\", user name: \"" + _userName + "\"\n" + e, e);
		}
		finally { close(pstmt); }
	}

	/**
	 * Returns -1 when no function with that description exists under the application.
	 */
	private int getPermissionID(String permName)
	{
		PreparedStatement pstmt = getPreparedStatement(GET_PERMISSION_ID);
		ResultSet rs = null;
		int id = -1;

		try
		{
			pstmt.setString(1, permName);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				id = rs.getInt(1);
			}
		}
		catch(SQLException e)
		{
			throw new RuntimeException("Error retrieving id for security function \"" + permName + "\"\n" + e, e);
		}
		finally { close(pstmt); }

		return id;
	}
}

}
