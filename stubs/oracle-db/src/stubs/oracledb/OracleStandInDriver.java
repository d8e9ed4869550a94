/*
 * Stand-in for the Oracle database server, which cannot be had here; written from the project's
 * callers (util/db/DbConnector, the .dbci files, HDMSConfig and the SQL in the code).
 *
 * A JDBC driver that hands every connection on to an H2 file database in Oracle mode, shared by
 * several programs through H2's auto-server mode. It takes two kinds of URL:
 *   jdbc:oracle-standin:<H2 database path>      e.g. jdbc:oracle-standin:./data/b4dxcentral
 *   jdbc:oracle:thin:@<this machine>:<port>:<sid>  opens ./data/<sid>
 * The tables live in a schema named after the upper-cased user. A new schema first gets the
 * data-dictionary views and database functions (oracle_dictionary.sql beside this class on the
 * class path), then the program's own db/schema.sql (read relative to the working directory).
 */
package stubs.oracledb;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {

    public static final String PREFIX = "jdbc:oracle-standin:";
    public static final String SCHEMA_SCRIPT = "db/schema.sql";
    private static final Pattern THIN = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+)(?::\\d+)?[:/](\\w+)");

    static {
        // H2's auto server listens on, and tells the other programs, the loopback address only
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 database path a URL names, or null when the URL is not for this driver. */
    static String databasePath(String url) {
        if (url.startsWith(PREFIX)) {
            return url.substring(PREFIX.length());
        }
        Matcher m = THIN.matcher(url);
        if (m.matches() && isThisMachine(m.group(1))) {
            return "./data/" + m.group(2);
        }
        return null;
    }

    private static boolean isThisMachine(String host) {
        try {
            return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            return false;
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        String path = databasePath(url);
        if (path == null) {
            return null;
        }
        String schema = info.getProperty("user", "").toUpperCase();
        Properties h2Info = new Properties();
        h2Info.setProperty("user", schema);
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection conn = org.h2.Driver.load().connect("jdbc:h2:" + path
            + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE", h2Info);
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
            stmt.execute("SET SCHEMA \"" + schema + "\"");
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = 'USER_CONSTRAINTS'");
            rs.next();
            if (rs.getInt(1) == 0) {
                // a new schema: the checked file first, so that a wrong working directory leaves it new
                if (!new File(SCHEMA_SCRIPT).isFile()) {
                    throw new SQLException(SCHEMA_SCRIPT + " not found in " + new File("").getAbsolutePath()
                        + "; run the programs from the repository root");
                }
                stmt.execute("RUNSCRIPT FROM 'classpath:/stubs/oracledb/oracle_dictionary.sql'");
                stmt.execute("RUNSCRIPT FROM '" + SCHEMA_SCRIPT + "'");
            }
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        stmt.close();
        return (Connection) JdbcWrapper.wrap(conn, Connection.class, conn);
    }

    public boolean acceptsURL(String url) {
        return databasePath(url) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
