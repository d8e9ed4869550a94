/*
 * Copies column-level audit records from XML elements into imported_col_audit, attaching each one
 * to an imported_audit row already stored for the current project. For each element, insertRecord
 * looks up imported_audit_id by project and AUDIT_LOG_ID. On a match it draws a new id from
 * imported_col_audit_seq, binds the element's fields and queues the insert in the engine's batch;
 * otherwise the record only advances the position counter and -1 is returned. Both prepared
 * statements are created on first use and reused until cleanUpCursors closes and clears them, and
 * flushBatch pushes queued inserts through the engine. refresh clears the counters and the cancel
 * flag for a new run.
 */
package org.priratra.hdms.load;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.jdom.Element;

/**
 * Loads the imported audit column records.
 */

public class AuditLogColumnLoader implements ImportLoader
{
    /**
     * Created on the first non-cancelled insertRecord call and kept until cleanUpCursors, so
     * flushBatch has nothing to flush before that.
     */
    private PreparedStatement _pstmtInsertAuditCol = null;
    private PreparedStatement _pstmtSelectAuditForColAudit = null;
    private ImportEngine _importEngine = null;
    private DbSchemaCache _dbsc = null;
    /**
     * Set by cancel and cleared by refresh; while it is true, insertRecord returns -1 without
     * counting or querying.
     */
    private boolean _cancelled = false;
    
    final static String INSERT_IMP_AUDIT_COL_SQL = 
        "INSERT INTO imported_col_audit (imported_col_audit_id,  " +
                                "orig_col_audit_id, " +
                                "imported_audit_id, " +
                                "column_name, " +
                                "old_value, " +
                                "comments " +
        ") VALUES (?, ?, ?, ?, ?, ?)";
                                
    /**
     * Resolves the parent key; the lookup only finds audit rows already written to imported_audit,
     * and with no match the column record is dropped.
     */
    final static String SELECT_AUDIT_ID_FOR_COL_AUDIT_FK =
        "SELECT imported_audit_id FROM imported_audit " +
         "WHERE import_project_id = ? AND orig_audit_id = ?";
         
    /**
     * _currentPos counts every non-cancelled call, but _numInserted counts only queued rows, so
     * the difference is the number of records whose audit row was not found.
     */
    private int _currentPos = 0;
    private int _numInserted = 0;
    
    public AuditLogColumnLoader(ImportEngine engine)
    {
        _importEngine = engine;
        _dbsc = engine.getDbSchemaCache();
    }
    
    public void refresh()
    {
        _cancelled = false;
        _currentPos = 0;
        _numInserted = 0;
    }
    
    /**
     * Close errors are printed rather than rethrown, and the fields are nulled either way so the
     * next insertRecord prepares fresh statements.
     */
    public void cleanUpCursors()
    {
        try
        {
            DbSchemaCache.close(_pstmtInsertAuditCol);
            DbSchemaCache.close(_pstmtSelectAuditForColAudit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
        
        _pstmtInsertAuditCol = null;
        _pstmtSelectAuditForColAudit = null;
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    public long insertRecord(String name, long parentId, Element currentElement) throws SQLException
    {
        long newId = -1;
        
        if(_cancelled)
        {
            return newId;
        }
        
        _currentPos++;
        // The event is raised before any parsing, so a record that fails still advances the
        // reported position.
        _importEngine.dispatchEvent(2, null);
        
        ResultSet rs = null;
        PreparedStatement pstmtInsertAuditCol = getPstmtInsertAuditCol();
        PreparedStatement pstmtSelectAuditForColAudit = getPstmtSelectAuditForColAudit();
        
        try
        {
            // A missing or non-numeric AUDIT_LOG_ID throws here, and the catch below logs it and
            // rethrows it as a RuntimeException.
            long auditLogId = Long.parseLong(currentElement.getChildText("AUDIT_LOG_ID"));
            
            pstmtSelectAuditForColAudit.setLong(1, _importEngine._projID);
            pstmtSelectAuditForColAudit.setLong(2, auditLogId);
            
            rs = pstmtSelectAuditForColAudit.executeQuery();
            if(rs.next())
            {
                long importedAuditId = rs.getLong(1);
                // The id is drawn only after a match. For example, if the second of three records
                // has no parent, two sequence values are used and the second call returns -1.
                newId = getNextAudColSeq();
                
                long auditLogColumnId = Long.parseLong(currentElement.getChildText("AUDIT_LOG_COLUMN_ID"));
                String columnName = currentElement.getChildText("COLUMN_NAME");
                String oldValue = currentElement.getChildText("OLD_VALUE");
                String comments = currentElement.getChildText("COMMENTS");
                
                pstmtInsertAuditCol.setLong(1, newId); //imported_col_audit_id
                pstmtInsertAuditCol.setLong(2, auditLogColumnId); //orig_col_audit_id
                pstmtInsertAuditCol.setLong(3, importedAuditId);   //imported_audit_id
                pstmtInsertAuditCol.setString(4, columnName);   //column_name
                pstmtInsertAuditCol.setString(5, oldValue);   //old_value
                pstmtInsertAuditCol.setString(6, comments);   //comments
                
                // The row is only queued; it reaches the database when the engine flushes this
                // statement.
                _importEngine.addBatch(pstmtInsertAuditCol);
                _numInserted++;
            }
        }
        catch(Exception ex)
        {
            _importEngine.error("AuidtLogColumnLoader.insertImportedColAuditRecord exception re-thrown as runtime.", ex);
            throw new RuntimeException("Error inserting audit tracking column data: " + ex, ex);
        }
        finally
        {
            // The ResultSet is closed on every path, while the statement stays open for reuse.
            DbSchemaCache.close(rs);
        }
        
        return newId;
    }
    
    /**
     * Each call consumes one value of imported_col_audit_seq, through the schema cache.
     */
    public long getNextAudColSeq() throws SQLException
    {
        long newId = _dbsc.getNextOraSeq("imported_col_audit_seq");
        return newId;
    }
    
    private PreparedStatement getPstmtInsertAuditCol()
    {
        if(_pstmtInsertAuditCol == null)
        {
            _pstmtInsertAuditCol = _dbsc.getPreparedStatement(INSERT_IMP_AUDIT_COL_SQL);
        }
        
        return _pstmtInsertAuditCol;
    }
    
    private PreparedStatement getPstmtSelectAuditForColAudit()
    {
        if(_pstmtSelectAuditForColAudit == null)
        {
            _pstmtSelectAuditForColAudit = _dbsc.getPreparedStatement(SELECT_AUDIT_ID_FOR_COL_AUDIT_FK);
        }
        
        return _pstmtSelectAuditForColAudit;
    }
    
    public void flushBatch() throws SQLException
    {
        if(_pstmtInsertAuditCol != null)
        {
            _importEngine.flushBatch(_pstmtInsertAuditCol);
        }
    }
    public int getNumInserted()
    {
        return _numInserted;
    }
    public int getCurrentPos()
    {
        return _currentPos;
    }
}
