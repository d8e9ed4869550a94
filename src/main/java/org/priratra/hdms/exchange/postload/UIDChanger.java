package org.priratra.hdms.exchange.postload;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;
import org.priratra.util.wm.WMApp;

/**
 * A <b>HdmsDxChanger</b> implementation that handles UID changes
 */

public class UIDChanger extends DbUtils implements HdmsDxChanger {

	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

	/**
	 * Static, so every constructor call replaces the shared instance.
	 */
	private static WMApp _wmApp;

	public static final String CHANGE_TYPE = "UID_CHANGES";

	// constants for statement indices for our prepared statement
	private static final int NEW_OU_PLACEHOLDER = 1;
	private static final int NEW_SEQ_PLACEHOLDER = 2;
	private static final int OLD_OU_PLACEHOLDER = 3;
	private static final int OLD_SEQ_PLACEHOLDER = 4;

	private int _numBatched = 0;
	
	/**
	 * Used to refuse a change whose new UID pair already exists in the table. The $ names are
	 * filled from the template context.
	 */
	private static final String CHECK_AK_TEMPLATE =
		"SELECT 'X' FROM $tablename WHERE $ouName = ? AND $seqName = ?"; 

	private static final String UPDATE_SQL_TEMPLATE =
		"UPDATE $tablename SET $ouName = ?, $seqName = ?, REC_LAST_MOD_USER = 'dx_uid_synch' WHERE $ouName = ? AND $seqName = ?";

	// a static to identify how many updates to optimally batch together
	private static final int NUM_BATCH_TO_COMMIT = 1000;

	/**
	 * Constructor will initialize the WebMacro
	 */
	public UIDChanger() {
		try {
			_wmApp = WMApp.getInstance();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "ERROR: unable to initialize the WebMacro Application (WMApp)", e);
			throw new RuntimeException("ERROR: unable to initialize the WebMacro Application (WMApp)", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getChangeType() {
		return UIDChanger.CHANGE_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(HashMap changeItems) {
		// A null map means there is nothing to change.
		if (changeItems == null) {
			return;
		}

		// One context is reused for every table; each key is overwritten per table before
		// rendering.
		HashMap templateContext = new HashMap();

		// Build out a prepared statement for each table we're given
		for (Iterator iter = changeItems.keySet().iterator(); iter.hasNext();) {
			String tablename = (String) iter.next();
			List changesInfo = ((UIDChangeItem)changeItems.get(tablename)).getChanges();
			// Tables with no changes skip schema lookup and statement preparation.
			if (changesInfo.isEmpty()) {
				continue;
			}

			// get the uid fields for this table
			TableInfo tableInfo = getDbSchemaCache().getTableInfo(tablename);
			String ouName = tableInfo.getOuUidColumnName();
			String seqName = tableInfo.getSeqUidColumnName();

			// add the table info to our template context
			templateContext.put("tablename", tablename);
			templateContext.put("ouName", ouName);
			templateContext.put("seqName", seqName);

			// now, build the sql for our prepared statement (based on the passed in table)
			String updateSql = null;
			String checkSql = null;
			try {
				updateSql = _wmApp.evaluateStringTemplate(UIDChanger.UPDATE_SQL_TEMPLATE, templateContext);
				checkSql = _wmApp.evaluateStringTemplate(UIDChanger.CHECK_AK_TEMPLATE, templateContext);
			} catch (Exception e) {
				_log.log(Level.SEVERE, "ERROR: building sql for UID update", e);
				throw new RuntimeException("ERROR: building sql for UID update", e);
			}

			PreparedStatement ps = getPreparedStatement(updateSql, false);
			PreparedStatement checkps = getPreparedStatement(checkSql, false);

			// now go through each change set for this table and attempt updating
			for (Iterator iter2 = changesInfo.iterator(); iter2.hasNext();) {
				long[] candidate = (long[]) iter2.next();
				// check if there is an existing row with affected AK
				try {
					// A failing check drops this change without logging. A failing bind is logged
					// and the change is dropped.
					checkps.setLong(1, candidate[UIDChangeItem.NEW_OU_UID]);
					checkps.setLong(2, candidate[UIDChangeItem.NEW_SEQ_UID]);
					// An existing row with the new pair would collide, so this change is skipped
					// and a warning is logged.
					if (checkps.executeQuery().next()) {
						_log.log(Level.WARNING,
							"There is already an existing " + tablename + " row with the UID pair " +
								candidate[UIDChangeItem.NEW_OU_UID] + "~" + candidate[UIDChangeItem.NEW_SEQ_UID]);
						continue;
					}

					// if we get here, then there are no existing rows with this new UID pair
					// so, now bind parameters to the PreparedStatement
					try {

						// Binding by placeholder constant makes the call order irrelevant.
						ps.setLong(OLD_OU_PLACEHOLDER, candidate[UIDChangeItem.OLD_OU_UID]);
						ps.setLong(OLD_SEQ_PLACEHOLDER, candidate[UIDChangeItem.OLD_SEQ_UID]);
						ps.setLong(NEW_OU_PLACEHOLDER, candidate[UIDChangeItem.NEW_OU_UID]);
						ps.setLong(NEW_SEQ_PLACEHOLDER, candidate[UIDChangeItem.NEW_SEQ_UID]);

						// add binded PreparedStatement to batch
						addBatch(ps);
					} catch (SQLException e) {
						_log.log(Level.SEVERE, "Unable to properly add to sql batch statement.", e);
					}
				} catch (SQLException e) { 
					// yes, eat it, as it won't count
					continue;
				} 
			}

			// 		--Run the batch if we haven't accumulated enough to meet the batch threshhold
			try {
				// Flushes whatever is left below the threshold. Each table has its own statement,
				// so its batch must run before the next table.
				runBatch(ps);
			} catch (SQLException e) {
				String errMsg = "Unable to execute the batch statement.. The system reported: " + e;
				_log.log(Level.SEVERE, errMsg, e);
			}

		}
	}

	/**
	 * Does nothing and returns null when nothing is queued. The counter resets after each run.
	 */
	private int[] runBatch(PreparedStatement stmt) throws SQLException {
		int[] rtn = null;
		if (_numBatched > 0) {
			rtn = DbSchemaCache.runBatch(stmt);
			_numBatched = 0;
		}

		return rtn;
	}

	/**
	 * Flushes every 1000 rows. For example, 2500 changes flush at 1000 and 2000, and the last 500
	 * run in run().
	 */
	private void addBatch(PreparedStatement stmt) throws SQLException {
		stmt.addBatch();
		_numBatched++;
		if (_numBatched >= NUM_BATCH_TO_COMMIT) {
			runBatch(stmt);
		}
	}
}
