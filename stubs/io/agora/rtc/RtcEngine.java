// Stand-in for Agora's voice engine: no server; a join succeeds alone in the channel, and while audio is on the local speaker's volume is reported from the voice-call stream.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Random;

public class RtcEngine {
    private static final String TAG = "RtcEngine";
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;
    private static final int ERR_NOT_IN_CHANNEL = -17;

    private static RtcEngine sInstance;

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int volumeIntervalMs;
    private boolean audioEnabled = true;
    private boolean localMuted;
    private String channel;
    private int localUid;
    private long joinedAt;

    private final Runnable volumeReport = new Runnable() {
        @Override
        public void run() {
            if (channel == null || volumeIntervalMs <= 0) {
                return;
            }
            IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
            local.uid = 0;
            // The level comes from the voice-call stream's volume setting, not from captured sound
            // as in Agora, so it stays steady whether or not anyone speaks.
            local.volume = audioEnabled && !localMuted ? voiceLevel() : 0;
            handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {local}, local.volume);
            mainHandler.postDelayed(this, volumeIntervalMs);
        }
    };

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngine needs a context and an app id");
        }
        if (sInstance == null) {
            sInstance = new RtcEngine(context.getApplicationContext(), handler);
            Log.i(TAG, "created for app " + appId);
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mainHandler.removeCallbacks(sInstance.volumeReport);
            sInstance.channel = null;
            sInstance = null;
            Log.i(TAG, "destroyed");
        }
    }

    /** 0 to 255, from the voice-call stream's volume setting. */
    private int voiceLevel() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        return max > 0 ? am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 255 / max : 0;
    }

    /**
     * The profile is not applied in this stub; only whether a channel is joined decides the
     * result.
     */
    public int setChannelProfile(int profile) {
        return channel == null ? 0 : ERR_REFUSED;
    }

    public int setAudioProfile(int profile, int scenario) {
        return channel == null ? 0 : ERR_REFUSED;
    }

    public int enableAudioVolumeIndication(int intervalMs, int smooth) {
        // smooth is ignored here, unlike Agora, where it smooths the reported levels.
        volumeIntervalMs = intervalMs;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    /** uid 0 lets the engine pick one. The join is confirmed on the main thread. */
    public int joinChannel(String token, final String channelName, String optionalInfo, int uid) {
        // The token and optionalInfo are ignored and no server is contacted, unlike Agora's
        // engine, so any valid name joins alone and onJoinChannelSuccess always follows on the
        // main thread.
        if (channelName == null || channelName.isEmpty() || channelName.length() > 64) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_REFUSED;
        }
        channel = channelName;
        localUid = uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "joined " + channelName + " as " + localUid);
                handler.onJoinChannelSuccess(channelName, localUid, (int) (SystemClock.elapsedRealtime() - joinedAt));
                if (volumeIntervalMs > 0) {
                    mainHandler.postDelayed(volumeReport, volumeIntervalMs);
                }
            }
        });
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        // Always one user, since this stub has no remote peers.
        stats.users = 1;
        Log.i(TAG, "left " + channel);
        channel = null;
        mainHandler.removeCallbacks(volumeReport);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        if (channel == null) {
            return ERR_NOT_IN_CHANNEL;
        }
        localMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return channel == null ? ERR_NOT_IN_CHANNEL : 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }
}
