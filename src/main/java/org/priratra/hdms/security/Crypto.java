/*
 * Wraps an RSA key pair kept as two files under the application root, offering string encryption
 * and decryption with either key plus a SHA-1 digest of the public key file. The constructor
 * registers the Bouncy Castle provider and obtains the cipher and digest, then init must be called
 * to load, or when asked, generate and save the keys; until then every key field is null. One
 * Cipher object serves every encrypt and decrypt call, each of which re-initialises it with the
 * mode and key it needs.
 */
package org.priratra.hdms.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.priratra.hdms.util.PathUtils;
import org.priratra.hdms.util.Test;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Crypto
{
 
private static final String PUBLIC_KEY_FILENAME = "b4dxpk.pub";
private static final String PRIVATE_KEY_FILENAME = "b4dxpk.prv";

private PrivateKey _priv = null;
private PublicKey _pub = null;
private Cipher _cipher = null;
private MessageDigest _sha = null;
/**
 * Digest of the raw public key file bytes, set in loadKeys; the login server compares it with the
 * digest a client sends.
 */
private byte[] _pubKeyDigest = null;
private String _appDir = null;

public Crypto() throws Exception
{
	// The provider must be registered before the digest lookup, since SHA-1 is requested from the
	// "BC" provider by name and that lookup fails for an unregistered provider.
	Provider bouncyCastleProvider = new BouncyCastleProvider();  
	Security.addProvider(bouncyCastleProvider);
	
	_cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding" );  
	_sha = MessageDigest.getInstance("SHA-1", "BC"); 
	
	_appDir = PathUtils.getApplicationRoot();
}

/**
 * Without generation, a missing public key file makes init throw IllegalStateException.
 */
public void init() throws Exception { init(false); }

public void init(boolean generateKeys) throws Exception
{
	loadKeys(generateKeys);
}

/**
 * Checked cipher errors are wrapped in RuntimeException, so the public encrypt and decrypt methods
 * declare none. The text becomes bytes through the platform default charset, the same one decrypt
 * uses to turn bytes back into a String.
 */
private byte[] encrypt(String src, Key key)
{
	byte[] buff = null;
	
	try
	{
		_cipher.init(Cipher.ENCRYPT_MODE, key);
		buff = _cipher.doFinal(src.getBytes());
	}
	catch(Exception e) { throw new RuntimeException("Operation failed with the following error: " + e, e); }
	
	return buff;
}

private String decrypt(byte[] cipherText, Key key)
{
	byte[] buff = null;
	
	try
	{
		_cipher.init(Cipher.DECRYPT_MODE, key);
		buff = _cipher.doFinal(cipherText);
	}
	catch(Exception e) { throw new RuntimeException("Operation failed with the following error: " + e, e); }
	
	return new String(buff);
}

/**
 * Fills both key fields with a new 2048-bit pair but writes nothing; saveKeys does that.
 */
private void genKeys() throws Exception
{
	KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	SecureRandom rand = SecureRandom.getInstance("SHA1PRNG", "SUN");
	kpg.initialize(2048, rand);
	
	
	KeyPair keyPair = kpg.genKeyPair();
	_priv = keyPair.getPrivate();
	_pub = keyPair.getPublic();
}

private void saveKey(Key key, String fn) throws Exception
{
	// getEncoded gives PKCS#8 bytes for an RSA private key and X.509 bytes for the public key, the
	// formats loadPrivateKey and loadPublicKey read back.
	byte[] buff = key.getEncoded();
	FileOutputStream outStrm = new FileOutputStream(fn);
	outStrm.write(buff);
	outStrm.close();
}

private void saveKeys() throws Exception
{    
	saveKey(_priv, _appDir + PRIVATE_KEY_FILENAME);
	saveKey(_pub, _appDir + PUBLIC_KEY_FILENAME);
}

private void loadKeys() throws Exception { loadKeys(false); }

/**
 * Cases: public file present without generation loads it, plus the private key if its file exists;
 * public file missing without generation throws; either file missing with generation creates a new
 * pair, writes both files over any existing one, then loads them back from disk.
 */
private void loadKeys(boolean genKeys) throws Exception
{
	File privKeyFile = new File(_appDir + PRIVATE_KEY_FILENAME);
	File pubKeyFile = new File(_appDir + PUBLIC_KEY_FILENAME);
	
	if(!pubKeyFile.exists() && !genKeys)
	{
		throw new IllegalStateException("ERROR: No public key file found!");
	}
	
	if((!privKeyFile.exists() || !pubKeyFile.exists()) && genKeys)
	{
		genKeys();
		saveKeys();
		privKeyFile = new File(_appDir + PRIVATE_KEY_FILENAME);
		pubKeyFile = new File(_appDir + PUBLIC_KEY_FILENAME);
	}

	StringBuffer keyTxt = null;
	byte[] buff = loadKeyBytes(pubKeyFile);
	
	_pub = loadPublicKey(buff);
	// The hash covers the file bytes rather than the decoded key, so a client hashing the same
	// downloaded file gets an equal array.
	_pubKeyDigest = _sha.digest(buff);
	
	// A missing private key file leaves _priv null, so the private key methods then have no key to
	// work with.
	if(privKeyFile.exists())
		_priv = loadPrivateKey(loadKeyBytes(privKeyFile));
	else _priv = null;
}

private byte[] loadKeyBytes(File keyFile) throws Exception
{
	// The buffer is sized from the file length, and the file is closed even if reading fails.
	byte[] buff = new byte[(int)keyFile.length()];
	FileInputStream inStrm = new FileInputStream(keyFile);
	try { inStrm.read(buff); }
	finally { inStrm.close(); }
	
	return buff;
}

 private PublicKey loadPublicKey(byte[] pubKeyBytes) throws Exception
 {

	X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKeyBytes);
	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	return keyFactory.generatePublic(publicKeySpec);
 }

 private PrivateKey loadPrivateKey(byte[] privKeyBytes) throws Exception
 {
	 PKCS8EncodedKeySpec publicKeySpec = new PKCS8EncodedKeySpec(privKeyBytes);
	 KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	 return keyFactory.generatePrivate(publicKeySpec);
 }

