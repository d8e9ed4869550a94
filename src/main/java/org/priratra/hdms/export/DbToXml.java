/*
 * Exports a list of task definitions from the database into one zip archive. init must run before
 * run: it opens the connection, stores the tasks and creates the temporary working directories.
 * run writes each task's records to its own temporary XML file, then exports reference records and
 * optional post-DX updates. It then builds the zip from the domain files, summary, project
 * template, task files and the auto, audit and update directories. The static DbXmlWriter._cancel
 * flag is checked between stages and between rows, and temporary files are removed in a finally
 * block.
 */
package org.priratra.hdms.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.priratra.hdms.constants.ExportProject;
import org.priratra.hdms.exchange.postdx.HdmsDxUpdatesXML;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbConnector;
import org.priratra.util.JdomUtils;
import org.priratra.util.LogUtil;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DbToXml implements Runnable, ExportProject{
  /**
   * Shared logger under the ExportTool name; deleteFiles fetches the same logger by name.
   */
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.export.ExportTool");
  private Connection _con = null;
  /**
   * Each task element has an "Entity" child whose "name" attribute names both the table and the
   * task's temporary file, and whose "primaryKey" attribute names the key column.
   */
  private Element[] _tasks;
  private boolean _includeEmpty = true;
  public static final int TOP_LEVEL = 0;
  /**
   * Replaced for every task in writeXml and read by printElement while that task's rows are
   * written.
   */
  private DbXmlWriter _currentWriter;
  private int _currentIndex;
  private File _outPutFile;
  /**
   * The relative paths end in a slash because file names are appended by plain string
   * concatenation; all other directories sit beneath this one.
   */
  private String _outputDir = "temp_output_tmp/";
  static String autoIds   = "temp_output_tmp/autoIds/";
  static String autoDir   = "temp_output_tmp/auto/";
  static String exportedIds   = "temp_output_tmp/exportedIds/";
  static String _updateDir = "temp_output_tmp/updates/";
  static String auditData   = "temp_output_tmp/audiData/";

  private PrintWriter _pw;
  private final String TEMP = ".tmp";
  private ExportStatusModel _exportStatus = new ExportStatusModel();
  private ProjectInfo _projectInfo;

  /**
   * Entity names in task order, filled by getTaskFileName; createZipFile uses them both to find
   * the temporary files and to name the zip entries.
   */
  private ArrayList _fileNames = new ArrayList();
  private ArrayList _tastMetaData = new ArrayList();
  private ExportStatusDialog _statusDialog;

  public static final String EXPORTED_XML_VERSION = "1.14";
  public static final String EXPORTED_XML_ROOT_NAME = "HdmsExport";
  /**
   * Opens only the root element; writeXml adds the Table and Records tags, and CLOSETAG closes
   * Records, Table and the root in reverse order, so the two constants must stay paired.
   */
  public static final String OPENTAG = "<?xml version='1.0' encoding='ISO-8859-1'?>\n" +
                                       "<" + EXPORTED_XML_ROOT_NAME +
                                       " version='" + EXPORTED_XML_VERSION + "'>";
  public static final String CLOSETAG = "</Records>\n" +
                                        "</Table>\n" +
                                        "</" + EXPORTED_XML_ROOT_NAME + ">";
  /**
   * When null, references are exported with RefExporter's handling of a null element; an
   * exportType of "none" skips them entirely.
   */
  private Element _refTables = null;
  /**
   * Summary built up during the run: ExportStatusModel receives it in init, reference, domain and
   * audit results are appended, and it is written as exportSummary.xml.
   */
  private Element _exportInfo = new Element("ExportDataInfo");

  static String exportDelSql = "";

  public DbToXml() {
  }


  /**
   * Delegates with no reference table selection.
   */
  public void init( ExportStatusDialog statusDialog, ProjectInfo projectInfo, ArrayList tasks, File zipTarget)throws Exception{
    init(statusDialog, projectInfo, tasks, zipTarget, null);
  }

  public void init( ExportStatusDialog statusDialog, ProjectInfo projectInfo, ArrayList tasks, File zipTarget, Element refTables)throws Exception{
    _projectInfo = projectInfo;
    exportDelSql = RecordSelections.getDeletedSql(projectInfo);
    _outPutFile = zipTarget;
    _statusDialog = statusDialog;
    // The connection must exist before _exportStatus.init, which is handed it.
    _con = DbConnector.getInstance().getConnection();
    _tasks = (Element[])tasks.toArray(new Element[0]);
    _exportStatus.init(statusDialog, _tasks, _con, _exportInfo, _projectInfo);
    createDirs();
    _refTables = refTables;
  }

  /**
   * _outputDir is created first because mkdir creates a single level and the other directories
   * live inside it.
   */
  private void createDirs() throws Exception {
    createDir(_outputDir);
    createDir(exportedIds);
    createDir(autoIds);
    createDir(autoDir);
    createDir(auditData);
    createDir(_updateDir);
  }

  /**
   * An existing directory is left untouched; the mkdir result is ignored.
   */
  private void createDir(String directory) throws Exception {
    File dir = new File(directory);
    if(!dir.exists()){
      dir.mkdir();
    }
  }




  /**
   * The cancel flag is static and is reset here so a previous cancelled export does not stop this
   * one; the finally block runs after success, failure or cancel alike.
   */
  public void run(){
    try {
      DbXmlWriter._cancel = false;
      exportXML();
      if(!DbXmlWriter._cancel){
        exportRef();
      }
      if(!DbXmlWriter._cancel){
        exportPostDxUpdates();
      }
      if(!DbXmlWriter._cancel){
        createZipFile();
      }
    }
    catch(Exception e) {
      _log.log(Level.SEVERE, "Unexpected error exporting data.",e);
      // The dialog shows the message; the finally block still removes temporary files.
      showError(e);
      return;
    }
    finally{
      DbXmlWriter.cleanStatic();
      cleanUp();
    }
  }

  /**
   * RefExporter.cleanUp runs even when exportRefs throws; a null result adds nothing to the
   * summary.
   */
  private void exportRef() throws Exception {
    if(_refTables != null && "none".equals(_refTables.getAttributeValue("exportType"))){
      return;
    }
    _exportStatus.exportRef();
    RefExporter exp = new RefExporter(_con, _refTables, _includeEmpty);
    try{
      Element refRecords = exp.exportRefs();
      if(refRecords != null){
        _exportInfo.addContent(refRecords);
      }
    }finally{
      exp.cleanUp();
    }
    _exportStatus.exportRefDone();
  }

  private void exportPostDxUpdates() throws Exception{
    // Only a positive project ID from the dialog triggers this stage; the file written here is
    // later zipped by putHdmsDxUpdatesXMLInZip.
    int projectID = _statusDialog.getPostDxProjectID();
    if(projectID > 0){
      Debug.println("Project ID = " + projectID);
      _exportStatus.exportPostDxUpdate();
      HdmsDxUpdatesXML.exportChanges(projectID, 
          new FileOutputStream(new File(_updateDir, "HDMSDX_UPDATES.XML")));
    }
  }

  /**
   * Domains and audit data must be exported before writeExportInfo because both append to
   * _exportInfo, which that step writes out; a failure opening the zip becomes a RuntimeException
   * that run reports.
   */
  private boolean createZipFile(){
    ZipOutputStream os;
    try{
      os = new ZipOutputStream(new FileOutputStream(_outPutFile));
    }
    catch(FileNotFoundException fe){
      _log.log(Level.SEVERE, "ERROR: error instantiating the zipped output stream." + fe);
      throw new RuntimeException("ERROR: error instantiating the zipped output stream." + fe);
    }

      _exportStatus.exportDomain();
      Element domains = exportDomainValues(os);
      if(domains != null){
        _exportInfo.addContent(domains);
      }
      _exportStatus.exportDomainDone();

    // Audit failures of these two kinds are logged and the zip is still completed.
    try{
      exportAudit();
    }
    catch(IOException ie){
      // audit records are a nice-to-have, not a must.
      _log.log(Level.WARNING, "ERROR: IOException while attempting to export Audit information." +
        " Audit information skipped." + ie);
    }
    catch(SQLException se){
      // audit records are a nice-to-have, not a must.
      _log.log(Level.WARNING, "ERROR: SQLException while attempting to export Audit information." +
        " Audit information skipped." + se);
    }

    _exportStatus.CreatingZipStart();
    // Summary failures are logged and the task files are still added.
    try{
      writeExportInfo(os);
    }
    catch(IOException ie){
      // summary information is not essential; skip it and go on
      _log.log(Level.WARNING, "ERROR: IOException while attempting to export Summary information." +
        " Summary information skipped." + ie);
    }

    int fileCount = _fileNames.size();
    // The temporary files have no extension, so ".xml" is added to the entry name.
    for(int index=0; index<fileCount ; index++){
      String fileName = (String)_fileNames.get(index);
      try{
        putFileInZip(os, _outputDir+fileName, fileName+".xml");
      }
      catch(FileNotFoundException fe){
        _log.log(Level.WARNING, "" + _outputDir+fileName +
          " was not found to put into zip file.  File was skipped." ,fe);
      }
    }//for all Xml files to save
    putRefInZip(os);
    putAuditInZip(os);
    // Same test as exportPostDxUpdates, so the updates directory is only zipped when that stage
    // ran.
    if(_statusDialog.getPostDxProjectID() > 0){
      putHdmsDxUpdatesXMLInZip(os);
    }

    try{
      // Closing writes the zip's central directory; a failure here is only logged.
      os.close();
    }
    catch(IOException e){
      _log.log(Level.WARNING,"Error closing zip file; " + "exception was not handled.",e);
    }
    _exportStatus.CreatingZipEnd();
    return true;
  }//createZipFile

  /**
   * Every file in autoDir is stored under supportingRecords/ with ".xml" appended to its name.
   */
  private void putRefInZip(ZipOutputStream os){
    File dir = new File(autoDir);
    File[] files = dir.listFiles();
    for(int i = 0; i < files.length; i++){
      File file = files[i];
      try{
        putFileInZip(os, files[i].getPath(), "supportingRecords/" + files[i].getName() + ".xml");
      }
      catch(FileNotFoundException fe){
        _log.log(Level.WARNING, "supportingRecords/" + files[i].getName() +
            " was not found to put into zip file.  File was skipped." ,fe);
      }
    }//for all Xml files to save
  }

  /**
   * Every file in the audit directory is stored under auditLogs/ with ".xml" appended.
   */
  private void putAuditInZip(ZipOutputStream os){
    File dir = new File(this.auditData);
    File[] files = dir.listFiles();
    for(int i = 0; i < files.length; i++){
      File file = files[i];
      try{
        putFileInZip(os, files[i].getPath(), "auditLogs/" + files[i].getName() + ".xml");
      }
      catch(FileNotFoundException fe){
        _log.log(Level.WARNING, "auditLogs/" + files[i].getName() +
            " was not found to put into zip file.  File was skipped." ,fe);
      }
    }//for all Xml files to save
  }

  /**
   * No extension is added here because the update file is already named with one.
   */
  private void putHdmsDxUpdatesXMLInZip(ZipOutputStream os){
    File dir = new File(this._updateDir);
    File[] files = dir.listFiles();
    for(int i = 0; i < files.length; i++){
      File file = files[i];
      try{
        putFileInZip(os, files[i].getPath(), "postDxUpdates/" + files[i].getName());
      }
      catch(FileNotFoundException fe){
        _log.log(Level.WARNING, "postDxUpdates/" + files[i].getName() +
            " was not found to put into zip file.  File was skipped." ,fe);
      }
    }//for all Xml files to save
  }

  /**
   * Copies the file into a new entry in 1024-byte chunks until read returns -1; I/O errors are
   * rethrown as RuntimeException, which reaches run's catch block.
   */
  private boolean putFileInZip(ZipOutputStream os, String fileToZip, String zippedFileName) throws
      FileNotFoundException{
    byte[] buf = new byte[1024];
    int len;  // number of bytes read from disk
    ZipEntry ze = new ZipEntry(zippedFileName);
    try{
      os.putNextEntry(ze);
    }
    catch(IOException le){
      _log.log(Level.SEVERE, "Error putting a new entry in zipfile." + le);
      throw new RuntimeException("Error putting a new entry in zipfile." + le);
    }
    FileInputStream in = new FileInputStream(fileToZip);
    try{
      while ((len = in.read(buf)) >= 0) {
        os.write(buf, 0, len);
      }
    }
    catch(IOException iioe){
      _log.log(Level.SEVERE, "Error in read/write process putting file into zipfile." + iioe);
      throw new RuntimeException("Error in read/write process putting file into zipfile." + iioe);
    }
    try{
      in.close();
    }
    catch(IOException iioe){
      // do nothing if an error occurs closing a file at this point
    }
    return true;
  }

  /**
   * Parent keys are collected first, then each domain with data is written as its own
   * domains/<name>.xml entry wrapped in a versioned root element.
   */
  private Element exportDomainValues(ZipOutputStream os){
    try{
      DbXmlWriter.findDomainParentKeys(DbXmlWriter.AllDomainKeys, _con);
      Iterator iter = DbXmlWriter.AllDomainKeys.keySet().iterator();
      int count = 0;
      Element domainNode = new Element("Domains");
      while(iter.hasNext()) {
        String domain = (String)iter.next();
        Element domainElement = DbXmlWriter.getDomainData(domain, _con);
        if(domainElement != null){
          Element topNode = new Element(EXPORTED_XML_ROOT_NAME);
          topNode.setAttribute("version", EXPORTED_XML_VERSION);
          topNode.addContent(domainElement);
          writeZippedElement(os, "domains/" + domain + ".xml", topNode);
          Element domainRecord = new Element("Domain");
          domainRecord.setAttribute("name", domain);
          domainNode.addContent(domainRecord);
          // _totalRecord is a running total, so each domain gets the increase since the previous
          // one: totals of 40 then 65 give domains 40 and 25, and count ends at 65.
          domainRecord.setAttribute("totalRecords", "" + (DbXmlWriter._totalRecord - count));
          count = DbXmlWriter._totalRecord;
        }
      }

      // Returns null when no records were counted, so no Domains element enters the summary.
      if(count > 0){
        domainNode.setAttribute("totalRecords",count+"");
        return domainNode;
      }
      return null;
    }catch(SQLException e){
      _log.log(Level.WARNING, "ERROR: SQLException while attempting to export domain records."+
               "Domain records skipped.",e);
      return null;
    }catch(IOException e){
      _log.log(Level.WARNING, "ERROR: IOException while attempting to export domain records."+
               "Domain records skipped.",e);
      return null;
    }
  }

  /**
   * The status model is told before and after, and the audit element is appended to the summary.
   */
  private void exportAudit() throws IOException, SQLException{
    AuditExporter exporter = new AuditExporter();
    _exportStatus.exportAudit(exporter);
    Element auditElem = exporter.exportAudit(_con, _projectInfo);
    _exportInfo.addContent(auditElem);
    _exportStatus.exportAuditDone(exporter);
  }

  private void writeExportInfo(ZipOutputStream os) throws IOException{
    // The summary is written first; it must already hold everything appended in earlier stages.
    writeZippedElement(os, "exportSummary.xml", _exportInfo);
    Element projectData = new Element("ProjectTemplate");
    // A clone is edited so the date and default changes do not alter _projectInfo itself.
    Element projectInfo = (Element)_projectInfo.clone();
    ExportElementInfo.setDate(projectInfo);
    projectData.addContent(projectInfo);
    setDefaultToProjectInfo(projectInfo);
    Element tasks = new Element("Tasks");
    projectData.addContent(tasks);
    for(int i = 0; i < _tasks.length; i++){
      // Tasks are cloned because a JDOM element can have only one parent and the originals already
      // have one.
      tasks.addContent((Element)_tasks[i].clone());
    }
    writeZippedElement(os, "projectTemplate.xml", projectData);
  }

  /**
   * Text shorter than three characters counts as unset: AuditDate gets the default date, and
   * FileName gets "unsaved" as both text and path attribute.
   */
  private void setDefaultToProjectInfo(Element projectInfo){
    Element auditDate = projectInfo.getChild("AuditDate");
    if(auditDate.getTextTrim().length()< 3){
      auditDate.addContent(ProjectPropertyDialog.getDefaultDate());
    }
    Element fileName = projectInfo.getChild("FileName");
    if(fileName.getTextTrim().length()< 3){
      fileName.setAttribute("path", "unsaved");
      fileName.addContent("unsaved");
    }
  }

  /**
   * The entry stays open after saving; the next putNextEntry or close finishes it.
   */
  private void writeZippedElement(ZipOutputStream os, String entryname, Element anElement)throws IOException{
    os.putNextEntry(new ZipEntry(entryname));
    JdomUtils.saveElement(os, anElement);
  }

  /**
   * One temporary file per task, named by the entity name; on cancel the output directory's files
   * are deleted and the loop stops.
   */
  private void exportXML() throws Exception{
    for(int i = 0; i < _tasks.length; i++){
      if(DbXmlWriter._cancel){
        deleteFiles(_outputDir);
        return;
      }
      // The writer's ISO-8859-1 charset matches the encoding declared in OPENTAG.
      _pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_outputDir + getTaskFileName(_tasks[i])), "ISO-8859-1"));
      writeXml(_tasks[i], i);
      _pw.close();
    }
  }

  /**
   * Besides returning the name, it records the name and Entity element, so it must be called
   * exactly once per task or the zip would repeat entries.
   */
  private String getTaskFileName(Element taskNode) throws Exception{
    String name = "";
    name = taskNode.getChild("Entity").getAttributeValue("name");
    _fileNames.add(name);
    _tastMetaData.add(taskNode.getChild("Entity"));
    return name;
  }

  /**
   * A fresh DbXmlWriter is created per task; its cleanUp runs before the closing tags are written.
   */
  private void writeXml(Element taskNode, int index) throws Exception{
    _currentWriter = new DbXmlWriter();
    Element taskData = taskNode.getChild("Entity");
    _currentWriter.init(_con, taskData, _includeEmpty, null);
    _exportStatus.taskExportStart(_currentWriter, index);
    _pw.println(OPENTAG);
    _pw.println("<Table name =\""+taskData.getAttributeValue("name")+"\">");
    _pw.println("<Records>");
    printData(taskNode);
    _currentWriter.cleanUp();
    _pw.flush();
    // Written even after a cancel mid-task, so a partial file still has matching closing tags.
    _pw.println(CLOSETAG);
    _exportStatus.taskExportEnd();
  }

  private void printData(Element taskNode) throws Exception{
    String primaryKeyName = taskNode.getChild("Entity").getAttributeValue("primaryKey").trim();
    String table = taskNode.getChild("Entity").getAttributeValue("name").trim();
    // The query's first column is read as a long key for each row.
    String sql = ExportStatusModel.getPkSql(taskNode, _projectInfo, primaryKeyName);
    ResultSet rs = null;
    Statement st = null;

    try{
      st = _con.createStatement();
      rs = st.executeQuery(sql);
      while(rs.next()){
        // Cancel is checked per row, leaving the rows already written in the file.
        if(DbXmlWriter._cancel){
          break;
        }
        printElement(rs.getLong(1));
      }
    }finally {
      try{
        rs.close();
        st.close();
      }catch(Exception e){}
    }
  }

  private void printElement(long key) throws Exception{
    Element root = _currentWriter.getTopDataElement(key);
    // Keys for which the writer builds no element are skipped.
    if(root == null){
      return;
    }
    // Two-space indentation with new lines, followed by a blank line after each record.
    XMLOutputter outputter = new XMLOutputter("  ", true);
    outputter.output(root,_pw);
    _pw.println("");
  }

  /**
   * Called from run's finally block after every export.
   */
  public void cleanUp(){
    deleteAllFiles();
  }

  /**
   * File.delete returns false rather than throwing, so the inner catch only sees runtime errors; a
   * missing directory makes listFiles return null, and the outer catch logs that.
   */
  private void deleteFiles(String directory){
    try{

    File dir = new File(directory);
    File[] files = dir.listFiles();
    for(int i = 0; i < files.length; i++){
      File file = files[i];
      try{
        file.delete();
      }
      catch(Exception e){
        LogUtil.getLogger("org.priratra.hdms.export.ExportTool").log(Level.WARNING, "Error deleting temporary file " +
          file.getAbsolutePath(),e);
      }
    }//for all files to delete

    dir.delete();
    }
    catch(Exception e){
      LogUtil.getLogger("org.priratra.hdms.export.ExportTool").log(Level.WARNING, "Error deleting temporary files from " + directory,e);
    }
  }

  /**
   * Subdirectories are processed before _outputDir because deleting a directory succeeds only once
   * it has no entries.
   */
  private void deleteAllFiles(){
    deleteFiles(autoIds);
    deleteFiles(autoDir);
    deleteFiles(exportedIds);
    deleteFiles(auditData);
    deleteFiles(_outputDir);
  }


  /**
   * Read during run by writeXml and exportRef, so it must be set before run starts.
   */
  public void setIncludeEmpty(boolean includeEmpty_) {
    this._includeEmpty = includeEmpty_;
  }

  protected void showError(Exception e){
    // HTML lets JOptionPane render the <br> breaks from wrappedString.
    StringBuffer sb = new StringBuffer("<html>");
    sb.append("Export aborted because of following error:<br>");
    sb.append(wrappedString(e.getMessage(), 80));
    sb.append("</html>");
    JOptionPane.showMessageDialog(_statusDialog, sb.toString(), "Fatal Error",
                                  JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Text shorter than maxChars is returned unchanged; otherwise tokens split on spaces and commas,
   * with delimiters kept, are appended, and a <br> goes before any token that pushes the running
   * count past maxChars, after which the count restarts at 0. With maxChars 80, tokens totalling
   * 78 then a 5-character word give 83, so the break comes before that word.
   */
  private String wrappedString(String s, int maxChars) {
    if(s == null){
      return "";
    }
    if(s.length()<maxChars){
      return s;
    }
    int count = 0;
    StringTokenizer st = new StringTokenizer(s, " ,", true);
    StringBuffer sb = new StringBuffer();

    while(st.hasMoreTokens()){
      String n = st.nextToken();
      count += n.length();
      if(count > maxChars){
        count = 0;
        sb.append("<br>");
      }
      sb.append(n);
    }
    return sb.toString();
  }
}
