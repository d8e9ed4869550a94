/*
 * Deletes a holding-area project. It marks the project PURGING, counts its import_detail rows,
 * streams their IDs and queues a delete for each one, then removes the import_project row once
 * none remain. It implements ProgressIterator so a Task can drive it: the constructor does all
 * setup, next() runs once per counted record, and cleanup() flushes the last deletes and decides
 * the outcome. Row IDs come from a result set kept open across calls, while deletes are batched on
 * a separate statement and run every ten records. An ORA-01555 error while fetching causes one
 * re-query and retry.
 */
package org.priratra.hdms.holdingarea;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.JFrame;

import org.priratra.hdms.exchange.B4XFrame;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.progress.ProgressEvent;
import org.priratra.util.progress.ProgressIterator;
import org.priratra.util.progress.Task;

/**
 * A class to purge a Holding Area project
 */
public class ProjectPurger extends DbUtils implements ProgressIterator {
  private Project _proj;
  /**
   * The record count taken at construction. hasNext stops after this many next() calls.
   */
  private int _size = -1;
  /**
   * The number of next() calls made so far.
   */
  private int _pos;
  private PreparedStatement _selPS = null;
  private ResultSet _rs = null;
  private PreparedStatement _delPS = null;
  private Task _task = null;
  private JFrame _frame;

  private final static String SELECT_PROJECT_HA_REC_COUNT_SQL =
      "SELECT COUNT(*) FROM import_detail WHERE import_project_id = ?";

  private final static String SELECT_PROJECT_HA_RECS_SQL =
      "SELECT import_detail_id FROM import_detail WHERE import_project_id = ?";

  private final static String DELETE_HA_REC_SQL =
      "DELETE FROM import_detail WHERE import_detail_id = ?";

  private final static String DELETE_HA_PROJ_SQL =
      "DELETE FROM import_project WHERE import_project_id = ?";

  private final static String UPDATE_PROJECT_STATUS_SQL =
      "UPDATE import_project SET project_status = 'PURGING' WHERE import_project_id = ?";

  /**
   * The order matters. The status update is committed first, then the rows are counted, and only
   * then is the ID cursor opened. Building a purger marks the project PURGING before any dialog is
   * shown.
   */
  public ProjectPurger(JFrame frame, Project proj) {
    super(proj);
    _frame = frame;
    _proj = proj;
    updateProjectStatus();
    _size = computeRecCount();
    initRS();
    _task = new Task(this);
  }

  /**
   * The 1x1 frame only serves as the owner of the progress dialog.
   */
  public static void purge(int importProjectID ) {
    Project proj = ProjectProvider.getInstance().getProject(importProjectID);
    JFrame f =  new B4XFrame ("Biotics Exchanger - Project Purger");
    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    f.setSize(1, 1);
    final ProjectPurger xin = new ProjectPurger(f, proj);
    xin.runInGUI();
  }

  private void updateProjectStatus() {
    PreparedStatement ps = getPreparedStatement(UPDATE_PROJECT_STATUS_SQL);
    try {
      ps.setLong(1, _proj.getID());
      ps.executeUpdate();
      DbUtils.commit(ps, 10);
    }
    catch (Exception ex) {
      RuntimeException re = new RuntimeException("Error setting project status to 'PURGING' for project " + _proj.getID() + "\n" + ex, ex);
      throw re;
    }
    finally {
      DbUtils.close(ps);
    }
  }
  /**
   * Used twice: to size the iteration, and in cleanup to check whether every row was deleted.
   */
  private int computeRecCount() {
    int recct = -1;
    PreparedStatement ps = getPreparedStatement(SELECT_PROJECT_HA_REC_COUNT_SQL);
    ResultSet rs       = null;
    try {
      ps.setLong(1, _proj.getID());
      rs = ps.executeQuery();
      if (rs.next()) {
        recct = rs.getInt(1);
      }
      else {
        throw new RuntimeException("Error getting record count for project " + _proj.getID());
      }
    }
    catch (SQLException ex) {
      RuntimeException re = new RuntimeException("Error getting record count for project " + _proj.getID() + "\n" + ex, ex);
      throw re;
    }
    finally {
      DbUtils.close(rs);
      DbUtils.close(ps);
    }
    return recct;
  }

  /**
   * Called from the constructor and again during ORA-01555 recovery. Each call opens a new ID
   * query and a new delete statement and sets _pos to 0, so a caller in mid-run must restore the
   * position itself.
   */
  private void initRS() {
    _selPS = getPreparedStatement(SELECT_PROJECT_HA_RECS_SQL);
    try {
      _selPS.setLong(1, _proj.getID());
      _rs = _selPS.executeQuery();
    }
    catch (SQLException ex) {
      RuntimeException re = new RuntimeException("Error getting records for project " + _proj.getID() + "\n" + ex, ex);
      throw re;
    }

    _delPS = getPreparedStatement(DELETE_HA_REC_SQL);
    _pos = 0;
  }

