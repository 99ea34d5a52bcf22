/*
 * Takes NuoVoIPClientAgora through its life under Robolectric: onCreate with the game activity,
 * startup, joining a channel, mute and deafen calls, leaving, and shutdown. It checks
 * availability, permissions and channel state along the way. Work posted to the main looper, such
 * as the join and the periodic volume reports, runs only during the idle calls.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

    @Test
    public void joinReportsVolumesThenLeave() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();

        NuoVoIPClientAgora.onCreate(game);
        NuoVoIPClientAgora.startup("agora-app");
        assertTrue(NuoVoIPClientAgora.isAvailable());
        assertTrue(NuoVoIPClientAgora.hasPermissions());

        // Joins "guild-1" as user 7 with an empty token; the channel name is stored at once.
        NuoVoIPClientAgora.joinChannel("guild-1", 7, "");
        assertTrue(NuoVoIPClientAgora.isInChannel());
        assertEquals("guild-1", NuoVoIPClientAgora.getChannelName());
        // The join, then a volume report every 200 ms, reach the engine's natives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        NuoVoIPClientAgora.mute(true);
        NuoVoIPClientAgora.muteUser(42, true);
        NuoVoIPClientAgora.deafen(true);

        NuoVoIPClientAgora.leaveChannel();
        // The looper runs the work that leaveChannel queued before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NuoVoIPClientAgora.isInChannel());
        assertNull(NuoVoIPClientAgora.getChannelName());

        NuoVoIPClientAgora.shutdown();
        // After shutdown the client reports itself unavailable.
        assertFalse(NuoVoIPClientAgora.isAvailable());
    }
}
