/*
 * Creates import_task rows, one for each child of a Tasks element, and stores each child's XML in
 * the row's CLOB column. insertTasks walks the children and calls insertTask for each one, mapping
 * the task's name attribute to its new id. insertTask inserts the row with an empty CLOB and
 * commits. It then selects the row FOR UPDATE to get the CLOB locator, writes the serialized XML
 * through it and commits again. The two prepared statements are prepared lazily, kept per loader
 * and released by close or cleanUpCursors.
 */
package org.priratra.hdms.load;

import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.CLOB;

import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.LogUtil;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TaskLoader {

    // Class (static) members
    private static XMLOutputter _xmlOut = new XMLOutputter();

    /** Our output. */
    private static Logger _log = 
    LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * This is static, yet every constructor call reassigns it to the cache's singleton. All
     * sequence, statement, commit and close work goes through it.
     */
    private static DbSchemaCache _dbsc;
    private long _taskID = 0;

    /**
     * Each loader caches these through the lazy getters below and reuses them for every task until
     * cleanUpCursors clears them.
     */
    private PreparedStatement _pstmtInsertTaskClob;
    private PreparedStatement _pstmtSelectTaskClobForUpdate;

    /**
     * FOR UPDATE locks the new row so that its CLOB can be written through the returned locator.
     */
    static final String SELECT_TASK_CLOB_FOR_UPDATE_SQL = 
    "SELECT xml_meta_data FROM import_task  WHERE import_task_id = ? FOR UPDATE";

    /**
     * The row starts with an empty CLOB, so the later select has a locator to write into;
     * match_module and import_ruleset are bound to null.
     */
    static final String INSERT_TASK_CLOB_SQL = 
    "INSERT INTO import_task (import_task_id, import_project_id, match_module, import_ruleset, xml_meta_data) VALUES (?, ?, ?, ?, empty_clob())";

    //
    // Constructors
    //
    public TaskLoader() {
        _dbsc = DbSchemaCache.getInstance();
    }

    //
    // Public methods
    //
    public void close() {
        cleanUpCursors();
    }

    /*
      Close the prepared statements used by this loader.
    */
    public void cleanUpCursors() {

        // A close error is logged, not thrown. If the first close fails, the second is skipped,
        // but both fields are still nulled so the getters prepare fresh statements next time.
        try {
            _dbsc.close(_pstmtInsertTaskClob            );
            _dbsc.close(_pstmtSelectTaskClobForUpdate   );
        } catch( Exception e ) {
            _log.log( Level.WARNING, "Error closing prepared statements.", e );
        }

        _pstmtInsertTaskClob            = null;
        _pstmtSelectTaskClobForUpdate   = null;
    }
    

    /**
     *  There is one task element per task.  We process one project at a time.
     */
    public HashMap insertTasks(Element tasksElem, long projectID) {
        long taskID = -1;

        // An element not named Tasks (ignoring case) yields null, not an empty map.
        if( !tasksElem.getName().equalsIgnoreCase("Tasks" ) ) return null;

        List tasks = tasksElem.getChildren();  // get children of the tasks element
        Iterator it = tasks.iterator();
        // The map is keyed by each task's name attribute. With duplicate names, only the last id
        // is kept, and a task without a name is stored under a null key.
        HashMap oids = new HashMap(tasks.size());
        while( it.hasNext() ) {
            Element task = (Element)it.next();
            // insertTask throws on failure, so tasks inserted earlier stay committed and the
            // remaining children are skipped.
            taskID = insertTask( task, projectID );
            oids.put( task.getAttributeValue("name"), new Long( taskID ) );
        }

        return oids;
    }
    
    public long insertTask(Element task, long projectID) {
        PreparedStatement pstmtInsertTaskClob = getPstmtInsertTaskClob() ;
        PreparedStatement pstmtSelectTaskClobForUpdate = getPstmtSelectTaskClobForUpdate() ;
        Writer out = null;
        ResultSet rs = null;

        long oid = -1;
        long taskID = -1;
        try {
            // The id is taken from the sequence before the insert, so the same value can be bound
            // to both the insert and the select.
            taskID = _dbsc.getNextOraSeq( "import_task_seq" );

            pstmtInsertTaskClob.setLong( 1, taskID );  // taskID 
            pstmtInsertTaskClob.setLong( 2, projectID );  // project ID
            pstmtInsertTaskClob.setString( 3, null );  // match_module
            pstmtInsertTaskClob.setString( 4, null );  // import_ruleset
            pstmtInsertTaskClob.execute();
            // The row is committed before its CLOB is written, so a failed write leaves a
            // committed row with an empty CLOB.
            _dbsc.commit(pstmtInsertTaskClob,10);

            pstmtSelectTaskClobForUpdate.setLong( 1, taskID );  // taskID
            rs = _dbsc.executeQuery(pstmtSelectTaskClobForUpdate);
            // If no row comes back, nothing is written and the id is still returned.
            if( rs.next() ) {
                CLOB clob = (CLOB)rs.getClob(1);
                out = clob.getCharacterOutputStream();
                _xmlOut.output(task,out);
                out.flush();
                out.close();
                // Nulling the writer tells the finally block it is already closed.
                out = null;
                _dbsc.commit(pstmtSelectTaskClobForUpdate,10);
            }
        } catch( Exception e ) {
            // Any failure is logged at SEVERE and rethrown unchecked with the cause attached.
            error("Error writing XML metadata for task to Clob field. \n TaskLoader.insertTask exception re-thrown as runtime exception.", e );
            throw new RuntimeException(  
                "Error writing XML metadata for task to Clob field: " + e, e);
        } finally {
            if( out != null ) {
                try {
                    out.close();
                } catch( Exception e ) {
                    warn( "Error closing Clob writer.", e );
                }
            }
            // The result set is closed on every path, including failures.
            _dbsc.close(rs);
        }

        return taskID;
    }

    /* 
     *  Get a prepared statement (lazily),
     */
    private PreparedStatement getPstmtSelectTaskClobForUpdate() {
        if( _pstmtSelectTaskClobForUpdate == null ) {
            _pstmtSelectTaskClobForUpdate = 
                _dbsc.getPreparedStatement( SELECT_TASK_CLOB_FOR_UPDATE_SQL );
        }

        return _pstmtSelectTaskClobForUpdate;
    }

    /* 
     *  Get a prepared statement (lazily),
     */
    private PreparedStatement getPstmtInsertTaskClob() {
        if( _pstmtInsertTaskClob == null ) {
            _pstmtInsertTaskClob = _dbsc.getPreparedStatement( INSERT_TASK_CLOB_SQL );
        }

        return _pstmtInsertTaskClob;
    }

    // Error-handling
    private void warn( String s, Throwable t ) {
        _log.log( Level.WARNING, s, t );
    }

    private void warn( String s ) {
        _log.log( Level.WARNING, s );
    }

    private void error( String s, Throwable t ) {
        _log.log( Level.SEVERE, s, t );
    }

    private void error( String s ) {
        _log.log( Level.SEVERE, s );
    }
}