  public boolean isCancelled() {
    return (_task != null && _task.isCancelled());
  }
  /**
   * Rows added after the count are not visited.
   */
  public boolean hasNext() {
    return (!isCancelled() && _pos < _size);
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public int getCount() {
    return _size;
  }

  /**
   * Set only while a retried next() runs, so a second ORA-01555 during the retry is thrown instead
   * of retried again.
   */
  private boolean _ora1555ReDo = false;
  /**
   * Every call advances _pos, even when the cursor has no more rows. Queued deletes run at every
   * tenth position and at the last one, so with _size 25 batches run at 10, 20 and 25. The first
   * call returns a start event; later calls return null.
   */
  public Object next() {
    _pos++;
    if (_rs != null) {
      try {
        if (_rs.next()) {
          long recID = _rs.getLong(1);
          deleteHARec(recID);
        }
      }
      catch (Exception ex) {
        if (ex.getMessage().startsWith("ORA-01555") && !_ora1555ReDo) {
          String msg = new Date() + ": Resetting query due to ORA-01555: snapshot too old" +
              " after " + _pos + " records processed.";
          // If the failure happens at position 37, 36 is saved and restored, and the recursive
          // next() raises it back to 37. cleanup closes the old cursor and flushes the pending
          // deletes first.
          int pos = --_pos;
          cleanup();        // drop old ResultSet
          initRS();         // init a new ResultSet
          _pos = pos;       // restore cur pos
          _ora1555ReDo = true;
          next();           // retry next row
          _ora1555ReDo = false;
          return new ProgressEvent(this, 5, msg);
        }
        RuntimeException re = new RuntimeException("Error retrieving next record id for project " + _proj.getID() + "\n" + ex, ex);
        throw re;
      }
    }
    if (_pos % 10 == 0 || _pos == _size) {
      try {
        DbUtils.runBatch(_delPS, 40);
      }
      catch (Exception ex) {
        throw new RuntimeException("Error commiting holding area record deletes: " + ex, ex);
      }
    }
    if (_pos == 1) {
      _task.updateProgress(5, "Starting purge ...");
      return new ProgressEvent(this, 5, "Deleting " + _size + " records from the holding area ...");
    }
    return null;
  }

  /**
   * Queues the delete without executing it; next() or cleanup runs the batch.
   */
  private void deleteHARec(long recID) {
    try {
      _delPS.setLong(1, recID);
      _delPS.addBatch();
      _task.updateProgress(2);
    }
    catch (Exception ex) {
      throw new RuntimeException("Error removing HA record with id=" + recID + " from HA project " + _proj.getID() + "\n" + ex, ex);
    }
  }

  /**
   * Deletes the project row without further checks. cleanup calls it only after a recount finds
   * zero rows.
   */
  private void removeProject() {
    PreparedStatement ps = getPreparedStatement(DELETE_HA_PROJ_SQL);
    try {
      ps.setLong(1, _proj.getID());
      ps.executeUpdate();
      DbUtils.commit(ps, 30);
    }
    catch (Exception ex) {
      RuntimeException re = new RuntimeException("Error removing IMPORT_PROJECT record for project " + _proj.getID() + "\n" + ex, ex);
      throw re;
    }
    finally {
      DbUtils.close(ps);
    }
  }

  /**
   * Closes the cursor, runs any deletes still queued, logging rather than throwing on failure, and
   * closes the delete statement. If the run was not cancelled, a recount decides between success,
   * which deletes the project row, and a warning that gives the count of rows left. A cancelled
   * run returns null and leaves the project row, still marked PURGING.
   */
  public ProgressEvent cleanup() {
    if (_rs != null) {
      DbUtils.close(_rs);
      _rs = null;
    }
    DbUtils.close(_selPS);
    _selPS = null;
    if (_delPS != null) {
      try {
        DbUtils.runBatch(_delPS, 40);
      }
      catch (SQLException ex) {
        LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, ex.getMessage() + " error committing deletes.", ex);
      }
      DbUtils.close(_delPS);
      _delPS = null;
    }
    if (!isCancelled()) {
      int projRecCt = computeRecCount();
      if (projRecCt == 0) {
        removeProject();  // deletes the project (no conditions)
        return new ProgressEvent(this, 5, "Purge completed successfully.");
      }
      else {
        return new ProgressEvent(this, 5, "Finished.  Warning: " + projRecCt + " records could not be removed for some reason.");
      }
    }
    return null;  // if cancelled
  }

  /**
   * Nothing to prepare, because the constructor already did the setup.
   */
  public ProgressEvent prepare() {
    return null;
  }

  public void runInGUI() {
    runInGUI(true);
  }

  /**
   * Reuses the task built by the constructor, resetting it, and shows a centered 500x400 dialog
   * owned by _frame.
   */
  public void runInGUI(boolean interactive) {
    String title = "Purging project " + _proj.getID() + " from the holding area.";
    if (_task == null) {
      _task = new Task(this);
    }
    else {
      _task.reset(this);
    }
    _task.setDisplayInterval(10);
    _task.setInteractive(interactive);
    _task.setTitle(title);
    _task.getDialog(_frame).setSize(500, 400);
    _task.getDialog(_frame).setLocationRelativeTo(null);
    _task.start(_frame);

  }

  /**
   * The first argument, if any, names the database. The project ID is fixed.
   */
  public static void main (String[] argv) {
    String dbName = "B4DXCENTRAL";
    int projId = 147;
    if (argv.length > 0) {
      dbName = argv[0];
    }
    try {
      DbConnector.getInstance(dbName);
      ProjectProvider pp = DbSchemaCache.getInstance().getProjectProvider();
      Project p = pp.getProject(projId);
      JFrame f =  new JFrame();
      f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      f.setSize(1, 1);
      final ProjectPurger xin = new ProjectPurger(f, p);
      xin.runInGUI();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    System.exit(0);
  }
}
