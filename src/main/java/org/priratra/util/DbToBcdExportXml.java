/*
 * Exports the rows of an SQL query to an XML file in the shape of a bcd_export document. A caller
 * either runs executeExport, which opens the connection and statement, runs the stored query and
 * passes the ResultSet to export, or drives start, writeRecord and finish directly. start creates
 * the output file and writes the XML declaration, two comments and the opening bcd_export and
 * bcdfile tags. export then writes one record element per row, and finish closes both tags and the
 * writer. The setters fill fields that start and export read later, and _opened records whether
 * start produced a file, so writes are skipped when it did not.
 */
package org.priratra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.HdmsConnection;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Given a connection, query, and output file name and format, this class exports
 * the rows in the ResultSet to file.
 */
public class DbToBcdExportXml implements BcdExportFile {

    /**
     * Used by init and export; when null, init takes one from DbSchemaCache and export takes the
     * connection behind the ResultSet.
     */
    private Connection _con = null;
    private Statement _stmt = null;
    private String _sql = "";
    private String _outputFileName = "";
    /**
     * Column whose value becomes the record id attribute; it is compared without case to each
     * column name.
     */
    private String _pkColName = "";
    /**
     * Names both the writer's charset and the encoding attribute of the XML declaration, so the
     * two always agree.
     */
    private String _outputEncoding = "iso-8859-1";
    /**
     * When false, getOutputFile refuses an existing file and nothing is written.
     */
    private boolean _overwrite = false;

    /**
     * These four values are written into the header comment and as attributes of bcd_export and
     * bcdfile.
     */
    private String _bcdfile = "unassigned";
    private String _sysId = "";
    private String _sysUserId = "";
    private String _sysType = "Non-BCD";

    /**
     * Opened by start; closed by finish, or by executeExport when the query fails.
     */
    private PrintWriter _pw = null;
    private String _namespaceURI = "http:/" + "/www.vendor.example/";

    /**
     * Set only by start, once the header is written; writeElement and writeRecord write nothing
     * while it is false.
     */
    private boolean _opened = false;

    /**
     * Indents nested elements by two spaces and puts each one on its own line.
     */
    private XMLOutputter _out = new XMLOutputter("  ",true);

    public DbToBcdExportXml() { }

    /**
     * Convenience method.
     */
    public DbToBcdExportXml(Connection con, String sql) {
        setConnection(con);  // closes on export
        setSql(sql);
    }

    /**
     * Takes the shared connection only when none was set, then always makes a fresh Statement; any
     * failure is printed and rethrown unchecked with the cause kept.
     */
    private void init() {
        try {
            if (_con == null)
                _con = DbSchemaCache.getConnectionInstance();
            _stmt = _con.createStatement();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new RuntimeException("Error initializing " + getClass().getName() + "\n" + e, e);
        }
    }

    /**
     * Runs the query and exports its rows; closes the statement and connection afterwards.
     * @throws SQLException
     */
    public void executeExport() throws SQLException {

        try {
            // init must run first because _stmt is created there.
            init();
            ResultSet rs = _stmt.executeQuery(_sql);
            // export writes the whole file and calls finish, which closes _pw.
            export(rs, _outputFileName);

        } catch (SQLException e) {
            // A query error is written into the output file and the file is closed. The error is
            // then rethrown.
            if(_pw!= null) {
                e.printStackTrace(_pw);
                _pw.flush(); _pw.close();
            } else
                e.printStackTrace();
            // The file already holds the stack trace and is closed before the caller sees the
            // exception.
            throw e;

        } catch (IOException e) {
            // An IOException from start or from writing is only printed; the method then returns
            // normally once the finally block has run.
            e.printStackTrace();

        } finally {
            // Runs on success and failure alike, so a Connection handed in by the caller is closed
            // here too.
            if (_stmt != null) _stmt.close();
            if (_con != null) _con.close();
        }
    }

