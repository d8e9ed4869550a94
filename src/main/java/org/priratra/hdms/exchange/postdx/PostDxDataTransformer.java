/*
 * Walks every subnational element row for a data exchange project's nation and subnation, and
 * rewrites its maintained-by status, elcode and old elcode so they agree with the holding-area
 * records matched to it. doPostDxESTUpdate builds the transformer, stores the project id in
 * _projID and passes it to ProgressDialog.start as a Monitorable. run calls transformEST and turns
 * any RuntimeException into progress events. transformEST first stores the row count in _size,
 * then queries the rows and advances _pos for each one, reporting through displayProgress to every
 * registered listener. cancel sets _cancel, which the row loop checks before reading each row.
 */
package org.priratra.hdms.exchange.postdx;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.holdingarea.AbstractField;
import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.holdingarea.RecordCacheFullException;
import org.priratra.hdms.util.UserNames;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.progress.Monitorable;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;

/**
 *  Runs through the DB Tables checking the results of the SQLAgent runs to do additional updates
 */

public class PostDxDataTransformer extends DbUtils implements Monitorable {

	/**
	 * Supplies the Project that transformEST looks up by _projID.
	 */
	ProjectProvider _projectProvider = null;

	// the database schema cache
	DbSchemaCache _dbsc = null;

	/**
	 * Current user name, written to rec_last_mod_user on every update this class issues.
	 */
	String _username = null;

	/**
	 * The column order fixes the result indexes 1 to 5 that transformEST reads: id, status,
	 * elcode, old elcode, then the global elcode aliased as g_elcode_bcd.
	 */
	private static final String SQL_QUERY_POST_DX_EST_SELECT_LIST = 
		"est.element_subnational_id " +
		", est.d_maintained_by_status_id" +
		", est.elcode_bcd" +
		", est.old_elcode_bcd " +
		", egt.elcode_bcd as g_elcode_bcd" // hdms elcode
		;
	/**
	 * Shared FROM and WHERE tail, so the count query and the row query select the same rows; its
	 * two placeholders take the nation ISO code and the subnation code.
	 */
	private static final String SQL_QUERY_POST_DX_EST_PART2 = 
		" FROM element_subnational est" +
		", element_national ent" +
		", nation n" +
		", subnation s " +
		",element_global egt " +
		"WHERE est.element_national_id = ent.element_national_id " +
		 "AND ent.element_global_id = egt.element_global_id " +
		"AND est.subnation_id = s.subnation_id " +
		"AND ent.nation_id = n.nation_id " +
		"AND n.iso_nation_cd = ? " +
		"AND s.subnation_code = ? " 	
	;

	private static final String SQL_QUERY_POST_DX_EST =
		"SELECT "
		
		+ SQL_QUERY_POST_DX_EST_SELECT_LIST
		+ SQL_QUERY_POST_DX_EST_PART2
	;
	
	/**
	 * Gives _size for the progress bar using the same filter as SQL_QUERY_POST_DX_EST.
	 */
	private static final String SQL_QUERY_POST_DX_EST_COUNT =
		"SELECT COUNT(*)"	+ SQL_QUERY_POST_DX_EST_PART2;
	
	private static final int NATION_POS = 1;
	private static final int SUBNATION_POS = 2;		
	
	/**
	 * Placeholder order must match the position constants below; rec_last_mod_date comes from the
	 * database clock, not from Java.
	 */
	private static final String SQL_UPDATE_POST_DX_EST = 
		"UPDATE element_subnational SET " +
			"d_maintained_by_status_id = ? " +
			",elcode_bcd = ? " +
			",old_elcode_bcd = ? " +
			",rec_last_mod_user = ? " +
			",rec_last_mod_date = SYSDATE " +
			"WHERE element_subnational_id = ? "
	;	
	
	private static final int D_MAINTAINED_BY_STATUS_ID_POS = 1;
	private static final int ELCODE_BCD_POS = 2;	
	private static final int OLD_ELCODE_BCD_POS = 3;
	private static final int REC_LAST_MOD_USER_POS = 4;
	private static final int ELEMENT_SUBNATIONAL_ID_POS = 5;		
	
