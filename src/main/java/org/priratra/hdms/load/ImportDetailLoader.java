package org.priratra.hdms.load;

import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.CLOB;

import org.priratra.hdms.holdingarea.Project;
import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.holdingarea.Record;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.NoSuchTableException;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.WindowUtil;
import org.jdom.Element;

/**
 * This class contains methods to insert into the import_detail and import_detail_col
 * tables. The import_detail_col rows are added to a batch which is written by
 * flushBatch().
 */

public class ImportDetailLoader implements ImportLoader {

	private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

	/**
	 * Prepared lazily by the getters below and reused for every record until cleanUpCursors nulls
	 * them.
	 */
	private PreparedStatement _pstmtInsertDetail;
	private PreparedStatement _pstmtInsertDetailCol;
	private PreparedStatement _pstmtInsertColClob;
	private PreparedStatement _pstmtSelectColClobForUpdate;

	/**
	 * Static, so every loader shares one provider and each new loader replaces it with one built
	 * from its own schema cache.
	 */
	static ProjectProvider _projectProvider;
	final static String INITIAL_MATCH_STATUS = "PENDING";
	final static String INITIAL_IMPORT_STATUS = "PENDING";
	/**
	 * Captured once when the class loads, so every record without REC_CREATE_DATE gets this same
	 * create timestamp for the life of the JVM.
	 */
	private final static Date NOW = new Date();

	private ImportEngine _importEngine;
	private DbSchemaCache _dbsc;
	private volatile boolean _cancelled;
	private long _lastDetailID = -1; // for rolling back if necessary

	private HashMap _intersectionRulesMap = null;

	static final String INSERT_DETAIL_COL_SQL =
		"INSERT INTO import_detail_col (import_detail_col_id, import_detail_id, "
		+ " column_name, data_value, clob_ind, display_value, "
		+ " orig_col_mod_date, confirm_required, import_note, "
		+ " accept_ind, fk_ind, link_id)"
		+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	static final String INSERT_DETAIL_SQL =
		"INSERT INTO import_detail (import_detail_id, import_detail_ou_uid, "
		+ " import_detail_seq_uid, import_project_id, import_task_id, "
		+ "import_detail_parent_id, incoming_id, match_status, "
		+ "match_date, matched_id, import_status, rules_applied_date, "
		+ "notes, rec_last_mod_date, rec_last_mod_user, "
		+ "rec_create_date, rec_create_user, table_name, rec_type)"
		+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	static final String INSERT_COL_CLOB_SQL =
		"INSERT INTO import_col_clob (import_detail_col_id, clob_value)"
		+ " VALUES (?, empty_clob())";

	static final String SELECT_COL_CLOB_FOR_UPDATE_SQL =
		"SELECT clob_value FROM import_col_clob"
		+ " WHERE import_detail_col_id = ? FOR UPDATE";

	private int _currentPos = 0; //current position
	private int _numInserted = 0; //number inserted

	/**
	 * This constructor creates a detail loader that can be accessed by calling
	 * the insertRecord and cleanUpCursors methods.
	 * @param engine
	 */

	public ImportDetailLoader(ImportEngine engine) {

		_importEngine = engine;
		_dbsc = engine.getDbSchemaCache();
		_projectProvider = ProjectProvider.getInstance(_dbsc);
	}

	/**
	 * Resets counters and the cancel flag only; prepared statements and the cached intersection
	 * rules are kept.
	 */
	public void refresh(){
		_cancelled 		 = false;
		_currentPos		 = 0;
		_lastDetailID	 = -1;
		_numInserted	 = 0;
	}

	/**
	 * Closes all of the currently open Jdbc cursors and sets handles to null.
	 */