    /**
     * An empty fileName keeps the name set earlier by setOutputFileName. Returns false without
     * writing when getOutputFile yields no file, for example when the file exists and overwrite is
     * off.
     */
    public boolean start(String fileName) throws IOException {

        if(fileName.length() > 0) _outputFileName = fileName;
        
        File f = getOutputFile();
        if (f == null)
            return _opened;
        
        // The stream's charset comes from _outputEncoding, matching the declaration written next.
        _pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),_outputEncoding));
        StringBuffer sb = new StringBuffer();

        // With the default encoding the first line reads <?xml version="1.0"
        // encoding="iso-8859-1"?>.
        sb.append("<?xml version=\"1.0\"");
        if (_outputEncoding.length() > 0)
            sb.append(" encoding="+quote(_outputEncoding)+"");
        sb.append("?>\n");

        _pw.write(sb.toString()); _pw.flush();

        sb.setLength(0);
        // Both comments pass through getAsComment, so a double hyphen in the SQL or in any other
        // value cannot end a comment early.
        sb.append(getAsComment("Local export date = "+ quote((new Date()).toString())));
        sb.append(getAsComment("DbToBcdExportXml program parameters: \n" +
                "  bcdfile = " + quote(_bcdfile) + "\n" +
                "  outputEncoding = " + quote(_outputEncoding) + "\n" +
                "  outputFileName = " + quote(_outputFileName) + "\n" +
                "  overwrite = \"" + _overwrite + "\"\n" +
                "  primaryKeyCol = " + quote(_pkColName) + "\n" +
                "  sqlString = " + quote(_sql) + "\n" +
                "  systemId = " + quote(_sysId) + "\n" +
                "  systemType = " + quote(_sysType) + "\n" +
                "  systemUser = " + quote(_sysUserId) + "\n"));
        _pw.write(sb.toString()); _pw.flush();

        sb.setLength(0);

        // bcd_export declares the namespace and carries systemid, systemtype and userid only when
        // they are non-empty; with the defaults only systemtype="Non-BCD" appears.
        sb.append("<bcd_export xmlns" + "=" + quote(_namespaceURI));
        if(_sysId.length() > 0)
            sb.append(" systemid="+quote(_sysId));
        if(_sysType.length() > 0)
            sb.append(" systemtype="+quote(_sysType));
        if(_sysUserId.length() > 0)
            sb.append(" userid="+quote(_sysUserId));
        sb.append(">\n");
        // bcdfile is left open here; finish writes its closing tag after the records.
        sb.append("<bcdfile name="+quote(_bcdfile));
          
	sb.append(">\n");

        _pw.write(sb.toString()); _pw.flush();

        _opened = true;

        return _opened;
    }
        
	/**
	 * Returns false for a record that fails BcdRecord.validate and writes nothing for it;
	 * otherwise returns _opened, so true means the element was written.
	 */
	private boolean writeElement(Element root) throws IOException {
            if(!BcdRecord.validate(root)) { return false; }
            if(_opened) {
                _out.output(root, _pw); _pw.write("\n");
            }
            return _opened;
	}

        /**
         * Writes a copy of the record's element without validating it; returns false and writes
         * nothing when start did not open a file.
         */
        public boolean writeRecord(BcdRecord rec) throws IOException {
            if(_opened) {
                _out.output(BcdRecord.getCopyOfElement(rec), _pw); _pw.write("\n");
            }
            return _opened;
        }

    /**
     * Writes the closing bcdfile and bcd_export tags in that order and then closes the writer; it
     * needs start to have set _pw.
     */
    public void finish() {
        StringBuffer sb = new StringBuffer();
        sb.append("</bcdfile>\n");
        sb.append("</bcd_export>\n");

        _pw.write(sb.toString()); _pw.flush(); _pw.close();
        Debug.println(_outputFileName + " was closed.");
    }

    /**
     * Main export method--which writes the resultSet to outputFileName.
     *
     * @param rs
     * @param outputFileName
     * @throws SQLException
     * @throws IOException
     */
    public void export(ResultSet rs, String outputFileName) throws SQLException, IOException {

        // When start fails no file and no writer exist, so the method returns before finish could
        // be reached.
        if (!start(outputFileName))
            return;

        Element root;
        StringBuffer sb = new StringBuffer();
        try {

            String url = "", username = "", dbName = "", dbVersion = "";
            // Falls back to the connection behind the ResultSet, so a ResultSet obtained elsewhere
            // still yields database metadata.
            if(_con == null) _con = rs.getStatement().getConnection();
            if(_con != null) {
                DatabaseMetaData dbMetaData = _con.getMetaData();
                url = dbMetaData.getURL();
                username = dbMetaData.getUserName();
                dbName = dbMetaData.getDatabaseProductName();
                dbVersion = dbMetaData.getDatabaseProductVersion();

                sb.setLength(0);
                // The metadata goes into an XML comment that comes before the first record.
                sb.append(getAsComment("Database Metadata: \n" +
                        "  Database URL=" + quote(url) + "\n" +
                        "  Database Username=" + quote(username) + "\n" +
                        "  Database Product Name=" + quote(dbName) + "\n" +
                        "  Database Version=" + quote(dbVersion) + "\n"));
                _pw.write(sb.toString()); _pw.flush();
            }
        } catch(SQLException e) { /* no DB metadata available */ }

        try {
            //////////////////////////////////////////////////////////////////////////////////
            // Grab metadata of ResultSet including column names
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int nCols = rsMetaData.getColumnCount();
            String[] columnNames = new String[nCols+1]; // indexed from 1, like JDBC columns
            // Defaults to the first column, so when _pkColName matches no column, or is empty, the
            // first column's value becomes the id; when several names match, the last one wins.
            int iPK = 1;
            for(int ii = 1; ii <= nCols; ii++) {
                Debug.println("column index = " + ii +
                        "; number of columns = " + nCols);
                columnNames[ii] = rsMetaData.getColumnName(ii);
    
                Debug.println("column index = " + ii +
                        "; column name = " + columnNames[ii]);
                if(columnNames[ii].equalsIgnoreCase(_pkColName))
                    iPK = ii;
            }

            sb.setLength(0);
            while (rs.next()) {
  
                String thisVal = "";

                // One record element per row; a column whose value is SQL NULL gets no field
                // element at all.
                root = new Element("record");

                for(int ii = 1; ii <= nCols; ii++) {

                    thisVal = rs.getString(ii);
                    if(thisVal != null) {

                        // Each field holds a single value at position 1. For example, column EO_ID
                        // with value 42 becomes <field name="EO_ID" multiple="false"><value
                        // pos="1">42</value></field>.
                        Element myElement = new Element("field");
                        myElement.setAttribute("name", columnNames[ii]);
                        myElement.setAttribute("multiple","false");

                            Element myValue = new Element("value");
                            myValue.setAttribute("pos","1");
                            myValue.setText(thisVal);

                            myElement.addContent(myValue);

                        root.addContent(myElement);

                        // When the key column is NULL in a row, that record gets no id attribute.
                        if (ii == iPK)
                            root.setAttribute("id",thisVal);
  
                    }
                }

                // The result is not checked, so a record that fails validation is left out of the
                // file and the loop goes on to the next row.
                writeElement(root);

            } // end while rs.next (for each record)

        } catch (SQLException e) {
            throw e;

        } finally {
            // Runs even when reading rows fails, so the closing tags are written and the file is
            // closed before the SQLException propagates.
            finish();
        }
    }

    /**
     * XML does not allow "--" inside a comment. The lookahead puts a space after each hyphen that
     * is followed by another, so "a--b" becomes "a- -b" and "---" becomes "- - -".
     */
    private String getAsComment(String text) {
        text = text.replaceAll("-(?=-)", "- ");
        return ("<!--" + text + "-->\n");
    }

    /**
     * Adds double quotes around the text as it is; no character inside is escaped.
     */
    private String quote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * createNewFile succeeds only when no file of that name exists. With overwrite on, the old
     * file is deleted and created again; in every other case null is returned and start writes
     * nothing.
     */
    private File getOutputFile() throws IOException {

        File outputFileOld = new File(_outputFileName), outputFile = null;

        if (outputFileOld.createNewFile())
            outputFile = outputFileOld;

        else if (_overwrite) {
            outputFileOld.delete();
            if (outputFileOld.createNewFile())
                outputFile = outputFileOld;

        } else
            Debug.println(_outputFileName + " already exists.");

        return outputFile;
    }

    /**
     * connectionInfo is passed unchanged to HdmsConnection.openConnection.
     */
    public void setConnection(String connectionInfo) throws ClassNotFoundException, SQLException {
        _con = HdmsConnection.openConnection(connectionInfo);
    }
    /**
     * Each empty argument is replaced by a built-in default before the driver class is loaded and
     * DriverManager opens the connection.
     */
    public void setConnection(String connectionString, String username, String password, String dbDriverClassPath) throws ClassNotFoundException, SQLException {

        if (connectionString.length() == 0)
            connectionString = "jdbc:oracle:thin:@dbhost.example:1521:nsd3";
        if (password.length() == 0)
            password = "PASSWORD_PLACEHOLDER";
        if (username.length() == 0)
            username = "exportuser";
        if (dbDriverClassPath.length() == 0)
            dbDriverClassPath = "oracle.jdbc.driver.OracleDriver";

        // Loading the driver class registers it with DriverManager.
        Class.forName(dbDriverClassPath);
        _con = DriverManager.getConnection(connectionString, username, password);
        return;
    }
    public void setConnection(Connection con) {
        _con = con;
    }

    /**
     * Removes just one trailing semicolon: "SELECT * FROM EO;" becomes "SELECT * FROM EO", while
     * "x;;" becomes "x;".
     */
    public void setSql(String sql) {
        if(sql.endsWith(";")) {
            _sql = sql.substring(0, sql.length() - 1);
        } else {
            _sql = sql;
        }
    }

    /**
     * Sets the name of the file the result rows are written to.
     *
     * @param outputFileName
     */
    public void setOutputFileName(String outputFileName) {
        _outputFileName = outputFileName;
    }

    /**
     * Name of the primary key column; its value becomes the record id.
     * @param pkColName
     */
    public void setPkColName(String pkColName) {
        _pkColName = pkColName;
    }

    public void setOutputEncoding(String outputEncoding) {
        // An encoding that FileEncodingUtil rejects is ignored, and the previous value is kept.
        if(FileEncodingUtil.isValidCharEncoding(outputEncoding))
            _outputEncoding = FileEncodingUtil.getBestEncoding(outputEncoding);
    }
    public void setOverwrite(boolean overwrite) {
        _overwrite = overwrite;
    }
    public void setOverwrite(String overwrite) {
        // Only "true", in any case, gives true; any other text, including null, gives false.
        setOverwrite(new Boolean(overwrite).booleanValue());
    }

    public void setBcdFile(String bcdFile) {
        _bcdfile = bcdFile;
    }
    public void setSystemId(String oldSystemID) {
        _sysId = oldSystemID;
    }
    public void setUserId(String oldUserID) {
        _sysUserId = oldUserID;
    }
    public void setSystemType(String oldSystemType) {
        _sysType = oldSystemType;
    }

    /**
     * The text is returned, not printed; main passes it to Debug.println.
     */
    public static String displaySyntaxMessage() {
        return 
            "-----------------------------------------------\n" +
            "| DbToBcdExportXml command line syntax:\n" +
            "|\n" +
            "| {command} outputFile=\"{outputXmlFileName}\""+
                "  (Sql=\"{SqlQueryString}\" | TableName=\"{sourceTableName}\")\n" +
            "|\n" +
            "| Example: \n" +
            "| DbToBcdExportXml TableName=\"EO\" outputFile=\"eo.xml\"\n" +
            "|\n" +
            "|Other parameters:\n" +
            "|-----------------\n" +
            "|  ConnectionInfo=\"c:\\config\\Biotics_connection.xml\"\n" +
            "|  PrimaryKeyCol=\"EO_ID\"\n" +
            "|  TableName=\"EO_VIEW\"\n" +
            "|  Sql=\"SELECT * FROM EO_VIEW WHERE DELETED = 'N'\"\n" +
            "|  BcdFile=\"EO\"\n" +
            "|  OutputFile=\"c:\\output\\data\\eo.xml\"\n" +
            "|  OutputEncoding=\"ISO-8859-1\"\n" +
            "|  Overwrite=\"true\"\n" +
            "|  SystemID=\"USVAHP\"\n" +
            "|  SystemUse\"MGR\"\n" +
            "|  SystemType=\"BIOTICS\"\n" +
            "|-----------------------------------------------------";
    }

    /**
     * Each argument must hold "name=value". Names are matched without case, and the value is
     * everything after the first "=", so Sql=a=b gives a=b. Unknown names are ignored.
     */
    public static void main(String[] args) {

        Iterator itr = Arrays.asList(args).iterator();
        String arg, name, val;
        DbToBcdExportXml exporter = new DbToBcdExportXml();
        // Once Sql has been seen, any later TableName is skipped, and a Sql after TableName
        // replaces its query, so Sql wins in either order.
        boolean alreadyMadeQueryFromTableName = false;
        try {
            //////////////////////////////////////////////////////////////////////////////////
            // Collect command line arguments
            while (itr.hasNext()) {
                arg = (String) itr.next();
                name = arg.substring(0, arg.indexOf("="));
                val = arg.substring(arg.indexOf("=") + 1);

                if(name.equalsIgnoreCase("ConnectionInfo"))
                    exporter.setConnection(val);
                else if(name.equalsIgnoreCase("PrimaryKeyCol"))
                    exporter.setPkColName(val);
                else if(name.equalsIgnoreCase("TableName") && !alreadyMadeQueryFromTableName) {
                    if(!alreadyMadeQueryFromTableName) exporter.setSql("SELECT * FROM " + val);
                } else if(name.equalsIgnoreCase("Sql")) {
                    exporter.setSql(val);
                    alreadyMadeQueryFromTableName = true;
                } else if(name.equalsIgnoreCase("BCDFile"))
                    exporter.setBcdFile(val);
                else if(name.equalsIgnoreCase("OutputFile"))
                    exporter.setOutputFileName(val);
                else if(name.equalsIgnoreCase("OutputEncoding"))
                    exporter.setOutputEncoding(val);
                else if(name.equalsIgnoreCase("Overwrite"))
                    exporter.setOverwrite(val);
                else if(name.equalsIgnoreCase("SystemID"))
                    exporter.setSystemId(val);
                else if(name.equalsIgnoreCase("SystemUser"))
                    exporter.setUserId(val);
                else if(name.equalsIgnoreCase("SystemType"))
                    exporter.setSystemType(val);
            }

            // fail and display syntax message if "sql" and "fileName" are not both set
            if (exporter._sql.equals("") || exporter._outputFileName.equals(""))
                Debug.println(displaySyntaxMessage());

            else {
                // Reached only when both a query and an output file name were given.
                exporter.executeExport();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return;
    }
}
