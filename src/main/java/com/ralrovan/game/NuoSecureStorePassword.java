/*
 * Stores strings encrypted by NuoEncrypt in the app's private SharedPreferences, in the named
 * preferences file, each under the given key with "_value" appended. The static get, set and
 * delete forward to a singleton that onCreate must create first. They catch failures, report most
 * of them through NuoHelpers.reportError, and return "" or false instead of throwing.
 */
package com.ralrovan.game;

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

public class NuoSecureStorePassword {
	private static final boolean LOG_ENABLED = false;
	private static final boolean USE_KEYSTORE = false;

    private Activity mActivity = null;

    ///<summary>
    /// Singleton pattern:
    ///</summary>
    private static NuoSecureStorePassword mSingleton = null;
    private NuoSecureStorePassword(Activity activity) {
        mActivity = activity;
    }

    ///<summary>
    /// Call this to delete the secure store for a given key and preferences file.
    ///</summary>
    ///<param name="key"></param>
    ///<param name="preferenceFilename"></param>
    ///<returns></returns>
    public static boolean delete(String key, String preferenceFilename) {
        boolean returnValue = false;

        // Before onCreate, mSingleton is null; the resulting NullPointerException is reported and
        // false is returned. Other exception types are not caught here.
        try {
            returnValue = mSingleton.internalDelete(key, preferenceFilename);
        } catch (NullPointerException e) {
            NuoHelpers.reportError("Unable to delete encrypted password.", e);
        }

        return returnValue;
    }

    ///<summary>
    /// Call this to return a decrypted password for a given key and preferences file ("" on failure)
    ///</summary>
    ///<param name="key"></param>
    ///<param name="preferenceFilename"></param>
    ///<returns></returns>
    public static final String get(String key, String preferenceFilename) {
        String result = "";

        // A StopException from decryption leaves "" without any report. Any other exception,
        // including NullPointerException before onCreate, is reported and also leaves "".
        try
        {
            result = mSingleton.internalGet(key, preferenceFilename);
        }
        catch (NuoEncrypt.StopException e) { }
        catch (Exception e)
        {
            NuoHelpers.reportError("Unable to get encrypted password.", e);
        }

        return result;
    }


    private boolean internalDelete(String key, String preferenceFilename)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        // Uses the same naming as get and set: key "login" is stored as "login_value".
        String keyNameValue = key+"_value";
        // commit writes synchronously, so the contains check that follows sees the result.
        // Deleting a key that is not present still returns true.
        prefs.edit().remove(keyNameValue).commit();
        if (prefs.contains(keyNameValue))
        {
            return false;
        }

        if (LOG_ENABLED) { NuoHelpers.log("NuoSecureStorePassword.internalDelete() - deleted for: " + preferenceFilename); }

        return true;
    }


    private final String internalGet(String key, String preferenceFilename) throws NuoEncrypt.StopException, InvalidAlgorithmParameterException,
                                                                                   InvalidKeyException, NoSuchAlgorithmException,
                                                                                   InvalidKeySpecException, BadPaddingException,
                                                                                   IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);

        // A missing entry yields "", which is still passed to NuoEncrypt.Decrypt.
        String value = sharedPref.getString(key + "_value", ""); // ""=default

        return NuoEncrypt.Decrypt(value);
    }


    private boolean internalSet(String key, String preferenceFilename, String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
                                                                                            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
                                                                                            IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        // Only the encrypted form is written; an encryption failure throws before the preferences
        // are touched.
        String encryptedPassWord = NuoEncrypt.Encrypt(value);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key + "_value", encryptedPassWord);
        // commit returns whether the write reached storage, and set passes that result back to its
        // caller.
        return editor.commit();
    }

    ///<summary>
    /// Call this on the NuoActivityGame.onCreate() callback
    ///</summary>
    ///<param name="activity"></param>
    ///<returns></returns>
    public static void onCreate(Activity activity) {
        // Replaces any earlier singleton, so all later calls use this activity's preferences.
        mSingleton = new NuoSecureStorePassword(activity);
    }


    ///<summary>
    /// Encrypt an incoming password and save it under the given key in the preferences file.
    ///</summary>
    ///<param name="key"></param>
    ///<param name="preferenceFilename"></param>
    ///<param name="value"></param>
    ///<returns></returns>
    public static boolean set(String key, String preferenceFilename, String value) {
        boolean returnValue = false;
        try
        {
            // Any exception, including NullPointerException before onCreate, is reported and
            // leaves the result false.
            returnValue = mSingleton.internalSet(key, preferenceFilename, value);
        }
        catch (Exception e)
        {
            NuoHelpers.reportError("Unable to set encrypted password.", e);
        }

        return returnValue;
    }
}
