package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Test
    public void cancelledSignInFailsThenAccountSignsInAndUnlocks() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        assertTrue(NuoGooglePlayApi.isGooglePlayServicesAvailable());

        // No Google account yet: sign-in resolves through the add-account screen.
        NuoGoogleGamesServicesApi.authenticateLocalPlayer();
        shadowOf(Looper.getMainLooper()).idle();
        Intent resolution = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.getAction());

        assertTrue(NuoGooglePlayApi.onActivityResult(9001, Activity.RESULT_CANCELED, null));
        assertEquals(game.getString(R.string.debug_sign_in_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reporting while signed out awards nothing.
        NuoGoogleGamesServicesApi.reportAchievement("ach_early", 100f, true);

        shadowOf(AccountManager.get(game)).addAccount(new Account("player@gmail.com", "com.google"));
        // The player asks again: a fresh login, then the achievements screen.
        NuoGoogleGamesServicesApi.displayAchievements();
        shadowOf(Looper.getMainLooper()).idle();
        NuoGoogleGamesServicesApi.reportAchievement("ach_first_win", 100f, true);
        NuoGoogleGamesServicesApi.displayAchievements();

        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(NuoGoogleGamesServicesApi.hasVideoCaptureOverlay());
        android.content.SharedPreferences progress = game.getSharedPreferences("play_games_player@gmail.com", Context.MODE_PRIVATE);
        assertTrue(progress.getBoolean("unlocked:ach_first_win", false));
        assertEquals(false, progress.contains("unlocked:ach_early"));
    }
}
