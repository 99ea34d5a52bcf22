package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Static front for one instance created by onCreate. Each password is encrypted with NuoEncrypt
 * and stored under key + "_value" in a private shared preferences file.
 */
public class NuoSecureStorePassword 
{	
	private static final boolean USE_KEYSTORE = false;
	
	private static final boolean LOG_ENABLED = false;

	/**
	 * The singleton instance of this class.
	 */
	private static NuoSecureStorePassword mSingleton = null;
	
	/**
	 * Activity used to get shared preferences. 
	 */
	private Activity mActivity = null;
	
	/**
	 * Must run before set, get or delete. A later call replaces the instance and the activity it
	 * reads preferences through.
	 */
	public static void onCreate ( Activity activity )
	{
		mSingleton = new NuoSecureStorePassword ( activity );
	}
	
	/**
	 * Encrypt the password and store it in the given shared preferences file.
	 * @param key the identifier of the password.
	 * @param filename the shared preferences file to store it in.
	 * @param aPassword the password to set
	 * @return true if successful, false if failure.
	 */
	public static boolean set ( String key, String filename, String aPassword )
	{
		boolean result = false;
		
		try {
			// If onCreate has not run, the NullPointerException is caught below and false is
			// returned.
			result = mSingleton.internalSet ( key, filename, aPassword );
		} catch (Exception exception) {
			NuoLog.reportError( "Unable to set encrypted password.", exception );
		}
		
		return result;
	}
	
	/**
	 * Get and decrypt the password from the given shared preferences file.
	 * @param key the identifier of the password.
	 * @param filename the shared preferences file to read it from.
	 * @return the password, or an empty string on failure.
	 */
	public static final String get ( String key, String filename )
	{
		String password = "";
		
		try {
			// A StopException is dropped without a report, and the caller gets "" just as for any
			// other failure.
			password = mSingleton.internalGet ( key, filename );
		} catch ( NuoEncrypt.StopException exception ) {
		} catch (Exception exception ) {
			NuoLog.reportError( "Unable to get encrypted password.", exception );
		}
		
		return password;
	}

	/**
	 * Delete the selected encrypted password.
	 * @param key the identifier of the password.
	 * @param filename the shared preferences file it is stored in.
	 * @return true if the password is no longer stored, false otherwise.
	 */
	public static boolean delete ( String key, String filename )
	{
		boolean result = false;
		
		try {
			// Only a missing instance is caught here. Any other runtime exception reaches the
			// caller.
			result = mSingleton.internalDelete ( key, filename ); 
		} catch ( NullPointerException exception ) {
			NuoLog.reportError( "Unable to delete encrypted password.", exception );
		}
		
		return result;
	}
	
	/**
	 * @param aActivity used to get access to preferences
	 */
	private NuoSecureStorePassword ( Activity aActivity )
	{
		mActivity = aActivity;
	}
	
	private boolean internalSet ( String key, String filename, String password ) 
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, 
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException
	{
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences ( filename, Context.MODE_PRIVATE );
		
		String encryptedPassword = NuoEncrypt.Encrypt( password );
		
		// commit() writes synchronously and returns whether the write succeeded. The "_value"
		// suffix must match internalGet and internalDelete.
		return sharedPreferences.edit ().putString ( key + "_value", encryptedPassword ).commit ();
	}

	/**
	 * Reads the encrypted password and decrypts it.
	 * @param key the identifier of the password.
	 * @param filename the shared preferences file to read it from.
	 * @return the password
	 */
	private final String internalGet ( String key, String filename ) 
			throws NuoEncrypt.StopException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, 
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences ( filename, Context.MODE_PRIVATE );
		
		// A missing entry reads as "" and is still passed to Decrypt.
		String encryptedPassword = sharedPreferences.getString ( key + "_value", "" );

		return NuoEncrypt.Decrypt( encryptedPassword );
	}
	
	/**
	 * Deletes the identifier from the shared preferences.
	 * @param key the identifier of the password.
	 * @param filename the shared preferences file it is stored in.
	 * @return true if deleted, false if not.
	 */
	private boolean internalDelete ( String key, String filename ) 
	{
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences ( filename, Context.MODE_PRIVATE );
		
		sharedPreferences.edit ().remove ( key + "_value" ).commit ();
		// The result comes from re-reading the key, not from commit's return value. So it is also
		// true when the key was never stored.
		return sharedPreferences.contains ( key + "_value" ) == false;
	}
	
}
