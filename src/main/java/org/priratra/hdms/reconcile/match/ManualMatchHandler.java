/*
 * Records manual match decisions for import records in the IMPORT_DETAIL tables, using a JDBC
 * connection the caller supplies, and carries status changes down to a record's descendant rows.
 * The methods here never call commit or close on the connection they receive, so the caller owns
 * the transaction. Each statement is opened and closed within its own method. Child updates add an
 * Oracle hierarchical subquery (START WITH ... CONNECT BY PRIOR) rooted at the record, which
 * covers descendants at every depth. Rows in IMPORT_UNMATCHED_TARGET track the target a child
 * record was moved away from; they are added or cleared as its match changes.
 */
package org.priratra.hdms.reconcile.match;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

import org.priratra.hdms.match.ImportMatchEngine;
import org.priratra.hdms.reconcile.MatchAction;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;

/**
 * Handles manual matching of import records.
 */
public class ManualMatchHandler
{
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
	
	/**
	 * getTopName(long, Connection) follows this query upward. JDBC getLong returns 0 for a NULL
	 * parent id, and that ends the walk.
	 */
	private static final String GET_PARENT_ID_SQL = 
		"SELECT IMPORT_DETAIL_PARENT_ID, TABLE_NAME FROM IMPORT_DETAIL WHERE IMPORT_DETAIL_ID = ?";
	/**
	 * FIRST_CONNECT and SECOND_CONNECT wrap a literal id to form a WHERE clause. The walk starts
	 * at rows whose parent is that id, so the clause selects every descendant but not the row
	 * itself.
	 */
	final static String FIRST_CONNECT = " WHERE import_detail_id IN" +
			"(SELECT import_detail_id FROM import_detail " +
			" START WITH import_detail_parent_id = "; 
	final static String SECOND_CONNECT = 
			" CONNECT BY PRIOR import_detail_id = import_detail_parent_id)"; 
	/**
	 * Has no WHERE clause of its own and is only run with getAllChildrenWhere appended. It resets
	 * each descendant to PENDING with MATCHED_ID -1 and clears rules_applied_date.
	 */
	private static final String UNMATCH_CHILDREN = "UPDATE IMPORT_DETAIL SET " +
			"match_status = 'PENDING', MATCHED_ID = -1, " +
			" match_date = sysdate, " + "import_status = 'PENDING', " + 
			"rules_applied_date = NULL, " +
			"REC_STATUS = 'LOADED'";
	/**
	 * Does the same reset as UNMATCH_CHILDREN but sets match and record status to REJECT.
	 * import_status still becomes PENDING.
	 */
	private static final String REJECT_CHILDREN = "UPDATE IMPORT_DETAIL SET " +
			"match_status = 'REJECT', MATCHED_ID = -1, " +
			" match_date = sysdate, " + "import_status = 'PENDING', " + 
			"rules_applied_date = NULL, " +
			"REC_STATUS = 'REJECT'";
	/**
	 * Also gets the descendant WHERE clause appended, so it drops the candidate matches of the
	 * children only.
	 */
	private static final String DELETE_CONDIT_MATCH_SQL =
			"DELETE FROM IMPORT_CANDIDATE_MATCH ";
	/**
	 * Unlike the other hierarchy queries, this one starts at the record's own id, so unmatched
	 * targets parented by the record itself are removed as well.
	 */
	final static String DELETE_UNMATCHED_CHILDREN = 
		" DELETE FROM  IMPORT_UNMATCHED_TARGET" +
		" WHERE parent_import_detail_id IN" +
		" (SELECT import_detail_id FROM import_detail " +
		"    START WITH import_detail_id = ? " +
		"   CONNECT BY PRIOR import_detail_id = import_detail_parent_id)";
	/**
	 * An unmatched target is keyed by the parent record id, a table name and a target primary key.
	 * DELETE_UNMATCHED_TARGET removes one row by that same triple.
	 */
	public static final String INSERT_UNMATCHED_CHILD_SQL =
		"INSERT INTO  IMPORT_UNMATCHED_TARGET" +
		"(import_unmatched_target_id, " +
		" PARENT_IMPORT_DETAIL_ID, TABLE_NAME, PK_ID) " +
		" VALUES(IMPORT_UNMATCHED_TA_SEQ.nextval, ?, ?, ?)";
	public static final String DELETE_UNMATCHED_TARGET = 
		"DELETE FROM IMPORT_UNMATCHED_TARGET " +
		"WHERE PARENT_IMPORT_DETAIL_ID = ? AND TABLE_NAME = ? AND " +
		" PK_ID = ?";
	
	
	static final String UPDATE_MATCH = 
	    "UPDATE IMPORT_DETAIL SET matched_id = ?, match_status = ?, match_date = sysdate," +
	    " import_status = 'PENDING', rules_applied_date = sysdate "
	    + ", REC_STATUS = ? "
	    + " where import_detail_id = ?";
	/**
	 * Parameters are bound in this order: matched id, match status, import status, record status,
	 * import detail id.
	 */
	static final String UPDATE_DOMAIN_MATCH = 
	    "UPDATE IMPORT_DETAIL SET matched_id = ?, match_status = ?, match_date = sysdate," +
	    " import_status = ? "
	    + ", REC_STATUS = ?, rules_applied_date = sysdate   where import_detail_id = ?";
	/**
	 * Updates every column row of one import detail at once, clearing CONFIRM_REQUIRED and setting
	 * ACCEPT_IND to the given flag.
	 */
	static final String UPDATE_IMP_COL_STATUS = 
		"UPDATE import_detail_col set CONFIRM_REQUIRED = 'N', ACCEPT_IND = ? "
		+ " where import_detail_id = ?";

