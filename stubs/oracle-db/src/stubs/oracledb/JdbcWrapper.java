/*
 * Part of the stand-in for the Oracle database server (see OracleStandInDriver), written from the
 * project's callers: wraps H2's connections, statements, result sets and metadata so that the
 * project's SQL and JDBC code meet what the Oracle server and driver gave them:
 * - SQL H2 cannot parse is rewritten: START WITH ... CONNECT BY PRIOR (as a recursive query),
 *   ROWID, and the anonymous block "begin ? := f(?,?); end;";
 * - a SELECT ... FOR UPDATE also selects H2's _ROWID_, so that a CLOB read from it (StandInClob)
 *   writes through to the selected row;
 * - getClob/getObject on a CLOB column give a StandInClob, and CLOB columns are named "CLOB";
 * - errors carry Oracle's texts where the code tests them;
 * - setString refuses more than 4000 characters, as the Oracle driver did;
 * - executeQuery runs an UPDATE, INSERT or DELETE, as the Oracle driver did.
 */
package stubs.oracledb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

class JdbcWrapper implements InvocationHandler {

    private static final List WRAPPED = Arrays.asList(new Class[] {Connection.class, Statement.class,
        PreparedStatement.class, CallableStatement.class, ResultSet.class, DatabaseMetaData.class,
        ResultSetMetaData.class});

    private static final Pattern CONNECT_BY = Pattern.compile("(?is)SELECT\\s+([\\w\\s,.]+?)\\s+FROM\\s+(\\w+)\\s+"
        + "START\\s+WITH\\s+(.+?)\\s+CONNECT\\s+BY\\s+PRIOR\\s+(\\w+)\\s*=\\s*(\\w+)");
    private static final Pattern ROWID = Pattern.compile("(?i)\\browid\\b");
    private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^(\\s*SELECT\\s.*?)(\\s+FROM\\s.*\\sFOR\\s+UPDATE\\b.*)$");
    private static final Pattern PLSQL_CALL = Pattern.compile("(?is)^\\s*begin\\s+\\?\\s*:=\\s*(\\w+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;\\s*$");

    private final Object _target;
    private final Connection _h2;

    private JdbcWrapper(Object target, Connection h2) {
        _target = target;
        _h2 = h2;
    }

    static Object wrap(Object target, Class type, Connection h2) {
        return Proxy.newProxyInstance(JdbcWrapper.class.getClassLoader(), new Class[] {type},
            new JdbcWrapper(target, h2));
    }

    static String rewrite(String sql) {
        sql = CONNECT_BY.matcher(sql).replaceAll("SELECT $1 FROM $2 WHERE $4 IN (WITH RECURSIVE TREE_(ID_) AS"
            + " (SELECT $4 FROM $2 WHERE $3 UNION ALL SELECT C_.$4 FROM $2 C_, TREE_ WHERE C_.$5 = TREE_.ID_)"
            + " SELECT ID_ FROM TREE_)");
        sql = ROWID.matcher(sql).replaceAll("_ROWID_");
        sql = FOR_UPDATE.matcher(sql).replaceAll("$1, _ROWID_$2");
        return PLSQL_CALL.matcher(sql).replaceAll("{? = call $1($2)}");
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (name.equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        if (args != null && args.length > 0 && args[0] instanceof String
            && (_target instanceof Connection || _target instanceof Statement)
            && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
            args[0] = rewrite((String) args[0]);
        }
        if (name.equals("setString") && args[1] instanceof String && ((String) args[1]).length() > 4000) {
            throw new SQLException("Data size bigger than max size for this type: " + ((String) args[1]).length());
        }
        try {
            if (_target instanceof ResultSet && args != null && args.length == 1
                && (name.equals("getClob") || name.equals("getObject"))) {
                ResultSet rs = (ResultSet) _target;
                int col = (args[0] instanceof String) ? rs.findColumn((String) args[0]) : ((Integer) args[0]).intValue();
                if (rs.getMetaData().getColumnType(col) == Types.CLOB) {
                    return clob(rs, col);
                }
            }
            Object result = m.invoke(_target, args);
            if ("CHARACTER LARGE OBJECT".equals(result)) {
                return "CLOB";
            }
            if (result != null && WRAPPED.contains(m.getReturnType())) {
                return wrap(result, m.getReturnType(), _h2);
            }
            return result;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (name.equals("executeQuery") && t instanceof SQLException
                && ((SQLException) t).getErrorCode() == ErrorCode.METHOD_ONLY_ALLOWED_FOR_QUERY) {
                // the Oracle driver runs an UPDATE, INSERT or DELETE through executeQuery too
                if (args == null || args.length == 0) {
                    ((PreparedStatement) _target).executeUpdate();
                } else {
                    ((Statement) _target).executeUpdate((String) args[0]);
                }
                return wrap(_h2.createStatement().executeQuery("SELECT 1 FROM DUAL WHERE 1 = 0"), ResultSet.class, _h2);
            }
            throw oracleError(t);
        } catch (SQLException e) {
            throw oracleError(e);
        }
    }

    /** The CLOB of the current row; writable when the row was selected FOR UPDATE. */
    private Object clob(ResultSet rs, int col) throws SQLException {
        Clob c = rs.getClob(col);
        if (c == null) {
            return null;
        }
        ResultSetMetaData md = rs.getMetaData();
        int last = md.getColumnCount();
        String update = null;
        long rowid = 0;
        if ("_ROWID_".equalsIgnoreCase(md.getColumnLabel(last))) {
            update = "UPDATE \"" + md.getSchemaName(col) + "\".\"" + md.getTableName(col) + "\" SET \""
                + md.getColumnName(col) + "\" = ? WHERE _ROWID_ = ?";
            rowid = rs.getLong(last);
        }
        return new StandInClob(c.getSubString(1, (int) c.length()), _h2, update, rowid);
    }

    /** H2's error as Oracle's, where the code tests Oracle's text. */
    private Throwable oracleError(Throwable t) {
        if (!(t instanceof SQLException)) {
            return t;
        }
        SQLException e = (SQLException) t;
        String text;
        switch (e.getErrorCode()) {
        case ErrorCode.DUPLICATE_KEY_1:
            text = "ORA-00001: unique constraint violated";
            break;
        case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
        case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
        case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
        case ErrorCode.SCHEMA_NOT_FOUND_1:
            text = "ORA-00942: table or view does not exist";
            break;
        case ErrorCode.STATEMENT_WAS_CANCELED:
        case ErrorCode.LOCK_TIMEOUT_1:
            text = "ORA-01013: user requested cancel of current operation";
            break;
        case ErrorCode.OBJECT_CLOSED:
            if (!(_target instanceof ResultSet)) {
                return e;
            }
            text = "ORA-01555: snapshot too old";
            break;
        case ErrorCode.COLUMN_NOT_FOUND_1:
            if (!(_target instanceof ResultSet)) {
                return e;
            }
            return new SQLException("Invalid column name", e.getSQLState(), 17006, e);
        default:
            return e;
        }
        return new SQLException(text + "\n" + e.getMessage(), e.getSQLState(), Integer.parseInt(text.substring(4, 9)), e);
    }
}
