/*
 * Turns export progress into updates on ExportStatusDialog, adds timed notes and log lines, and
 * appends Date, UserName and per-entity Entity elements to the exportInfo element. init must run
 * first: it counts the primary keys each task selects to size the progress bar. Each task is then
 * bracketed by taskExportStart and taskExportEnd, while a 500 ms Swing Timer polls the current
 * DbXmlWriter's count. Steps two to four follow as exportRef/exportRefDone,
 * exportDomain/exportDomainDone and exportAudit/exportAuditDone, and CreatingZipEnd closes the
 * run. The static DbXmlWriter._totalRecord counter is shared state; it is reset in init and at the
 * start of the reference and domain steps.
 */
package org.priratra.hdms.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.UserNames;
import org.priratra.util.LogUtil;
import org.jdom.Element;

public class ExportStatusModel implements ActionListener
{

    private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
    private ExportStatusDialog _statusDialog;
    private Element[] _tasks;
    private DbXmlWriter _currentWriter;
    /**
     * Index into _tasks of the task being written; also used for its entity name and completion
     * note.
     */
    private int _currentIndex;
    /**
     * Value of DbXmlWriter._totalRecord at the end of the previous task, so subtracting it gives
     * each task's own total.
     */
    private int _totalRecordsWritten = 0;
    /**
     * Running sum of entity records from finished tasks, which drives the first step's progress
     * bar.
     */
    private int _EntityRecordsWitten = 0;
    private long _startTime; //in milliseconds, start time of the current export step
    private Element _exportInfo;
    /**
     * Created lazily in taskExportStart and reused across tasks. exportRef and exportAudit replace
     * it with new timers, and exportDomain restarts the one made in exportRef.
     */
    private Timer _timer = null;
    private ProjectInfo _projectInfo;

    public void init(ExportStatusDialog statusDialog, Element[] tasks, Connection conn, Element exportInfo,
        ProjectInfo projectInfo) throws Exception
    {
        _exportInfo = exportInfo;
        _projectInfo = projectInfo;
        _statusDialog = statusDialog;
        _tasks = tasks;
        // Reset before the first task so the per-task differences start from zero.
        DbXmlWriter._totalRecord = 0;
        _statusDialog.appendNote("Export Project started at " + new Date() + "\n");
        _statusDialog.projectExportStart(getMaxRecord(conn));

        Date now = new Date();
        Element e = new Element("Date");
        Element userName = new Element("UserName");

        userName.setText(UserNames.getCurrentUserName());
        e.setText(now.toString());
        _exportInfo.addContent(e);
        _exportInfo.addContent(userName);
    }

    /**
     * Sums the key counts of all tasks; the result becomes the progress bar's maximum.
     */
    public int getMaxRecord(Connection conn) throws Exception
    {
        int max = 0;

        for (int i = 0; i < _tasks.length; i++)
        {
            max +=
                getKeyNum(
                    _tasks[i].getChild("Entity").getAttributeValue("name"),
                    _tasks[i].getChild("Entity").getAttributeValue("primaryKey"), conn, _tasks[i]);
        }

        Debug.println("DEBUG: Max entity records is: " + max);
        return max;
    }

    public static String getPkSql(Element task, ProjectInfo projectInfo, String primaryKey)
        throws Exception
    {
        // Builds "SELECT pk FROM <table> <entityName>" followed by the task's WHERE clause, using
        // the entity name as the table alias.
        String pkSQL = " SELECT " + primaryKey;
        StringBuffer countPk = new StringBuffer(pkSQL);
        String entityName = task.getChild("Entity").getAttributeValue("name");

        countPk.append(" FROM " + RefNames.getTableUVWNameOnly(entityName) + " " + entityName);
        countPk.append(RecordSelections.getTaskWhereSql(task, projectInfo));
        Debug.println("ExportStatusModel sql is " + countPk.toString());
        return countPk.toString();
    }

