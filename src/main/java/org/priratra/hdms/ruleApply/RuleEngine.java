/*
 * Applies a rule set to holding-area records over a single connection with auto-commit off. The
 * constructor loads the rule XML and the database definition for its entity, then builds a
 * RecordProcessor and the helpers that ask the user about changed data and about reapplying rules.
 * process locks one record, sets the static HaRecord.ruleEngine, and runs the record through the
 * processor, then commits or rolls back and writes a note. Confirmation dialogs run on the Swing
 * event thread while the caller waits. cleanUp must be called to release the lock helper and the
 * connection.
 */
package org.priratra.hdms.ruleApply;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.priratra.hdms.commons.DbDataChanged;
import org.priratra.hdms.commons.RecordBase;
import org.priratra.hdms.commons.SqlUtil;
import org.priratra.hdms.reconcile.RecordLocker;
import org.priratra.hdms.util.ImportTaskUtil;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.priratra.util.gui.ConfirmDialog;
import org.jdom.Element;

public class RuleEngine {

    // Log

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

    // Fields

    private RecordProcessor _processor;

    private RuleApplyProgress _progress;

    /**
     * Written inside the event-thread runnable and read after invokeAndWait returns; if the dialog
     * fails it keeps its previous value, false at first.
     */
    private boolean _confirm;

    /**
     * Shared by every record processed; each record is committed or rolled back on its own.
     */
    private Connection _con;

    private RecordLocker _recordLocker;

    private DbDataChanged _dbDataChanged;

    private ReapplyRuleChoice _reapplyRuleChoice;

    /**
     * File name only, without its directory.
     */
    private String _ruleFileName;
    private long _taskId;

    // Constructor

    public RuleEngine(String ruleXmlDocName, long taskId, RuleApplyProgress progress) throws Exception {
        _progress = progress;

        _con = DbUtils.getConnectionInstance();
        // Any failure after the connection is obtained releases it through cleanUp before the
        // exception is rethrown.
        try {
        _con.setAutoCommit(false);

        _recordLocker = new RecordLocker(_con);

        // The rule document's root may be the Entity element itself or an element wrapping it.
        Element ruleEntityElem = JdomUtils.openDocument(ruleXmlDocName).getRootElement();
        if (!ruleEntityElem.getName().equals(RuleXmlConstants.ENTITY)) {
            ruleEntityElem = ruleEntityElem.getChild(RuleXmlConstants.ENTITY);
        }

        // The database definition is fetched using the rule entity's name and the task id.
        Element dbDefinitionDoc = ImportTaskUtil.getRuleXmlData(ruleEntityElem.getAttributeValue("name"), taskId);

        _processor = new RecordProcessor(dbDefinitionDoc.getChild(RuleXmlConstants.ENTITY), ruleEntityElem, this);

        _dbDataChanged = new DbDataChanged(_progress, "APPLY RULE");

        _reapplyRuleChoice = new ReapplyRuleChoice(_progress);

        File ruleFile = new File(ruleXmlDocName);
        _ruleFileName = ruleFile.getName();
        } catch (Exception e) {
            cleanUp();
            throw e;
        }
    }

    public String getRuleFileName() {
        return _ruleFileName;
    }

    public boolean canReapplyRule(long importDetailId) {
        return _reapplyRuleChoice.canReapplyRule(importDetailId);
    }

    // detection for record's db data change
    public boolean isIgnoreDbDataChange(RecordBase recBase, Connection con) throws SQLException {
        return _dbDataChanged.isIgnoreDbDataChange(recBase, con);
    }

    // interactive with user via UI in case that some fields defined in db tables can't be found in import tool definition
    public boolean isIgnoreMissingField(HashSet missingFields, String tableName) {
        StringBuffer sb = new StringBuffer();
        sb.append("Your rules configuration for the table " + tableName);
        sb.append(" is missing the following field(s):<br>");
        Iterator itr = missingFields.iterator();
        while (itr.hasNext()) {
            sb.append(itr.next() + "<br>");
        }
        sb.append(" Do you want to reject these fields and continue?<br>");
        sb.append(" (Click \"No\" to cancel the process.)");
        getConfirmResult("Missing Field(s) in Configuration", sb.toString());
        return _confirm;
    }

    // show yes/no confirmation dialog
    private void getConfirmResult(final String title, final String msg) {
        // Blocks the calling worker thread until the user answers; invokeAndWait refuses calls
        // made from the event dispatch thread itself.
        try {
            SwingUtilities.invokeAndWait( new Runnable() {
	            public void run() {
                    if (_progress.hasFrame()) {
                        _confirm = ConfirmDialog.showConfirmDialog(_progress.getFrame(), msg, title);
                    } else {
                        _confirm = ConfirmDialog.showConfirmDialog(_progress.getDialog(), msg, title);
                    }
	            }
            });
        } catch (Exception ex) {
            _log.log(Level.WARNING, "Exception caught in RuleEngine.getConfirmResult.", ex);
            ex.printStackTrace(System.err);
        }
    }

    // interactive with user via UI in case that table found in holding area can't be found in import tool definition
    public boolean isIgnoreRecord(String tableName) {
        StringBuffer sb = new StringBuffer();
        sb.append("The table " + tableName);
        sb.append(" doesn't exist in this rules configuration file.<br>");
        sb.append(" Do you want to reject this record and continue?<br>");
        sb.append(" (Click \"No\" to cancel the process.)");
        getConfirmResult("Missing Table in Rules Configuration", sb.toString());
        return _confirm;
    }

    public void process(long savedId) throws Exception {
        try {
            // The lock is taken before any work and released in the finally block, whatever the
            // outcome.
            _recordLocker.lockRecord(savedId);

            // Static, so HaRecord code reaches this engine; the engine that set it most recently
            // wins.
            HaRecord.ruleEngine = this;
            HaRecord record = new HaRecord(savedId, _con);
            record.process(_processor, _con);

            _con.commit();
        } catch (RuleApplyException e) {
            _con.rollback();
            e.saveException(_con);
            _con.commit();
            _log.log(Level.SEVERE, "Error processing record " + savedId + ". [exception re-thrown]", e);
            throw e;
        } catch (NotReadyException e) {
            _con.rollback();
            try {
                SqlUtil.saveNotes("UPDATE import_detail SET IMPORT_NOTE = ? WHERE import_detail_id = ?", savedId, e.getMessage(), _con);
                _con.commit();
            } catch (Exception ex) {
                _log.log(Level.SEVERE, "Error processing record " + savedId + "; error message not saved to holding area record.", ex);
            }
            throw e;
        } catch (Exception e) {
            _con.rollback();
            _log.log(Level.SEVERE, "Error processing record " + savedId + ". [exception re-thrown]", e);

            // Log the error down to the database and Rethrow the exception.
            SqlUtil.saveNotes("UPDATE import_detail SET IMPORT_NOTE = ? WHERE import_detail_id = ?", savedId, e.getMessage(), _con);
            _con.commit();

            throw e;
        } finally {
            _recordLocker.unLockRecord();
        }
    }

    /**
     * Releases the connection on each call, and clears the locker only once, so it is safe after a
     * partly failed constructor.
     */
    public void cleanUp() {
        if (_recordLocker != null) {
            _recordLocker.cleanUp();
            _recordLocker = null;
        }
        DbUtils.releaseConnectionInstance(_con);
    }
}
