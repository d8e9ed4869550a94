/*
 * Hands out one shared provider per DbSchemaCache and, within each provider, one shared Project
 * per project ID. Providers live in the static _projProviders map, which is also the lock that
 * guards the default-instance field. Lookups by project name or by holding-area record ID run a
 * one-column query and pass the first ID returned to getProject(int). All lookups therefore end in
 * the same per-ID cache.
 */
package org.priratra.hdms.holdingarea;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.priratra.hdms.util.Test;
import org.priratra.hdms.util.db.DbSchemaCache;
import org.priratra.hdms.util.db.DbUtils;
import org.priratra.util.LogUtil;

public class ProjectProvider extends DbUtils {
  private static Logger _log = LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool");

  /**
   * Holds Project objects by Integer ID. The map is its own lock, and the shown code never removes
   * an entry.
   */
  private HashMap _projects = new HashMap();

  /**
   * Holds providers by schema cache. getInstance methods synchronize on this map before reading or
   * writing it or _defaultProjectProvider.
   */
  private static HashMap _projProviders = new HashMap();
  private static ProjectProvider _defaultProjectProvider = null;

  private ProjectProvider() {
    this((String)null);
  }

  private ProjectProvider(String connectTo) {
    this(DbSchemaCache.getInstance(connectTo));
  }

  private ProjectProvider(DbSchemaCache dbsc) {
    super(dbsc);
  }

  /**
   * The caller must hold the _projProviders lock. The nested getInstance call locks it again,
   * which Java monitors allow. The default provider is also registered in the map under its cache.
   */
  private static ProjectProvider getDefaultInstance() {
    if (_defaultProjectProvider == null) {
      _defaultProjectProvider = getInstance(DbSchemaCache.getInstance());
    }
    return _defaultProjectProvider;
  }

  public static ProjectProvider getInstance() {
    synchronized (_projProviders) {
      return getDefaultInstance();
    }
  }

  /**
   * A null cache yields the default provider.
   */
  public static ProjectProvider getInstance(DbSchemaCache dbsc) {
    ProjectProvider result = null;
    synchronized (_projProviders) {
      if (dbsc == null) {
        result = getDefaultInstance();
      }
      else {
        result = (ProjectProvider)_projProviders.get(dbsc);
        if (result == null) {
          result = new ProjectProvider(dbsc);
          _projProviders.put(dbsc, result);
        }
      }
    }
    return result;
  }

  /**
   * The Project is built on the first request for an ID, and later calls for that ID return the
   * same object.
   */
  public Project getProject(int projID) {
    Integer key = new Integer(projID);
    Project result = null;
    synchronized (_projects) {
      result = (Project)_projects.get(key);
      if (result == null) {
        result = new Project(_dbsc, projID);
        _projects.put(key, result);
      }
    }
    return result;
  }

  static final String GET_PROJ_FOR_NAME =
      "SELECT IMPORT_PROJECT_ID FROM IMPORT_PROJECT WHERE project_name = ?";

  /**
   * Returns null both when no project has the name and when the query fails, logging the failure.
   * The statement is closed either way.
   */
  public Project getProject(String projName) {
    PreparedStatement ps = null;
    try {
      ps = _dbsc.getPreparedStatement(GET_PROJ_FOR_NAME);
      ps.setString(1, projName);
      return getProject(ps);
    }
    catch (SQLException ex) {
      _log.log(Level.SEVERE, ex.getMessage() + " unexpected error getting a project by name.", ex);
      return null;
    }
    finally {
      DbSchemaCache.close(ps);
    }
  }

  static final String GET_PROJ_FOR_RECORD_ID =
      "SELECT import_project_id FROM import_detail WHERE import_detail_id = ?";

  /**
   * recordID is an import_detail_id. A missing row and a query error both yield null.
   */
  public Project getProjectForRecordID(long recordID) {
    PreparedStatement ps = null;
    try {
      ps = _dbsc.getPreparedStatement(GET_PROJ_FOR_RECORD_ID);
      ps.setLong(1, recordID);
      return getProject(ps);
    }
    catch (SQLException ex) {
      _log.log(Level.SEVERE, ex.getMessage() + " unexpected error getting a project by ID.", ex);
      ex.printStackTrace(System.err);
      return null;
    }
    finally {
      DbSchemaCache.close(ps);
    }
  }

  /**
   * Only the first row is used, and its ID goes through the shared per-ID cache. This method
   * closes the result set; the caller closes the statement.
   */
  private Project getProject(PreparedStatement ps) throws SQLException {
    ResultSet rs = null;
    int projectID = -1;
    try {
      rs = ps.executeQuery();
      if (rs.next()) {
        return getProject(rs.getInt(1));
      }
      else {
        return null;
      }
    }
    finally {
      DbSchemaCache.close(rs);
    }
  }

  /**
   * The constructor here bypasses the static registry, so this provider keeps its own project
   * cache.
   */
  public static void main(String[] args) {
    int projID = 68;
    ProjectProvider pp = new ProjectProvider();
    Project proj1 = pp.getProject(projID);
    Test.println("Project " + projID + "=" + proj1);

    long recID = 190368;
    Project proj2 = pp.getProjectForRecordID(recID);
    Test.println("Project for recID " + recID + "=" + proj2);

  }
}