	/**
	 * Finds the import_detail ids in this import project that were matched to a given
	 * element_subnational_id.
	 */
	private static final String SQL_QUERY_MATCHING_HA_EST =
		"SELECT import_detail_id FROM import_detail "
	+	"WHERE import_project_id = ? AND "
	+	"table_name = 'ELEMENT_SUBNATIONAL' "
	+	"AND matched_id = ?"
	;
	
	private static final int IMPORT_PROJECT_ID_POS = 1;
	private static final int MATCHED_ID_POS = 2;		
	
	//const
	private static final int C_MAINTAINED = 1;
	/**
	 * These are status ids compared with d_maintained_by_status_id: a NULL status is read as
	 * C_MAINTAINED, and TC_MAINTAINED is rewritten as TL_MAINTAINED.
	 */
	private static final int L_MAINTAINED = 2;
	private static final int TC_MAINTAINED = 3;
	private static final int TL_MAINTAINED = 4;
	
	//------------------------------------------------------------------------------
	/**
	 *  -- constructor
	 */

	private int _projID = 0; 
	/**
	 * _projID stays 0 until doPostDxESTUpdate sets it, so the constructor alone does not choose a
	 * project.
	 */
	public PostDxDataTransformer() { 
		
		_dbsc = DbSchemaCache.getInstance();
		_projectProvider = ProjectProvider.getInstance(_dbsc);	
		_username = UserNames.getCurrentUserName();
	}

	/**
	 * Binds the project's nation and subnation codes, runs the count and stores the single value
	 * in _size; any failure is rethrown as a RuntimeException.
	 */
	private void countESTs (Project proj) {

		PreparedStatement ps = getPreparedStatement(SQL_QUERY_POST_DX_EST_COUNT);
		ResultSet rslts = null;
		try {
			ps.setString(NATION_POS, proj.getNationCode());
			ps.setString(SUBNATION_POS, proj.getSubnationCode());			
			rslts = ps.executeQuery();
			// COUNT(*) returns exactly one row, so the result of next() is not checked.
			rslts.next();
			_size = rslts.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving count of ESTs from the database: " + e, e);
		} finally {
			close(ps);
		}
		
	}
	
	//------------------------------------------------------------------------------
	/**
	 *  Walks the EST portion of the HDMS data structure, checking the d_maintained_by_status 
	 * and setting the old_elcode_bcd as necessary.
	 * 
	 */		
	
