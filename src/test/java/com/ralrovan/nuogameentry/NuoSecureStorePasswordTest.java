/*
 * Exercises NuoSecureStorePassword over Robolectric's SharedPreferences. A value set under a key
 * and a preferences name is stored encrypted under "<key>_value", read back intact, and deleted on
 * its own. A deleted entry reads as an empty string with no report, while an entry that fails to
 * decrypt also reads empty but is reported.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NuoSecureStorePasswordTest
{
    private Activity mActivity;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        NuoSecureStorePassword.onCreate(mActivity);
    }

    /** Whether NuoLog.reportError was called for a failed get. */
    private static boolean getFailureReported()
    {
        // Looks for the failed-get message among the log entries under the reporting tag; any one
        // matching entry counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crittercism"))
            if (item.msg.contains("Unable to get encrypted password."))
                return true;
        return false;
    }

    @Test
    public void storesTwoPasswordsEncryptedAndDeletesOne()
    {
        assertTrue(NuoSecureStorePassword.set("login", "vault", "hunter2"));
        // Non-ASCII letters and a space check that the round trip keeps the text exact.
        assertTrue(NuoSecureStorePassword.set("token", "vault", "pässwörd 42"));

        String stored = mActivity.getSharedPreferences("vault", Context.MODE_PRIVATE).getString("login_value", "");
        // The raw stored value must exist yet must not contain the plain password.
        assertFalse(stored.isEmpty() || stored.contains("hunter2"));
        assertEquals("hunter2", NuoSecureStorePassword.get("login", "vault"));
        assertEquals("pässwörd 42", NuoSecureStorePassword.get("token", "vault"));

        assertTrue(NuoSecureStorePassword.delete("login", "vault"));
        // After delete, get returns an empty string without logging a failure, so a missing entry
        // is not treated as a corrupt one.
        assertEquals("", NuoSecureStorePassword.get("login", "vault"));
        assertFalse(getFailureReported());
        assertEquals("pässwörd 42", NuoSecureStorePassword.get("token", "vault"));
    }

    @Test
    public void corruptEntryReadsEmptyAndIsReported()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("vault", Context.MODE_PRIVATE);
        // This value is written straight into the preferences and was not produced by set, so
        // decrypting it fails.
        prefs.edit().putString("login_value", "bm90IGEgY2lwaGVyIHRleHQgYXQgYWxs").commit();
        assertEquals("", NuoSecureStorePassword.get("login", "vault"));
        assertTrue(getFailureReported());
    }
}
