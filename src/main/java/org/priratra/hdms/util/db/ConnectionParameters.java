package org.priratra.hdms.util.db;

import java.io.File;
import java.io.Serializable;

import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.Test;
import org.priratra.util.JdomUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Contains the parameters necessary to open a connection but provides no code
 * for actually implementing the connection.
 */
public class ConnectionParameters implements Serializable {

  private String url;
  private String pwd;
  private String jdbcDriver;
  private String service;
  private String user;
  private String deleteSchema;

  /**
   * Loads a configuration file named "service.dbci" from the
   * configuration directory PathUtils.getApplicationRoot() + conf/
   *
   * If the file containing the configuration information cannot be found,
   * then a RuntimeException is thrown.
   *
   * The file is read for the following XML elements:
   *   <?xml version="1.0" ?>
   *   <pool_config>
   *
   *     <url>jdbc:oracle:thin:@dbhost.example:1521:orcl</url>
   *     <jdbcDriver>oracle.jdbc.driver.OracleDriver</jdbcDriver>
   *     <userid>SCHEMA</userid>
   *     <passwd>PASSWORD</passwd>
   *     <deleteSchema>DELETE_SCHEMA</deleteSchema>
   *
   *   </pool_config>
   */
  public void load(String service) throws Exception {

    String clientRoot = PathUtils.getApplicationRoot();
    // No separator is added after the root, so the root must end with one. For example, root
    // "/app/" and service "x" give "/app/conf/x.dbci".
    String fileName = clientRoot + "conf/" + service + ".dbci";
    File configFile = new File(fileName);

    // A directory with that name counts as a missing file.
    if (!configFile.exists() || configFile.isDirectory()) {
      throw new RuntimeException("Configuration file not found: " + fileName);
    }

    Document doc = JdomUtils.openDocument(configFile);
    Element e = doc.getRootElement();
    // JDOM returns null for an absent element, so any missing setting stays null. A null
    // deleteSchema tells DbConnector to skip that schema check.
    url = e.getChildTextTrim("url");
    pwd = e.getChildTextTrim("passwd");
    user = e.getChildTextTrim("userid");
    jdbcDriver = e.getChildTextTrim("jdbcDriver");
    deleteSchema = e.getChildTextTrim("deleteSchema");
    // The service name is stored only after the file was read without an exception.
    this.service = service;
  }

  //------------------------------------------------------------///

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  //------------------------------------------------------------///

  public String getPwd() {
    return pwd;
  }

  public void setPwd(String pwd) {
    this.pwd = pwd;
  }

  //------------------------------------------------------------///

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public void setJdbcDriver(String jdbcDriver) {
    this.jdbcDriver = jdbcDriver;
  }

  //------------------------------------------------------------///

  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  //------------------------------------------------------------///

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  //------------------------------------------------------------///

  public String getDeleteSchema() {
    return deleteSchema;
  }

  public void setDeleteSchema(String deleteSchema) {
    this.deleteSchema = deleteSchema;
  }

  //------------------------------------------------------------///

  public static void main(String[] ignore) throws Exception {
    ConnectionParameters cp = new ConnectionParameters();
    // This only checks that the file for this service is found and parses.
    cp.load("hdmssepdx");
    Test.println("Done.");
  }

}