	public void cleanUpCursors(){

		try {
			_dbsc.close(_pstmtInsertDetail);
        	_dbsc.close(_pstmtInsertDetailCol);
        	_dbsc.close(_pstmtInsertColClob);
        	_dbsc.close(_pstmtSelectColClobForUpdate);
		} catch(Exception e){
			e.printStackTrace(System.err);
		}

		// Nulled even when a close failed, so the next getter call prepares a fresh statement.
		_pstmtInsertDetail          = null;
		_pstmtInsertDetailCol       = null;
		_pstmtInsertColClob         = null;
		_pstmtSelectColClobForUpdate = null;
	}

	/**
	 * This method signals that all processes need to be stopped.  No new batches
	 * will be flushed and the record being loaded is removed from the holding area.
	 */

	public void cancel(){

		// Only sets the flag. It takes effect at the checks in insertRecord, insertDetailCol,
		// insertColClob and flushBatch, so a record already under way may be partly written and
		// then removed.
		_cancelled = true;
	}

	/**
	 * This method returns the field name of the nth child of the element.
	 * @param element XML document fragment that represents an IMPORT_DETAIL record.
	 * @param i The ordinal position of the child (zero based).
	 */

	 public String getFieldName(Element element, int i){

	 	// Throws IndexOutOfBoundsException when the element has fewer than i + 1 children.
	 	return (((Element)element.getChildren().get(i))).getName();
	 }


	/**
	 * Inserts a record into the holding area from the XML document element that
	 * is passed in. Additionally, inserts each column in the record.
	 * Returns the id of the inserted IMPORT_DETAIL record.
	 */

