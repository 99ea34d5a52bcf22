// Stand-in for Play Games' achievements: progress kept per signed-in player in the app's preferences.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    private static final String TAG = "PlayGamesAchievements";

    private static SharedPreferences progress(GoogleApiClient client) {
        // getAccountName throws while the client is not connected, as the real calls do.
        return client.getContext().getSharedPreferences("play_games_" + client.getAccountName(), Context.MODE_PRIVATE);
    }

    public void unlock(GoogleApiClient client, String id) {
        progress(client).edit().putBoolean("unlocked:" + id, true).apply();
        Log.i(TAG, "unlocked " + id + " for " + client.getAccountName());
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        SharedPreferences prefs = progress(client);
        // Steps add up without limit and never unlock the achievement, unlike the real call, which
        // stops at the achievement's total steps and unlocks it there.
        int steps = prefs.getInt("steps:" + id, 0) + numSteps;
        prefs.edit().putInt("steps:" + id, steps).apply();
        Log.i(TAG, "incremented " + id + " to " + steps + " steps for " + client.getAccountName());
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                .putExtra("com.google.android.gms.games.ACCOUNT_NAME", client.getAccountName());
    }
}
