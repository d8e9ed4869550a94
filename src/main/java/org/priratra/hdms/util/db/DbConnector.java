/*
 * Keeps one JDBC connection per service name and hands it out to callers, building each connector
 * on first request from the service's ConnectionParameters. getInstance creates a connector and
 * opens its connection through newConnection. It then checks that the configured schemas exist and
 * only then stores the connector in a static table keyed by service. The first connector built
 * becomes the default returned for a null service. getConnection reopens the held connection if it
 * has been closed, reopen replaces it with retries and a test query, and releaseConnection never
 * closes it, so the one connection is shared by every caller of the connector.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.Test;
import org.priratra.util.LogUtil;

/**
 * <p>Provides connectivity to a DB via a single managed connection
 * per service.</p>
 */
public class DbConnector {

  //------------------------------------------------------------///

  public static final String DEFAULT_CONFIG_FILE = "b4exchanger.properties";
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.util.db");
  /**
   * The single connection this connector owns; replaced by getConnection and reopen, closed by
   * checkSchemas on failure and by finalize.
   */
  private Connection _conn;
  /**
   * Text of the form host part plus " as " user, rewritten by every newConnection call; empty
   * until the first connection is made.
   */
  private String _connectionInfo = "";
  /**
   * Default connector used when no service is given; set by the first init and by setAsDefault,
   * and null until any connector exists.
   */
  private static DbConnector _singleton = null;
  private ConnectionParameters _cparms = null;

  //------------------------------------------------------------///

  public static final int RETRY_COUNT = 3;

  /**
   * Stores DbConnectors as values with the service name as key.
   */
  private static Hashtable _connectors = new Hashtable(5);

  //------------------------------------------------------------///


  private static final String CHECK_FOR_SCHEMA_SQL = "SELECT COUNT(*) FROM all_users WHERE username = ?";


  //------------------------------------------------------------///


  private DbConnector(String service) throws Exception {
    ConnectionParameters cparms = new ConnectionParameters();
    cparms.load(service);
    init(cparms);
  }

  //------------------------------------------------------------///


  private DbConnector(ConnectionParameters cparms) throws Exception {
    init(cparms);
  }

  //------------------------------------------------------------///


  private void init(ConnectionParameters cparms) throws Exception {

    _cparms = cparms;
    _conn = newConnection();
    // Only the first connector ever initialised becomes the default automatically; later ones need
    // setAsDefault.
    if (_singleton == null) {
      _singleton = this;
    }
    System.out.println(
        "Database Name: " + _conn.getMetaData().getDatabaseProductName() +
        "\nDatabase Version:" + _conn.getMetaData().getDatabaseProductVersion() +
        "\nDriver Name: " + _conn.getMetaData().getDriverName() +
        "\nDriver Version: " + _conn.getMetaData().getDriverVersion());
  }


  //------------------------------------------------------------///


  public void setAsDefault() {
    _singleton = this;
  }

  //------------------------------------------------------------///


  public Connection newConnection() throws Exception {
    Connection conn;
    String url = _cparms.getUrl();
    String pwd = _cparms.getPwd();
    String user = _cparms.getUser();

    // Takes everything after the first '@' in the URL; with no '@', indexOf gives -1, the start
    // becomes 0 and the whole URL is kept. The field is overwritten even when the caller keeps the
    // returned connection for itself.
    _connectionInfo = url.substring(url.indexOf("@") + 1) + " as " + user;

    // Loads the driver class by name first so DriverManager can find it; an unknown class name
    // reaches the caller as ClassNotFoundException.
    Class.forName(_cparms.getJdbcDriver());
    conn = DriverManager.getConnection(url, user, pwd);

    return conn;
  }


  //------------------------------------------------------------///


  public Connection getConnection() {
    try {
      // A closed connection is replaced; if that fails the warning is logged and the old closed
      // connection is still returned.
      if (_conn.isClosed()) {
        _conn = newConnection();
      }
    } catch (Exception e) {
      _log.log(Level.WARNING, "DbConnector: getConnection(): unable to " +
          "retrieve connection\n Exception is caught but not being handled by " +
          "this method.", e);
    }
    return _conn;
  }


  //------------------------------------------------------------///


