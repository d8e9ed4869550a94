/*
 * Drives the import of an XML export stream into the holding area. A load call records the entity,
 * record type, project and task, writes a LOADING project status, and then runs this engine either
 * on a new thread or through a shared progress dialog. In insert mode, run() parses the stream
 * with a shared SAX parser whose content handler calls back into insertRecord. insertRecord
 * forwards to the active ImportLoader, which is an ImportDetailLoader unless one is supplied.
 * Callers end with finish(), which sets the final status, flushes pending batches unless
 * cancelled, releases statements and resets per-load state.
 */
package org.priratra.hdms.load;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.Monitorable;
import org.priratra.util.progress.ProgressDialog;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressListener;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as the ImportLoader seen by the content handler and as the task started by new
 * Thread(this), delegating the real record work to _importLoader.
 */
public class ImportEngine implements Monitorable, ImportLoader {
    static final boolean VERBOSE = false;

    /**
     * These values serve both as the _mode that run() switches on and as event modes passed to
     * dispatchEvent, as in the HDUX_POST_LOAD case.
     */
    public static final int
        INSERT_DETAIL_MODE = 1,
        LOAD_COMPLETE = 2,
        HDUX_PRE_LOAD = 3,
        HDUX_POST_LOAD = 4;

    /**
     * Set by setEntity when the entity is null or empty, so status text always carries a name.
     */
    public static final String UNKNOWN_ENTITY_NAME = "UndefinedEntity";

    /**
     * Shared by every ImportEngine; the private load() points it at the current engine before each
     * parse.
     */
    private static ImportLoadContentHandler _contHandler
            = new ImportLoadContentHandler();
    /**
     * Built during class initialization; if a parser feature cannot be set, newParser throws
     * IllegalStateException and class initialization fails.
     */
    private static SAXParser _parser
            = newParser();
    private static Logger _log
            = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    /**
     * Static, but each constructor reassigns it from the DbSchemaCache singleton.
     */
    private static DbSchemaCache _dbsc;
    /**
     * Created on the first non-suppressed start and then reused by every engine, with its title
     * rewritten on each start.
     */
    private static ProgressDialog _progressDialog;

    private JFrame _frame;

    protected int _projID = -1;
    protected long _taskID = 0;
    protected String _recType = null;
    private ImportLoader _importLoader;
    private InputStream _dataStream;
    private int _mode = -1;
    private String _entity = null;
    /**
     * -1 means the count is unknown; only positive counts appear in the "Inserting" message.
     */
    private int _entityCount = -1;
    private PreparedStatement _pstmtUpdateProjectStatus;
    /**
     * Statements queued since the last flush, counted across all statements queued through
     * addBatch.
     */
    private int _numBatched = 0;
    private Vector _progressListeners = new Vector(3);
    private boolean _suppressProgress = false;
    /**
     * Set by the first run() and cleared by the LOAD_COMPLETE pass; finish() only starts that pass
     * while this is set.
     */
    private boolean _started = false;
    /**
     * Once set, load(InputStream) returns at once and close() skips flushing; only refresh()
     * clears it.
     */
    private boolean _cancelled = false;
    int _pos = -1;

    private boolean _done = false;
    /**
     * -1 means the total is unknown, and the summary then reports the loader's position instead.
     */
    private int _size = -1;

    static final String UPDATE_PROJECT_STATUS_SQL
            = "UPDATE import_project SET project_status = ? "
            + "WHERE import_project_id = ? ";

    /**
     * addBatch asks the loader to flush once this many statements are queued.
     */
    static final int NUM_BATCH_TO_COMMIT = 1000;

    public ImportEngine(JFrame frame) {
        _dbsc = DbSchemaCache.getInstance();
        _frame = frame;
    }

    /**
     * Turns off external general and parameter entities and external DTD loading, so parsing an
     * import file does not fetch outside resources.
     */
    private static SAXParser newParser() {
        SAXParser parser = new SAXParser();
        try {
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException sx) {
            throw new IllegalStateException(sx);
        }
        return parser;
    }

    /**
     * Builds its own frame, sized 1 by 1 and disposed on close, to pass as the progress dialog's
     * owner.
     */
    public ImportEngine() {
        _dbsc = DbSchemaCache.getInstance();
        _frame = new B4XFrame("Biotics Exchanger - Import Engine");
        _frame.setDefaultCloseOperation(_frame.DISPOSE_ON_CLOSE);
        _frame.setSize(1, 1);
    }

    public JFrame getFrame() {
        return _frame;
    }

    public void refresh() {
        _cancelled = false;
    }