	public long insertRecord(String tableName, long parentID, Element element) throws SQLException {

		if (_cancelled) {
			return -1; // prevent this thread from inserting records after
            			// the user cancels the load
		}
		// Counts each attempt, including re-inserts made from handleDuplicate; backTrack undoes
		// one step.
		_currentPos++;
		_importEngine.dispatchEvent(2, null);

		long detailId = -1;
        PreparedStatement pstmt = getPstmtInsertDetail();
        // -1 is written as-is into import_detail when the value is not found.
        long orig_ou		= -1;				// set to -1 if not used
        long orig_seq		= -1;
        long incomingID     = -1; // PK value
        String pkColName	= null;
        String rectype 		= null;
        long lastModDate	= -1;
		TableInfo tableInfo = null;

		String lastModUser = null;
		Date lastModDateDate = null;
		String createUser = null;
		Date createDateDate = null;
		long createDate = 0L;

		try {
			detailId = getNextDetailSeq();
			rectype = _importEngine._recType; // default to type as dictated by the user @ load time
			if (element.getChild("DELETION_DATE") != null) {
				// if this record has a deletion date, then change it to
				//   "deleted" for insertion into the holding area
				rectype = "Deleted";
			}

			String pkStr	= null;
			String orig_ouColName = null;
			String orig_seqColName = null;

			// allows for error recovery when inserting records for tables that may not
			// be present in the destination database
			try {
				tableInfo = _dbsc.getTableInfo(tableName);
				pkColName	 = tableInfo.getPrimaryKeyColumnName();
				orig_ouColName  = tableInfo.getOuUidColumnName();
				orig_seqColName = tableInfo.getSeqUidColumnName();

			} catch (NoSuchTableException e ) {
				String errMsg = e.getMessage();
				// using first child of element as PK
				pkColName = getFieldName(element, 0);
				_importEngine.warn("ImportDetailLoader.insertRecord: " + errMsg + "; using " + pkColName + " as the primary key");

			} catch (RuntimeException e2){
				String errMsg = e2.getMessage();
				if (errMsg.indexOf("Unable to retrieve table information") > -1) {
					// using first child of element as PK
					pkColName = getFieldName(element, 0);
					_importEngine.warn("ImportDetailLoader.insertRecord: " + errMsg + "; using " + pkColName + " as the primary key");
				} else {
					throw e2;
				}
			}

			// pull out record-specific values from the element
			String orig_ouStr = element.getChildText(orig_ouColName);
			// Stays -1 unless the table info named an OU column and the element carries it; a
			// non-numeric value throws NumberFormatException out of this method.
			if (orig_ouColName != null && orig_ouStr != null) {
				orig_ou = Long.parseLong(orig_ouStr);
			}
			String orig_seqStr = element.getChildText(orig_seqColName);
			if (orig_seqColName != null && orig_seqStr != null) {
				orig_seq = Long.parseLong(orig_seqStr);
			}

			pkStr = element.getChildText(pkColName);

			// grab the key id (assume for now its an integer)
			String pkLongValue = pkStr;
			// A missing PK child gives null here, which Long.parseLong also rejects, so it ends up
			// as the IllegalStateException below.
			try {
				incomingID = Long.parseLong(pkLongValue);
			} catch(NumberFormatException e) {
				_importEngine.error("ImportDetailLoader.insertRecord NumberFormatException caught and thrown as IllegalStateException", e);
				throw new IllegalStateException("Primary key value was not a valid integer. Table: "+tableName+", "+pkColName+"="+pkLongValue);
			}

			String createDateStr = element.getChildText("REC_CREATE_DATE");

			// A missing create date falls back to NOW and a missing create user to "-", because
			// both columns are always filled.
			createDateDate = _dbsc.parseOraDate(createDateStr, NOW);
            createDate = _dbsc.dateToMillis(createDateDate);
			createUser = element.getChildText("REC_CREATE_USER");
			if (createUser == null) createUser = "-";

			String lastModDateStr = element.getChildText("REC_LAST_MOD_DATE");

			lastModDateDate = _dbsc.parseOraDate(lastModDateStr, null);
			lastModDate = _dbsc.dateToMillis(lastModDateDate);
			lastModUser = element.getChildText("REC_LAST_MOD_USER");

			// insert the record to import_detail
			pstmt.setLong(1, detailId);
			pstmt.setLong(2, orig_ou);
			pstmt.setLong(3, orig_seq);
			pstmt.setLong(4, _importEngine._projID);
			// Only a positive task id is stored; zero or negative becomes NULL.
			if (_importEngine._taskID > 0) {
				pstmt.setLong(5, _importEngine._taskID);
			} else {
				pstmt.setBigDecimal(5, null);
			}
			pstmt.setLong(6, parentID);
			pstmt.setLong(7, incomingID);
			pstmt.setString(8, INITIAL_MATCH_STATUS);
            pstmt.setTimestamp(9, null);
			pstmt.setLong(10, -1);
			pstmt.setString(11, INITIAL_IMPORT_STATUS);
            pstmt.setTimestamp(12, null);
            pstmt.setString(13, null);
			// Only a positive millisecond value is stored; anything else writes NULL.
			if (lastModDate > 0) {
				Timestamp lastModTS = new Timestamp(lastModDate);
				pstmt.setTimestamp(14, lastModTS);
			} else {
				// null last_mod_date
				pstmt.setTimestamp(14, null);
			}
			pstmt.setString(15, lastModUser);
			Timestamp createDateTS = new Timestamp(createDate);
			pstmt.setTimestamp(16, createDateTS);
			pstmt.setString(17, createUser);
			pstmt.setString(18, tableName);
			pstmt.setString(19, rectype);

			pstmt.execute();

			// The detail row is committed before its columns are written, so a later failure
			// cannot roll it back; backTrack has to delete it explicitly.
			_dbsc.commit(pstmt, 10);

			// Set only after the commit, so backTrack removes this record and not an earlier one.
			_lastDetailID = detailId;
			// Not decremented by backTrack, so it counts committed detail rows, including any
			// removed later.
			_numInserted++;
			try {
				// insertDetailCol wraps its SQLExceptions in RuntimeException, so this catch
				// covers database failures in the columns too.
				insertDetailCol(tableName, detailId, element);
			} catch(RuntimeException e2) {
				// roll-back this import_detail record and any of its columns
				backTrack();
				// escalate the exception
				throw e2;
			}

			if (_cancelled) backTrack();
			      // remove the record when the user cancelled the load meanwhile

		} catch(SQLException e) {

			// this exception is first caught against duplicate records, since
			// there is a unique key constraint against the table containing
            // non-duplicate record.
			if(e.getMessage().indexOf("unique constraint") > -1) {

				return handleDuplicate(e, tableName, incomingID, parentID, element, lastModDate);
			}

			_importEngine.error("ERROR: ImportDetailLoader.insertRecord() - A database error occurred while attempting to insert record: Table: " +
					tableName + ", ID=" + incomingID);
			_importEngine.error("The system reported: " + e.getMessage());

			throw new RuntimeException(e);
		}

		return _lastDetailID;
	}

