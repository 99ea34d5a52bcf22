/*
 * Checks the input and output routes NuoSound reports as a headset is plugged and unplugged, and
 * as Bluetooth, mute and speakerphone flags change on the AudioManager. Plug events reach NuoSound
 * as broadcasts, while flag changes show at the next getter call with no broadcast. After onPause,
 * plug broadcasts no longer change the routes, and onDestroy followed by onCreate restores them.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {

    /**
     * Idling the main looper makes the registered receiver run before the caller reads the routes.
     */
    private static void plug(Context context, int state, int microphone) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetAndBluetoothChangeTheRoutes() {
        NuoActivityGame game = Robolectric.buildActivity(NuoActivityGame.class).setup().get();
        // The starting routes, with no headset in, are input 1 and output 2.
        assertEquals(1, NuoSound.getCurrentInput());
        assertEquals(2, NuoSound.getCurrentOutput());

        plug(game, 1, 1);
        assertEquals(2, NuoSound.getCurrentInput());
        assertEquals(3, NuoSound.getCurrentOutput());

        // A microphone counts only with a headset in.
        plug(game, 0, 1);
        assertEquals(1, NuoSound.getCurrentInput());
        assertEquals(2, NuoSound.getCurrentOutput());
        assertFalse(NuoSound.isHighLatency());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Output becomes 4 and high latency turns on as soon as A2DP is set, with no broadcast
        // sent.
        audio.setBluetoothA2dpOn(true);
        // A2DP carries no microphone: the input is Bluetooth only over an SCO link.
        assertEquals(1, NuoSound.getCurrentInput());
        assertEquals(4, NuoSound.getCurrentOutput());
        assertTrue(NuoSound.isHighLatency());
        audio.setBluetoothScoOn(true);
        assertEquals(3, NuoSound.getCurrentInput());

        audio.setMicrophoneMute(true);
        audio.setSpeakerphoneOn(true);
        // A muted microphone gives input 0 even with SCO still on, and the speakerphone gives
        // output 1 even with A2DP still on.
        assertEquals(0, NuoSound.getCurrentInput());
        assertEquals(1, NuoSound.getCurrentOutput());

        // Paused, the game no longer hears the plug.
        NuoSound.onPause();
        audio.setMicrophoneMute(false);
        audio.setSpeakerphoneOn(false);
        audio.setBluetoothA2dpOn(false);
        audio.setBluetoothScoOn(false);
        plug(game, 1, 1);
        assertEquals(1, NuoSound.getCurrentInput());

        // Created again, the sound routes follow the new headset manager.
        NuoSound.onDestroy();
        NuoSound.onCreate(game);
        plug(game, 1, 1);
        assertEquals(2, NuoSound.getCurrentInput());
        assertEquals(3, NuoSound.getCurrentOutput());
    }
}