    /**
     * Returns per-load fields to their defaults and closes the status statement through
     * cleanUpCursors. _importLoader, _size, _cancelled and the listeners are left as they are.
     */
    private void reset() {
        _projID = -1;
        _taskID = 0;
        _recType = null;
        _mode = -1;
        _entity = null;
        _entityCount = -1;

        cleanUpCursors();

        _numBatched = 0;
    }

    public DbSchemaCache getDbSchemaCache() {
        return _dbsc;
    }

    public void load(InputStream dataStream, String entity, int projID) {
        load(null, dataStream, -1, -1, entity, null, projID, -1);
    }

    public void load(ImportLoader importLoader,
                     InputStream dataStream, int size, String entity,
                     int projID) {
        load(importLoader, dataStream, -1, size, entity, null, projID, -1);
    }

    /**
     * A null importLoader gets a new ImportDetailLoader bound to this engine. The LOADING status
     * is written before load(dataStream), so it is written even when a cancelled engine then
     * returns without parsing.
     */
    public void load(ImportLoader importLoader,
                     InputStream dataStream, int entityCount,
                     int size, String entity,
                     String recType, int projID, long taskID) {
        if (importLoader == null) {
            _importLoader = new ImportDetailLoader(this);
        } else {
            _importLoader = importLoader;
        }

        _entityCount = entityCount;
        _size = size;
        setEntity(entity);
        setRecType(recType);
        _projID = projID;
        _taskID = taskID;

        setProjectStatus("LOADING " + _entity);

        load(dataStream);
    }

    private void setEntity(String entity) {
        // Null and empty are both treated as missing.
        if (entity == null || entity.isEmpty()) {
            // no entity given: use a placeholder name
            _entity = ImportEngine.UNKNOWN_ENTITY_NAME;

        } else {
            _entity = entity;
        }
    }

    private void setRecType(String recType) {
        if (recType == null || recType.isEmpty()) {
            // no record type given: treat as custom
            _recType = "Custom";

        } else {
            _recType = recType;
        }
    }

    /**
     * Only stores the stream and selects insert mode; the parse itself happens later in run(). The
     * loader must already be set by the longer overload, because the private load() calls its
     * refresh().
     */
    public void load(InputStream dataStream) {
        if (_cancelled) {
            return;
        }

        _dataStream = dataStream;
        _mode = INSERT_DETAIL_MODE;
        // start a process to run this in the
        // background.
        startProgressDialog();
    }

    /**
     * The parse path used by run(). Any exception from parsing is logged, reported as an
     * HDUX_POST_LOAD event and turned into cancel(). The finally block always reports a summary
     * built from the loader's counters.
     */
    private void load() {
        _pos = 0;
        _importLoader.refresh();

        if (!_suppressProgress) {
            StringBuffer statusMsg = new StringBuffer();
            statusMsg.append("Inserting ");
            if (_entityCount > 0) {
                statusMsg.append(_entityCount + " ");
            }
            statusMsg.append(_entity);
            statusMsg.append(" records (type=" + _recType + ")");
            dispatchEvent(INSERT_DETAIL_MODE, statusMsg.toString());
        }

        try {
            // The handler is static and shared, so it must be pointed at this engine before each
            // parse.
            _contHandler.setImportLoader(this);
            _parser.setContentHandler(_contHandler);
            // The byte stream is given to the parser, so it takes the charset from the XML
            // declaration.
            InputSource source = new InputSource(_dataStream);
            _parser.parse(source);
        } catch (Exception xxx) {
            warn("ImportEngine.insertDetail exception caught but not handled.", xxx);
            StringBuffer msg = new StringBuffer();
            msg.append("ImportEngine.insertDetail: An unexpected error has occurred.  The system reports: ");
            msg.append(xxx);
            dispatchEvent(HDUX_POST_LOAD, msg.toString());
            cancel();
        } finally {
            int numInserted = _importLoader.getNumInserted();
            int currentPos = _importLoader.getCurrentPos();
            // Example: the loader reports position 100 with 90 inserted, so toSkip is 10 and the
            // skipped-records line is added.
            int toSkip = currentPos - numInserted;

            StringBuffer statusMsg = new StringBuffer("Task completed at ");
            statusMsg.append(new Date());
            if (_cancelled) {
                statusMsg.append("\n           records loaded = ");
            } else {
                statusMsg.append("\n           total records successfully loaded = ");
            }
            statusMsg.append(numInserted);
            statusMsg.append(" of ");
            // Example: with _size -1 and no cancel, the text reads "90 of 100 records." When the
            // load is cancelled or _size is set, the stored _size is printed instead, even if it
            // is -1.
            if ((_size < 0) && !_cancelled) {
                statusMsg.append(currentPos);
            } else {
                statusMsg.append(_size);
            }
            statusMsg.append(" records.");
            if (toSkip > 0) {
                statusMsg.append("\n             " + toSkip + " records were skipped ");
                statusMsg.append("probably because more recent duplicates were already in the holding area ");
                statusMsg.append("for this project.");
            }

            dispatchEvent(5, statusMsg.toString());
        }
    }

