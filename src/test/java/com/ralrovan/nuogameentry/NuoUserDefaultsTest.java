/*
 * Covers NuoUserDefaults: typed getters over the default SharedPreferences, a float rule that
 * divides a stored int by 100, and a settings screen that show() and hide() open and close on the
 * activity passed to onCreate. Showing is asynchronous, so the tests poll isPreferenceShown while
 * draining the main looper. They then search the view tree by visible text to check which options
 * appear and to click Apply.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuoUserDefaultsTest
{
    private static Activity create(Class<? extends Activity> type)
    {
        // setup() takes the activity through create, start and resume before NuoUserDefaults
        // receives it.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        NuoUserDefaults.onCreate(activity);
        return activity;
    }

    /** show() posts from a thread of its own, and the fragment commit is asynchronous. */
    private static void waitUntilShown(boolean shown) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds in all. Each round idles the main looper
        // so that posted work and fragment transactions run, and the final assert fails the test
        // if the wanted state never arrives.
        for (int i = 0; i < 500 && NuoUserDefaults.isPreferenceShown() != shown; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(shown, NuoUserDefaults.isPreferenceShown());
    }

    private static View find(View view, String text)
    {
        // Searches depth-first, parent before children, and returns the first exact match or null.
        // Buttons are TextViews, so this also finds buttons by their label.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void gettersReadThePreferences()
    {
        Activity activity = create(Activity.class);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("vsync", true)
            .putInt("quality", 3).putString("language", "fr").commit();

        assertTrue(NuoUserDefaults.getBoolean("vsync", false));
        assertEquals(3, NuoUserDefaults.getInt("quality", 0));
        assertEquals("fr", NuoUserDefaults.getString("language", "en"));
        // A key that was never stored returns the given default.
        assertEquals(0.5f, NuoUserDefaults.getFloat("brightness", 0.5f), 0f);
    }

    @Test
    public void floatIsAStoredIntDividedByHundredOrTheStoredFloat()
    {
        Activity activity = create(Activity.class);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("volume", 75).putFloat("gamma", 0.4f).commit();

        // 75 stored as an int reads back as 75 / 100 = 0.75.
        assertEquals(0.75f, NuoUserDefaults.getFloat("volume", 1f), 1e-6f);
        // A stored float comes back unchanged, with no division.
        assertEquals(0.4f, NuoUserDefaults.getFloat("gamma", 1f), 0f);
    }

    @Test
    public void settingsScreenOpensAndCloses() throws Exception
    {
        // STOREFRONT is a static field, so this value stays set for tests that run afterwards.
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.GOOGLE;
        Activity activity = create(Activity.class);
        assertFalse(NuoUserDefaults.isPreferenceShown());

        assertTrue(NuoUserDefaults.show());
        waitUntilShown(true);
        View content = activity.findViewById(android.R.id.content);
        assertNotNull(find(content, "Google Play Games"));
        assertNotNull(find(content, "Cancel"));
        // The test never wrote this key, yet it reads true once the screen has been shown.
        assertTrue(NuoUserDefaults.getBoolean("google_play", false));

        NuoUserDefaults.hide();
        waitUntilShown(false);
    }

    @Test
    public void googlePlayCheckboxOnlyOnGoogleStorefront() throws Exception
    {
        // On a non-Google storefront the screen still builds its General section but leaves out
        // the Google Play Games option.
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.AMAZON;
        Activity activity = create(Activity.class);
        NuoUserDefaults.show();
        waitUntilShown(true);

        View content = activity.findViewById(android.R.id.content);
        assertNotNull(find(content, "General"));
        assertNull(find(content, "Google Play Games"));
    }

    @Test
    public void applyClosesTheScreenAndRecreatesTheGame() throws Exception
    {
        SettingsHost.installKeyStore();
        NuoActivityGame game = (NuoActivityGame) create(NuoActivityGame.class);
        NuoUserDefaults.show();
        waitUntilShown(true);

        // find returns null if there is no Apply button, which makes this line throw and fail the
        // test.
        find(game.findViewById(android.R.id.content), "Apply").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and a looper drain, the game is being recreated and the settings screen
        // is gone.
        assertTrue(game.isRecreating());
        assertFalse(NuoUserDefaults.isPreferenceShown());
    }
}
