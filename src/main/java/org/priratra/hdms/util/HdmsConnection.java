package org.priratra.hdms.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Utility for establishing a connection with
 * the database.
 * 
 * This class extract the connection information from
 * an XML file, "connection_info.xml" (an external file),
 * and establishes the connection accordingly.
 */

/**
 * HdmsConnection class establishes a connection 
 * with the database.
 */

public class HdmsConnection {
    private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
    /**
     * Shared by all callers and reused until it is found closed.
     */
    private static Connection con = null;
    //Default config file is located in conf directory
    private static final String DEFAULT_CONFIG_XML_FILE_PATH = "/conf/connection_info.xml";

    /**
     * This Method returns a connection
     * @return  the return value
     */
    public static Connection openConnection() throws java.lang.ClassNotFoundException, java.sql.SQLException {
        // The leading "/" makes this an absolute file system path, not relative to the working
        // directory.
        return openConnection(DEFAULT_CONFIG_XML_FILE_PATH);
    }
    
    /** 
     * Sets up the connection with a File 
     * @param  configFilePath  a db connection configuration file path
     */
    public static Connection openConnection(String configFilePath) throws java.lang.ClassNotFoundException, java.sql.SQLException {
        // An open cached connection is returned whatever configFilePath says. Failures are
        // thrown to the caller as ClassNotFoundException or SQLException.
        Debug.println("Parameter config = "+configFilePath);
        Debug.println("Connection is null? "+(con==null));
        if (con != null) {
            Debug.println("Connection is closed? "+con.isClosed()); 
        }
        //if connection already set, reuse it
        if (con != null && !con.isClosed() ) {
            Debug.println("Reuse connection in the HdmsConnection");
            return con;
        }
        try { 
            SAXBuilder builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS); 
            Document doc = JdomUtils.openDocument(new File(configFilePath));
            Element root = doc.getRootElement();
            // The config root needs url, passwd, userid and jdbcDriver child elements; their text
            // is trimmed.
            String c_url = root.getChildTextTrim("url");
            String c_passwd = root.getChildTextTrim("passwd");
            String c_userid = root.getChildTextTrim("userid");
            String c_jdbcDriver = root.getChildTextTrim("jdbcDriver");
            // Loading the driver class lets it register with DriverManager before the connect.
            Class.forName(c_jdbcDriver);
            con = DriverManager.getConnection(c_url, c_userid, c_passwd);
            // The password is left out of the debug dump.
            Debug.println("\n-----------------------------------------------------"+
                "\n|HdmsConnection Information:"+
                "\n|Connection Information from "+configFilePath+"\n"+
                "|   URL         = "+c_url+"\n"+
                "|   UserId      = "+c_userid+"\n"+
                "|   JDBC Driver = "+c_jdbcDriver+"\n"+
                "-----------------------------------------------------\n");
        } catch (JDOMException e) {
            e.printStackTrace();
            throw new SQLException("Cannot read connection config " + configFilePath, e);
        } catch (ClassNotFoundException | SQLException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException("Cannot open connection from " + configFilePath, e);
        }
        return con;
    }

    /**
     * Does nothing; the shared connection is left open.
     */
    public static void closeConnection() {
    }
}
