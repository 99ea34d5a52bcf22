/*
 * Wraps the RtcEngine voice library behind static methods that native game code calls, keeping a
 * single instance in mSingleton. onCreate must run first to build that instance and its event
 * handler, and startup then creates the engine; most other methods log and return when the
 * singleton is missing, but expect the engine from startup to exist. Channel membership is tracked
 * only through ChannelState.channelName, which is set when a join is requested and cleared on
 * leave or shutdown. Failures are passed back to native code through the jni_ methods.
 */
package com.ralrovan.nuogameentry;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.agora.rtc.RtcEngine;

public class NuoVoIPClientAgora {

    // Singleton ref
    private static NuoVoIPClientAgora mSingleton = null;

    private Activity mActivity = null;
    private Context mContext = null;
    private RtcEngine mRtcEngine = null;
    private final ChannelState mConfig;
    private final AgoraEventHandler mEngineEventHandler;

    /**
     * Implemented in native code; mute and muteUser report failed actions through
     * jni_OnErrorWithInt.
     */
    public static native void jni_OnJoinChannel(int uid);
    public static native void jni_OnLeaveChannel(int uid);
    public static native void jni_OnError(int error);
    public static native void jni_OnErrorWithInt(int error, int auid);
    public static native void jni_OnAudioReceived(int[] uids, int[] volumes);

    // Constructor
    public NuoVoIPClientAgora(Activity hActivity, Context hContext) {
        mActivity = hActivity;
        mContext = hContext;
        mConfig = new ChannelState();
        // The handler is given the same ChannelState instance that the static methods read and
        // write.
        mEngineEventHandler = new AgoraEventHandler(mContext, mConfig);
    }

    public static void onCreate(Activity act) {
        mSingleton = new NuoVoIPClientAgora(act, act.getApplicationContext());
    }

    public static void startup(String szAppId) {
        try {
            // Any failure here, including a missing singleton, is rethrown as a RuntimeException
            // carrying the stack trace text.
            mSingleton.mRtcEngine = RtcEngine.create(mSingleton.mContext, szAppId, mSingleton.mEngineEventHandler.eventHandler);
            mSingleton.mRtcEngine.setChannelProfile(2);
            mSingleton.mRtcEngine.enableAudioVolumeIndication(200, 3);

        }
        catch (Exception e) {
            throw new RuntimeException("NuoVoIPClientAgora::FAIL" + Log.getStackTraceString(e));
        }
    }

    public static void shutdown() {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            // destroy() is static. The singleton stays, so isAvailable() returns false afterwards.
            // The destroyed engine has left its channel, so isInChannel() returns false too.
            RtcEngine.destroy();
            mSingleton.mRtcEngine = null;
            mSingleton.mConfig.channelName = null;
        }
    }

    public static void update() {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
    }

    public static boolean isAvailable() {
        boolean bResult = false;

        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            // True from startup until shutdown; this checks only that an engine reference exists.
            bResult = (mSingleton.mRtcEngine != null);
        }

        return bResult;
    }

    public static boolean hasPermissions() {
        // Returns true unless RECORD_AUDIO is among the denied optional permissions; the singleton
        // is not needed.
        boolean bResult = true;

        java.util.ArrayList<String> deniedOptionalPermissions = NuoRuntimePermissions.checkMissingOptionalPermissions();
        for (String permission : deniedOptionalPermissions) {
            if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                bResult = false;
                break;
            }
        }

        return bResult;
    }

    public static String getChannelName() {
        String szResult = null;
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            szResult = mSingleton.mConfig.channelName;
        }

        return szResult;
    }

    public static void joinChannel(String szChannel, int uid, String szInfo) {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            mSingleton.mRtcEngine.setAudioProfile(0, 1);
            mSingleton.mRtcEngine.joinChannel(null, szChannel, null, uid);
            mSingleton.mRtcEngine.enableAudio();
            // The name is stored right after the join request, so isInChannel reports true before
            // any join callback arrives.
            mSingleton.mConfig.channelName = szChannel;
        }
    }

    public static void leaveChannel() {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            mSingleton.mRtcEngine.disableAudio();
            mSingleton.mRtcEngine.leaveChannel();
            // Clearing the name is what makes isInChannel return false.
            mSingleton.mConfig.channelName = null;
        }
    }

    public static boolean isInChannel() {
        boolean bResult = false;
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            bResult = (mSingleton.mConfig.channelName != null);
        }

        return bResult;
    }

    public static void deafen(boolean bMute) {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            // Mutes or unmutes every remote stream and leaves the local microphone as it is.
            mSingleton.mRtcEngine.muteAllRemoteAudioStreams(bMute);
        }
    }

    public static void mute(boolean bMute) {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            // A negative return counts as failure and is reported with the error type's ordinal
            // and the local uid from ChannelState.
            if (mSingleton.mRtcEngine.muteLocalAudioStream(bMute) < 0) {
                jni_OnErrorWithInt(AgoraEventHandler.VoipErrorType.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), mSingleton.mConfig.localUid);
            }
        }
    }

    public static void muteUser(int uid, boolean bMute) {
        if (mSingleton == null) {
            NuoLog.log("Agora Singleton is NULL");
        }
        else {
            // Reported like mute, but with the remote uid that failed to change.
            if (mSingleton.mRtcEngine.muteRemoteAudioStream(uid, bMute) < 0) {
                jni_OnErrorWithInt(AgoraEventHandler.VoipErrorType.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), uid);
            }
        }
    }
}