	/**
	 * The class holds only static helpers, and the private constructor stops it from being
	 * instantiated.
	 */
	private ManualMatchHandler()
	{
		;
	}

	/**
	 * Executes the given statement with the import detail id as its only parameter.
	 */
	private static void executeUpdate(long importDetailId, PreparedStatement ps)
			throws Exception
	{
		// Clearing the parameters first lets one prepared statement be reused for a series of ids.
		ps.clearParameters();
		ps.setLong(1, importDetailId);
		ps.executeUpdate();
	}

	/**
	 * The id is written into the SQL as literal text instead of being bound, so each id gives a
	 * different string. For id 42 the clause reads START WITH import_detail_parent_id = 42 CONNECT
	 * BY ...
	 */
	public static String getAllChildrenWhere(long importDetialId)
	{
		StringBuffer prepSQLSB = new StringBuffer()
			.append(FIRST_CONNECT)
			.append(importDetialId)
			.append(SECOND_CONNECT);

		return prepSQLSB.toString();
	}

	/**
	 * Applies unmatchType to every descendant, deletes their candidate matches, and then deletes
	 * the unmatched targets of the record and its descendants. All three use the caller's
	 * connection, so with auto-commit off a single rollback undoes all of them.
	 */
	private static void setChildren(long importDetialId, Connection conn, String unmatchType)
	throws Exception
	{
		PreparedStatement ps = null;
		PreparedStatement del = null;
		try {
			ps = conn.prepareStatement(
				new StringBuffer().append(unmatchType)
					.append(getAllChildrenWhere(importDetialId)).toString());
			del = conn.prepareStatement(
				new StringBuffer().append(DELETE_CONDIT_MATCH_SQL)
					.append(getAllChildrenWhere(importDetialId)).toString());
			ps.executeUpdate();
			del.executeUpdate();
			deleteUnmatchedChildren(importDetialId, conn);
		} finally {
			DbUtils.close(ps);
			DbUtils.close(del);
		}
	}
	
	private static void deleteUnmatchedChildren(long importDetialId,
		Connection conn) throws Exception
	{
		PreparedStatement ps = null;
		try {
			//Delete the unmatched targets of the record and all its descendants
			ps = conn.prepareStatement(DELETE_UNMATCHED_CHILDREN);
			ps.clearParameters();
			ps.setLong(1, importDetialId);
			ps.executeUpdate();
		} finally {
			DbUtils.close(ps);
		}
	}
	
