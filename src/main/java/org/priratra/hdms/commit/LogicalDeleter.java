/*
 * Deletes a target record by calling a database stored procedure picked from its table name,
 * passing the record id and the current user name. getStoredProcName builds the start of the call.
 * EO, CONSERVATION_SITE, ma and SOURCE_FEATURE have their own procedures that take the id first,
 * and every other table goes to the generic procedure with the table name as its first argument.
 * deleteRecord adds the id and a user placeholder, runs the call and shortens database error text
 * for the GUI.
 */
package org.priratra.hdms.commit;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbUtils;

public class LogicalDeleter {

	public static final String REG_DEL = "delete_table_data";

	// extract these, the result is dumped to the GUI on error
	public static final String HDMS_GUI_MSG = "<HDMS_GUI_MSG>";
	public static final String HDMS_GUI_MSG2 = "</HDMS_GUI_MSG>";


	// hard-wired mapping of tables to their delete procedures
	private static String getStoredProcName(String tableName) {
		String ret = REG_DEL;
		if ("EO".equalsIgnoreCase(tableName))
			ret = "delete_eo_data";
		else if ("CONSERVATION_SITE".equalsIgnoreCase(tableName))
			ret = "delete_site_data";
		else if ("ma".equalsIgnoreCase(tableName))
			ret = "delete_ma_data";
		else if ("SOURCE_FEATURE".equalsIgnoreCase(tableName))
			ret = "delete_sf_data";

		// For "EO" this returns "delete_eo_data(", so deleteRecord builds "{ call
		// delete_eo_data(42, ?)}". For "PLACE" it returns "delete_table_data('PLACE', ", giving "{
		// call delete_table_data('PLACE', 42, ?)}".
		if (ret != REG_DEL)
			return new StringBuffer().append(ret).append("(").toString();
		else
			return new StringBuffer().append(ret).append("('").append(
					tableName).append("', ").toString();
	}

	static void deleteRecord(long leafId, Connection conn, String leafTableName)
			throws SQLException {
		CallableStatement call = null;
		try {
			call = conn.prepareCall(new StringBuffer().append("{ call ").append(
					getStoredProcName(leafTableName)).append(leafId)
					.append(", ?)}").toString());
			call.setString(1, UserNames.getCurrentUserName());
			call.execute();
		} catch (SQLException ex) {
			String msg = ex.getMessage();
			// When the message has the GUI marker, only the text between the two markers is
			// rethrown; otherwise the original exception propagates.
			int msgInd = msg.indexOf(HDMS_GUI_MSG);
			if (msgInd > -1) {
				throw new SQLException(msg.substring(
						msgInd + HDMS_GUI_MSG.length(),
						msg.indexOf(HDMS_GUI_MSG2)));

			}
			throw ex;

		} finally {
			DbUtils.close(call);
		}
	}
}
