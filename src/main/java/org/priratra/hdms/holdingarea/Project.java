package org.priratra.hdms.holdingarea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.ColInfo;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.hdms.util.db.ForeignKeyInfo;
import org.priratra.hdms.util.db.TableInfo;
import org.priratra.util.LogUtil;

/**
 * Metadata manager for Holding Area projects. Gives access
 * to the IMPORT_PROJECT row of a project and to the holding
 * area detail records (IMPORT_DETAIL) that belong to it.<p>
 *
 */
public class Project extends DbUtils {
	private static Logger _log; 
	static {
		_log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
	}
		
	public static final String IMPORT_DETAIL_TABLE = "IMPORT_DETAIL";
	public static final String IMPORT_DETAIL_PK    = "IMPORT_DETAIL_ID";
	
	public static final String FLD_IMPORT_PROJECT_ID="IMPORT_PROJECT_ID";
	public static final String FLD_DATABASE_TYPE="DATABASE_TYPE";
	public static final String FLD_DATA_MODEL_VERSION="DATA_MODEL_VERSION";
	public static final String FLD_LAST_EXCHANGE_DATE="LAST_EXCHANGE_DATE";
	public static final String FLD_MA_CD_PREFIX="MA_CD_PREFIX";
	public static final String FLD_NATION_CD="NATION_CD";
	public static final String FLD_ORG_UNIT="ORG_UNIT";
	public static final String FLD_PROJECT_DESC="PROJECT_DESC";
	public static final String FLD_PROJECT_NAME="PROJECT_NAME";
	public static final String FLD_PROJECT_NOTES="PROJECT_NOTES";
	public static final String FLD_PROJECT_STATUS="PROJECT_STATUS";
	public static final String FLD_PROJ_CREATE_DATE="PROJ_CREATE_DATE";
	public static final String FLD_PROJ_CREATE_USER="PROJ_CREATE_USER";
	public static final String FLD_PROJ_LAST_MOD_DATE="PROJ_LAST_MOD_DATE";
	public static final String FLD_PROJ_LAST_MOD_USER="PROJ_LAST_MOD_USER";
	public static final String FLD_PROJ_LOAD_DATE="PROJ_LOAD_DATE";
	public static final String FLD_PROJ_LOAD_USER="PROJ_LOAD_USER";
	public static final String FLD_REFERENCE_CD_SUFFIX="REFERENCE_CD_SUFFIX";
	public static final String FLD_SITE_CD_PREFIX="SITE_CD_PREFIX";
	public static final String FLD_SUBNATION_CD="SUBNATION_CD";
	
	public static final String[] INT_FIELDS = {
		FLD_IMPORT_PROJECT_ID
		,FLD_ORG_UNIT
	};
	
	public static final List INT_FIELD_LIST = Arrays.asList(INT_FIELDS);

	public static final String[] STRING_FIELDS = {
		 FLD_DATABASE_TYPE
		,FLD_DATA_MODEL_VERSION
		,FLD_MA_CD_PREFIX
		,FLD_NATION_CD
		,FLD_PROJECT_DESC
		,FLD_PROJECT_NAME
		,FLD_PROJECT_NOTES
		,FLD_PROJECT_STATUS
		,FLD_PROJ_CREATE_USER
		,FLD_PROJ_LAST_MOD_USER
		,FLD_PROJ_LOAD_USER
		,FLD_REFERENCE_CD_SUFFIX
		,FLD_SITE_CD_PREFIX
		,FLD_SUBNATION_CD
	};

	public static final List STRING_FIELD_LIST = Arrays.asList(STRING_FIELDS);

	public static final String[] DATE_FIELDS = {
		FLD_LAST_EXCHANGE_DATE
		,FLD_PROJ_CREATE_DATE
		,FLD_PROJ_LAST_MOD_DATE
		,FLD_PROJ_LOAD_DATE
		
	};

	public static final List DATE_FIELD_LIST = Arrays.asList(DATE_FIELDS);
	public static final List FIELD_LIST = Helper
	         .buildColumnList(INT_FIELDS, null, STRING_FIELDS, DATE_FIELDS);

