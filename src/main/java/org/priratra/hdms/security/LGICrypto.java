package org.priratra.hdms.security;

import org.priratra.hdms.util.Test;

/**
* The LGICrypto class provides encryption and 
* decryption services for a simple pass phrase
* based algorithm.  This algorithm could not be
* used to securely protect data.
*
* <br>
* @see org.priratra.hdms.security.Login
*/

public class LGICrypto
{

private LGICrypto() {}
	
public static String decrypt(String src, String passPhrase)
{
	if(src.length()%2!=0)
		throw new IllegalArgumentException("Invalid cipher text specified for decryption!");
	
	StringBuffer buff = new StringBuffer(src.length()/2);
	
	int c, asciiCode, passIndex = 0;
	
	for(int i=0; i<src.length(); i+=2)
	{
		// remove magic number
		c = Integer.parseInt(src.substring(i, i+2), 16) + 1;
		
		// remove password pad
		asciiCode = c - passPhrase.charAt(passIndex);
		
		buff.append((char)asciiCode);
		
		// increment pass phrase pointer
		passIndex = (passIndex + 1)%passPhrase.length();
	}
	
	return buff.toString();
}
	
public static String encrypt(String src, String passPhrase)
{
	int c, passIndex = 0;
	StringBuffer buff = new StringBuffer(src.length()*2);

	for(int i=0; i<src.length(); i++)
	{
		// create ascii/password pad
		c = src.charAt(i) + passPhrase.charAt(passIndex);
		
		// add a magic number
		c--;

		// append to current string buffer
		buff.append(Integer.toHexString(c).toUpperCase());
		
		// increment pass phrase pointer
		passIndex = (passIndex + 1)%passPhrase.length();
	}
	
	return buff.toString();
}

private static void testCrypt(String text, String key)
{
	Test.println("Encrypting \"" + text + "\" using \"" + key + "\"");
	String newText = encrypt(text, key);
	Test.println("Cipher text = \"" + newText + "\"");
	Test.println("Clear text = \"" + decrypt(newText, key) + "\"");
}

private static void testDecrypt(String text, String key)
{
	Test.println("Decrypting \"" + text + "\" using \"" + key + "\"");
	String clearText = decrypt(text, key);
	Test.println("Clear text = \"" + clearText + "\"");
}

}
