/*
 * Forwards Agora RTC engine callbacks to native code through NuoVoIPClientAgora's jni_ methods. It
 * records the local uid in the shared ChannelState so that leaving can report it. Joins and leaves
 * of the local user and of remote users go to the same two native calls, each keyed by uid. Volume
 * reports are flattened into parallel arrays, and warnings, stats and connection events are
 * ignored.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;

class AgoraEventHandler {
    private Context         context;
    private final ChannelState      channelState;

    public AgoraEventHandler(Context context, ChannelState channelState) {
        this.context = context;
        this.channelState = channelState;
    }

    /**
     * Ends with NUM_VOIP_ERROR_TYPES, whose ordinal (9) equals the number of entries before it.
     */
    enum VoipErrorType {
        VOIP_ERROR_NO_ERROR,
        VOIP_ERROR_SYSTEM_FAILED_INITIALIZATION,
        VOIP_ERROR_INVALID_PERMISSIONS,
        VOIP_ERROR_INVALID_CHANNEL_NAME,
        VOIP_ERROR_FAILED_ACTION_JOIN_CHANNEL,
        VOIP_ERROR_FAILED_ACTION_MUTE_USER,
        VOIP_ERROR_FAILED_ACTION_MUTE_ALL,
        VOIP_ERROR_CONNECTION_LOST,
        VOIP_ERROR_UNKNOWN,
        NUM_VOIP_ERROR_TYPES
    }

    final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        public void onWarning(int warn) {

        }

        public void onError(int err) {
            // A zero code is not forwarded, so the native side only receives nonzero errors.
            if (err != 0) {
                NuoVoIPClientAgora.jni_OnError(err);
            }
        }

        public void onJoinChannelSuccess(String channelName, int uid, int elapsed) {
            // Stored before the native call because onLeaveChannel gets no uid from the engine and
            // reports this saved one instead.
            channelState.localUid = uid;
            NuoVoIPClientAgora.jni_OnJoinChannel(uid);
        }

        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            NuoVoIPClientAgora.jni_OnLeaveChannel(channelState.localUid);
        }

        public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        }

        // Remote joins and drops reuse the same native calls as the local user's, told apart only
        // by the uid passed.
        public void onUserJoined(int uid, int elapsed) {
            NuoVoIPClientAgora.jni_OnJoinChannel(uid);
        }

        public void onUserOffline(int uid, int reason) {
            NuoVoIPClientAgora.jni_OnLeaveChannel(uid);
        }

        public void onConnectionLost() {
        }

        public void onConnectionInterrupted() {
        }

        public void onClientRoleChanged(int oldRole, int newRole) {
        }

        public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
            // Index i of both arrays describes the same speaker, e.g. speakers [{uid 7, volume
            // 120}] gives uids [7] and volumes [120]; an empty speakers array sends two empty
            // arrays.
            int[]       uids = new int[speakers.length];
            int[]       volumes = new int[speakers.length];

            for (int i = 0; i < speakers.length; i++) {
                uids[i] = speakers[i].uid;
                volumes[i] = speakers[i].volume;
            }

            NuoVoIPClientAgora.jni_OnAudioReceived(uids, volumes);
        }
    };
}
