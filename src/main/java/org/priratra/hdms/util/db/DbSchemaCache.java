/*
 * Caches table metadata for one database service and sets the inherited _dbsc field to itself.
 * Each cache is tied to a DbConnector: getInstance first obtains or builds that connector, then
 * returns the cache stored for the service in a static map, creating it if absent. The constructor
 * does the registration and makes the first cache the default. TableInfo objects are built on
 * first request and kept per table name under a lock. The org unit and the entity-name list are
 * also loaded once and reused, and further queries read table names from hdms_table.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.priratra.hdms.holdingarea.ProjectProvider;
import org.priratra.hdms.util.Debug;
import org.priratra.hdms.util.LogicalSchemaUtil;

public class DbSchemaCache extends DbUtils {

  /**
   * Maps table name to TableInfo and is also the lock for getTableInfo, so lookups of different
   * tables wait while one is being built.
   */
  private HashMap _tableInfoCache = new HashMap();
  /**
   * Maps service name to cache; filled by the constructor and guarded in getInstance by
   * synchronizing on this map.
   */
  private static HashMap _caches = new HashMap(5);
  private static DbSchemaCache _singleton = null;


  /**
   * Retrieves the orgUnit from the schema defined in the DbConnector
   * this cache was initialized with.
   */
  private static final String GET_TARGET_ORG_UNIT_SQL = "SELECT system_option_value FROM system_option WHERE system_option_keyword = 'ORG_UNIT_ID'";
  /**
   * -1 marks the value as not yet loaded; getOrgUnit treats any negative value as unloaded.
   */
  private int _orgUnit = -1;

  private String[] _entityNames = null; // sorted list of entity names


  //------------------------------------------------------------///


  /**
   * Delegates with a null service name, which is rejected.
   */
  private DbSchemaCache() {
     this((String) null);
  }


  //------------------------------------------------------------///


  private DbSchemaCache(String service) {
    super(service);

    if (service == null) {
      throw new IllegalArgumentException("DbSchemaCache must be created with a non-null service name!");
    }

    // Registration happens here rather than in getInstance, so every constructed cache is
    // reachable through _caches, and the first one becomes the default.
    _caches.put(service, this);
    _dbsc = this;

    if (_singleton == null) {
      _singleton = this;
    }
  }

  private DbSchemaCache(DbConnector dc) {
    this(dc.getConnectionParameters().getService());
  }

  //------------------------------------------------------------///


  /**
   * Gets the default instance of the SchemaCache that is using the default
   * connection.
   */
  public static DbSchemaCache getInstance() {
    return getInstance(null);
  }


  //------------------------------------------------------------///


  /**
   * Gets an instance of the SchemaCache driven by a connection to the named
   * service.
   */
   public static DbSchemaCache getInstance(String service) {

     DbConnector dc = null;

     try {
       // Building the connector also verifies its schemas; any failure is wrapped with the service
       // name. A null service asks for the default connector, which is null if none exists yet,
       // hence the check below.
       dc = DbConnector.getInstance(service);
     } catch (Exception e) {
     throw new RuntimeException("ERROR: The Database connection has not been initialized!\n" +
         "DbSchemaCache.getInstance(" + service + ")" + "\n" + e, e);
     }

     if (dc == null) {
       throw new IllegalStateException("ERROR: The Database connection has not been initialized!\n" +
           "DbSchemaCache.getInstance(" + service + ")");
     }

    DbSchemaCache dsc = null;

    // Lookup and creation happen under one lock, so two threads cannot both create a cache for one
    // service. For a null service with no default cache yet, the cache is built for the default
    // connector's service and, being the first, becomes the default.
    synchronized (_caches) {
    if (service == null) {
      dsc = _singleton;
    } else {
      dsc = (DbSchemaCache) _caches.get(service);
    }
    if (dsc == null) {
      dsc = new DbSchemaCache(dc);
    }
    }

    return dsc;
  }


 //------------------------------------------------------------///


  /**
   * Sets this instance of DbSchemaCache as the default.
   */
  public void setAsDefault() {
    _singleton = this;
  }


  //------------------------------------------------------------///


  /**
   * Returns the table metadata for the specified table name.  This method is thread safe.
   *
   */
  public TableInfo getTableInfo(String tabName) {
    TableInfo ti = null;
    synchronized (_tableInfoCache) {
      // A miss builds a new TableInfo while holding the lock; a table that does not exist is not
      // cached, so it is queried again on the next request.
      if ((ti = (TableInfo) _tableInfoCache.get(tabName)) == null) {
        try {
          ti = new TableInfo(this, tabName);
          _tableInfoCache.put(tabName, ti);
        } catch (NoSuchTableException e) {
          // a missing table is passed on unchanged so callers can treat it separately
          throw e;
        } catch (Exception e) {
          // Other failures become a RuntimeException carrying only the message text.
          throw new RuntimeException("Unable to retrieve table information for table " + tabName + ".  The system reported the following exception: " + e.getMessage());
        }
      }
    }
    return ti;
  }


  //------------------------------------------------------------///


  /**
   * Returns the names of all tables listed in the HDMS_TABLE table that are not
   * of type BS.
   */
  public String[] getHdmsTableNames() {
    // Rows of type BS are left out; the remaining names are returned in the order the query yields
    // them.
    String sql = "SELECT table_name FROM hdms_table WHERE table_type <> 'BS'";
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    ArrayList tabNames = new ArrayList(1000);
    try {
      conn = getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      int i = 0;

      while (rs.next()) {
        ++i;
        tabNames.add(rs.getString(1));

      }

      String[] nameArray = new String[tabNames.size()];
      tabNames.toArray(nameArray);

      return nameArray;

    } catch (SQLException e) {
      e.printStackTrace(System.err);
      throw new RuntimeException("Error retrieving data from hdms_table", e);
    } finally {
      DbUtils.close(rs);
      DbUtils.close(stmt);
      releaseConnection(conn);
    }

  }


  //------------------------------------------------------------///


  private TableInfo[] getHdmsTables() {
    TableInfo ti;
    String sql = "SELECT table_name FROM hdms_table";
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    ArrayList tables = new ArrayList(1000);
    try {
      conn = getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      int i = 0;

      while (rs.next()) {
        ++i;
        String tabName = rs.getString(1);
        Debug.println("Table " + i + ": " + tabName);

        // A table whose metadata cannot be loaded is printed and skipped, so the array can be
        // shorter than the row count; an SQLException on the listing itself returns null instead.
        try {
          ti = getTableInfo(tabName);
          tables.add(ti);
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }

      TableInfo[] tabArray = new TableInfo[tables.size()];
      tables.toArray(tabArray);

      return tabArray;

    } catch (SQLException e) {
      e.printStackTrace(System.err);
      return null;
    } finally {
      DbUtils.close(rs);
      DbUtils.close(stmt);
      releaseConnection(conn);
    }
  }


  //------------------------------------------------------------///


  public ProjectProvider getProjectProvider() {
    return ProjectProvider.getInstance(this);
  }


  //------------------------------------------------------------///


  public int getOrgUnit() throws Exception {

    // The first successful query stores the value, which is then returned without touching the
    // database again.
    if (_orgUnit > -1) {
      return _orgUnit;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      stmt = getPreparedStatement(GET_TARGET_ORG_UNIT_SQL);
      rs = stmt.executeQuery();
      if (rs.next()) {
        // The option is stored as text; a non-integer value throws NumberFormatException, and a
        // negative one is returned but looked up again on the next call.
        _orgUnit = Integer.parseInt(rs.getString(1));
      } else {
        // A missing ORG_UNIT_ID row is treated as an error rather than given a default.
        throw new RuntimeException("Failed to retrieve the ORG_UNIT_ID " +
            "from the SYSTEM_OPTION table!");
      }

    } catch (SQLException se) {

      throw se;

    } finally {

    	DbUtils.close(rs);
      	DbUtils.close(stmt);

    }

    return _orgUnit;
  }

  //------------------------------------------------------------///

  public long getNextOraSeq(String seqName) throws SQLException {
    return DbUtils.getNextOraSeq(this, seqName);
  }

  //------------------------------------------------------------///

  public DbConnector getDbConnector() {
    return _dbConnector;
  }

  //------------------------------------------------------------///

  public String[] getEntityNames() {
    if (_entityNames != null) {
      return _entityNames;
    }
    // Fetched once and kept; isTopLevelTable relies on this array being sorted for its binary
    // search.
    _entityNames = LogicalSchemaUtil.getEntityNames();
    return _entityNames;
  }

  //------------------------------------------------------------///

  public boolean isTopLevelTable(String tn) {
    getEntityNames();
    // getEntityNames is called above only to load the field. Matching is exact and case-sensitive,
    // and any non-negative index means the name is present.
    return Arrays.binarySearch(_entityNames, tn) >= 0;
  }

  //------------------------------------------------------------///

  private void dumpTree(String table) {

    TableInfo ti;
    ti = getTableInfo(table);
    dumpTree(ti);
  }

  //------------------------------------------------------------///

  private void dumpTree(TableInfo ti) {
    Debug.println("TableInfo retrieved for " + ti.getName());
    // Walks the child tables depth first, logging each table as it is reached.
    TableInfo[] cti = ti.getChildTables();
    if (cti.length > 0) {
      Debug.println("Child tables found: " + cti.length);
      for (int j = 0; j < cti.length; j++) {
        dumpTree(cti[j]);
      }
    }
  }

  //------------------------------------------------------------///

  public static void main(String[] args) {

    DbSchemaCache dsc = DbSchemaCache.getInstance();
    TableInfo ti;
    String table;

    long t = System.currentTimeMillis();

    table = "ELEMENT_GLOBAL";
    ti = dsc.getTableInfo(table);
    String pc = ti.getPrimaryKeyColumnName();

    IndexInfo ii[] = ti.getUniqueIndexes();
    Debug.println("Unique indexes on " + table);
    for (int i = 0; i < ii.length; i++) {
      // An index counts as an alternate key when its columns do not include the primary-key
      // column.
      Debug.println(ii[i] + ", alt key: " +
                    !Arrays.asList(ii[i].getColumnNames()).contains(pc));
    }

    // The cast applies to the millisecond difference before dividing, so this prints whole seconds
    // rounded down; 2500 ms gives 2.
    Debug.println("Elapsed time: " + (int) (System.currentTimeMillis() - t) / 1000);

  } // main

}
