/*
 * Encrypt turns a string into Base64 text laid out as a 16-byte random IV followed by AES-CBC
 * cipher text, and Decrypt splits that layout apart again. Both get the same AES-128 key from
 * getKey, derived from the fixed passphrase and salt, so text from Encrypt decrypts in any later
 * run. A null or empty input to Decrypt raises StopException instead of a cipher error.
 */
package com.ralrovan.nuogameentry;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES (CBC, PKCS5 padding) under a key derived from the app's passphrase.
 * The random IV is stored in front of the cipher text, and the whole is Base64 text.
 */
public class NuoEncrypt
{
	/**
	 * Thrown by Decrypt when there is nothing stored to decrypt.
	 */
	public static class StopException extends Exception
	{
		public StopException ( String message )
		{
			super ( message );
		}
	}

	private static final String CIPHER_TYPE = "AES/CBC/PKCS5Padding";
	private static final String KEY_TYPE = "PBKDF2WithHmacSHA1";
	private static final char[] PASSPHRASE = "com.ralrovan.nuogameentry.NuoEncrypt".toCharArray ();
	private static final byte[] SALT = "NuoSecureStorePassword".getBytes ( StandardCharsets.UTF_8 );
	private static final int ITERATIONS = 1000;
	private static final int IV_LENGTH = 16;

	public static String Encrypt ( String plainText )
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call makes two encryptions of the same text differ, which is why the
		// IV has to travel with the cipher text.
		new SecureRandom ().nextBytes ( iv );

		Cipher cipher = Cipher.getInstance ( CIPHER_TYPE );
		cipher.init ( Cipher.ENCRYPT_MODE, getKey (), new IvParameterSpec ( iv ) );
		byte[] encrypted = cipher.doFinal ( plainText.getBytes ( "UTF-8" ) );

		// copyOf sizes the output to IV plus cipher text and already holds the IV at the front;
		// arraycopy fills the rest. For a 3-byte plain text, padding gives 16 cipher bytes and 32
		// bytes in all, which NO_WRAP encodes as 44 characters on a single line.
		byte[] result = Arrays.copyOf ( iv, IV_LENGTH + encrypted.length );
		System.arraycopy ( encrypted, 0, result, IV_LENGTH, encrypted.length );
		return Base64.encodeToString ( result, Base64.NO_WRAP );
	}

	/**
	 * @throws StopException if encryptedText is empty, as a missing entry reads.
	 */
	public static String Decrypt ( String encryptedText )
			throws StopException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		if ( encryptedText == null || encryptedText.isEmpty () )
			throw new StopException ( "Nothing to decrypt." );

		byte[] data = Base64.decode ( encryptedText, Base64.NO_WRAP );

		Cipher cipher = Cipher.getInstance ( CIPHER_TYPE );
		// The first IV_LENGTH bytes are the IV and the rest is cipher text, as Encrypt lays them
		// out; a wrong key or damaged data usually shows up from doFinal as BadPaddingException.
		cipher.init ( Cipher.DECRYPT_MODE, getKey (), new IvParameterSpec ( data, 0, IV_LENGTH ) );
		byte[] decrypted = cipher.doFinal ( data, IV_LENGTH, data.length - IV_LENGTH );
		return new String ( decrypted, StandardCharsets.UTF_8 );
	}

	private static SecretKeySpec getKey () throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance ( KEY_TYPE );
		// The 1000-round PBKDF2 derivation runs again on every Encrypt and Decrypt call, because
		// the key is not cached.
		byte[] key = factory.generateSecret ( new PBEKeySpec ( PASSPHRASE, SALT, ITERATIONS, 128 ) ).getEncoded ();
		return new SecretKeySpec ( key, "AES" );
	}
}