	public void transformEST() {

		// The project must be a data exchange project, or the method throws before touching the
		// database.
		Project proj = _projectProvider.getProject(_projID);
		
		boolean isDataExchange = proj.isDataExchange();

		if (!isDataExchange) {
			throw new RuntimeException("TransformEST will not run on a non-DX project.");
		}
		
		countESTs(proj);
		
		// Progress type 1 is sent once _size is known, type 2 for each row, and type 6 when the
		// loop ends.
		displayProgress(1, null);
		
		//set up the prepared statements
		PreparedStatement queryESTStmt = getPreparedStatement(SQL_QUERY_POST_DX_EST);
		
		PreparedStatement getMatchingHaESTStmt= getPreparedStatement(SQL_QUERY_MATCHING_HA_EST);
		
		PreparedStatement updateESTStmt = getPreparedStatement(SQL_UPDATE_POST_DX_EST);
		
		ResultSet qrslts = null; // results for the query Stmt
		ResultSet urslts = null; // results for the matching HA query Stmt
		try {
				// get the ESTs
				queryESTStmt.setString(NATION_POS, proj.getNationCode());
				queryESTStmt.setString(SUBNATION_POS, proj.getSubnationCode());
				qrslts = queryESTStmt.executeQuery();
				
				// set up current and size values for progress bar
				_pos = 0;
				long elemSubnatId;
				int d_maint_by_st_id;
				String ele_bcd;
				String old_elcode_bcd;
				String g_elcode_bcd;
				String hdms_elcode = null;
				boolean updateNecessary = false;
				
				while (!_cancel && qrslts.next()) {
					// The record cache is cleared for each row, because the holding-area lookups
					// below can fill it and throw RecordCacheFullException.
					proj.clearRecCache();
					_pos++;
					displayProgress(2, null);
					elemSubnatId = qrslts.getLong(1);
					d_maint_by_st_id = qrslts.getInt(2);
					// A NULL status becomes C_MAINTAINED, so that row takes the clearing branch
					// and the update writes 1 back.
					if (qrslts.wasNull()) {
						d_maint_by_st_id = C_MAINTAINED;
					}
					ele_bcd = qrslts.getString(3);
					old_elcode_bcd = qrslts.getString(4);
					g_elcode_bcd = qrslts.getString(5);
					hdms_elcode = null;
					Object gRec = null;
					Object natRec = null;
					
					// if the records are clean, move on
					if (d_maint_by_st_id == C_MAINTAINED) {
						// For centrally maintained rows, both elcodes are set to null; the write
						// happens only when either one is non-null, so rows that are already
						// cleared are skipped.
						if (ele_bcd != null || old_elcode_bcd != null) {
							updateESTStmt.setInt(D_MAINTAINED_BY_STATUS_ID_POS, d_maint_by_st_id);					
							updateESTStmt.setString(ELCODE_BCD_POS, null);
							updateESTStmt.setString(OLD_ELCODE_BCD_POS, null);
							updateESTStmt.setString(REC_LAST_MOD_USER_POS, _username);
							updateESTStmt.setLong(ELEMENT_SUBNATIONAL_ID_POS, elemSubnatId);																			
							updateESTStmt.executeQuery();
							commit(updateESTStmt, 10);							
							// Parameters are reset so values from this row do not carry into the
							// next update.
							updateESTStmt.clearParameters();
						}
						continue;
					} else {
						// gets the g-rank elcode for HDMS element that the HA element points to
						// i.e, if the HA elm refers to an national elemn that refers to a g-element that
						// has a new elcode this will show up here
						getMatchingHaESTStmt.setInt(IMPORT_PROJECT_ID_POS, _projID);
						getMatchingHaESTStmt.setLong(MATCHED_ID_POS, elemSubnatId); 
						urslts = getMatchingHaESTStmt.executeQuery();						
						// Every match is walked, so hdms_elcode ends up holding the global elcode
						// from the last match whose chain resolves; a match that throws
						// RecordCacheFullException is skipped.
						while (urslts.next()) {
							int ha_est_id = urslts.getInt(1);
							try {
								// Goes from the holding-area subnational record to its national
								// parent, then to that parent's global parent.
								Record r = ((Record)proj.getRecord(ha_est_id, true).getParentRecord("ELEMENT_NATIONAL_ID").getParentRecord("ELEMENT_GLOBAL_ID"));
								AbstractField f = (AbstractField)r.getField("ELCODE_BCD");
								if (f != null) {
									hdms_elcode = f.getStringValue();
								}
							} catch (RecordCacheFullException racfe) {
								//continue
							}
						}
						// TC is rewritten as TL, which forces a write even if no elcode changes.
						if (d_maint_by_st_id == TC_MAINTAINED) {
							d_maint_by_st_id = TL_MAINTAINED;
							updateNecessary = true;
						}
						// old_elcode_bcd is made to follow hdms_elcode. For example, hdms "A" and
						// old "B" gives old "A"; hdms null and old "B" gives old null; both null
						// leaves it unchanged.
						if ((hdms_elcode != null) && (!hdms_elcode.equals(old_elcode_bcd))) {
							old_elcode_bcd = hdms_elcode;
							updateNecessary = true;
						} else if ((old_elcode_bcd != null) && (!old_elcode_bcd.equals(hdms_elcode))) {
							old_elcode_bcd = hdms_elcode; // to cover the case where the old_elcode is not null
							updateNecessary = true;
						}					
						// ele_bcd takes g_elcode_bcd if it is present, else hdms_elcode, else
						// null. For example, g null, hdms "A" and ele "X" gives ele "A".
						if (g_elcode_bcd == null && hdms_elcode == null && ele_bcd != null) {
							ele_bcd = null;
							updateNecessary = true;
						} else if (g_elcode_bcd == null && hdms_elcode != null && !hdms_elcode.equals(ele_bcd)) {
							ele_bcd = hdms_elcode;
							updateNecessary = true;
						} else if (g_elcode_bcd != null && !g_elcode_bcd.equals(ele_bcd)) {
							ele_bcd = g_elcode_bcd;
							updateNecessary = true;
						}
						
						if (updateNecessary) {
							updateESTStmt.setInt(D_MAINTAINED_BY_STATUS_ID_POS, d_maint_by_st_id);					
							updateESTStmt.setString(ELCODE_BCD_POS, ele_bcd);
							updateESTStmt.setString(OLD_ELCODE_BCD_POS, old_elcode_bcd);
							updateESTStmt.setString(REC_LAST_MOD_USER_POS, _username);
							updateESTStmt.setLong(ELEMENT_SUBNATIONAL_ID_POS, elemSubnatId);																			
							updateESTStmt.executeQuery();
							commit(updateESTStmt, 10);							
							updateESTStmt.clearParameters();
							// Reset after each write so the next row starts out assuming no
							// change.
							updateNecessary = false;
						}
					}
						
					}
				// Also sent when the loop stops because of cancel.
				displayProgress(6, null);
			}catch (SQLException sqle) {
				// Wrapped so that run can report the message through the progress dialog.
				throw new RuntimeException("Unexpected error retrieving POST DX EST " + sqle.getMessage(), sqle);		
			} finally {
				close(qrslts);
				close(urslts);
				close(queryESTStmt);
				close(getMatchingHaESTStmt);
				close(updateESTStmt);
				// The record cache is cleared even when the loop fails partway through.
				proj.clearRecCache();
			}
	}
	