    /**
     * Comma-delimited list of the project column names.
     *
     * @see #INT_FIELDS
     * @see #STRING_FIELDS
     * @see #DATE_FIELDS
     *
	 */
    public static final String SQL_SELECT_LIST = 
            Helper.commaDelimit(FIELD_LIST);
	
	/**
	 * Used to retrieve a holding area detail record by its
	 * IMPORT_DETAIL_ID.
	 *
	 */
	public static final String FETCH_BY_KEY_SQL =
		"SELECT " +RecordConsts.SQL_SELECT_LIST
		+" FROM "+IMPORT_DETAIL_TABLE
		+" WHERE "+IMPORT_DETAIL_PK+" = ?";

	public static final String FETCH_BY_ALT_KEY_SQL =
		"SELECT " +RecordConsts.SQL_SELECT_LIST
		+" FROM import_detail"
		+" WHERE "+FLD_IMPORT_PROJECT_ID+" = ?"
		+" AND table_name = ?"
		+" AND incoming_id = ?";

	public static final String GET_PROJECT_SQL =
		"SELECT " +SQL_SELECT_LIST
		+" FROM import_project"
		+" WHERE "+FLD_IMPORT_PROJECT_ID+" = ?";

	private int _projID = -1;
	private Connection _conn;
	private HashMap _projData = new HashMap(37);
	private static HashMap _targetTables = new HashMap();
	
	//Lazily looked-up nation and subnation IDs of this project
	private Integer _nationID = null;
	private Integer _subnationID = null;
	
	private RecordCache _recCache;
	
	private long _loadedMillis = -1;
	
	private boolean _suppressRTE = false;
	
	public static final String HA_LOOKUP_SQL =
		"SELECT dtl.import_detail_id"+
		" FROM import_detail dtl"+
		"   ,import_detail_col col1"+
		" WHERE dtl.import_project_id = ?"+
		" AND dtl.table_name = ?"+
		" AND col1.import_detail_id = dtl.import_detail_id"+
		" AND col1.column_name = ?"+
		" AND col1.data_value = ?";
	
	public static final String HA_LOOKUP_SQL_INTERSECTION = 
		"SELECT dtl.import_detail_id"+
		" FROM import_detail dtl"+
		"   ,import_detail_col col1"+
		"   ,import_detail_col col2"+
		" WHERE dtl.import_project_id = ?"+
		" AND dtl.table_name = ?"+
		" AND col1.import_detail_id = dtl.import_detail_id"+
		" AND col1.column_name = ?"+
		" AND col1.data_value = ?"+
		" AND col2.import_detail_id = dtl.import_detail_id"+
		" AND col2.column_name = ?"+
		" AND col2.data_value = ?";

	public static final String DELETE_HA_REC_BY_ALT_KEY_SQL =
		"DELETE FROM import_detail"
		+" WHERE IMPORT_PROJECT_ID = ?"
		+" AND table_name = ?"
		+" AND incoming_id = ?";
		
	private static final String DELETE_HA_REC_SQL =
		"DELETE FROM import_detail"
		+" WHERE import_detail_id = ?";
		
	/**
	 * Retrieves the distinct table names of the top-level
	 * logical or deleted holding area records of a project.
	 *
	 */
	public static final String GET_LOGICAL_RECORD_TYPES_SQL = 
		"SELECT DISTINCT table_name"+
		" FROM import_detail" +
		" WHERE import_project_id = ?" +
		" AND IMPORT_DETAIL_PARENT_ID = -1" +
		" AND REC_TYPE IN ('Logical', 'Deleted')";
	
	private String[] _logicalRecordTypes = null;

	public static final String GET_NONDOMAIN_RECORD_TYPES_SQL = 
		"SELECT DISTINCT table_name"+
		" FROM import_detail" +
		" WHERE import_project_id = ?" +
		" AND IMPORT_DETAIL_PARENT_ID = -1" +
		" AND REC_TYPE <> 'Domain'";
	
	private String[] _nonDomainRecordTypes = null;

	/**
	 * Creates a Project and loads its IMPORT_PROJECT record.
	 *
	 * @param dbsc Schema cache used for database access.
	 * @param projectID Unique ID of the import project.
	 */
	Project(DbSchemaCache dbsc, int projectID) {
		super(dbsc);
		this._projID = projectID;
		this._conn = getConnection();
		load(); //find and load project record
		_recCache = new RecordCache();
	} //ctor