public byte[] encryptWithPublicKey(String clearText)
{
	return encrypt(clearText, _pub);
}

public byte[] encryptWithPrivateKey(String clearText)
{ 
	return encrypt(clearText, _priv);
}

public String decryptWithPublicKey(byte[] cipherText)
{
	return decrypt(cipherText, _pub);
}

public String decryptWithPrivateKey(byte[] cipherText)
{
	return decrypt(cipherText, _priv);
}

/**
 * Opens bytes sealed with the public key and seals the clear text again with the private key, so
 * the result can be opened with the public key.
 */
public byte[] reencryptWithPrivateKey(byte[] cipherText)
{
	return encryptWithPrivateKey(decryptWithPrivateKey(cipherText));
}

public byte[] getPublicKeyDigest()
{
	return _pubKeyDigest;
}

/**
 * Round-trips one message both ways, private then public and public then private, printing each
 * step; both keys must be loaded.
 */
public void test() throws Exception
{
	String text = "This is my message to you.";
	
	byte[] encrypted = null;
	String decrypted = null;
	
	Test.println("Encrypting with private key:");
	
	encrypted = encryptWithPrivateKey(text);
	Test.println("Cipher text: " + new String(encrypted));
	
	Test.println("Decrypting with public key:");
	
	decrypted = decryptWithPublicKey(encrypted);
	Test.println("Clear text: " + decrypted);
	
	Test.println("Encrypting with public key:");
	
	encrypted = encryptWithPublicKey(text);
	Test.println("Cipher text: " + new String(encrypted));
	
	Test.println("Decrypting with private key:");
		
	decrypted = decryptWithPrivateKey(encrypted);
	Test.println("Clear text: " + decrypted);
}

public static void main(String[] args) throws Exception
{
	Crypto crypt = new Crypto();
	
	crypt.init(true);
	
	crypt.test();
}

}
