/*
 * Previews and loads a zipped project export. showExportFileInfo(File) opens the zip and renders
 * an HTML summary built from exportSummary.xml and projectTemplate.xml. When the summary cannot be
 * read, it renders a plain list of the zip's entries instead. It then blocks on the modal dialog
 * until okClicked sets _ok. The parsed summary, the template and the open ZipFile stay in fields
 * that the getters expose and that loadProject reads. With a template, loadProject loads the
 * tables the summary names in a fixed order; without one, loadFromZip loads every entry by its
 * path. The caller ends with close() once loading is done.
 */
package org.priratra.hdms.load;

import java.awt.BorderLayout;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.priratra.hdms.constants.ExportProject;
import org.priratra.hdms.exchange.postdx.HdmsDxUpdatesXML;
import org.priratra.hdms.export.AbstractOkCancelDialog;
import org.priratra.hdms.export.XmlChooser;
import org.priratra.hdms.util.Debug;
import org.priratra.util.ContainerBounds;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Modal dialog whose state is filled by showExportFileInfo(File). Call that method before any
 * getter, loadProject or loadFromZip, because they read the fields it sets.
 */
public class ImportFileInfoDialog extends AbstractOkCancelDialog implements ExportProject {
    private Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");
    /**
     * Read-only HTML view that receives the whole table from showExportFileInfo(ZipFile) or
     * showZipFileInfo.
     */
    private JEditorPane _summaryPane = new JEditorPane();
    private String _userName;
    /**
     * Set by parseDate; holds the current time when the summary's Date text does not parse.
     */
    private Date _createDate;
    /**
     * Root of exportSummary.xml, or null when that entry is missing or unreadable. It names the
     * tables loadProject loads and the counts it passes.
     */
    private Element _exportSummary;
    /**
     * A null value here makes loadProject fall back to loadFromZip. It stays null when the summary
     * could not be read, because the template is parsed only after the summary succeeds.
     */
    private Element _projectTemplate;
    /**
     * Opened by showExportFileInfo(File) and left open so that loadProject and loadFromZip can
     * stream its entries later; only close() releases it.
     */
    private ZipFile _zipFile;
    private JFrame _parent;
    File _fileToLoad;

    public ImportFileInfoDialog(JFrame parent) {
        // true makes the dialog modal, so show() in showExportFileInfo does not return until the
        // dialog is hidden.
        super(parent, true);
        this._parent = parent;
        init();
    }

    private void init() {
        // The summary is built as HTML markup, so the pane must render it rather than show the
        // tags.
        this._summaryPane.setContentType("text/html");
        this._summaryPane.setEditable(false);
        JPanel tmpPanel = new JPanel(new BorderLayout());
        JScrollPane tmpScoller = new JScrollPane(this._summaryPane);
        tmpPanel.add(tmpScoller);
        // "Center" is the BorderLayout centre constraint, so the scroll pane fills the dialog.
        getContentPane().add(tmpPanel, "Center");
    }

    private Element getRoot(ZipFile zipFile, ZipEntry ze) throws Exception {
        // A null entry (getEntry found no such name) throws here. showExportFileInfo(ZipFile)
        // catches that only for the summary entry.
        InputStream entryStream = zipFile.getInputStream(ze);
        Document doc = JdomUtils.openDocument(entryStream);
        entryStream.close();
        return doc.getRootElement();
    }

    /**
     * Throws before showExportFileInfo(File) has stored a file.
     */
    public String getLoadFilename() {
        return this._fileToLoad.getName();
    }

    public boolean showExportFileInfo(File file) throws Exception {
        this._fileToLoad = file;
        // The dialog owns this handle until close(). If the summary step below throws, the handle
        // is still open.
        this._zipFile = new ZipFile(file);
        setTitle(new StringBuffer().append("Summary of Export File: ").append(file.getName()).toString());
        setOKButtonLabel("Continue");
        // Parses the XML and fills the pane before the dialog appears. Exceptions from reading the
        // template or required summary children propagate to the caller.
        showExportFileInfo(this._zipFile);
        // Reset before every showing so a reused dialog does not keep an earlier Continue. Only
        // okClicked sets it back to true.
        this._ok = false;
        setBounds(ContainerBounds.getMidCenterBounds());
        // Blocks until okClicked or another close path hides the modal dialog. The return value
        // then reflects only whether okClicked ran.
        show();
        if (!this._ok) {
            return false;
        }
        return true;
    }