	public int getID() {
		return _projID;
	}

    /**
     * Retrieves the ID of the holding area detail record (a
     * single row in the <code>import_detail</code> table) of this
     * project that belongs to the given incoming table and
     * primary key value.
     *
     * @param oldTabName Name of the table the incoming record
     * comes from.
     * @param oldPkVal Primary key of the record in the source
     * version of the table.
     *
     * @return Primary Key value for the associated record in the holding
     * area's <code>import_detail</code> table.
     *
     * @throws RuntimeException if no import_detail record
     * matching the project ID, table and pk_id combination
     * is found, or if an SQLException occurs.
	 *
	 */
	public long findImportDetailId(String oldTabName
	                             ,long oldPkVal) {
		long importDetailID = -1;
		PreparedStatement ps = getPreparedStatement(
		         "SELECT import_detail_id FROM import_detail"+
		         " WHERE IMPORT_PROJECT_ID = ?"+
		         " AND table_name = ?"+
		         " AND incoming_id = ?");
		
		ResultSet rs = null;
		
		try {
			ps.setInt(1, _projID);
			ps.setString(2, oldTabName);
			ps.setLong(3, oldPkVal);
			
			rs = ps.executeQuery();
			
			if (rs.next()) {
				importDetailID = rs.getLong(1);
			} else {
				throw new RuntimeException("No record found in the "+
				            "holding area with IMPORT_PROJECT_ID="+
							_projID+", TABLE_NAME="+oldTabName+
							", PK_ID="+oldPkVal);
			}
		} catch (SQLException se) {
			throw new RuntimeException(
			     "An unexpected error occured while "+
				 "attempting to query the IMPORT_DETAIL table for "+
				 "a record matching: IMPORT_PROJECT_ID="+_projID+
				 ", TABLE_NAME="+oldTabName+
				 ", PK_ID="+oldPkVal+
				 ", The system reported: "+se);
		} finally {
			close(rs);
			close(ps);
		}
		return importDetailID;
	} //findImportDetailID
	
	/**
	 * Based upon a ColInfo and an incoming value from
	 * this project, gives the holding area ID of the
	 * parent record within this project. The referenced
	 * table is taken from the ColInfo's ForeignKeyInfo.
	 *
	 * @param ci ColInfo metadata for the target schema,
	 * telling us about the FOREIGN KEY relationship.
	 * @param incomingID Incoming key value of the parent record.
	 *
	 * @return the IMPORT_DETAIL_ID of the parent, or -1 if the
	 * column is no foreign key or the referenced table is unknown.
	 *
	 * @throws RuntimeException If a corresponding record
	 * cannot be found in the IMPORT_DETAIL table.
	 *
	 */
	public long getParentID(ColInfo ci, long incomingID) {
		if (ci == null) return -1;
		
		ForeignKeyInfo fki = ci.getForeignKeyInfo();
		
		if (fki == null) return -1; //no foreign key...
		
		String oldTabName = fki.getRefTabName();
		String oldPKName = fki.getRefColName();
		
		TableInfo ti = _dbsc.getTableInfo(oldTabName);
		if (ti == null) {
			return -1;
		}
		
		String pkName = ti.getPrimaryKeyColumnName();
		
		long oldPKVal = incomingID;
		
		//must query thru import detail
		
		return findImportDetailId(oldTabName, oldPKVal);
		
	} //getParentID

	public long getParentID(Field f) {
		return getParentID(f.getColInfo(), f.getLongValue(-1));
	}

	/**
	 * Finds the IMPORT_DETAIL_ID of a holding area record of the
	 * given table whose column has the given value.
	 *
	 * @return the ID found, or -1 if the value is null or no
	 * record matches.
	 */
	public long lookup(String tabName, String colName, Object value) {
		if (value == null) {
			return -1;
		}
		
		PreparedStatement ps = getPreparedStatement(HA_LOOKUP_SQL);
		ResultSet rs = null;
		long id = -1;
		
		try {
			ps.setLong(1, getID());
			ps.setString(2, tabName);
			ps.setString(3, colName);
			ps.setString(4, String.valueOf(value));
			
			rs = ps.executeQuery();
			
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE
			         ,e.getMessage()+" error looking up HA import_detail_id for "+
					 tabName+" where "+colName+" = '"+String.valueOf(value)+"'"
					 ,e);
			throw new RuntimeException("Error looking up HA import_detail_id for "+
					 tabName+" where "+colName+" = '"+String.valueOf(value)+"'", e);
		} finally {
			close(rs);
			close(ps);
		}
		
