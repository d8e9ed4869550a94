/*
 * Writes audit history for exported entities into two XML files, one for AUDIT_LOG and one for
 * AUDIT_LOG_COLUMN. It reads binary id files, one per table, and queries audit_log for those ids
 * in batches, filtered by the project's audit export date. Each AUDIT_LOG_ID it writes is
 * buffered. When the buffer fills, and once more at the end, the matching audit_log_column rows
 * are written to the second file, which is opened on first use. exportAudit drives the whole run
 * and returns a summary element with record counts.
 */
package org.priratra.hdms.export;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.HtmlEscaper;
import org.priratra.util.LogUtil;
import org.jdom.Element;

/**
 * <p><b>Title:</b>The class used to export data for audit</p>
 */

public class AuditExporter {

   protected Connection _con;
   private boolean _includeEmpty = true; //true: null field can be exported,
   // false, it should not be exported

   public final static String	SPACE = "  ";

   /**
    * Open only during exportRecordLog; the column writer is opened lazily by exportColumnLogStart.
    */
   private PrintWriter _auditRecWriter;
   private PrintWriter _auditColWriter = null;
	/**
	 * These counters also supply the record id attribute, starting at 0.
	 */
	private int _auditRecCount = 0;
	private int _auditColCount = 0;
   private File	_auditColfile = null;
	public static final int ID_SIZE = 999;
   /**
    * Buffer of AUDIT_LOG_ID values whose column-log rows are still to be exported, filled up to
    * ID_SIZE.
    */
   private long[] _colLogIds = new long[ID_SIZE];
   private int _colLogIdIndex = 0;


	private Element _summaryElement = null;

	/**
	 * An extra WHERE clause appended to every audit_log query, limiting rows to those after the
	 * project's audit export date.
	 */
	private String _auditDateRest = "";

	public AuditExporter() {

   }


   public Element exportAudit(Connection con, ProjectInfo info) throws IOException, SQLException
   {
	   _con = con;

	   try
	   {
	       _auditDateRest = new StringBuffer().append(" and audit_date > ")
	    	.append(DbUtils.toEscapedOraDate(ProjectPropertyDialog.getAuditExportDate(info))).append(" ").
			toString();

	   }catch(ParseException ex)
	   {
		   LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool").log(Level.SEVERE, ex.getMessage()
	   								+ " error date creating sql query for AuditExporter", ex);
		   // A bad date aborts the export before any file is touched.
		   throw new RuntimeException("Invalid date", ex);
	   }

