/*
 * Runs the Google Play Games sign-in and achievements path inside NuoActivityGame under
 * Robolectric. With no Google account, sign-in resolves through the add-account screen, and a
 * cancelled result shows the sign-in-failed dialog. Achievements reported while signed out are not
 * stored. Once an account exists, showing achievements logs in first, and unlocked ids are saved
 * in preferences named after the account. A second test covers Play services that need an update
 * before use.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Test
    public void cancelledSignInFailsThenAccountSignsInAndUnlocks() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        // Play services are available right after the activity's setup, so no update dialog is
        // expected here.
        assertTrue(NuoGooglePlayApi.isGooglePlayServicesAvailable());

        // No Google account yet: sign-in resolves through the add-account screen.
        NuoGoogleGamesServicesApi.authenticateLocalPlayer();
        shadowOf(Looper.getMainLooper()).idle();
        Intent resolution = shadowOf(game).getNextStartedActivity();
        // The sign-in resolution opens the system add-account screen.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.getAction());

        // Returns true because this request code is handled here, and the cancel shows the failure
        // text in an alert.
        assertTrue(NuoGooglePlayApi.onActivityResult(9001, Activity.RESULT_CANCELED, null));
        assertEquals(game.getString(R.string.debug_sign_in_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reporting while signed out awards nothing.
        NuoGoogleGamesServicesApi.reportAchievement("ach_early", 100f, true);

        // A com.google account lets the next login succeed.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@gmail.com", "com.google"));
        // The player asks again: a fresh login, then the achievements screen.
        NuoGoogleGamesServicesApi.displayAchievements();
        // Drains the login before reporting, so the report is made as a signed-in player.
        shadowOf(Looper.getMainLooper()).idle();
        NuoGoogleGamesServicesApi.reportAchievement("ach_first_win", 100f, true);
        NuoGoogleGamesServicesApi.displayAchievements();

        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(NuoGoogleGamesServicesApi.hasVideoCaptureOverlay());
        android.content.SharedPreferences progress = game.getSharedPreferences("play_games_player@gmail.com", Context.MODE_PRIVATE);
        // Unlocks are kept per account, under "unlocked:" followed by the achievement id.
        assertTrue(progress.getBoolean("unlocked:ach_first_win", false));
        // The report made while signed out left no key at all.
        assertEquals(false, progress.contains("unlocked:ach_early"));
    }

    @Test
    public void updatedPlayServicesCreateTheClient() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        // A start on which Play services needed an update (the stand-in's answer below Android 5.0).
        ReflectionHelpers.setStaticField(NuoGooglePlayApi.class, "sSingleton", null);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            NuoGooglePlayApi.onCreate(game);
        } finally {
            // Restored in finally, so a failing onCreate cannot leave later code on the wrong SDK
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(NuoGooglePlayApi.isGooglePlayServicesAvailable());

        // The player updates Play services from the dialog and comes back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult update = shadowOf(game).getNextStartedActivityForResult();
        // An OK result from the update makes Play services count as available.
        shadowOf(game).receiveResult(update.intent, Activity.RESULT_OK, null);
        assertTrue(NuoGooglePlayApi.isGooglePlayServicesAvailable());
    }
}