    public void hduxPreLoadMonitor() {
        _mode = HDUX_PRE_LOAD;
        startProgressDialog();
    }

    public void hduxPostLoadMonitor() {
        _mode = HDUX_POST_LOAD;
        startProgressDialog();
    }

    public void setSuppressProgress(boolean v) {
        this._suppressProgress = v;
    }

    public boolean getSuppressProgress() {
        return _suppressProgress;
    }

    /**
     * With progress suppressed, run() executes on a fresh thread. Otherwise the dialog is created
     * if needed, retitled with the project id and started with this engine.
     */
    private void startProgressDialog() {
        if (this._suppressProgress) {
            new Thread(this).start();
        } else {
            if (_progressDialog == null) {
                _progressDialog = new ProgressDialog(_frame);
            }

            StringBuffer statusMsg = new StringBuffer();
            statusMsg.append("Importing data for project ");
            statusMsg.append(_projID);
            statusMsg.append(" to the Holding Area");

            _progressDialog.setTitle(statusMsg.toString());
            _progressDialog.start(this);
        }
    }

    private void notifyProgressListeners(ProgressEvent pe) {
        for (Iterator it = _progressListeners.iterator(); it.hasNext();) {
            ((ProgressListener) it.next()).progressChanged(pe);
        }
    }

    /**
     * Suppressed loads emit no events at all, including the final summary.
     */
    void dispatchEvent(int mode, String message) {
        if (this._suppressProgress) {
            return;
        }

        notifyProgressListeners(new ProgressEvent(this, mode, message));
    }

    /**
     * The first call refreshes the dialog and marks the load as started; each call then does the
     * work for the current _mode.
     */
    public void run() {
        if (!_started) {
            if (_progressDialog != null) {
                _progressDialog.refreshDialog();
            }
            _started = true;
            dispatchEvent(5, ("Starting load at " + new Date()));
        }

        switch (_mode) {
            case INSERT_DETAIL_MODE:
                load();
                dispatchEvent(7, null);
                break;
            case LOAD_COMPLETE:
                dispatchEvent(6,
                        "Finished loading tasks.");
                // Clearing the flag lets the next load emit a fresh "Starting load" event.
                _started = false;
                break;
            case HDUX_PRE_LOAD:
                dispatchEvent(5, "Pre-load updates (UID updates) executed");
                dispatchEvent(7, null);
                break;
            case HDUX_POST_LOAD:
                dispatchEvent(5, "Post-load updates to holding area executed");
                dispatchEvent(LOAD_COMPLETE, null);
                dispatchEvent(7, null);
                break;
            // _mode is -1 after construction or reset(), so calling run() before any mode is
            // chosen ends up here.
            default:
                _log.log(Level.SEVERE, "unknown process mode for ImportEngine");
                throw new IllegalStateException("Unknown mode: " + _mode);
        }
    }

    /**
     * Picks the status: cancelled gives "Cancelled <entity>"; a record type equal to "Custom" in
     * any case gives "Loaded <entity>"; a null type, present only after construction or reset(),
     * gives "Cancelled <entity>"; any other type gives plain "Loaded".
     */
    public void finish() throws Exception {
        if (_cancelled) {
            setProjectStatus("Cancelled " + _entity);
        } else if (_recType != null && _recType.equalsIgnoreCase("Custom")) {
            setProjectStatus("Loaded " + _entity);
        } else if (_recType == null) {
            setProjectStatus("Cancelled " + _entity);
        } else {
            setProjectStatus("Loaded");
        }

        // The completion pass is only started when a run has begun, and close() and reset() follow
        // in every case.
        _mode = LOAD_COMPLETE;
        if (_started) {
            startProgressDialog();
        }

        close();
        reset();
    }

