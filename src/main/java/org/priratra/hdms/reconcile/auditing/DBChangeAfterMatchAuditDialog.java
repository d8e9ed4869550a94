/*
 * Shows, for a list of matched records, the target data that changed since each was matched, and
 * lets the user dismiss those changes. showAuditingData must run first: it keeps the list, gathers
 * each record's audit text through one shared statement and displays it. The ignore button then
 * walks the same list and stamps a new match date on each record, both in the database and in
 * memory.
 */
package org.priratra.hdms.reconcile.auditing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.priratra.hdms.commons.RecordUtil;
import org.priratra.hdms.commons.TargetChangeAuditDialog;
import org.priratra.hdms.reconcile.Record;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.ContainerBounds;
import org.priratra.util.LogUtil;

public class DBChangeAfterMatchAuditDialog extends TargetChangeAuditDialog {
	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

	private JButton _ignoreAllButton;
	/**
	 * Holds Record objects; the casts in both methods fail on anything else.
	 */
	private ArrayList _matchAuditData;	// list of matches to show
	
	public DBChangeAfterMatchAuditDialog(JDialog parent) {
		super(parent);
		init();
	}
	
	//-------------------------------------------------------------
	private void init() {
		_ignoreAllButton = super.addButton("Ignore these changes", 'I');
		_ignoreAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ignoreChanges();
			}
		});
	}
	
	//-------------------------------------------------------------
	private void ignoreChanges() {
		//set update_match_date for the selected match records without updating the Target it self.
		for (Iterator i = _matchAuditData.iterator(); i.hasNext();) {
			Record record = (Record)i.next();
			// Each record is updated on its own, so a failure is logged and shown and the loop
			// moves on to the next record.
			try{
			  RecordUtil.updateMatchDate(record.getId());
			  record.tochMatchDate();
			}catch (Exception e) {
				_log.log(Level.SEVERE,e.getMessage()+ " exception caught in " +
					"DBChangeAfterMAtchAuditDialog.ignoreChanges()",e);
				showException(e);
			}
		}
		setVisible(false);
	}
	
	//-------------------------------------------------------------
	public void showAuditingData(ArrayList dataToShow) {
		_matchAuditData = dataToShow;
		Connection con = null;
		Statement stmt = null;
		try {
			con = DbUtils.getConnectionInstance();
			stmt = con.createStatement();
			Iterator iter = dataToShow.iterator();
			String allData = "";
			while (iter.hasNext()) {
				Record rec = (Record)iter.next();
				String datum = this.getAuditingData(rec, stmt);
				if (datum != null)
					allData += datum;
			}
			// Combined text under 10 characters counts as no data, for example when every record
			// returned null. Saving as HTML is then disabled.
			if (allData.length() < 10) {
				_saveHtmlButton.setEnabled(false);
				_text = "No auditing data";
			}else
				_text = allData;
			
			
			_detailArea.setText(_text);
			setBounds(ContainerBounds.getSmallCenterBounds());
			setTitle("Target Data Changes Since Matching");
			show();
		}catch (Exception e) {
			_log.log(Level.SEVERE,e.getMessage()+ " exception caught in " +
			"DBChangeAfterMAtchAuditDialog.showAuditingData",e);
			showException(e);
		}  finally {
			// The statement and connection are released whether display succeeded or failed.
			DbUtils.close(stmt);
			DbUtils.releaseConnectionInstance(con);
		}
	}
}