    public ZipFile getZipFile() {
        return this._zipFile;
    }

    public String getExportUserName() {
        return this._userName;
    }

    public Date getExportCreateDate() {
        return this._createDate;
    }

    public Element getProjectTemplate() {
        return this._projectTemplate;
    }

    public Element getExportSummary() {
        return this._exportSummary;
    }

    public void close() {
        try {
            // Any exception is ignored, including the NullPointerException when no file was ever
            // opened.
            this._zipFile.close();
        } catch (Exception e) {
        }
    }

    private void parseDate(String aDate) {
        try {
            // The pattern matches the text form of Date.toString(). Locale.ENGLISH keeps day and
            // month names parseable whatever the default locale is.
            SimpleDateFormat s = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
            this._createDate = s.parse(aDate);
        } catch (Exception e) {
            Debug.println(new StringBuffer().append("Unable to parse \"").append(aDate).append("\" into a date current time used").toString());
            // A malformed or missing date never fails the preview; the create date simply becomes
            // the moment of parsing.
            this._createDate = new Date();
        }
    }

    /**
     * Fallback view used when exportSummary.xml is absent. It shows one row per entry name in the
     * zip's own order, directories included.
     */
    private void showZipFileInfo(ZipFile aZipFile) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<center><table border='1'>");
        buffer.append("<tr><th>Zip file contents</th></tr>");
        Enumeration e = aZipFile.entries();
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            buffer.append(new StringBuffer().append("<tr><td>").append(ze.getName()).append("</td></tr>").toString());
        }
        buffer.append("</table>");
        buffer.append("</center>");
        this._summaryPane.setText(buffer.toString());
    }

    private void showExportFileInfo(ZipFile zipFile) throws Exception {
        try {
            // A missing entry leads to getRoot(null), which throws like a parse error does. Both
            // cases switch to the entry list and leave _projectTemplate untouched.
            this._exportSummary = getRoot(zipFile, zipFile.getEntry("exportSummary.xml"));
        } catch (Exception e) {
            this._exportSummary = null;
            showZipFileInfo(zipFile);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        Iterator itr = this._exportSummary.getChildren("Entity").iterator();
        buffer.append("<center><table border='1'>");
        buffer.append("<tr><th colspan = '3'>Export file summary</th></tr>");
        buffer.append("<tr><td colspan = '3'>Exported by <b>");
        // UserName and Date are required once the summary parsed. A missing one throws outside the
        // try above and ends showExportFileInfo with the exception.
        this._userName = this._exportSummary.getChild("UserName").getText();
        buffer.append(new StringBuffer().append(this._userName).append("</b> on <b>").toString());
        String date = this._exportSummary.getChild("Date").getText();
        parseDate(date);
        buffer.append(new StringBuffer().append(date).append("</b></td></tr>").toString());
        buffer.append("<tr><th align='left'>Logical records</th>");
        buffer.append("<th align='left'>Top level</th><th align='left'>Total</th></tr>");
        while (itr.hasNext()) {
            Element entity = (Element) itr.next();
            buffer.append(new StringBuffer().append("<tr><td>").append(entity.getAttributeValue("name")).append("</td>").toString());
            buffer.append(new StringBuffer().append("<td>").append(entity.getAttributeValue("entityRecords")).append("</td>").toString());
            buffer.append(new StringBuffer().append("<td>").append(entity.getAttributeValue("totalRecords")).append("</td></tr>").toString());
        }
        buffer.append("<tr><th align='left'>Supporting records</th>");
        buffer.append("<th colspan = '2'>Counter</th></tr>");
        // Rows come from getRefInfo, which yields nothing when SupportingRecords is absent, so the
        // section shows only its header.
        buffer.append(getRefInfo(this._exportSummary.getChild("SupportingRecords")));
        buffer.append("<tr><th align='left'>Domain records</th><th colspan = '2'>");
        Element domains = this._exportSummary.getChild("Domains");
        // An absent Domains element is shown as a count of 0. loadProject likewise loads no
        // domains in that case.
        if (domains == null) {
            buffer.append("0");
        } else {
            buffer.append(domains.getAttributeValue("totalRecords"));
        }
        buffer.append("</th></tr>");
        // The template is read only after the summary succeeds. If projectTemplate.xml is missing,
        // the exception propagates with _exportSummary already set.
        this._projectTemplate = getRoot(zipFile, zipFile.getEntry("projectTemplate.xml"));
        buffer.append(getAuditingInfo(this._projectTemplate, this._exportSummary));
        buffer.append("</table>");
        buffer.append("</center>");
        this._summaryPane.setText(buffer.toString());
    }

    /**
     * Emits one table row per child of aRefTable, whatever the child's element name, pairing its
     * name attribute with its totalRecords attribute. Absent attributes print as "null".
     */
    public String getRefInfo(Element aRefTable) {
        Element ref;
        if (aRefTable == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = aRefTable.getChildren().iterator();
        while (iterator.hasNext()) {
            ref = (Element) iterator.next();
            buffer.append(new StringBuffer().append("<tr><td>").append(ref.getAttributeValue("name")).append("</td>").toString());
            buffer.append("<td colspan = '2' align = 'center'>");
            buffer.append(new StringBuffer().append(ref.getAttributeValue("totalRecords")).append("</td></tr>").toString());
        }
        return buffer.toString();
    }

    private String getAuditingInfo(Element aTemplate, Element aExportSummary) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<tr><th align='left'>Export auditing since</th><th colspan = '2'>");
        // The template must contain Info. AuditDate may be absent, in which case the cell reads
        // "null".
        buffer.append(aTemplate.getChild("Info").getChildText("AuditDate"));
        buffer.append("</th></tr>");
        buffer.append("<tr><th align='left'>Auditing total records</th><th colspan = '2'>");
        // Audits is optional; without it the total reads 0 and loadProject skips the audit tables.
        Element audits = aExportSummary.getChild("Audits");
        if (audits == null) {
            buffer.append("0");
        } else {
            buffer.append(audits.getAttributeValue("totalRecords"));
        }
        buffer.append("</th></tr>");
        return buffer.toString();
    }

    /**
     * Manual preview runner with no parent frame. It picks a zip, shows the summary and never
     * loads or closes the file.
     */
    public static void main(String[] args) throws Exception {
        ImportFileInfoDialog dlg = new ImportFileInfoDialog(null);
        File fileToLoad = XmlChooser.getOpenFile(dlg, "Pick a Exported Project Data", "zip");
        if (fileToLoad != null) {
            dlg.showExportFileInfo(fileToLoad);
        }
    }

    /**
     * Records acceptance before hiding, so the blocked show() call in showExportFileInfo(File)
     * returns with _ok true.
     */
    protected void okClicked() {
        this._ok = true;
        setVisible(false);
        dispose();
    }

    /**
     * Loads every table named in the summary and returns false only when the engine was cancelled.
     * Unexpected errors are logged and still return true unless cancelled. Requires
     * showExportFileInfo to have run, because it reads _zipFile, _exportSummary and
     * _projectTemplate.
     */
    public boolean loadProject(int aloadMode) {
        if (this._projectTemplate == null) {
            return loadFromZip(aloadMode);
        }
        ImportEngine engine = new ImportEngine(this._parent);
        ImportLoader loader = null;
        try {
            loader = new ImportDetailLoader(engine);
            HdmsDxUpdatesXML hdmsDxUpdates = null;
            // The optional update script drives changes before and after the table loads; doc is
            // null when the zip holds no such entry.
            Document doc = JdomUtils.openDocument(this._zipFile, "postDxUpdates/HDMSDX_UPDATES.XML");
            if (doc != null) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                engine.hduxPreLoadMonitor();
                hdmsDxUpdates = new HdmsDxUpdatesXML(doc);
                // Pre-load changes run before tasks and tables are inserted.
                hdmsDxUpdates.doPreLoadChanges();
            }
            TaskLoader taskLoader = new TaskLoader();
            // Returns, per table name, the next key value passed to the engine. When the map is
            // null, every logical table gets -1.
            HashMap taskIdMap = taskLoader.insertTasks(this._projectTemplate.getChild("Tasks"), aloadMode);
            taskLoader.close();
            Element rootElement = null;
            Element auditLogElement = null;
            Element auditLogColumnElement = null;
            // Logical tables load in the order of the summary's Entity elements, each from
            // "<name>.xml" at the zip root.
            List aEntities = this._exportSummary.getChildren("Entity");
            int totalLogicalCount = 0;
            Iterator itr = aEntities.iterator();
            while (itr.hasNext()) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                Element element1 = (Element) itr.next();
                String tableName = element1.getAttributeValue("name");
                long nextKeyValue = -1;
                if (taskIdMap != null) {
                    // Each logical table name must be a key in a non-null map; otherwise the
                    // unboxing throws into the outer catch and the remaining tables are skipped.
                    nextKeyValue = ((Long) taskIdMap.get(tableName)).longValue();
                }
                InputStream is = this._zipFile.getInputStream(this._zipFile.getEntry(new StringBuffer().append(tableName).append(".xml").toString()));
                try {
                    // Unlike the supporting, domain and audit counts, these two counts are parsed
                    // without a fallback, so a malformed value aborts the load through the outer
                    // catch.
                    engine.load(loader, is, Integer.parseInt(element1.getAttributeValue("entityRecords")), Integer.parseInt(element1.getAttributeValue("totalRecords")), tableName, "Logical", aloadMode, nextKeyValue);
                } finally {
                    is.close();
                }
                // Flushed after every table, so each table's batch is written before the next
                // table's stream is opened.
                loader.flushBatch();
            }
            // SupportingRecords is left out of the summary when the export wrote none; that loads
            // as none, as in the preview.
            List childElements = null;
            Element supporting = this._exportSummary.getChild("SupportingRecords");
            if (supporting != null) {
                childElements = supporting.getChildren();
            }
            if (childElements != null) {
                Iterator itr2 = childElements.iterator();
                while (itr2.hasNext()) {
                    if (engine.isCancelled()) {
                        return !engine.isCancelled();
                    }
                    Element element2 = (Element) itr2.next();
                    String tableName2 = element2.getAttributeValue("name");
                    InputStream is2 = this._zipFile.getInputStream(this._zipFile.getEntry(new StringBuffer().append("supportingRecords/").append(tableName2).append(".xml").toString()));
                    int totalCount = 0;
                    try {
                        // A missing or malformed count becomes 0 instead of stopping the load.
                        totalCount = Integer.parseInt(element2.getAttributeValue("totalRecords"));
                    } catch (Exception e) {
                    }
                    try {
                        engine.load(loader, is2, totalCount, totalCount, tableName2, "Supporting", aloadMode, -1);
                    } finally {
                        is2.close();
                    }
                    loader.flushBatch();
                }
            }
            List childElements2 = null;
            Element domains = this._exportSummary.getChild("Domains");
            if (domains != null) {
                childElements2 = domains.getChildren();
            }
            if (childElements2 != null) {
                Iterator itr3 = childElements2.iterator();
                while (itr3.hasNext()) {
                    if (engine.isCancelled()) {
                        return !engine.isCancelled();
                    }
                    Element element3 = (Element) itr3.next();
                    // getAttribute returns null when name is absent, so a domain entry without a
                    // name throws into the outer catch.
                    String tableName3 = element3.getAttribute("name").getValue();
                    InputStream is3 = this._zipFile.getInputStream(this._zipFile.getEntry(new StringBuffer().append("domains/").append(tableName3).append(".xml").toString()));
                    int totalCount2 = 0;
                    try {
                        totalCount2 = Integer.parseInt(element3.getAttributeValue("totalRecords"));
                    } catch (Exception e) {
                    }
                    try {
                        engine.load(loader, is3, totalCount2, totalCount2, tableName3, "Domain", aloadMode, -1);
                    } finally {
                        is3.close();
                    }
                    loader.flushBatch();
                }
            }
            Element sysFile = null;
            // Closes the detail-loading phase before a different loader is attached for the audit
            // tables.
            engine.close();
            loader = new AuditLogLoader(engine);
            // Audits may be missing, as the preview allows. Only the AUDIT_LOG and AUDIT_LOG_COLUMN
            // entries are picked out, by case-insensitive name, so the log always loads before its
            // columns whatever their order in the summary.
            Element audits = this._exportSummary.getChild("Audits");
            List childElements3 = (audits == null) ? null : audits.getChildren();
            if (childElements3 != null) {
                Iterator itr4 = childElements3.iterator();
                while (true) {
                    if (!itr4.hasNext()) {
                        break;
                    }
                    Element element4 = (Element) itr4.next();
                    String tableName4 = element4.getAttributeValue("name");
                    // Matching is case-insensitive. If a name repeats, the later element wins, and
                    // names other than these two are ignored.
                    if (tableName4.equalsIgnoreCase("AUDIT_LOG")) {
                        auditLogElement = element4;
                    } else if (tableName4.equalsIgnoreCase("AUDIT_LOG_COLUMN")) {
                        auditLogColumnElement = element4;
                    }
                }
                Element sysFile2 = auditLogElement;
                if (sysFile2 != null) {
                    if (engine.isCancelled()) {
                        return !engine.isCancelled();
                    }
                    String tableName5 = sysFile2.getAttributeValue("name");
                    InputStream is4 = this._zipFile.getInputStream(this._zipFile.getEntry(new StringBuffer().append("auditLogs/").append(tableName5).append(".xml").toString()));
                    int totalCount3 = 0;
                    try {
                        totalCount3 = Integer.parseInt(sysFile2.getAttributeValue("totalRecords"));
                    } catch (Exception e) {
                    }
                    try {
                        // Audit load failures are only logged, so the remaining steps still run. A
                        // missing auditLogs entry still throws, into the outer catch.
                        engine.load(loader, is4, totalCount3, totalCount3, tableName5, "Auditing", aloadMode, -1);
                    } catch (Exception e) {
                        this._log.log(Level.WARNING, "Error loading auditing information.", e);
                    } finally {
                        is4.close();
                    }
                    loader.flushBatch();
                    engine.close();
                    // Swapping the loader comes after close() so the audit-log phase is complete
                    // before the column rows go in.
                    loader = new AuditLogColumnLoader(engine);
                    // audit columns are only loaded together with the audit log
                    Element sysFile3 = auditLogColumnElement;
                    if (sysFile3 != null) {
                        if (engine.isCancelled()) {
                            return !engine.isCancelled();
                        }
                        String tableName6 = sysFile3.getAttributeValue("name");
                        InputStream is5 = this._zipFile.getInputStream(this._zipFile.getEntry(new StringBuffer().append("auditLogs/").append(tableName6).append(".xml").toString()));
                        int totalCount4 = 0;
                        try {
                            totalCount4 = Integer.parseInt(sysFile3.getAttributeValue("totalRecords"));
                        } catch (Exception e) {
                        }
                        try {
                            engine.load(loader, is5, totalCount4, totalCount4, tableName6, "Auditing", aloadMode, -1);
                        } catch (Exception e) {
                            this._log.log(Level.WARNING, "Error loading audit column information.", e);
                        } finally {
                            is5.close();
                        }
                        loader.flushBatch();
                        engine.close();
                    }
                }
            }
            // Post-load changes run after all tables, audits included, and only when the pre-load
            // changes ran.
            if (hdmsDxUpdates != null) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                engine.hduxPostLoadMonitor();
                hdmsDxUpdates.doPostLoadChanges();
            }
            // loader is an audit loader here whether or not any audit was present. finish() runs
            // once, and clearing loader stops the finally block from finishing a second time.
            if (loader != null) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                engine.finish();
                loader = null;
            }
        } catch (Exception e) {
            // The error is swallowed, so the return value below only reports cancellation.
            this._log.log(Level.WARNING, "Unexpected error during the load. Error not handled.", e);
        } finally {
            try {
                // Reached with a live loader after an early return on cancellation or after an
                // exception, so the engine is still finished on those paths.
                if (loader != null) {
                    engine.finish();
                }
            } catch (Exception e) {
                this._log.log(Level.SEVERE, "Error closing out the import loader", e);
                // Only a failure while finishing escapes loadProject; it is rethrown unchecked
                // after being logged.
                throw new RuntimeException("error closing out the import loader");
            }
        }
        return !engine.isCancelled();
    }

    /**
     * Fallback loader used when no template was read. It walks every zip entry in zip order, loads
     * each file by its path prefix with counts unknown (-1), and returns false only when
     * cancelled.
     */
    public boolean loadFromZip(int aloadMode) {
        ImportEngine engine = new ImportEngine(this._parent);
        ImportLoader loader = null;
        // Slot 0 holds the audit log entry and slot 1 its column entry. Both are held back so they
        // load after every other file.
        ZipEntry[] sysFiles = new ZipEntry[2];
        try {
            loader = new ImportDetailLoader(engine);
            Enumeration e = this._zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                if (!ze.isDirectory()) {
                    String zeName = ze.getName();
                    // The audit names match case-insensitively, while the directory prefixes below
                    // must match exactly, case included.
                    if (zeName.equalsIgnoreCase("auditLogs/AUDIT_LOG.xml")) {
                        sysFiles[0] = ze;
                    } else if (zeName.equalsIgnoreCase("auditLogs/AUDIT_LOG_COLUMN.xml")) {
                        sysFiles[1] = ze;
                    } else if (zeName.indexOf("domains/") == 0) {
                        if (engine.isCancelled()) {
                            return !engine.isCancelled();
                        }
                        InputStream is = this._zipFile.getInputStream(ze);
                        try {
                            // No summary gives counts here, so -1 is passed for both. The table
                            // name is the full entry path, for example "domains/X.xml" rather than
                            // "X".
                            engine.load(loader, is, -1, -1, zeName, "Domain", aloadMode, -1);
                        } finally {
                            is.close();
                        }
                        loader.flushBatch();
                    } else if (zeName.indexOf("supportingRecords/") == 0) {
                        if (engine.isCancelled()) {
                            return !engine.isCancelled();
                        }
                        InputStream is2 = this._zipFile.getInputStream(ze);
                        try {
                            engine.load(loader, is2, -1, -1, zeName, "Supporting", aloadMode, -1);
                        } finally {
                            is2.close();
                        }
                        loader.flushBatch();
                    } else {
                        if (engine.isCancelled()) {
                            return !engine.isCancelled();
                        }
                        InputStream is3 = this._zipFile.getInputStream(ze);
                        try {
                            engine.load(loader, is3, -1, -1, zeName, "Custom", aloadMode, -1);
                        } finally {
                            is3.close();
                        }
                        loader.flushBatch();
                    }
                }
            }
            engine.close();
            loader = new AuditLogLoader(engine);
            // Audit files load only after every other entry, matching the order loadProject uses.
            ZipEntry sysFile = sysFiles[0];
            if (sysFile != null) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                InputStream is4 = this._zipFile.getInputStream(sysFile);
                try {
                    engine.load(loader, is4, -1, -1, "AUDIT_LOG", "Auditing", aloadMode, -1);
                } catch (Exception ex) {
                    this._log.log(Level.WARNING, "Error loading auditing information.", ex);
                } finally {
                    is4.close();
                }
                loader.flushBatch();
                engine.close();
                // The column loader is only created when an audit log entry exists, so a column
                // file alone is never loaded.
                loader = new AuditLogColumnLoader(engine);
                // audit columns are only loaded together with the audit log
                ZipEntry sysFile2 = sysFiles[1];
                if (sysFile2 != null) {
                    if (engine.isCancelled()) {
                        return !engine.isCancelled();
                    }
                    InputStream is5 = this._zipFile.getInputStream(sysFile2);
                    try {
                        engine.load(loader, is5, -1, -1, "AUDIT_LOG_COLUMN", "Auditing", aloadMode, -1);
                    } catch (Exception ex) {
                        this._log.log(Level.WARNING, "Error loading audit column information.", ex);
                    } finally {
                        is5.close();
                    }
                    loader.flushBatch();
                    engine.close();
                }
            }
            // As in loadProject, loader is always an audit loader at this point, so finish() runs
            // here once and the finally block then skips it.
            if (loader != null) {
                if (engine.isCancelled()) {
                    return !engine.isCancelled();
                }
                engine.finish();
                loader = null;
            }
        } catch (Exception ex) {
            // Logged and swallowed; the method still returns true unless the engine was cancelled.
            this._log.log(Level.WARNING, "Unexpected error during the load. Error not handled.", ex);
        } finally {
            try {
                // Finishes the engine after a cancellation return or an exception, when loader was
                // never cleared.
                if (loader != null) {
                    engine.finish();
                }
            } catch (Exception ex) {
                this._log.log(Level.SEVERE, "Error closing out the import loader", ex);
                throw new RuntimeException("error closing out the import loader");
            }
        }
        return !engine.isCancelled();
    }
}
