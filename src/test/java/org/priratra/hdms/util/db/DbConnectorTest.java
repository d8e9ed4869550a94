/*
 * Runs DbConnector.main on a service registered only for this test and compares what it prints.
 * Standard output goes to a buffer during the call and is restored in a finally block, so later
 * tests print normally.
 */
package org.priratra.hdms.util.db;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DbConnectorTest {

    @Test
    public void connectionTestOfAServiceSucceeds() throws Exception {
        // Creates the database under target/testdb on the first call of a run; the URL below
        // points at that same database.
        StandInTestDb.open();
        // a connector of its own, since main closes the connection it tests
        ConnectionParameters cp = new ConnectionParameters();
        cp.setService("dbconnector-test");
        cp.setUrl("jdbc:oracle-standin:./target/testdb/hdms");
        cp.setJdbcDriver("stubs.oracledb.OracleStandInDriver");
        cp.setUser("HDMS");
        cp.setPwd("hdms");
        // Not set as default, so the default connector from StandInTestDb is left as it was for
        // other tests.
        DbConnector.getInstance(cp);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DbConnector.main(new String[] {"dbconnector-test"});
        } finally {
            System.setOut(stdout);
        }

        String ok = "Connection successful. jdbc:oracle-standin:./target/testdb/hdms as HDMS\n";
        // The success line is expected twice, word for word, so any change to main's message or to
        // how often it prints it fails here.
        assertEquals(ok + ok, out.toString());
    }
}
