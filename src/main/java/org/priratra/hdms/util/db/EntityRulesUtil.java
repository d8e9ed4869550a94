/*
 * Reads and writes two text columns of an IMPORT_TASK row, the match rule and the import ruleset,
 * where the caller gives only an IMPORT_DETAIL id. Each public getter and setter passes one SQL
 * constant to getRule or saveRule. Those methods bind the id, run the statement on the DbConnector
 * connection and close the statement.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EntityRulesUtil{
	/**
	 * The subquery turns the detail id into its import task id, so every statement here touches
	 * the task row that owns that detail.
	 */
	private static final String WHERE =
		" WHERE IMPORT_TASK_ID = "
		+ "(SELECT IMPORT_TASK_ID "
		+ " FROM IMPORT_DETAIL WHERE IMPORT_DETAIL_ID = ?)";

	private static final String GET_MATCH_RULE =
		"SELECT match_module FROM IMPORT_TASK " + WHERE;

	private static final String SAVE_MATCH_RULE =
		"UPDATE import_task SET match_module = ? " + WHERE;

	private static final String GET_IMPORT_RULE =
		"SELECT IMPORT_RULESET FROM IMPORT_TASK " + WHERE;

	private static final String SAVE_IMPORT_RULE =
		"UPDATE import_task SET IMPORT_RULESET = ? " + WHERE;

	public static void saveMatchRule (long detailId, String strule)
		throws Exception {
		saveRule (SAVE_MATCH_RULE, detailId, strule);
	}

	public static String getMatchRule (long detailId) throws Exception {
		return getRule (GET_MATCH_RULE, detailId);
	}

	private static void saveRule (String ruleCmd, long detailId, String rule)
		throws Exception {
		Connection connObj = null;
		PreparedStatement pstmtObj = null;
		try {
			connObj = DbConnector.getInstance().getConnection();
			pstmtObj = connObj.prepareStatement (ruleCmd);
			pstmtObj.clearParameters ();
			// Index 1 is the rule because the SET placeholder comes before the WHERE placeholder
			// in the UPDATE text.
			pstmtObj.setString (1, rule);
			pstmtObj.setLong (2, detailId);
			pstmtObj.executeUpdate ();
			// The explicit commit keeps the update when the connection is not in auto-commit mode.
			connObj.commit ();
		}
		finally {
			DbUtils.close(pstmtObj);
		}
	}

	private static String getRule (String reqCmd, long detailId)
		throws Exception {
		String rule=null;
		Connection connObj = null;
		PreparedStatement pstmtObj = null;
		ResultSet rs;
		try {
			connObj = DbConnector.getInstance().getConnection();
			pstmtObj = connObj.prepareStatement (reqCmd);
			pstmtObj.clearParameters ();
			pstmtObj.setLong (1, detailId);
			rs = pstmtObj.executeQuery ();
			// When no task matches the detail id the result is null, the same as for a task whose
			// column is null.
			if (!rs.next()) return null;
			rule = rs.getString (1);
		}
		finally {
			DbUtils.close(pstmtObj);
		}
		return rule;
	}

	public static void saveImportRuleset (long detailId, String ruleset)
		throws Exception {
		saveRule (SAVE_IMPORT_RULE, detailId, ruleset);
	}

	public static String getImportRuleset (long detailId) throws Exception {
		return getRule (GET_IMPORT_RULE, detailId);
	}
}