	/**
	 * Callers must check that the record has a parent first; saveMatchId does this. Stores
	 * whatever rec.getMatchedId() returns, under the parent's id and the record's name as table
	 * name.
	 */
	private static void addUnmatchedTarget(Record rec, Connection conn) throws Exception
	{
		PreparedStatement ps = null;
		try {
			//Record the previously matched target as unmatched
			ps = conn.prepareStatement(INSERT_UNMATCHED_CHILD_SQL);
			ps.clearParameters();
			ps.setLong(1, rec.getParent().getId());
			ps.setString(2, rec.getName());
			ps.setLong(3, rec.getMatchedId());
			ps.executeUpdate();
		} finally {
			DbUtils.close(ps);
		}
	}
	
	public static void clearUnmatchedTarget(Record rec, long newMatchId, Connection conn) throws Exception
	{
		// A record with no parent cannot have unmatched-target rows, so the method returns without
		// touching the database.
		if (rec.getParent() == null) {
			return;
		}
		PreparedStatement ps = null;
		try {
			//Remove the newly matched target from the unmatched targets
			ps = conn.prepareStatement(DELETE_UNMATCHED_TARGET);
			ps.clearParameters();
			ps.setLong(1, rec.getParent().getId());
			ps.setString(2, rec.getName());
			ps.setLong(3, newMatchId);
			if (ps.executeUpdate() == 0) {
				//No unmatched target records removed!
			}
		} finally {
			DbUtils.close(ps);
		}
	}
	
	public static void setChildrenToPending(long importDetialId,
		Connection conn) throws Exception
	{
		setChildren(importDetialId, conn, UNMATCH_CHILDREN);
	}	
	
	public static void setChildrenToReject(long importDetialId,
			Connection conn) throws Exception
	{
		setChildren(importDetialId, conn, REJECT_CHILDREN);
	}

	/**
	 * this method writes the matched information in the importDetail table
	 */
	public static void saveMatchId(long matchedId, 
		String matchStatus, String status, Connection conn,
		Record rec) throws Exception
	{
		// Loads the holding-area record by id and writes the match through it. The import status
		// passed to setMatch is always PENDING.
		org.priratra.hdms.holdingarea.Record holdingRec = rec.getProject().getRecord(rec.getId(), true);
		holdingRec.setMatch(matchedId, matchStatus, "PENDING", null);
		holdingRec.computeRecordStatus(true);
		holdingRec.saveMatch();
		// Only records that are not new and have a parent get an unmatched-target row for their
		// current matched id.
		if (!rec.isNew() && rec.getParent() != null) {
			addUnmatchedTarget(rec, conn);
		}
		// Ids of zero or below mean no target was chosen, so there is nothing to clear. One
		// example is the -1 used for status-only changes.
		if (matchedId > 0) {
			clearUnmatchedTarget(rec, matchedId, conn);
		}
	}
	
	public static void saveDomainSupportingMatch(long matchedId, 
			String matchStatus, Connection conn,
			Record rec) throws Exception
	{
		String recTypeName = rec.getRecType();
		// The boolean says whether a target was chosen: matchedId 57 passes true and -1 passes
		// false.
		String newImportStatus = new ImportMatchEngine().getImportStatus(recTypeName,
				rec.getName(), matchedId > 0 ? true : false);
		String recStatus = "";
		// Any result other than COMMITREADY, including null, becomes REJECT for both import status
		// and record status, and the column rows are marked as not accepted.
		if ("COMMITREADY".equals(newImportStatus)) {
			recStatus = "RULES_DONE";
			setImpColStatus(rec, "Y", conn);
		} else {
			recStatus = "REJECT";
			newImportStatus = "REJECT";
			setImpColStatus(rec, "N", conn);
		}
		saveDomainSupportingMatch(matchedId, matchStatus, conn, newImportStatus,
				recStatus, rec);
		
	}
	
