/*
 * Holds row locks on import_detail rows for the length of one transaction on a caller-supplied
 * connection. One prepared SELECT ... FOR UPDATE is reused for each id passed to lockRecord, and
 * each open result set is kept. cleanUp closes them, closes the statement and commits, ending the
 * transaction that holds the row locks.
 */
package org.priratra.hdms.commit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.util.LogUtil;

/**
 * Locks import_detail records with SELECT ... FOR UPDATE until
 * unLockRecords() or cleanUp() is called.
 */


public class RecordsLocker {

  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
  /**
   * Open result sets, one per lockRecord call; set to null by cleanUp.
   */
  private ArrayList _lockSets= new ArrayList(5);
	private PreparedStatement _lockPst;
	private Connection _con;
	static final String LOCK_SQL =
		"SELECT import_detail_id "+
		"FROM import_detail WHERE import_detail_id = ? "+
		"FOR UPDATE ";

	/**
	 * Constructor takes connection to be used for locking.
	 */
	public RecordsLocker(Connection con) throws Exception {
		_con = con;
		_lockPst = _con.prepareStatement(LOCK_SQL);

		// The timeout is in seconds, so waiting on a row another session holds gives up after 8
		// seconds instead of blocking.
		_lockPst.setQueryTimeout(8);

	}//constructor
	
	public void lockRecord(long recordServerId) throws SQLException {
	    try {
            _lockPst.clearParameters();
            _lockPst.setLong(1,recordServerId);
            _lockSets.add(_lockPst.executeQuery());
	    } catch(SQLException _e) {
	        SQLException _e2=_e;
	        // The Oracle driver reports a statement cancelled by the timeout as ORA-01013; only
	        // that case is reworded as a locked-record message, other errors pass through
	        // unchanged.
	        if (_e2.getMessage().startsWith("ORA-01013"))
	          _e2=new SQLException("The record (" + recordServerId + 
	             ") is locked and cannot be modified.");
	        throw _e2;
	    }//catch
	}//lockRecord

  /**
   * Unlocks locked records.
   */
  public void unLockRecords() {
	  try {
		  // Null after cleanUp, so later calls such as from finalize do nothing.
		  if(_lockSets!=null) {
			  for(Iterator it=_lockSets.iterator(); it.hasNext(); ) {
				  ((ResultSet) it.next()).close();
			  }
			  _lockSets.clear();
		  }
	  } catch (Exception _e) {
	    _log.log(Level.WARNING,"org.priratra.hdms.commit.LockRecords.unlockRecords() error is caught but not handled.",_e);
	  }
  }//unLockRecords

  /**
   * Clean up after use.
   */
  public void cleanUp() {
	  try {
		  unLockRecords();
			if(_lockPst!=null) _lockPst.close();

      // Ending the transaction releases every FOR UPDATE row lock taken on this connection.
      _con.commit();

      _lockPst=null;
      _lockSets=null;

	  } catch (Exception _e) {
	    _log.log(Level.WARNING,"org.priratra.hdms.commit.LockRecords.cleanUp() failed; the commit may not have happened and locks may still be held.",_e);
      }
  }//cleanUp
  
  public void finalize() throws Exception {
      unLockRecords();
      if(_lockPst!=null) _lockPst.close();
  }//finalize
}