  public void releaseConnection(Connection conn) {
    // For the shared connection or null this does nothing and the connection stays open for the
    // next caller. Any other connection, such as one taken straight from newConnection, only
    // triggers a warning and is not closed.
    if (conn == null || conn == _conn) {
      return;
    }
    _log.log(Level.WARNING, "DbConnector: releaseConnection(): You cannot " +
             "return a connection that did is not come from this connection pool!");
  }


  //------------------------------------------------------------///


  public ConnectionParameters getConnectionParameters() {
    return _cparms;
  }


  //------------------------------------------------------------///


  public String getConnectionInfo(Connection conn) {
    if (conn == null || conn == _conn) {
      return getConnectionInfo();
    }

    _log.log(Level.WARNING, "DbConnector: getConnectionInfo(): You cannot " +
             "get connection information from a connection that did not come" +
             " from this connection pool!");

    return "";
  }


  //------------------------------------------------------------///


  /**
   * Attempts to reopen a single connection.  If after {@value #RETRY_COUNT}
   * attempts a connection cannot be made, then an exception is thrown.
   *
   * @return a viable connection or throws a RuntimeException if none
   * could be acquired.
   */
  public Connection reopen() {

    try {
      // The old connection is closed first; a failure here is expected when it has already died.
      _conn.close();
    } catch (SQLException sqle) {
      // consume exception on assumption connection failed
    }

    Connection conn = null;
    Exception ex = null;
    int i = 0;
    // Each pass tries to open a fresh connection and runs the test query on _conn. If
    // newConnection threw, _conn still holds the previous, closed connection, so the test fails
    // and the pass counts as an attempt. With RETRY_COUNT 3, i becomes 1, 2, 3 and the loop stops
    // after the third failed attempt.
    while (true) {
      try {
        _conn = newConnection();
      } catch (Exception e) {
        ex = e;
      }
      if (testConnection(_conn)) {
        conn = _conn;
        break;
      }
      try {
        _conn.close();
      } catch (SQLException sqle) {
        // consume exception on assumption connection failed
      }
      ++i;
      if (i == RETRY_COUNT) {
        break;
      }
    }

    // conn is set only when a test passed, so null here means every attempt failed; the last
    // exception from newConnection, if any, is added to the message.
    if (conn == null) {
      String failMsg = "Unable to open a connection to the database. " +
                       "Check your connecton configuration and database status.";
      if (ex != null) {
        failMsg += " The system reported: " + ex;
      }
      _log.log(Level.SEVERE, failMsg);
      throw new RuntimeException(failMsg);
    }

    return _conn; // active connection
  }


  //------------------------------------------------------------///


  public static synchronized DbConnector getInstance() throws Exception {
      // Returns null until some connector has been built, since nothing here creates one.
      return _singleton;
  }


  //------------------------------------------------------------///


  public static synchronized DbConnector getInstance(String service) throws Exception {

    DbConnector dc = null;

    // A null service never creates a connector; it yields the default, which may be null.
    if (service == null) {
      dc = _singleton;
    } else {
      dc = (DbConnector) _connectors.get(service);
      if (dc == null) {
        dc = new DbConnector(service);
        // Schemas are checked before the connector is stored, so a failed check throws, nothing is
        // cached, and the next call for the same service starts again from scratch.
        dc.checkSchemas();
        _connectors.put(service, dc);
      }
    }

    return dc;
  }


  //------------------------------------------------------------///


  public static synchronized DbConnector getInstance(ConnectionParameters cparms) throws Exception {

    DbConnector dc;
    // The service name is the cache key; Hashtable rejects a null key with NullPointerException,
    // so the parameters must carry a service. An existing connector for that service is returned
    // even if these parameters differ.
    String service = cparms.getService();

    if ((dc = (DbConnector) _connectors.get(service)) == null) {
      dc = new DbConnector(cparms);
      dc.checkSchemas();
      _connectors.put(service, dc);
    }

    return dc;
  }


 //------------------------------------------------------------///


  public String getConnectionInfo() {
    return _connectionInfo;
  }

  //------------------------------------------------------------///

  public void finalize() throws Exception {
    // Closes the held connection when the connector is garbage-collected; connectors stored in the
    // static table stay reachable and are not collected.
    if (_conn != null) {
      _conn.close();
    }
  }


  //------------------------------------------------------------///