    /**
     * Queued statements are flushed only when not cancelled; cursors are released either way.
     */
    public void close() throws Exception {
        if (!_cancelled) {
            flushBatch();
        }
        cleanUpCursors();
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void addProgressListener(ProgressListener pl) {
        if (!this._progressListeners.contains(pl)) {
            this._progressListeners.add(pl);
        }
    }

    /**
     * Repeated calls do nothing until refresh() clears the flag. The flag is set before close(),
     * so the close skips flushing; any close failure is logged and rethrown unchecked.
     */
    public void cancel() {
        if (_cancelled) {
            return;
        }

        _cancelled = true;
        _importLoader.cancel();

        try {
            close();
        } catch (Exception xxx) {
            error("ImportEngine.cancel() Unexpected error encountered trying to cancel.", xxx);
            throw new RuntimeException(
                    "ImportEngine.cancel() Unexpected error encountered trying to cancel.", xxx);
        }
    }

    public int getCurrentPos() {
        // 0 before the first load(): the progress dialog asks before the pre-load updates run
        return _importLoader == null ? 0 : _importLoader.getCurrentPos();
    }

    public int getSize() {
        return _size;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public boolean isDone() {
        // Reports done unconditionally, whatever state the load is in.
        return true;
    }

    /**
     * Binds the status text and project id, executes the update and commits through the schema
     * cache. Any failure is only logged, so the load carries on.
     */
    public void setProjectStatus(String status) {
        PreparedStatement psProj = getPstmtUpdateProjectStatus();
        try {
            psProj.setString(1, status);
            psProj.setLong(2, _projID);
            psProj.execute();
            _dbsc.commit(psProj, 10);
        } catch (Exception xxx) {
            error("Error setting project status: " + xxx);
        }
    }

    /**
     * Prepared on first use and cached until cleanUpCursors drops it.
     */
    private PreparedStatement getPstmtUpdateProjectStatus() {
        if (_pstmtUpdateProjectStatus == null) {
            _pstmtUpdateProjectStatus
                    = _dbsc.getPreparedStatement(UPDATE_PROJECT_STATUS_SQL);
        }
        return _pstmtUpdateProjectStatus;
    }

    /**
     * Runs the batch through the schema cache, then clears the bound parameters. A null statement
     * reaching clearParameters is tolerated by catching the NullPointerException.
     */
    int[] runBatch(PreparedStatement ps) throws SQLException {
        int[] recsUpd = _dbsc.runBatch(ps);

        // clean up
        try {
            ps.clearParameters();
        } catch (NullPointerException npx) {
            // do nothing; the prepared statement can be null
        }

        return recsUpd;
    }

    /**
     * Example: the 1000th queued statement triggers the loader's flushBatch(). The counter is
     * reset only by flushBatch(PreparedStatement) when it runs a batch, or by reset().
     */
    protected void addBatch(PreparedStatement ps) throws SQLException {
        ps.addBatch();
        _numBatched++;
        if (_numBatched >= NUM_BATCH_TO_COMMIT) {
            this._importLoader.flushBatch();
        }
    }

    void flushBatch(PreparedStatement ps) throws SQLException {
        // With nothing queued, no batch is executed.
        if (_numBatched > 0) {
            int[] recsUpd = runBatch(ps);
            _numBatched = 0;
        }
    }

    void warn(String msg, Throwable t) {
        if (_log.isLoggable(Level.WARNING)) {
            _log.log(Level.WARNING, msg, t);
        }
    }

    void warn(String msg) {
        if (_log.isLoggable(Level.WARNING)) {
            _log.log(Level.WARNING, msg);
        }
    }

    void error(String msg, Throwable t) {
        if (_log.isLoggable(Level.SEVERE)) {
            _log.log(Level.SEVERE, msg, t);
        }
    }

    void error(String msg) {
        if (_log.isLoggable(Level.SEVERE)) {
            _log.log(Level.SEVERE, msg);
        }
    }

    /**
     * Close errors are logged and printed. The field is nulled in any case so the next status
     * update prepares a new statement, and the loader's cursors are released when a loader is set.
     */
    public void cleanUpCursors() {
        try {
            _dbsc.close(_pstmtUpdateProjectStatus);
        } catch (Exception xxx) {
            warn("cleanUpCursors() error", xxx);
            xxx.printStackTrace(System.err);
        }

        _pstmtUpdateProjectStatus = null;

        // if defined, then use it
        if (_importLoader != null) {
            this._importLoader.cleanUpCursors();
        }
    }

    public void flushBatch() throws SQLException {
        // if defined, then use it
        if (_importLoader != null) {
            this._importLoader.flushBatch();
        }
    }

    /**
     * Returns -1 when no loader is set. The content handler then uses -1 as the parent id for any
     * child tables.
     */
    public long insertRecord(String tableName, long parentId,
                             Element elRecord) throws SQLException {
        // if defined, then use it
        if (_importLoader != null) {
            return this._importLoader.insertRecord(
                    tableName, parentId, elRecord);
        }

        return -1;
    }

    /**
     * Requires a loader set by an earlier load call.
     */
    public int getNumInserted() {
        return _importLoader.getNumInserted();
    }
}