		return id;
	} //lookup

	/**
	 * Finds the IMPORT_DETAIL_ID of a holding area record of the
	 * given table whose two columns have the given values.
	 *
	 * @return the ID found, or -1 if a value is null or no
	 * record matches.
	 */
	public long lookup(String tabName, String colName1, Object value1,
	                   String colName2, Object value2) {
		if (value1 != null && value2 != null) {
			PreparedStatement ps = getPreparedStatement(HA_LOOKUP_SQL_INTERSECTION);
			ResultSet rs = null;
			long id = -1;
			
			try {
				ps.setLong(1, getID());
				ps.setString(2, tabName);
				ps.setString(3, colName1);
				ps.setString(4, String.valueOf(value1));
				ps.setString(5, colName2);
				ps.setString(6, String.valueOf(value2));
				
				rs = ps.executeQuery();
				
				if (rs.next()) {
					id = rs.getLong(1);
				}
			} catch (Exception e) {
				_log.log(Level.SEVERE
				         ,e.getMessage()+" error looking up HA import_detail_id for "+
						 tabName+" where "+colName1+" = '"+String.valueOf(value1)+
						 "' and "+colName2+" = '"+String.valueOf(value2)+"'"
						 ,e);
				throw new RuntimeException("Error looking up HA import_detail_id for "+
						 tabName+" where "+colName1+" = '"+String.valueOf(value1)+
						 "' and "+colName2+" = '"+String.valueOf(value2)+"'", e);
			} finally {
				close(rs);
				close(ps);
			}
			
			return id;
		}
		return -1;
	} //lookup

	/**
	 * Returns the parent record referenced by a foreign
	 * key field, cached as a non-temporary record.
	 *
	 * @see #getParentRecord(Field, boolean)
	 *
	 */
	public Record getParentRecord(Field f) throws RecordCacheFullException {
		return getParentRecord(f, false);
	}
	
	public Record getRecord(long recordID) throws RecordCacheFullException {
		return getRecord(recordID, false);
	}
	
	public Record getRecord (ResultSet rs) throws RecordCacheFullException {
		return getRecord(rs, false);
	}
	
	public void addRecord(Record r) throws RecordCacheFullException {
		addRecord(r, false);
	}

	/**
	 * Takes a field thought to be a foreign key
	 * reference and returns a Record handle for
	 * the PARENT Record that is the target of
	 * this reference.<p>
	 *
	 * @param f Field to trace back to its parent Record.
	 * @param temporary whether the record is cached as temporary.
	 *
	 * @return Handle on the associated Record, taken from the
	 * RecordCache if present; null if the field has no column
	 * info or no foreign key.
	 *
	 * @throws RecordCacheFullException if the record cannot
	 * be added to the RecordCache.
	 *
	 * @see Field
	 * @see ColInfo
	 * @see ForeignKeyInfo
	 *
	 */
	public Record getParentRecord(Field f, boolean temporary) 
	              throws RecordCacheFullException {
		ColInfo ci = f.getColInfo();
		
		if (ci == null) {
			return null;
		}
		
		ForeignKeyInfo fki = ci.getForeignKeyInfo();
		
		if (fki == null) {
			return null;
		}
		
		String tabName = fki.getRefTabName();
		
		long parentRecID = getParentID(f);

		Record r = getRecord(parentRecID, temporary);
		
		return r;
	} // getParentRecord
	
	/**
	 * Retrieve and return a Record object utilizing the
	 * unique IMPORT_DETAIL_ID that represents a single
	 * holding area record.
	 * 
	 *
	 */
	public Record getRecord(long recordID, boolean temporary) 
	        throws RecordCacheFullException {
		Record r = null;
		
		r = _recCache.getRecord(recordID);
		
		if (r == null) {
			r = new Record(this, recordID);
			_recCache.addRecord(r, temporary);
		}
		
		return r;
	} // getRecord


	/**
	 * Retrieve a record by its IMPORT_DETAIL_ID without
	 * using the RecordCache.
	 *
	 *
	 */
	public Record getUncachedRecord(long recordID) 
	    {
		Record r = null;
		
		r = new Record(this, recordID);
		
		return r;
	} // getUncachedRecord

	
	/**
	 * Retrieve and return a Record object of this project
	 * utilizing the incoming table name and primary key
	 * value of the holding area record.
	 * 
	 *
	 */
	public Record getRecord(String oldTabName,
	                        long oldPkVal, 
							boolean temporary) 
	        throws RecordCacheFullException {
	
		Record r = null;
		
		r = _recCache.getRecord(_projID, oldTabName, oldPkVal);
		
		if (r == null) {
			r = createRecord(oldTabName, oldPkVal);
			_recCache.addRecord(r, temporary);
		}
		
		return r;
	} // getRecord
	
	public Record getUncachedRecord(String oldTabName,
	                                long oldPkVal) {
		return createRecord(oldTabName, oldPkVal);
	} // getUncachedRecord	
	
	public Record getRecord(ResultSet rs, boolean temporary) 
	        throws RecordCacheFullException {
		Record r = null;
		
		r = new Record(this, rs);
		
		_recCache.addRecord(r, temporary);
		
		return r;
		
	} //getRecord


	/**
	 * Return the holding area detail records of this project
	 * matching the given WHERE clause, ordered by the given
	 * ORDER BY expression.
	 *
	 *
	 */
	public Record[] getRecordsWhere(String where, 
	                                String orderBy,
									boolean temporary) 
	        throws RecordCacheFullException {
		return getRecordsWhere(
		           where+" ORDER BY "+orderBy,
				   temporary);
	} 

	public Record[] getRecordsWhere(String where, String orderBy) 
	        throws RecordCacheFullException {
		return getRecordsWhere(where, orderBy, false);
	} //getRecordsWhere

	public Record[] getRecordsWhere(String where) 
	        throws RecordCacheFullException {
		return getRecordsWhere(where, false);
	}
	
	public Record[] getRecordsWhere(String where, boolean temporary) 
	        throws RecordCacheFullException {
		String sql =
			"SELECT "+RecordConsts.SQL_SELECT_LIST
			+" FROM import_detail"
			+" WHERE"
			+" import_project_id = ?"
			+" AND "+where;  
			
		PreparedStatement ps = null;
		ResultSet rs = null;		
		
		ArrayList al = new ArrayList();
		
		try {
			ps = _conn.prepareStatement(sql);
			
			ps.setInt(1, _projID);
			
			rs = ps.executeQuery();
			
			//loading records into memory instances of the Record object
			while (rs.next()) {
				al.add(getRecord(rs, temporary));
			}
		} catch (SQLException se) {
			_log.log(Level.SEVERE
			         ,se.getMessage()+" ERROR: invalid WHERE clause "+
					 "for IMPORT_DETAIL table specified: "+where+
					 "\n Exception re-thrown as IllegalArgumentException"
					,se);
			throw new IllegalArgumentException(
			          "Invalid WHERE clause for IMPORT_DETAIL table "+
					  "specified: "+where);
		} finally {
			close(rs);
			close(ps);
		}
		
		Record[] retval = new Record[al.size()];
		al.toArray(retval);
		return retval;
		
	} //getRecordsWhere
	
	public void invalidateRecord (long recordID) {
		_recCache.invalidate(recordID);
	}
	
	public void addRecord(Record r, boolean temporary)
	        throws RecordCacheFullException {
		_recCache.addRecord(r, temporary);
	}
	
	public void clearRecCache() {
		_recCache.clear();
	}
	
	public void clearRecCache(int reqCap) {
		//tell if we need to kill them before resizing the cache
		boolean clearRequired = (_recCache.getSize() > reqCap);
		
		//now clear the cache if needed
		if (clearRequired) {
			_recCache.clear();
		}
		
		int newPrefSize = (4*reqCap/3)+1;
		
		_recCache.setPrefSize(newPrefSize);
	}
	
	/**
	 * Deletes the holding area record of this project with
	 * the given incoming table name and primary key value.
	 *
	 * @throws RuntimeException if an SQLException occurs.
	 *
	 */
	public void deleteRecord(String oldTabName, long oldPkVal) {
		PreparedStatement ps = getPreparedStatement(DELETE_HA_REC_BY_ALT_KEY_SQL);
				
		try {
			ps.setInt(1, _projID);
			ps.setString(2, oldTabName);
			ps.setLong(3, oldPkVal);
			
			ps.executeUpdate();
		} catch (SQLException se) {
			throw new RuntimeException("Error deleting holding area "+
			      "record with projID "+_projID+", "+
				  "tableName "+oldTabName+", and "+
				  "incomingID "+oldPkVal+
				  "\n"+se,se);
		} finally {
			close (ps);
		}
	}
	
	/**
	 * Deletes the holding area record with the given
	 * IMPORT_DETAIL_ID.
	 *
	 * @throws RuntimeException if an SQLException occurs.
	 *
	 */
	public void deleteRecord(long ID) {
		PreparedStatement ps = getPreparedStatement(DELETE_HA_REC_SQL);
		
		try {
			ps.setLong(1, ID);
			
			ps.executeUpdate();
		} catch (SQLException se) {
			throw new RuntimeException("Error deleting holding area "+
			      "record with id "+ID+
				  "\n"+se,se);
		} finally {
			close (ps);
		}
	}
	
	public TargetTable getTargetTable(String tgtTabName) {
		TargetTable tt = null;
		
		synchronized(_targetTables) {
			tt = (TargetTable)_targetTables.get(tgtTabName);
			
			if (tt == null) {
				tt = new TargetTable(_dbsc, tgtTabName);
				_targetTables.put(tgtTabName, tt);
			}
		}
		
		return tt;
	}

	public TargetRecord getTargetRecord(String tgtTabName, long tgtRecID) {
		return getTargetTable(tgtTabName).getRecord(tgtRecID);
	}

	/**<p>
	 * Load a holding area record of this project into memory
	 * from the database, and hand back a handle to this record
	 * to the caller. This method does NOT cache the Record,
	 * that responsibility is that of the calling method.
	 *
	 * @param tableName Name of source table from whence
	 * the incoming data came.
	 * @param pkVal Primary key *number* that can be used to
	 * uniquely identify this particular record from the
	 * source database.
	 *
	 * @return Record object pulled from the database.
	 *
	 * @throws RuntimeException if an SQLException occurs.
	 *
	 * @throws IllegalArgumentException if no such record exists.
	 */
	private Record createRecord(String tableName, long pkVal) {
	    PreparedStatement astmt = null;
	    ResultSet rs = null;

        Record r = null;

		try {
		    astmt = _conn.prepareStatement(FETCH_BY_ALT_KEY_SQL);

		    astmt.setInt(1, _projID);
		    astmt.setString(2, tableName);
		    astmt.setLong(3, pkVal);

		    rs = astmt.executeQuery();

			if (rs.next()) {
				r = new Record(this, rs);
			} else {
				throw new IllegalArgumentException(
		        "No such record exists for import project "+_projID+
				", table="+tableName+", pk="+pkVal);
			}
		} catch (SQLException se) {
			_log.log(Level.SEVERE
					,se.getMessage()+
					" error caught in Project.createRecord(tableName, pkVal)"
					,se);
			throw new RuntimeException("Error fetching holding area record for "+
			      "import project "+_projID+", table="+tableName+
				  ", pk="+pkVal, se);
		} finally {
			close(rs);
			close(astmt);
		}

 		return r;
	} // createRecord
	
	public int getSendersOrgUnit() {
		int sendersOU = -1;
		
		Object obj = get(FLD_ORG_UNIT);
		
		if (obj != null) {
			sendersOU = ((Integer)obj).intValue();
		}
		
		return sendersOU;
	}
	
	public String getNationCode() {
		return (String)get(FLD_NATION_CD);
	}
	
	public String getSubnationCode() {
		return (String)get(FLD_SUBNATION_CD);
	}
	
	public int getNationID() {
		if (_nationID != null) {
			return _nationID.intValue();
		}
		
		int tempID = -1;
		
		String iso3 = getNationCode();
			
		//Only with an ISO_NATION_CD can the NATION_ID be looked up;
		//otherwise -1 is kept.
		if (iso3 != null ) {
			PreparedStatement nc_stmt = 
			        getPreparedStatement("SELECT nation_id"+
						" FROM nation"+
						" WHERE iso_nation_cd = ?");
								
			ResultSet nc_rs = null;
			
			try {
				nc_stmt.setString(1, iso3.toUpperCase());
				nc_rs = nc_stmt.executeQuery();
				
				if (nc_rs.next()) {
					tempID = nc_rs.getInt(1);
				} else {
					throw new IllegalStateException("No Nation ID found "+
					        "for ISO_NATION_CD="+iso3);
				}
			} catch (SQLException se) {
				throw new RuntimeException(
				      "An unexpected exception occurred while attempting "+
					  "to retrieve the Nation ID from the database.",se);
			} finally {
				close(nc_rs);
				close(nc_stmt);
			}
		}
		
		_nationID = new Integer(tempID);
		return _nationID.intValue();
	}
	
	public int getSubnationID() {
		if (_subnationID != null) {
			return _subnationID.intValue();
		}
		
		int tempID = -1;
		
		String statecode = getSubnationCode();
			
		//Only with a SUBNATION_CD can the SUBNATION_ID be looked up;
		//otherwise -1 is kept.
		if (statecode != null) {
			PreparedStatement nd_stmt = getPreparedStatement (
			        "SELECT subnation_id"+
					" FROM subnation"+
					" WHERE nation_id = ?"+
			        " AND subnation_code = ?"+
					" AND basic_subnation_indicator='Y'");
			
			ResultSet nd_rs = null;
			
			try {
				nd_stmt.setInt(1, getNationID());
				nd_stmt.setString(2, statecode.toUpperCase());
				
				nd_rs = nd_stmt.executeQuery();
			 
				if (nd_rs.next()) {
					tempID = nd_rs.getInt(1);
				} else {
					throw new IllegalStateException(
					   "No Subnation ID found for "+
					   "SUBNATION_CODE="+statecode);
				}
			} catch (SQLException se) {
				throw new RuntimeException(
				  "An unexpected exception occurred while attempting to "+
				  "retrieve the Subnation ID from the database.",se);
			} finally {
				close(nd_rs);
				close(nd_stmt);
			}
		}
		_subnationID = new Integer(tempID);
		return _subnationID.intValue();
	}	
	
	public Date getLastExchangeDate() {
		return (Date)get(FLD_LAST_EXCHANGE_DATE);
	}
	
	public boolean isDataExchange() {
		return (getLastExchangeDate() != null);
	}

	/**
	 * Load the project from the database. The project ID
	 * is expected to be an <i>existing</i> project ID.
	 *
	 * @throws RuntimeException if the project ID does not
	 * represent a project in the IMPORT_PROJECT table, or
	 * loading fails otherwise.
	 *
	 */
	private void load() {
		Connection mdrConn = null;
		PreparedStatement projectStmt = null;
		ResultSet projectSet = null;
		
		try {
			//a separate connection, released again in finally
			mdrConn = getConnection();
			projectStmt = mdrConn.prepareStatement(GET_PROJECT_SQL);
			
			projectStmt.setInt(1, _projID);
			projectSet = projectStmt.executeQuery();
			
			if (projectSet.next()) {
				load(projectSet);
			} else {
				throw new IllegalArgumentException(
				          "No IMPORT_PROJECT record found with "+
						"id "+_projID);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error loading project "+
			      "with id "+_projID+
				  "\nThe system reported "+e, e);
		} finally {
			close(projectSet);
			close(projectStmt);
			releaseConnection(mdrConn);
		}
	} // load()
	
	private void load(ResultSet projectSet) throws SQLException {
		_loadedMillis = System.currentTimeMillis();
		Helper.loadRsToMap(projectSet
			  ,_projData
			  ,INT_FIELDS
			  ,null
			  ,STRING_FIELDS
			  ,DATE_FIELDS
			  );
	} // load(rs)	
	
	public Object get(String fieldName) {
		return _projData.get(fieldName);
	}
	
	public void refresh() {
		//only reload if more than a second has passed since the
		//project's data was last loaded
		if ((System.currentTimeMillis()-_loadedMillis) > 1000) {
			_nationID = null;
			_subnationID = null;
			
			load();
			clearRecCache();
		}
	}
	
	/**
	 * Sets whether runtime exceptions are to be suppressed
	 * while working with this project.
	 *
	 */	
	public void setSuppressRuntimeExceptions(boolean suppress) {
		_suppressRTE = suppress;
	}
	
	public boolean isSuppressRuntimeExceptions() {
		return _suppressRTE;
	}
	
	public String[] getLogicalRecordTypes() {
		if (_logicalRecordTypes != null) { //already loaded
			return _logicalRecordTypes;
		}
		
		PreparedStatement ps = 
		   getPreparedStatement(GET_LOGICAL_RECORD_TYPES_SQL);
		
		ResultSet rs = null;
		
		ArrayList al = new ArrayList(21);
		
		try {
			ps.setInt(1, _projID);
			
			rs = ps.executeQuery();
			
			while (rs.next()) {
				al.add(rs.getString(1));
			}
			
		} catch (SQLException se) {
			throw new RuntimeException(
			       "An unexpected error occurred while attempting "+
				   "to retrieve the logical record types for this "+
				   "project:\n"+this+
				   ": "+se, se);
		} finally {
			close(rs);
			close(ps);
		}
		
		_logicalRecordTypes = new String[al.size()];
		al.toArray(_logicalRecordTypes);
		
		return _logicalRecordTypes;
	}
	
	public String[] getNonDomainRecordTypes() {
		if (_nonDomainRecordTypes != null) { //already loaded
			return _nonDomainRecordTypes;
		}
		
		PreparedStatement ps = 
		   getPreparedStatement(GET_NONDOMAIN_RECORD_TYPES_SQL);
		
		ResultSet rs = null;
		
		ArrayList al = new ArrayList();
		
		try {
			ps.setInt(1, _projID);
			
			rs = ps.executeQuery();
			
			while (rs.next()) {
				al.add(rs.getString(1));
			}
			
		} catch (SQLException se) {
			throw new RuntimeException(
			       "An unexpected error occurred while attempting "+
				   "to retrieve the logical record types for this "+
				   "project:\n"+this+
				   ": "+se, se);
		} finally {
			close(rs);
			close(ps);
		}
		
		_nonDomainRecordTypes = new String[al.size()];
		al.toArray(_nonDomainRecordTypes);
		
		return _nonDomainRecordTypes;
	}
	
	/**
	 * Main method for testing purposes only! 
	 *
	 *
	 */
	public static void main(String[] args) {
		DbSchemaCache dbsc=DbSchemaCache.getInstance();
		Project proj = new Project(dbsc, 23);
		
		String[] logTypes = proj.getLogicalRecordTypes();
		Test.println("Record types: "+Arrays.asList(logTypes));
		
		//try a where filter rec match in only one table
		String where = "table_name = 'ELEMENT_SUBNATIONAL'"+
		" AND match_status = 'PENDING'";
		Record[] recs = null;
		try {
    		recs = proj.getRecordsWhere(where, true);
		} catch (Exception e) {}
		Test.println(recs.length+" holding area records matching: "+where);
		for (int i = 0; i < recs.length; i++) {
			Test.println((i+1)+": "+recs[i].getID()+", "+
			recs[i].get("SNAME_ID").getParentRecord().get("SCIENTIFIC_NAME"));
		}
		
		//try a where filter on target table ELEMENT_SUBNATIONAL
		TargetTable tt = proj.getTargetTable("ELEMENT_SUBNATIONAL");
		
		where = "sname_id < 1000 AND subnation_id = 38";
		TargetRecord[] trecs = tt.getRecordsWhere(where);
		Test.println(trecs.length+
		             " ELEMENT_SUBNATONAL target records matching: "+where);
		for (int i = 0; i < trecs.length; i++) {
			Test.println((i+1)+": "+trecs[i].getID()+", "+
			trecs[i].get("SNAME_ID").getParentRecord().get("SCIENTIFIC_NAME"));
		}
		Test.println("Finished.");
	} //main()
	
} // Project
