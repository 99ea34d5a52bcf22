/*
 * Checks NuoHelpers, NuoVibrator and NuoActivityResources on a plain activity after their startup
 * calls. Covered are account email choice, the user-info JSON and its compact form, language and
 * country codes under locale qualifiers, device type and DPI under screen qualifiers, vibration
 * length and resource lookups by name.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Vibrator;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * setQualifiers changes the configuration before the language code is read.
     */
    private static String languageIn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return NuoHelpers.getLanguageCode();
    }

    @Test
    public void deviceUserLanguageAndHelpers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NuoBuildConfiguration.startup(activity);
        NuoHelpers.onCreate(activity);
        // This ANDROID_ID comes back as deviceID and as the last field of the compact form.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "hw-42");

        AccountManager accounts = AccountManager.get(activity);
        // A Google account without an '@' is passed over, so the other type's email is returned
        // until a Google account with one exists.
        shadowOf(accounts).addAccount(new Account("not an email", "com.google"));
        shadowOf(accounts).addAccount(new Account("me@work.example", "com.example"));
        assertEquals("me@work.example", NuoHelpers.getGoogleEmail(activity));
        shadowOf(accounts).addAccount(new Account("me@home.example", "com.google"));
        assertEquals("me@home.example", NuoHelpers.getGoogleEmail(activity));
        shadowOf(accounts).addAccount(new Account("me@gmail.com", "com.example"));

        JSONObject user = new JSONObject(NuoHelpers.getUserInfo(activity, false, false));
        // getUserInfo picks the gmail.com address, though getGoogleEmail picked another.
        assertEquals("me@gmail.com", user.getString("email"));
        assertEquals("hw-42", user.getString("deviceID"));
        assertEquals("VANILLA_ICE_CREAM", user.getString("osName"));
        assertEquals("15", user.getString("osVersion"));
        // The compact form joins its fields with colons, ending with the ANDROID_ID.
        assertEquals("empty:robolectric:VANILLA_ICE_CREAM-15:hw-42", NuoHelpers.getUserInfo(activity, true, true));

        // "in" becomes "id", Taiwan becomes zh-HK, mainland China zh-Hans; Portugal keeps pt-PT,
        // Brazil gives plain "pt".
        assertEquals("id", languageIn("in-rID"));
        assertEquals("zh-HK", languageIn("zh-rTW"));
        assertEquals("zh-Hans", languageIn("zh-rCN"));
        assertEquals("pt-PT", languageIn("pt-rPT"));
        assertEquals("pt", languageIn("pt-rBR"));
        // The country comes from the last qualifiers set.
        assertEquals("BR", NuoHelpers.getCountryCode());

        RuntimeEnvironment.setQualifiers("sw600dp-mdpi");
        // sw600dp gives 1, sw720dp gives 2.
        assertEquals(1, NuoHelpers.getDeviceType());
        RuntimeEnvironment.setQualifiers("sw720dp-xhdpi");
        assertEquals(2, NuoHelpers.getDeviceType());
        assertEquals(true, NuoHelpers.isHighDPI());

        NuoVibrator.onCreate(activity);
        NuoVibrator.vibrate();
        // vibrate() with no argument runs for 300 ms.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

        NuoActivityResources.startup(activity);
        assertEquals(activity.getString(R.string.app_name), NuoActivityResources.getString("app_name"));
        // Unknown names give false and null rather than an exception.
        assertFalse(NuoActivityResources.hasIdentifier("no_such_name", "string"));
        assertNull(NuoActivityResources.getStringArray("no_such_name"));
    }
}
