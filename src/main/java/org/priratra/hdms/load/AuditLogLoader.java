/*
 * Copies audit header records from XML elements into imported_audit, keeping only audits whose
 * target row was itself imported for the current project. insertRecord matches the element's
 * TABLE_NAME and PRIMARY_KEY_ID against import_detail. On a match it takes an id from
 * imported_audit_seq, converts AUDIT_DATE into a Timestamp and queues the insert in the engine's
 * batch; otherwise it counts the record as skipped. The orig_audit_id it stores is the key that
 * AuditLogColumnLoader later uses to attach column records. Statements are prepared lazily and
 * reused, cleanUpCursors closes them, flushBatch pushes queued rows, and refresh resets the
 * counters and the cancel flag between runs.
 */
package org.priratra.hdms.load;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.jdom.Element;

/**
 * Loads the imported audit records.
 */

public class AuditLogLoader implements ImportLoader
{
    private PreparedStatement _pstmtInsertAudit = null;
    /**
     * Maps an original table and primary key to the import_detail row created for it in this
     * project.
     */
    private PreparedStatement _pstmtSelectDetailForAudit = null;
    private DbSchemaCache _dbsc = null;
    private ImportEngine _importEngine = null;
    /**
     * While this is true, insertRecord returns -1 immediately, without touching the counters or
     * the database.
     */
    private boolean _cancelled = false;
    
    final static String INSERT_IMP_AUDIT_SQL = 
        "INSERT INTO imported_audit (imported_audit_id, " +
                                "import_detail_id, " +
                                "import_project_id, " +
                                "orig_audit_id, " +
                                "table_name, " +
                                "primary_key_id, " +
                                "action_code, " +
                                "audit_date, " +
                                "user_name" + 
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                
    /**
     * incoming_id is compared with the audit's PRIMARY_KEY_ID, so an audit is kept only when the
     * row it describes was imported under the same table name.
     */
    final static String SELECT_DETAIL_ID_FOR_IMP_AUDIT =
        "SELECT import_detail_id FROM import_detail " +
         "WHERE import_project_id = ? AND table_name = ? AND incoming_id = ?";
        
    /**
     * The three counters are tied: for 10 non-cancelled records with 7 matched and 3 unmatched,
     * _currentPos is 10, _numInserted is 7 and _numSkipped is 3. A record that throws advances
     * only _currentPos.
     */
    private int _currentPos = 0;
    private int _numInserted = 0;
    private int _numSkipped = 0;
    
    public AuditLogLoader(ImportEngine engine)
    {
        _importEngine = engine;
        _dbsc = engine.getDbSchemaCache();
    }
    
    /**
     * Resets the cancel flag and the position, insert and skip counters; prepared statements are kept.
     */
    public void refresh()
    {
        _cancelled = false;
        _currentPos = 0;
        _numInserted = 0;
        _numSkipped = 0;
    }
    