	/**
	 * On failure it logs every value it bound and then rethrows, so the caller still sees the
	 * error.
	 */
	private static void saveDomainSupportingMatch(long matchedId, 
			String matchStatus, Connection conn, String importStatus,
			String status, Record rec) throws Exception
	{
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(UPDATE_DOMAIN_MATCH);
			ps.clearParameters();
			ps.setLong(1, matchedId);
			ps.setString(2, matchStatus);
			ps.setString(3, importStatus);
			ps.setString(4, status);
			ps.setLong(5, rec.getId());
			ps.executeUpdate();
		}  catch (Exception exc) {
			_log.log(Level.SEVERE, new StringBuffer(
			"Error saving a match on a domain or " +
			"supporting record.\n matchedID = ").append(matchedId)
				.append("; matchStat = ").append(matchStatus)
				.append("; importStat = ").append(importStatus).append("; recStatus = ")
				.append(status).append("; importDetailId = ").append(rec.getId()).toString(), exc);
			throw exc;
		} finally {
			DbUtils.close(ps);
		}
	}
	
	private static void setImpColStatus(Record rec, String isAccept, Connection conn) throws Exception
	{
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(UPDATE_IMP_COL_STATUS);
			ps.clearParameters();
			ps.setString(1, isAccept);
			ps.setLong(2, rec.getId());
			ps.executeUpdate();
		}  catch (Exception exc) {
			_log.log(Level.SEVERE, new StringBuffer(
				"Error saving the import status on a domain or " +
				"supporting record columns.\n isAccept = ").append(isAccept)
					.append("; importDetailId = ").append(rec.getId()).toString(), exc);
			throw exc;
		} finally {
			DbUtils.close(ps);
		}
		
	}

	/**
	 *  Asks the user whether the children should be matched as well. If not, or
	 *  if matching them fails, the children are set to pending and the match
	 *  of this record is saved.
	 */
	public static void matchChildren(Connection conn, 
	        Record thisRec, JDialog dialog, long matchId)
	    throws Exception
	{
		if (ConfirmDialog.showConfirmDialog(dialog, "Do you want to match children of " +
			"this record?<br>(Click \"No\" to mark children as PENDING.)", "Match Children?")) {
			// If the user answers Yes and child matching reports success, the method returns at
			// once. A No, or a false result, falls through to the pending path below.
			if (new MatchAction(dialog).matchChildren(getTopName(conn, thisRec),
			        thisRec.getId(), matchId)) {
				return;
			}
		}
		setChildrenToPending(thisRec.getId(), conn);
		// A negative matchId saves the record as NEW. Zero or a positive id saves it as
		// MANUAL_MATCH; for example, 1234 gives MANUAL_MATCH.
		saveMatchId(matchId, matchId < 0 ? "NEW"
		    : "MANUAL_MATCH", "LOADED",
		    conn, thisRec);
	}
	
	public static String getTopName(Connection conn, Record thisRec) throws Exception
	{
		Record rec = thisRec;
		// Walks up the in-memory parent chain as far as it is loaded, then falls back to the database.
		while (!rec.isTopLevel() && rec.getParent() != null) {
			rec = rec.getParent();
		}
		// If the loaded chain stops before the top, the highest loaded record's id is looked up in
		// the database.
		String topRecName = rec.isTopLevel() ? rec.getName() : getTopName(rec.getId(), conn);
		
		return topRecName;
	}
	
	/**
	 * Recurses on each parent id until it reaches a row whose parent id is 0 or less, and returns
	 * that row's TABLE_NAME. Each level's statement stays open until the deeper levels return.
	 */
	private static String getTopName(long importDetailId, Connection conn) throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(GET_PARENT_ID_SQL);
			ps.setLong(1, importDetailId);
			rs = ps.executeQuery();
			rs.next();
			long parentId = rs.getLong(1);
			
			return parentId > 0L ? getTopName(parentId, conn) 
					: rs.getString(2);
		} finally {
			DbUtils.close(rs);
			DbUtils.close(ps);
		}
	}
}// end of ManualMatchHandler