	   try
	   {
		   exportStart();

		   exportRecordLog();

		   // Flushes the ids still in the buffer after the last record batch.
		   exportColumnLog();

		   //export the left column log
		   if(this._auditColWriter != null)
		   {
			   // Closing tags are written only if some flush actually opened the column file.
			   exportColumnLogEnd();
		   }
		   exportEnd();
		   return _summaryElement;
	   }
	   finally
	   {
			// Closing the writers again after a normal run has no effect; this covers exceptions
			// thrown mid-export.
			try
			{
				if(_auditRecWriter != null)
				{
					_auditRecWriter.close();
				}

				if(_auditColWriter!=null)
				{
					_auditColWriter.close();
				}
			}
			catch(Exception ex)
			{}

		}
	}

	private void exportStart() {

	}

	private void exportEnd() {

		// Child Audit elements are added only for tables that produced at least one record.
		_summaryElement = new Element("Audits");

		_summaryElement.setAttribute("totalRecords",
				(this._auditRecCount + this._auditColCount) + "");
		if(this._auditColCount > 0)
		{createElement("AUDIT_LOG_COLUMN", this._auditColCount);}

		if(this._auditRecCount > 0)
		{createElement("AUDIT_LOG", this._auditRecCount);}


	}

	public int getTotalRecord() {

		return this._auditRecCount + this._auditColCount;
	   }


		private void createElement(String name, long totalRecord ){

			Element audit = new Element("Audit");
			audit.setAttribute("name", name);
			audit.setAttribute("totalRecords", totalRecord + "");

			this._summaryElement.addContent(audit);

   }

   private void exportRecordLog() throws IOException, SQLException
   {
	  File _f = getFile(DbToXml.auditData + "AUDIT_LOG");
	  // The header declares ISO-8859-1 to match this writer's encoding.
	  this._auditRecWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_f), "ISO-8859-1"));

	  this._auditRecWriter.println("<?xml version='1.0' encoding='ISO-8859-1'?>" +
								   "\n<HdmsExport version='1.14'>");

	  this._auditRecWriter.println("<Table name = \"AUDIT_LOG\">");
	  this._auditRecWriter.println("<Records>");
	  exportEntityLog();

	  this._auditRecWriter.println("</Records>\n</Table>\n</HdmsExport>");

	  this._auditRecWriter.close();
	  // An audit file without records is removed rather than left with an empty table.
	  if(_auditRecCount < 1)
	  {
	  	_f.delete();
	  }

   }

   private void exportEntityLog() throws SQLException, IOException {

	  String dirName = DbToXml.exportedIds;

	  File _rootDir = new File(dirName);
	  // Each file in this directory is named after a table and holds that table's exported ids.
	  File[] files = _rootDir.listFiles();

	  for(int i = 0 ; i < files.length ; i++)
	  {
		 exportAudit(files[i]);
	  }

   }

	private File getFile(String fileName) throws IOException {

		File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
		}

		return file;

	}


   private void exportAudit(File file) throws SQLException, IOException {

	  String tableName = file.getName();
	  ArrayList entityIds = this.getIdsFromFile(file);
	  // The id file is deleted once read, so each file is consumed by a single export.
	  file.delete();

	  if(entityIds == null || entityIds.size() < 1)
	  {return;}

	  for(Iterator	ids = entityIds.iterator(); ids.hasNext();)
	  {
		 // One query per batch; each batch holds at most ID_SIZE comma-separated ids, and quotes
		 // in the table name are doubled.
		 String sql = new StringBuffer().append("SELECT * FROM audit_log" +
			" WHERE table_name = '" + tableName.replace("'", "''") + "'").
			append(" AND primary_key_id IN (" + (String)ids.next()+ ")")
			.append(this._auditDateRest).toString();

		 this.exportAuditData(sql, this._auditRecWriter, true );
	  }

   }

	private void exportAuditData(String sql, PrintWriter writer,
										  boolean isRecordLog) throws SQLException, IOException
	{
	  Connection con = _con;

	  Statement	stmt = null;
	  ResultSet	rs = null;
	  try
	  {
	    stmt  = con.createStatement();

		Debug.println("export auditing sql is: " + sql);

		 rs = stmt.executeQuery(sql);
		 printAuditData(rs, writer, isRecordLog);
	  }
	  finally
	  {
		 DbUtils.close(stmt);
	  }

	}

	private void printAuditData(ResultSet rs,  PrintWriter writer, boolean isRecordLog )
					throws SQLException, IOException {

	  ResultSetMetaData meta = rs.getMetaData();

	  while (rs.next()) {
		 if(DbXmlWriter._cancel)
		 {
		   return;
		 }

		 int id = 0;
		 if(isRecordLog)
		 {
		   // Post-increment, so the first record gets id 0 and the counter ends equal to the
		   // record total.
		   id = this._auditRecCount ++;
		 }
		 else
		 {
			id = this._auditColCount++;
		 }

		 writer.println(SPACE + "<Record id = \"" + id + "\">");
		 writer.println("    <Fields>");

		 for (int i = 1; i < meta.getColumnCount() + 1; i++) {

			String columnName = meta.getColumnName(i);
			this.printAuditData(columnName, rs, i, writer);

		 }
		 writer.println("    </Fields>");

		 writer.println(SPACE + "</Record>");

		 if(isRecordLog)
		 {
			// Runs while this result set is still open; a full buffer triggers a nested
			// audit_log_column query on a separate statement.
			saveKeyValue(rs.getLong("AUDIT_LOG_ID"));
		 }
	  }

   }

	private  void printAuditData(String columnName, ResultSet rs, int columnIndex,
										  PrintWriter writer)
				   throws SQLException
	{
				// Six spaces of indentation place Field lines under the Fields element.
				StringBuffer sb = new StringBuffer(SPACE).append(SPACE);
				sb.append(SPACE);
				writer.print(sb.toString());

				writer.print("<Field name = \"" + columnName + "\">");

				Object obj = rs.getObject(columnIndex);
				// A null column yields an empty Field element rather than being omitted.
				if (obj != null) {
					writer.print(HtmlEscaper.escape(obj.toString()));

				}

				writer.println("</Field>");

   }


   private void exportColumnLog() throws IOException, SQLException
   {

	   StringBuffer result = new StringBuffer();
	   boolean first = true;

	   // Joins the buffered ids into a list such as "5, 9, 12".
	   for(int  i = 0 ; i < this._colLogIdIndex ; i++)
	   {
	   		if (first)
	   		{ first = false;}
	   		else
	   		{result.append(", ");}

	   		result.append(this._colLogIds[i]);
		}

		String key = result.toString();
		// The buffer is reset before the query runs, so saveKeyValue can refill it right after a
		// flush.
		this._colLogIdIndex = 0;
		this._colLogIds = new long[ID_SIZE];

	   if(key.length() > 0)
	   {
		   if(this._auditColWriter == null)
		   {
			   this.exportColumnLogStart();
		   }
			this.exportColumnLog(key);
	   }

   }

   private void exportColumnLogStart() throws IOException {

	  File _f = getFile(DbToXml.auditData + "AUDIT_LOG_COLUMN");

	  this._auditColfile = _f;
	  this._auditColWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_f), "ISO-8859-1"));

	  this._auditColWriter.println("<?xml version='1.0' encoding='ISO-8859-1'?>" +
								   "\n<HdmsExport version='1.14'>");

	  this._auditColWriter.println("<Table name = \"AUDIT_LOG_COLUMN\">");
	  this._auditColWriter.println("<Records>");
   }

   private void exportColumnLogEnd()  {

	 this._auditColWriter.println("</Records>\n</Table>\n</HdmsExport>");
	 this._auditColWriter.close();
	 // As with the record file, an empty column-log file is deleted.
	 if(this._auditColCount < 1 && this._auditColfile != null)
	 {
		 this._auditColfile.delete();
	 }
   }

   private void exportColumnLog(String key) throws SQLException, IOException {

	  key = new StringBuffer()
		 .append("SELECT * FROM audit_log_column" +
				 " WHERE audit_log_id IN (")
		 .append(key + ")").toString();

	  this.exportAuditData(key, this._auditColWriter, false);
   }



   private void saveKeyValue(long keyValue) throws IOException, SQLException {

	  // Example: when the 1000th id arrives, the index is 999, so the 999 buffered ids are flushed
	  // and the new id goes to slot 0.
	  if(_colLogIdIndex < ID_SIZE)
	  {
		 this._colLogIds[this._colLogIdIndex] = keyValue;
		 this._colLogIdIndex++;
	   }
	 else
	   {
		 this.exportColumnLog();
		 this._colLogIds[this._colLogIdIndex] = keyValue;
		 this._colLogIdIndex++;
	  }
   }

   private ArrayList getIdsFromFile(File file) throws FileNotFoundException, IOException
   {
		if(!file.exists())
		{
		  return null;
		}

		ArrayList entityIds = new ArrayList();
		StringBuffer idList = new StringBuffer();
		DataInputStream	dis = null;

		boolean first = true;

		try
		{
		  dis = new DataInputStream(new FileInputStream(file));
		  int i = 0;
		  while(true)
		  {
			 long id;

			 // Ids are stored as raw 8-byte longs; reading stops when readLong throws
			 // EOFException.
			 id = dis.readLong();

			 if(first)
			 {
				first = false;
			 }
			 else
			 {
				idList.append(", ");
			 }

			idList.append(id);

			i++;
			// Example: 2000 ids yield batches of 999, 999 and 2.
			if(i >= ID_SIZE)
			{
				if(idList.length() > 0)
				{
					entityIds.add(idList.toString());
				}
				 i = 0;
				 first = true;
				 idList.setLength(0);
			}
		 }
      }catch(EOFException ex){

				// Adds the last partial batch; an empty file gives an empty list, while a missing
				// file gives null.
				if(idList.length() > 0)
				{
					entityIds.add(idList.toString());
				}
      }

	  finally
	  {
		if (dis != null) {
		try {
			dis.close();
		}
		  	catch (Exception ex1) {}
	  	}
	  }

	  return entityIds;
   }

}
