package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {

    @Test
    public void adPlaysToItsFinishAndEachCallbackReachesTheEngine() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        assertFalse(IncentivizedAdsUnity.areAdsAvailable("rewardedVideo"));

        IncentivizedAdsUnity.startup("1234567", true, false);
        assertTrue(IncentivizedAdsUnity.isServiceAvailable());
        assertTrue(IncentivizedAdsUnity.areAdsAvailable("rewardedVideo"));

        IncentivizedAdsUnity.displayAd("rewardedVideo", "server-9");
        // Ready, start and finish go to the engine's natives here; a broken link throws.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("server-9", game.getSharedPreferences("unityads_player", Context.MODE_PRIVATE).getString("server_id", null));
        assertTrue(IncentivizedAdsUnity.areAdsAvailable("rewardedVideo"));
    }
}