	//------------------------------------------------------------------------------
	/**
	 *  Kicks off POST DX EST transformation
	 */		

	public static void doPostDxESTUpdate (int projID) {

		PostDxDataTransformer updatePostDxData = new PostDxDataTransformer();
		JFrame progParent = new B4XFrame();
		progParent.setLocationRelativeTo(null);
		ProgressDialog progDialog = new ProgressDialog(progParent);
		progDialog.setTitle("Post DX EST Update");
		// Must be set before start so that transformEST loads the intended project.
		updatePostDxData._projID =  projID;
		progDialog.start(updatePostDxData);
	}

	//------------------------------------------------------------------------------
	/**
	 *  Runs the update for a fixed project
	 */		
	public static void main(String args[]) {
		 // Runs the update against a single hard-coded project id.
		 doPostDxESTUpdate(275 ); // project_id
	}



	// Runnable vars and methods 

	private Vector _progressListeners = new Vector(3);
	private boolean _cancel = false;
	private int _pos = 0;
	private int _size = 0;
	private String _status = null;
	private boolean _done = false;

	// Monitorable methods
	public void addProgressListener(ProgressListener listener) {
		// Listeners are notified in the order they were added.
		_progressListeners.add(listener);
	}
	
	private void displayProgress(int type, String value) {
		// Each event carries this transformer, the type code and optional message text.
		ProgressEvent event = new ProgressEvent(this, type, value);
		Iterator listeners = _progressListeners.iterator();
		while (listeners.hasNext()) {
			ProgressListener l = (ProgressListener)listeners.next();
			l.progressChanged(event);
		}
	}
	
	/**
	 * Only stops the loop before the next row is read; the row in progress still finishes.
	 */
	public void cancel() { _cancel = true; }
	public int getCurrentPos() { return _pos; }
	public int getSize() { return _size; }
	public String getStatus() { return _status; }
	public boolean isCancelled() { return _cancel; }
	public boolean isDone() { return _done; }
	/**
	 * Entry point used by the progress dialog; on an error it sends type 4 with the message, then
	 * type 6.
	 */
	public void run() {
		try {
			transformEST();
		} catch (RuntimeException e) {
			// shown in the progress dialog, whose Done then closes it
			displayProgress(4, e.getMessage());
			displayProgress(6, null);
		}
	}

}