  public static boolean testConnection(Connection conn) {
    Statement stmt = null;
    ResultSet rs = null;
    boolean test;
    try {
      stmt = conn.createStatement();
      // Uses the one-row dual table; if no row comes back, getInt throws, which is caught below
      // and reported as false.
      rs = stmt.executeQuery("SELECT 1 FROM dual");
      rs.next();
      test = rs.getInt(1) == 1;
    } catch (SQLException e) {
      _log.log(Level.WARNING, "Exception testing connection", e);
      test = false;
    } finally {
    	close(rs);
      close(stmt);
    }

    return test;
  }


  //------------------------------------------------------------///


  public static void close(ResultSet rs) {
      if (rs == null) return;
      try {
          rs.close();
      } catch (SQLException e) {
          _log.log(Level.WARNING, "Error closing result set", e);
      }
  }


  //------------------------------------------------------------///


  public String getSchema() {
    return _cparms.getUser();
  }


  //------------------------------------------------------------///


  public String getDeleteSchema() {
    return _cparms.getDeleteSchema();
  }


  //------------------------------------------------------------///


  public void checkSchema(String schema) {

    boolean supportsSchemas;

    try {
      // If the metadata itself cannot be read, schemas are treated as unsupported and the check is
      // skipped.
      supportsSchemas = _conn.getMetaData().supportsSchemasInTableDefinitions();
    } catch (SQLException e) {
      supportsSchemas = false;
    }

    if (!supportsSchemas) {
      Debug.println("DEBUG: this database does not support schemas!");
      return;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = _conn.prepareStatement(CHECK_FOR_SCHEMA_SQL);
      // Upper-cased because unquoted user names are stored in upper case in all_users.
      stmt.setString(1, schema.toUpperCase());
      rs = stmt.executeQuery();
      rs.next();
      // A count of 0 means no user of that name exists; this RuntimeException is not an
      // SQLException, so it passes the catch below unchanged.
      if (rs.getInt(1) == 0) {
        _log.log(Level.SEVERE, "No such schema: " + schema +
            " for database connection: "  + _connectionInfo);

        throw new RuntimeException("No such schema: " + schema +
            " for database connection: "  + _connectionInfo);
      }
    } catch (SQLException e) {
      _log.log(Level.SEVERE, "An unexpected error occurred while attempting to access the schema " + schema +
                             " for database connection: " +
                             _connectionInfo + ".\n" + e, e);
      throw new RuntimeException("An unexpected error occurred while attempting to access the schema " + schema +
                                 " for database connection: " +
                                 _connectionInfo + ".\n" + e, e);
    } finally {
      close(stmt);
    }
  }


  //------------------------------------------------------------///


  private void checkSchemas() {
    try {
      checkSchema(_cparms.getUser());
      // The delete schema is optional; a missing deleteSchema element in the configuration leaves
      // it null and skips its check.
      if (getDeleteSchema() != null) {
        checkSchema(getDeleteSchema());
      }
    } catch (RuntimeException e) {
      try {
        // The connection is closed before the failure is rethrown, since getInstance will not
        // store this connector.
        _conn.close();
      } catch (SQLException sqle) {
        // consume exception, the schema failure is reported
      }
      throw e;
    }
  }


  //--------------------------------------------------------------///


  public static void close(Statement stmt) {
    if (stmt == null) return;
    try {
      stmt.close();
    } catch (SQLException e) {
      _log.log(Level.WARNING, "Error closing Statement", e);
    }
  }


 //------------------------------------------------------------///

  public static void main(String[] args) throws Exception {
    String service = "b4dxcentral";
    if(args.length > 0) service = args[0];
    // Builds and tests the connector for the service, then closes its connection, so the second
    // lookup through the default instance shows getConnection opening a new one.
    DbConnector dc = getInstance(service);
    Connection conn = dc.getConnection();
    if (testConnection(conn)) {
      Test.println("Connection successful. " + dc.getConnectionInfo());
    } else {
      Test.println("Connection failed! " + dc.getConnectionInfo());
    }
    conn.close();
    dc = getInstance();
    conn = dc.getConnection();
    if (testConnection(conn)) {
      Test.println("Connection successful. " + dc.getConnectionInfo());
    } else {
      Test.println("Connection failed! " + dc.getConnectionInfo());
    }

  } // main




}
