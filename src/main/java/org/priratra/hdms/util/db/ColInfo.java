/*
 * Describes one table column (name, JDBC type code, database type name, nullability) and adds
 * facts that need the owning TableInfo or the database, loaded on first request. Foreign-key info
 * comes either from setForeignKeyInfo or from the TableInfo on first use. The default value is
 * read once from user_tab_columns over the connection inherited from DbUtils and then kept. The
 * type tests steer toSQL, which turns a Java value into an SQL literal for this column. isDomain
 * follows the foreign key to the referenced table's own TableInfo.
 */
package org.priratra.hdms.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;

import org.priratra.util.LogUtil;
import org.priratra.util.TextUtils;

/**
 * <p>Wrapper for a column in a database table</p>
 */

public class ColInfo extends DbUtils {

  String name;

  /**
   * JDBC type code, compared against java.sql.Types constants by the is...Type tests.
   */
  int type;

  String typeName;

  ForeignKeyInfo fkInfo = null;

  boolean nullable;

  private TableInfo _ti;
  /**
   * Set once the foreign key has been resolved, so a null result is remembered too and the
   * TableInfo is not asked again.
   */
  private boolean _fkInit = false;

  // the default value for the column, as reported by the database,
  // or null if the column has no default value.
  private String _dfltVal = null;
  /**
   * Becomes true before the query runs, so a failed lookup leaves _dfltVal null for the rest of
   * this object's life.
   */
  private boolean _dfltInit = false;

  public ColInfo(TableInfo ti) {
  	super(ti);
    _ti = ti;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  //------------------------------------------------------------///

  /**
   * Returns the database type name of this column.
   */
  public String getTypeName() {
    return typeName;
  }

  //------------------------------------------------------------///

  void setForeignKeyInfo(ForeignKeyInfo fki) {
    // Only the first value sticks: once a value is set here or resolved by getForeignKeyInfo,
    // later calls are ignored.
    if (!_fkInit) {
      fkInfo = fki;
      _fkInit = true;
    }
  }

  public ForeignKeyInfo getForeignKeyInfo() {
    if (!_fkInit) {
      fkInfo = _ti.getForeignKeyInfo(name);
      _fkInit = true;
    }
    return fkInfo;
  }

  //------------------------------------------------------------///

  public boolean isCharType() {
    return (type == Types.CHAR || type == Types.VARCHAR);
  }

  //------------------------------------------------------------///

  public boolean isDateType() {
    return (type == Types.DATE || type == Types.TIMESTAMP);
  }

  //------------------------------------------------------------///

  public boolean isClobType() {
    // A column reported as Types.OTHER also counts when its type name is CLOB, ignoring case; for
    // such columns typeName must be non-null or the call throws.
    return (type == Types.CLOB || (type == Types.OTHER && typeName.equalsIgnoreCase("CLOB")));
  }

  //------------------------------------------------------------///

  public boolean isNumericType() {
    boolean isNumericType;
    switch (type) {
      // These are the java.sql.Types codes for NUMERIC, DECIMAL, INTEGER, SMALLINT, BIGINT and
      // TINYINT; FLOAT, REAL and DOUBLE columns fall to the default and report false.
      case 2:
      case 3:
      case 4:
      case 5:
      case (-5):
      case (-6):
        isNumericType = true;
        break;
      default:
        isNumericType = false;
    }
    return isNumericType;
  }

  //------------------------------------------------------------///

  public String toSQL(Object v) {
    // A null value yields null rather than the SQL keyword NULL, so callers must handle that case
    // themselves.
    String sql = null;
    if (v != null) {
      if (isCharType()) {
        // Character columns require a String value; any other object type fails this cast with
        // ClassCastException.
        String s = (String) v;
        // double up single quotes
        if (s.indexOf('\'') != -1) {
          s = TextUtils.escapeSQL(s);
        }
        sql = "'" + s + "'";
      } else if (isDateType()) {
        // Date columns accept either a String, parsed by DbUtils, or a java.util.Date; a parse
        // failure is logged and rethrown as an unchecked exception.
        if (v instanceof String) {
          try {
            sql = DbUtils.toEscapedOraDate((String) v);
          } catch (ParseException pe) {
            LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
                .log(Level.SEVERE, pe.getMessage() + " error creating temporary filter on a date field.", pe);
            throw new RuntimeException("Invalid date", pe);
          }
        } else {
          sql = DbUtils.toEscapedOraDate((Date) v);
        }
      } else { // all other types use their string form
        // Numbers and other values are written unquoted through toString, e.g. an Integer 42
        // becomes 42.
        sql = v.toString();
      }
    }
    return sql;
  }

  //------------------------------------------------------------///

  public String getDefaultValue() {
    if (_dfltInit) return _dfltVal;
    _dfltInit = true;
    _dfltVal = null;

    // Looks the column up by table and column name in the current user's dictionary view; the
    // names are bound exactly as held, and no matching row leaves the default null.
    String sql = "SELECT data_default FROM user_tab_columns" +
        " WHERE table_name = ?" +
        " AND column_name = ?";
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = getConnection();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, _ti.getName());
      stmt.setString(2, name);
      rs = stmt.executeQuery();
      if (rs.next()) {
        _dfltVal = rs.getString(1);
      }
    } catch (SQLException e) {
        LogUtil.getLogger("org.priratra.hdms.exchange.ImportTool")
            .log(Level.WARNING, e.getMessage() + " exception caught but not handled; sql = " + sql, e);
    } finally {
      DbUtils.close(rs);
      DbUtils.close(stmt);
      releaseConnection(conn);
    }

    return _dfltVal;
  }

  //------------------------------------------------------------///

  public boolean isNullable() {
    return nullable;
  }

  //------------------------------------------------------------///

  public boolean isForeignKey() {
    return getForeignKeyInfo() != null;
  }

  //------------------------------------------------------------///

  /**
   * Returns true if this field is a key to a domain table.
   */
  public boolean isDomain() {
    boolean isDomain = false;
    ForeignKeyInfo fki = getForeignKeyInfo();
    if (fki != null) {
      // The referenced table's TableInfo is fetched through the schema cache, which builds and
      // caches it on first use.
      isDomain = _dbsc.getTableInfo(fki.getRefTabName()).isDomain();
    }
    return isDomain;
  }

  //------------------------------------------------------------///

  public String toString() {
    return name + "\t" + typeName;
  }

  //------------------------------------------------------------///


	/**
	 * Returns the TableInfo object associated with this ColInfo.
	 */
	public TableInfo getTableInfo() {
  	return _ti;
	}

} // ColInfo
