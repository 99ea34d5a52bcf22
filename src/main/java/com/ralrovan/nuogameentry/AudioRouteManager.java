/*
 * Reports the device's current audio input and output routes as small integer codes, read from
 * AudioManager and a headset tracker, and logs the full audio state for diagnostics. init must run
 * before resume, pause or getAudioInputRoute, since those use the NuoHeadsetManager it creates.
 * init also initializes FMOD, which close shuts down. Headset plug changes arrive at HeadsetState,
 * which stores them and pushes the current input and output to NuoSound.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.text.TextUtils;

import org.fmod.FMOD;

class AudioRouteManager {
    private NuoHeadsetManager   headsetManager = null;
    private HeadsetState        headsetState = null;

    /**
     * Receives plug events from NuoHeadsetManager, then reports both the current input and the
     * current output to NuoSound, so both sides are refreshed even when a change affects only one.
     */
    private static class HeadsetState extends NuoHeadsetManager.HeadsetChangedDelegate {
        public boolean headsetPlugged;
        public boolean hasMicrophone;

        @Override
        public void onHeadsetChanged(boolean plugged, boolean hasMic) {
            headsetPlugged = plugged;
            hasMicrophone = hasMic;
            NuoSound.onAudioInputChanged(NuoSound.getCurrentInput());
            NuoSound.onAudioOutputChanged(NuoSound.getCurrentOutput());
        }
    }

    public void init(Context context) {
        FMOD.init(context);
        headsetState = new HeadsetState();
        headsetManager = new NuoHeadsetManager(context, headsetState);
    }
    /**
     * Clears headsetManager, so resume, pause and getAudioInputRoute hit a null reference until
     * init runs again.
     */
    public void close() {
        FMOD.close();
        headsetManager = null;
    }

    public void resume() {
        headsetManager.onResume();
    }
    public void pause() {
        headsetManager.onPause();
    }

    // Returns 0: muted, 1: internal mic, 2: headset mic, 3: bluetooth
    public int getAudioInputRoute() {
        AudioManager audioManager = (AudioManager)NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        
        // Every branch below assigns route, e.g. mic not muted, no SCO link and a wired headset
        // with a mic gives 2.
        int route = 0;
        // Branch order sets priority: mute first, then a Bluetooth SCO link (A2DP carries no
        // microphone), then the wired headset mic, else the internal mic.
        if (audioManager.isMicrophoneMute()) {
            route = 0;
        } else if (audioManager.isBluetoothScoOn()) {
            route = 3;
        } else if (headsetManager.isHeadsetMicrophoneConnected()) {
            route = 2;
        } else {
            route = 1;
        }
        return route;
    }

    // Returns 1: speakerphone, 2: default output, 3: headset, 4: bluetooth
    public int getAudioOutputRoute() {
        AudioManager audioManager = (AudioManager)NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        
        // route never stays 0 here, because output codes start at 1.
        int route = 0;
        // Speakerphone wins over Bluetooth A2DP, which wins over a wired headset. Output checks
        // A2DP while input checks SCO, so music over Bluetooth can report output 4 with input 1.
        if (audioManager.isSpeakerphoneOn()) {
            route = 1;
        } else if (audioManager.isBluetoothA2dpOn()) {
            route = 4;
        } else {
            // Uses the static check rather than headsetManager, so this query does not depend on
            // init.
            boolean headsetConnected = NuoHeadsetManager.isHeadsetConnected();
            route = headsetConnected ? 3
                : 2;
        }
        return route;
    }

    /**
     * True only for code 4 (A2DP); an SCO link, which the input route reports as 3, does not count
     * here.
     */
    public boolean isBluetoothOutput() {
        if (getAudioOutputRoute() == 4) {
            return true;
        }
        return false;
    }

    public void logAudioState() {
        AudioManager audioManager = (AudioManager)NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        NuoLog.log("Current AudioManager Settings:");
        NuoLog.log(String.format("  Mode: %d", audioManager.getMode()));
        NuoLog.log(String.format("  Bluetooth A2DP: %b, SCO: %b",
            audioManager.isBluetoothA2dpOn(), audioManager.isBluetoothScoOn()));
        NuoLog.log(String.format("  Speakerphone: %b, Music: %b",
            audioManager.isSpeakerphoneOn(), audioManager.isMusicActive()));
        NuoLog.log(String.format("  Volume: %d/%d",
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        
        // Device lists, and the route description and type further down, need API 24 (N), so older
        // devices log only the basic settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NuoLog.log("  Output Devices:");
            for (AudioDeviceInfo dev : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int[] rates = dev.getSampleRates();
                // Boxed because TextUtils.join takes an Object array, e.g. rates {44100, 48000}
                // log as "44100, 48000" and an empty array logs nothing after "Rates:".
                Integer[] boxedRates = new Integer[rates.length];
                for (int i = 0; i < rates.length; i++) boxedRates[i] = Integer.valueOf(rates[i]);
                NuoLog.log(String.format("    %s, Type: %d, Rates: %s",
                    dev.getProductName(), dev.getType(), TextUtils.join(", ", boxedRates) ));
            }
        }

        MediaRouter mediaRouter = (MediaRouter)NuoHelpers.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        NuoLog.log("Current MediaRouter Settings:");
        // Logs the route currently selected for live audio, which can differ from what the
        // AudioManager flags above suggest.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        NuoLog.log(String.format("  Name: %s", route.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NuoLog.log(String.format("  Desc: %s Type: %d",
                route.getDescription(), route.getDeviceType()));
        }
        NuoLog.log(String.format("  Volume: %d/%d",
            route.getVolume(), route.getVolumeMax()));
    }
}
