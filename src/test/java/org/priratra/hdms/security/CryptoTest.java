/*
 * Checks that Crypto.init(true) leaves the b4dxpk.pub and b4dxpk.prv key files in the application
 * root, and that text encrypted with either key of the pair decrypts with the other.
 */
package org.priratra.hdms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.priratra.hdms.util.PathUtils;

public class CryptoTest {

    @Test
    public void keyPairInTheApplicationRootEncryptsBothWays() throws Exception {
        Crypto crypto = new Crypto();
        crypto.init(true);  // as main does: makes the key files when missing

        assertTrue(new File(PathUtils.getApplicationRoot(), "b4dxpk.pub").isFile());
        assertTrue(new File(PathUtils.getApplicationRoot(), "b4dxpk.prv").isFile());
        assertEquals("secret", crypto.decryptWithPublicKey(crypto.encryptWithPrivateKey("secret")));
        assertEquals("secret", crypto.decryptWithPrivateKey(crypto.encryptWithPublicKey("secret")));
    }
}