    private int getKeyNum(String entityName, String primaryKey, Connection conn, Element task)
        throws Exception
    {
        Statement stmt = null;
        ResultSet rs = null;
        int count = 0;
        String pkSql = getPkSql(task, _projectInfo, primaryKey);

        try
        {
            // A scroll-insensitive result set lets last() jump to the final row, so getRow gives
            // the count. For example, three rows make last() true and getRow 3; no rows leave
            // count at 0.
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(pkSql);

            if (rs.last())
            {
                count = rs.getRow();
            }
        }
        finally
        {
            // Errors while closing are swallowed so they neither replace an exception from the
            // query nor lose the count.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return count;
    }

    public void taskExportStart(DbXmlWriter writtor, int index) throws Exception
    {
        _startTime = System.currentTimeMillis();

        if (_timer == null)
        {
            // Fires every 500 ms on the event thread, calling actionPerformed below.
            _timer = new Timer(500, this);
        }

        _timer.start();
        _currentWriter = writtor;
        _currentIndex = index;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Bar value is finished entity records plus the running writer's; for example, 40 done
        // plus 7 in progress shows 47.
        _statusDialog.setExportedRecords(_EntityRecordsWitten + _currentWriter._recordWitten, DbXmlWriter._totalRecord);
    }

    public void taskExportEnd() throws Exception
    {
        // Must run before _totalRecordsWritten is updated below, since the note uses the old value
        // to get this task's total.
        setTaskCompleteNote();
        _timer.stop();
        _EntityRecordsWitten += _currentWriter._recordWitten;
        Debug.println("DEBUG: _EntityRecordsWitten is: " + _EntityRecordsWitten);

        String name = _tasks[_currentIndex].getChild("Entity").getAttributeValue("name");
        Element e = new Element("Entity");

        e.setAttribute("name", name);
        _exportInfo.addContent(e);
        e.setAttribute("entityRecords", "" + _currentWriter._recordWitten);
        // For example, with the counter at 150 and 100 written before this task, totalRecords is
        // 50.
        e.setAttribute("totalRecords", "" + (DbXmlWriter._totalRecord - _totalRecordsWritten));
        _totalRecordsWritten = DbXmlWriter._totalRecord;
    }

    private void setTaskCompleteNote()
    {
        StringBuffer note = new StringBuffer();

        note.append(_tasks[_currentIndex].getChild("Entity").getAttributeValue("name"));
        note.append(getTimeString());
        note.append((DbXmlWriter._totalRecord - _totalRecordsWritten) + "");
        note.append("  Records Total(entityRecords: ");
        note.append((_currentWriter._recordWitten) + " ).\n");
        _statusDialog.appendNote(note.toString());
        _log.log(Level.INFO, note.toString());
    }

    private String getTimeString()
    {
        // Truncates to whole seconds: 1999 ms gives 1, and anything under 1000 ms prints "Less
        // than 1  Second" without a plural s.
        long time = (System.currentTimeMillis() - _startTime) / 1000L;

        //in seconds ...
        StringBuffer note = new StringBuffer();

        note.append("  Complete  in  ");
        note.append(((0 == time) ? "Less than 1" : "" + time) + "  Second");

        if (time > 0)
        {
            note.append("s");
        }

        note.append(". ");
        return note.toString();
    }

    public void exportRef() throws Exception
    {
        // Passes the finished first-step totals, and the dialog then removes the progress bar.
        _statusDialog.tasksExportDone(_EntityRecordsWitten, _totalRecordsWritten);
        DbXmlWriter._totalRecord = 0;
        _startTime = System.currentTimeMillis();
        _statusDialog.supprotingExportStart(1);

        // This new timer copies the shared counter into the active step's row; exportDomain later
        // restarts it.
        _timer = new Timer(500, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _statusDialog.setExportedRecords(DbXmlWriter._totalRecord);
            }
        });
        _timer.start();
    }

    public void exportRefDone()
    {
        _timer.stop();
        _statusDialog.setExportedRecords(DbXmlWriter._totalRecord);

        StringBuffer note = new StringBuffer();

        note.append("Export Supporting Records");
        note.append(getTimeString());
        note.append(DbXmlWriter._totalRecord);
        note.append("  Records Total .\n");
        _statusDialog.appendNote(note.toString());
        _log.log(Level.INFO, note.toString());
    }

    public void exportDomain()
    {
        // Restarts the timer created in exportRef, so this requires exportRef to have run first.
        _timer.start();
        DbXmlWriter._totalRecord = 0;
        _startTime = System.currentTimeMillis();
        _statusDialog.supprotingExportStart(2);
    }

    public void exportDomainDone()
    {
        _timer.stop();
        _statusDialog.setExportedRecords(DbXmlWriter._totalRecord);

        StringBuffer note = new StringBuffer();

        note.append("Export Domain Records");
        note.append(getTimeString());
        note.append(DbXmlWriter._totalRecord);
        note.append("  Records Total .\n");
        _statusDialog.appendNote(note.toString());
        _log.log(Level.INFO, note.toString());
    }

    public void exportAudit(final AuditExporter auditExporter)
    {
        // Replaces the timer so it polls the audit exporter's own count, not the shared counter.
        _timer =
            new Timer(
                500,
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        _statusDialog.setExportedRecords(auditExporter.getTotalRecord());
                    }
                });
        _timer.start();

        _startTime = System.currentTimeMillis();
        _statusDialog.supprotingExportStart(3);
    }

    public void exportAuditDone(AuditExporter auditExporter)
    {
        _timer.stop();

        // Read after the timer stops, so the row ends up showing the final count.
        int recordCount = auditExporter.getTotalRecord();

        _statusDialog.setExportedRecords(recordCount);

        StringBuffer note = new StringBuffer();

        note.append("Export Audit Records");
        note.append(getTimeString());
        note.append(recordCount);
        note.append("  Records Total .\n");
        _statusDialog.appendNote(note.toString());
        _log.log(Level.INFO, note.toString());
    }

    public void exportPostDxUpdate()
    {
        _statusDialog.appendNote("Exporting Post DX Updates. \n");
    }

    public void CreatingZipStart()
    {
        _statusDialog.appendNote("Creating Zip File \n");
    }

    public void CreatingZipEnd()
    {
        // This note carries no trailing newline; exportDone then marks the last step done and
        // relabels the button.
        _statusDialog.appendNote("Export Done");
        _statusDialog.exportDone();
    }
}
