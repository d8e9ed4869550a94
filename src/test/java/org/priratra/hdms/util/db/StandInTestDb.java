package org.priratra.hdms.util.db;

import java.io.File;

/**
 * Opens, once per test run, the default connector and schema cache on a new database of the
 * database stand-in under target/testdb, apart from the programs' database under data/.
 */
public class StandInTestDb {

    public static final String SERVICE = "standin-test";
    private static DbSchemaCache _dbsc = null;

    public static synchronized DbSchemaCache open() throws Exception {
        if (_dbsc == null) {
            File[] old = new File("target/testdb").listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            ConnectionParameters cp = new ConnectionParameters();
            cp.setService(SERVICE);
            cp.setUrl("jdbc:oracle-standin:./target/testdb/hdms");
            cp.setJdbcDriver("stubs.oracledb.OracleStandInDriver");
            cp.setUser("HDMS");
            cp.setPwd("hdms");
            DbConnector.getInstance(cp).setAsDefault();
            _dbsc = DbSchemaCache.getInstance(SERVICE);
            _dbsc.setAsDefault();
        }
        return _dbsc;
    }

    /** Runs a statement of a test's own setup on the shared connection. */
    public static void exec(String sql) throws Exception {
        open().getConnection().createStatement().execute(sql);
    }
}