	/**
	 * Remove the last record and its columns from the holding area. Decrement
	 * the current position limit.
	 */

	private void backTrack(){

		// While cancelled, flushBatch writes nothing, so only columns flushed earlier exist when
		// the record is deleted.
		try {
			// commit any column changes
			flushBatch();
		} catch (Exception ex) {
			_log.log(Level.SEVERE, ex.getMessage() + " fatal error trying to commit pending columns"
					+ " before removing the last processed record due to an interrupted load.", ex);
			WindowUtil.showException(_importEngine.getFrame(), ex);
		}
		// Undoes the increment made at the start of insertRecord.
		_currentPos--;

        deleteRecord(_lastDetailID);
	}

	/**
	 * Remove an IMPORT_DETAIL record from the database. A call in to the associated
	 * project object is made. To delete a particular record, it's detailID is passed in.
	 * @param detailID the record that is to be deleted.
	 */

	private void deleteRecord(long detailID){

        Project project = _projectProvider.getProject(_importEngine._projID);
		_importEngine.warn("ImportDetailLoader.deleteRecord: about to delete the IMPORT_DETAIL record with id = " + detailID);
	       // handles the physical deletion of the record
		try{
			// Any failure is wrapped and rethrown, so a failed cleanup aborts the caller.
			project.deleteRecord(detailID);
		} catch (Exception e){
			_importEngine.warn("ImportDetailLoader.deleteRecord, handling deletion of an IMPORT_DETAIL record;exception caught while deleting record with id ="+detailID, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logic for handling duplicate records. Handled as follows:
	 * 1. If the duplicate record in HA is "Deleted":
	 *     a. If the incoming record is "Deleted" too, replace the HA record
	 *        when the incoming rec_last_mod_date is newer, otherwise keep the
	 *        HA record and return its id
	 *     b. If the incoming record is not "Deleted", replace the HA record
	 * 2. If the incoming record is not "Deleted":
	 *     a. A top level record is ignored and the id of the HA record returned
	 *     b. A child record coming in under a different parent table replaces
	 *        the HA record if its parent is the preferred parent from
	 *        IntersectionRules.xml; without a preferred parent it is ignored
	 * In all other cases -1 is returned.
	 */

	private long handleDuplicate(SQLException e, String tableName, long incomingID, long parentID,
			Element element, long rec_last_mod_date_millis)
			throws SQLException {

		// write any batched columns before looking up the duplicate
		flushBatch();

        Project project = _projectProvider.getProject(_importEngine._projID);

        Record pdupe = null;

		try {
			pdupe = project.getUncachedRecord(tableName, incomingID);
		} catch(IllegalStateException im) {

			// When the existing record cannot be read, it is deleted by table and key and the
			// element is inserted again; the re-insert goes through insertRecord, so it advances
			// the position and fires the progress event again.
			try {
				project.deleteRecord(tableName, incomingID);
				return insertRecord(tableName, parentID, element);
			 } catch(RuntimeException re) {
						  throw re; //escalate
			 }
		}

	  	// compare the holding area record's type with the type of this import
		String deleted			= "Deleted";
	    // Compared against the per-record type, which is "Deleted" when the element carries a
	    // DELETION_DATE, as in insertRecord.
	    String holdingAreaType  = (String)pdupe.getRecInfo("REC_TYPE");
		String transactionType  = element.getChild("DELETION_DATE") != null ? deleted : _importEngine._recType;
	    long holdingAreaRecLastModDateMillis	= -1;
		Date holdingAreaLastModDateDate = null;


		// handles deleted duplicate records (case 1 in the logic in the
		//  javadoc @above)
		if(deleted.equals(holdingAreaType)){

			// 1.a. case in which both the new dupe and the existing one are deleted
			if(deleted.equals(transactionType)){
         		holdingAreaLastModDateDate = pdupe.getDateData("REC_LAST_MOD_DATE");

				if (holdingAreaLastModDateDate != null) {
					holdingAreaRecLastModDateMillis = holdingAreaLastModDateDate.getTime();
				}

				// if the incoming record is newer (after) the original record,
				//    replace the original record in the Holding Area
				if(rec_last_mod_date_millis > holdingAreaRecLastModDateMillis){
					try{
						_importEngine.warn("ImportDetailLoader.insertRecord, deleting a duplicate record from holding area because its REC_LAST_MOD_DATE value is older than that "
								+ " of the incoming record.");
						project.deleteRecord(pdupe.getID());
						return insertRecord(tableName, parentID, element);
					 } catch(RuntimeException re) {
						throw re; //escalate
					 }
				// the incoming record is older, discard it
				} else if (rec_last_mod_date_millis < holdingAreaRecLastModDateMillis ){
					    _importEngine.dispatchEvent(5,"A more recent record for table " + tableName + " and key " + incomingID + " already exists.");
					   return pdupe.getID();
				} else {  // the two record's times are equal: keep what is there and return the holding entity id
					  _importEngine.dispatchEvent(5,"A record for table " + tableName + " and key " + incomingID + " already exists.");
					  return pdupe.getID();
				}
				// 1.b. replace the old deleted holding entity with the incoming record
			} else {

				try{
				_importEngine.warn(new StringBuffer()
	                      .append("ImportDetailLoader.insertRecord, ")
	                      .append(tableName)
	                      .append(": deleting Holding Area duplicate because its record type is 'deleted' ")
                          .append("record, where the incoming record's record type is not.")
	                      .toString()     );
				project.deleteRecord(pdupe.getID());  //duplicate delete
				return insertRecord(tableName, parentID, element);
			 }catch(RuntimeException re) {
					 throw re; //escalate
			 }
			}  // end 1.b.

		}  // end case 1

		//  2.0 handle an incoming record which is not deleted
       	if(!deleted.equals(transactionType)){

			// A negative parent id marks a top-level record.
			if(parentID < 0) {

				_importEngine.warn(new StringBuffer()
	                      .append("attempted to insert a duplicate record!\nTable=")
	                      .append(tableName)
	                      .append(", id=")
	                      .append(incomingID)
	                      .append(". Duplicate ignored")
	                      .toString()
	                );
				return pdupe.getID(); // duplicate ignore/return
			}

			//set the incoming parent table
			String incomingParentTable = project.getUncachedRecord(parentID).getTableName();

			// getRecInfo returns an Object, so the value is turned into a String before parsing.
			long pdupe_parentID = Long.parseLong("" + pdupe.getRecInfo("IMPORT_DETAIL_PARENT_ID"));

			// A parentless existing record is only reported; control falls through to return -1.
			if(pdupe_parentID < 0) { // top level
				_importEngine.warn(new StringBuffer()
	                      .append(tableName)
	                      .append(" coming in under ")
	                      .append(incomingParentTable)
	                      .append(": Existing duplicate record has no parent!")
	                      .toString()
	                );
			} else {

			    String existingParentTable = project.getUncachedRecord(pdupe_parentID).getTableName();

				// With the same parent table on both sides, control falls through to return -1 and
				// the existing record stays.
				if(!existingParentTable.equals(incomingParentTable)) {
					    // check the IntersectionRules.xml document for the dependent
						// table which is in the process of being loaded
						String preferredParent = getPreferredParent(tableName);
						if (preferredParent == null) {

						    _importEngine.warn(new StringBuffer()
		                      .append(" attempted to insert a duplicate child record!\nTable=")
		                      .append(tableName)
		                      .append(", id=")
		                      .append(incomingID)
		                      .append(". Duplicate ignored")
		                      .toString()
		                );
                       //log parent data elements: let whoever is processing the import know who the parent is
                       	_importEngine.warn("Parent table of dup: " + incomingParentTable);
                       	_importEngine.warn("Parent table of orig: " + existingParentTable);
	                	_importEngine.dispatchEvent(5,"A record for table " + tableName + " and key " + incomingID + " already exists.");
						return pdupe.getID();

						} else if(preferredParent.equals(incomingParentTable)) {
							// the incoming record is derived from its preferred parent
						      try{
								    _importEngine.warn("ImportDetailLoader.insertRecord, replacing existing record loaded with the non-preferred parent in favor of a record being imported with the preferred parent." );
								    project.deleteRecord(pdupe.getID());
									return insertRecord(tableName, parentID, element);
								 } catch(RuntimeException re) {
										 throw re ; //escalate
								 }
                        }

				}// end check between incoming and existing parent table
			}

		}   //end handling of a non deleted incoming record

	    // the incoming record is not inserted
	    return -1;
	}


	/**
	 * This method looks in the conf/IntersectionRules.xml file for a preffered
	 * parent associated with a dependent table when two parent's live in
	 * a multiple import-hierarchy. Returns the name of the preferred parent
	 * table to the caller.
	 */

	private String getPreferredParent(String tableName){

		String preferredParent = null;

		if(_intersectionRulesMap == null) {

			// keep the rules in a map so the xml file is read only once
			_intersectionRulesMap = new HashMap();

			try {

				// fetch all of the IntersectionTable elements
				List depTableElems =
					JdomUtils.openDocument("conf/IntersectionRules.xml").getRootElement().getChildren("IntersectionTable");

				String dependentTableName = null;
				Element depTableElem = null;
				Iterator iter = depTableElems.iterator();

				// cycle through the elements and load the table name and parent to
				//   our private hash table
				while(iter.hasNext()) {
					depTableElem = (Element)iter.next();
					dependentTableName = depTableElem.getAttributeValue("name");
					preferredParent = depTableElem.getAttributeValue("preferredParent");
					// A repeated name keeps the last preferredParent read; a missing attribute
					// stores a null key or value.
					_intersectionRulesMap.put(dependentTableName, preferredParent);
				}
			}
			catch(RuntimeException e) {
				// Runtime exceptions pass through unchanged; checked ones are wrapped below.
				_intersectionRulesMap = null;
				throw e; // escalate so the calling procedure can deal with it
			}
			catch(Exception e) {
				_intersectionRulesMap = null;
				_importEngine.warn("ImportDetailLoader.getPreferredParent exception caught but not handled.", e);
				e.printStackTrace(System.err);
				throw new RuntimeException(e);
			}

		}

		preferredParent = (String)_intersectionRulesMap.get(tableName);

		return preferredParent;
	}

	/**
	 * Inserts a column for an IMPORT_DETAIL record into the holding area. Also
	 * has logic to insert a record into import_col_clob, if need be. The new
	 * column is added to the database for the current import record using the
	 * passed in record ID.
	 * @param tableName The table the record belongs to.
	 * @param recordID The record to associate the new column with.
	 * @param element
	 */

	void insertDetailCol(String tableName, long recordID, Element element) {

		long   colID    = -1;
		String colval   = null;
		String clobInd  = "N";
		String clobval  = null;
		String nameAttr = null;
		String srcIdAttr = null;
		String fkInd    = null;
		PreparedStatement pstmt = getPstmtInsertDetailCol();
		Iterator itr;

		TableInfo tableInfo; 

		try {
			// fetch column information for the table being loaded
			tableInfo = _dbsc.getTableInfo(tableName);

		} catch (NoSuchTableException e ) {
			// Without table info every column is marked fkInd = "N".
			tableInfo = null;
		
		} catch (RuntimeException e2) {
			String errMsg = e2.getMessage();
			if (errMsg.indexOf("Unable to retrieve table information") > -1) {
				tableInfo = null;
			} else {
				throw e2;
			}
		}
		
		// loop through each Element to pick out the column info
		itr = element.getChildren().iterator();
		while(itr.hasNext()) {

			// Rows already batched for this record are left unflushed; flushBatch writes nothing
			// once cancelled.
			if (_cancelled) return;

			Element elem = (Element)itr.next();
			// a column element always has a value, but might not
			// always have a srcId attribute
			colval = elem.getText();

			// in case it's too big for import_detail_col
			clobval = null;
			nameAttr = elem.getName().toUpperCase();
			srcIdAttr = null;
			// With a srcId attribute, the attribute becomes data_value and the element text
			// becomes display_value. Example: <X srcId="12">Smith</X> stores "12" and displays
			// "Smith".
			if(null != (srcIdAttr = elem.getAttributeValue("srcId"))) {
				colval = elem.getAttributeValue("srcId");
				srcIdAttr = elem.getText();
			}

			// Exactly 4000 chars stays inline. Example: 5000 chars keeps the first 3999 in
			// data_value and writes all 5000 to import_col_clob.
			if(colval.length() > 4000) {

				clobval = colval;
				clobInd = "Y";
				colval = colval.substring(0, 3999);
			} else {

				// Reset on every column so a clob flag never carries over to the next one.
				clobInd = "N";
				clobval = null;
			}

			// determine if the column name from the import file is a foreign key
			if (tableInfo != null && tableInfo.getForeignKeyInfo(nameAttr) != null){
				fkInd = "Y";
			} else {
				fkInd = "N";
			}

			try {
				// get the next detail column sequence number
				colID = getNextColSeq();

				// add column name/value to the batch for import_detail_col
				pstmt.setLong(1, colID);
				pstmt.setLong(2, recordID);
				pstmt.setString(3, nameAttr);

				try {
					pstmt.setString(4, colval);
				}
				catch(SQLException e) {
					if (e.getMessage().startsWith("Data size bigger than max size")) {
						// data too long for import_detail_col (> 2000)
						// make the displayed value the first 2000 chars and
						// load the full value into import_col_clob

						_importEngine.warn("ImportDetailLoader.insertDetailCol SQLException caught setting colval\n"
							+ "  import_detail_id = " + recordID + "\n"
							+ "  table_name = " + tableName + "\n"
							+ "  column_name = " + nameAttr + "\n"
							+ "Data_value will be truncated to 2000 chars (full value is loaded into import_col_clob).");

							String truncatedColval;
							
						// clobval already holds the full value here, so only the stored prefix is
						// shortened further.
						if (clobInd.equals("Y")) {
							// have to at least truncate the value
							// because too long it is (> 2000)
							truncatedColval = colval.substring(0,2000);
						}
						else {
							// value is too big, therefore it's a clob, so put the
							// entire string in clobval and go with it, and truncate
							// displayed data_value to 2000

							clobval = colval;
							clobInd = "Y";
							truncatedColval = colval.substring(0,2000);
						}
						pstmt.setString(4,truncatedColval);
					}
					else {
						throw e;
					}
				}
				pstmt.setString(5, clobInd);
				pstmt.setString(6, srcIdAttr);
				pstmt.setTimestamp(7, null);
				pstmt.setString(8, "N");
				pstmt.setString(9, null);
				pstmt.setString(10, "N");
				pstmt.setString(11, fkInd);
				pstmt.setLong(12, -1);

				// The row is not written until flushBatch; the engine owns the batch.
				_importEngine.addBatch(pstmt);

				// The column row carrying colID is written before the import_col_clob row that
				// uses the same id.
				if(clobInd.equals("Y")) {
					// flush/commit any batched detail_cols before writing the clob
					flushBatch();
					insertColClob(colID, clobval);
				}

			} catch(SQLException e) {

				_importEngine.error("ImportDetailLoader.insertDetailCol SQLException caught while trying to insert clob: column name = " + nameAttr, e);
				throw new RuntimeException(e);
			}
		}
    }

	/**
	 * This method is used to store the full value of a column in import_col_clob.
	 * @param colID ID of the column
	 * @param clobval
	 * @see insertDetailCol
	 */

	void insertColClob(long colID, String clobval) {

		if (_cancelled) return;
		ResultSet rs = null;
        Writer writer = null;

		try {

			PreparedStatement pstmt1 = getPstmtInsertColClob();
			PreparedStatement pstmt2 = getPstmtSelectColClobForUpdate();

			// INSERT EMPTY_CLOB
			pstmt1.setLong(1, colID);
			pstmt1.execute();
			_dbsc.commit(pstmt1, 10);

			// use the detail column id to lookup the previously inserted empty clob
			pstmt2.setLong(1, colID);
			rs = _dbsc.executeQuery(pstmt2);

			// UPDATE THE CLOB TO CONTAIN THE CONTENT OF CLOBVAL
			if(rs.next()) {

				CLOB lob = (CLOB)rs.getClob(1);
                //using a stream to avoid data truncation probs
				writer = lob.getCharacterOutputStream();
				writer.write(clobval);
				writer.flush();
				writer.close();

				_dbsc.commit(pstmt2, 10);
			}

		} catch(Exception e) {

			_importEngine.error("Error writing Clob data to holding area.", e);
			throw new RuntimeException("Error writing Clob data to holding area: "+e, e);
		} finally {
			try {

				// Closing a Writer that is already closed has no effect, so the close above the
				// catch does not conflict with this one.
				if(writer != null) {writer.close();}
			} catch(Exception e) {
				_importEngine.error("Unexpected error trying to close writer for clob.", e);
       			throw new RuntimeException(e);
			}
			_dbsc.close(rs);
		}
	}

	long getNextDetailSeq() throws SQLException {
		// One sequence call per detail record.
		return _dbsc.getNextOraSeq("import_seq");
	}

	long getNextColSeq() throws SQLException {
		// One sequence call per column, made before the row is batched.
		return _dbsc.getNextOraSeq("detail_col_seq");
	}

	private PreparedStatement getPstmtInsertDetailCol() {
		if(_pstmtInsertDetailCol == null){
			_pstmtInsertDetailCol = _dbsc.getPreparedStatement(INSERT_DETAIL_COL_SQL);
		}
		return _pstmtInsertDetailCol;
	}

	private PreparedStatement getPstmtInsertDetail() {
		if(_pstmtInsertDetail == null){
			_pstmtInsertDetail = _dbsc.getPreparedStatement(INSERT_DETAIL_SQL);
		}
		return _pstmtInsertDetail;
	}

	private PreparedStatement getPstmtInsertColClob() {
		if(_pstmtInsertColClob == null){
			_pstmtInsertColClob = _dbsc.getPreparedStatement(INSERT_COL_CLOB_SQL);
		}
		return _pstmtInsertColClob;
	}

	private PreparedStatement getPstmtSelectColClobForUpdate() {
		if(_pstmtSelectColClobForUpdate == null){
			_pstmtSelectColClobForUpdate = _dbsc.getPreparedStatement(SELECT_COL_CLOB_FOR_UPDATE_SQL);
		}
		return _pstmtSelectColClobForUpdate;
	}

	/**
	 * Flushes the batch.
	 */

	public void flushBatch() throws SQLException {

		// Does nothing when no column was ever prepared or after cancel; batched rows are then
		// never written by this class.
		if(_pstmtInsertDetailCol != null && ! _cancelled) {
			_importEngine.flushBatch(_pstmtInsertDetailCol);
		}
	}

	public int getNumInserted(){

		return _numInserted;
	}

	/**
	 * Attempts minus records removed by backTrack; re-inserts from handleDuplicate count again.
	 */
	public int getCurrentPos() {
		return _currentPos;
	}
}