    /**
     * Close errors are printed, not rethrown; the fields are nulled regardless, so later calls
     * prepare new statements.
     */
    public void cleanUpCursors()
    {
        try
        {
            DbSchemaCache.close(_pstmtInsertAudit);
            DbSchemaCache.close(_pstmtSelectDetailForAudit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
        
        _pstmtInsertAudit = null;
        _pstmtSelectDetailForAudit = null;
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    /**
     * Returns the new imported_audit_id, or -1 when cancelled or skipped; parse and SQL errors are
     * logged through the engine and rethrown as a RuntimeException.
     */
    public long insertRecord(String name, long parentId, Element currentElement) throws SQLException
    {
        long newId = -1;
        
        if(_cancelled)
        {
            return newId;
        }
        
        _currentPos++;
        _importEngine.dispatchEvent(2, null);
                
        ResultSet rs = null;
        PreparedStatement pstmtInsertAudit = getPstmtInsertAudit();
        PreparedStatement pstmtSelectDetailForAudit = getPstmtSelectDetailForAudit();
        
        try
        {
            String tableName = currentElement.getChildText("TABLE_NAME");
            // This is parsed before the lookup, so a missing or non-numeric PRIMARY_KEY_ID fails
            // the record instead of counting it as skipped.
            long primaryKeyId = Long.parseLong(currentElement.getChildText("PRIMARY_KEY_ID"));
            
            pstmtSelectDetailForAudit.setLong(1, _importEngine._projID);
            pstmtSelectDetailForAudit.setString(2, tableName);
            pstmtSelectDetailForAudit.setLong(3, primaryKeyId);
            
            rs = pstmtSelectDetailForAudit.executeQuery();
            if(rs.next())
            {
                long importDetailId = rs.getLong(1);
                // The sequence value is consumed only for matched records.
                newId = _dbsc.getNextOraSeq("imported_audit_seq");
                
                long auditLogId = Long.parseLong(currentElement.getChildText("AUDIT_LOG_ID"));
                String actionCode = currentElement.getChildText("ACTION_CODE");
                // The AUDIT_DATE text goes through parseOraDate to a date, then to epoch
                // milliseconds, which becomes the Timestamp bound at parameter 8.
                long auditDateMillis = DbSchemaCache.dateToMillis(DbSchemaCache.parseOraDate(currentElement.getChildText("AUDIT_DATE")));
                String userName = currentElement.getChildText("USER_NAME");
                
                pstmtInsertAudit.setLong(1, newId); //imported_audit_id
                pstmtInsertAudit.setLong(2, importDetailId); //import_detail_id
                // This is the same _projID used in the lookup, so each audit row stays in the
                // project of its import_detail row.
                pstmtInsertAudit.setLong(3, _importEngine._projID);   //import_project_id
                pstmtInsertAudit.setLong(4, auditLogId); //orig_audit_id
                
                pstmtInsertAudit.setString(5, tableName); //table_name
                pstmtInsertAudit.setLong(6, primaryKeyId); //primary_key_id
                pstmtInsertAudit.setString(7, actionCode); //action_code
                
                pstmtInsertAudit.setTimestamp(8, new Timestamp(auditDateMillis)); //audit_date
                pstmtInsertAudit.setString(9, userName);   //user_name
                
                // The row is only queued; it is written when the engine flushes this statement.
                _importEngine.addBatch(pstmtInsertAudit);
                _numInserted++;
            }
            else
            {
                _numSkipped++;
            }
            DbSchemaCache.close(rs);
        }
        catch(Exception ex)
        {
            _importEngine.error("AuditLogLoader.insertImportedAuditRecord exception re-thrown as runtime.", ex);
            throw new RuntimeException("Error inserting audit tracking record data: " + ex, ex);
        }
        finally
        {
            // Covers the path where an exception skipped the close inside the try block.
            DbSchemaCache.close(rs);
        }
        
        return newId;
    }
    
    private PreparedStatement getPstmtInsertAudit()
    {
        if(_pstmtInsertAudit == null)
        {
            _pstmtInsertAudit = _dbsc.getPreparedStatement(INSERT_IMP_AUDIT_SQL);
        }
        
        return _pstmtInsertAudit;
    }
    
    private PreparedStatement getPstmtSelectDetailForAudit()
    {
        if(_pstmtSelectDetailForAudit == null)
        {
            _pstmtSelectDetailForAudit = _dbsc.getPreparedStatement(SELECT_DETAIL_ID_FOR_IMP_AUDIT);
        }
        
        return _pstmtSelectDetailForAudit;
    }
    
    /**
     * This does nothing if no record has been processed since construction or since
     * cleanUpCursors.
     */
    public void flushBatch() throws SQLException
    {
        if(_pstmtInsertAudit != null)
        {
            _importEngine.flushBatch(_pstmtInsertAudit);
        }
    }
    public int getNumInserted()
    {
        return _numInserted;
    }
    
    /**
     * Counts matched-nothing records, meaning audits whose table and key had no import_detail row
     * in this project.
     */
    public int getNumSkipped()
    {
        return _numSkipped;
    }
    
    public int getCurrentPos()
    {
        return _currentPos;
    }
}
