/*
 * Tests B4DxLoginServer.login. Two users are stored with passwords encrypted by LGICrypto, and
 * only one is granted the "Use Export Tool" function. The client Crypto's public-key digest must
 * pass validateKey, and passwords go to login encrypted with the public key. The granted user with
 * the right password gets ConnectionParameters for the service. A wrong password or a missing
 * grant is refused with a RemoteException whose message names the cause.
 */
package org.priratra.hdms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.priratra.hdms.util.db.ConnectionParameters;
import org.priratra.hdms.util.db.StandInTestDb;

public class B4DxLoginServerTest {

    /**
     * Stores an active USER whose password is encrypted with the user's own name as the second
     * argument, as the server must then read it.
     */
    private static void addUser(int id, String name, String password) throws Exception {
        PreparedStatement ps = StandInTestDb.open().getConnection().prepareStatement(
                "INSERT INTO security_users (security_users_id, security_users_name, password, user_type, active)"
                + " VALUES (?, ?, ?, 'USER', 1)");
        ps.setInt(1, id);
        ps.setString(2, name);
        ps.setString(3, LGICrypto.encrypt(password, name));
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Fails if login returns. Otherwise it requires the RemoteException message to contain the
     * expected text.
     */
    private static void assertRefused(LoginServer server, String user, byte[] pwd, String message) {
        try {
            server.login(StandInTestDb.SERVICE, user, pwd, "Use Export Tool");
            fail("login of " + user + " was not refused");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
        }
    }

    @Test
    public void onlyAGrantedUserWithItsPasswordGetsTheConnection() throws Exception {
        addUser(901, "granted", "secret");
        addUser(902, "nofunction", "secret");
        // Grants the function found by its description. If no function has that description,
        // nothing is inserted and the granted user's login would fail.
        PreparedStatement ps = StandInTestDb.open().getConnection().prepareStatement(
                "INSERT INTO security_user_function (function_id, security_users_id)"
                + " SELECT function_id, ? FROM security_function WHERE function_desc = ?");
        ps.setInt(1, 901);
        ps.setString(2, "Use Export Tool");
        ps.executeUpdate();
        ps.close();

        LoginServer server = new B4DxLoginServer();
        Crypto client = new Crypto();
        client.init();
        assertTrue(server.validateKey(client.getPublicKeyDigest()));

        ConnectionParameters cp = server.login(StandInTestDb.SERVICE, "granted",
                client.encryptWithPublicKey("secret"), "Use Export Tool");
        assertEquals(StandInTestDb.SERVICE, cp.getService());

        assertRefused(server, "granted", client.encryptWithPublicKey("wrong"), "Check your user name and password");
        assertRefused(server, "nofunction", client.encryptWithPublicKey("secret"), "is not authorized");
    }
}
