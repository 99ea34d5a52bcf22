/*
 * The engine stand-in's entry points for the services area: audio routes, the advertising id,
 * rewarded ads and voice chat. Each prints its name and arguments.
 */
#include "engine.h"

#define JNI(cls, name) JNICALL Java_com_ralrovan_nuogameentry_##cls##_##name

JNIEXPORT void JNI(NuoSound, onAudioInputChanged)(JNIEnv *env, jclass c, jint input) {
    engine_log("NuoSound.onAudioInputChanged(%d)", input);
}

JNIEXPORT void JNI(NuoSound, onAudioOutputChanged)(JNIEnv *env, jclass c, jint output) {
    engine_log("NuoSound.onAudioOutputChanged(%d)", output);
}

JNIEXPORT void JNI(NuoGoogleAdvertising, callbackGoogleAdvertisementID)(JNIEnv *env, jclass c, jstring id) {
    const char *s = engine_str(env, id);
    engine_log("NuoGoogleAdvertising.callbackGoogleAdvertisementID(%s)", s);
    engine_release(env, id, s);
}

static void log_placement(JNIEnv *env, const char *name, jstring placement) {
    const char *p = engine_str(env, placement);
    engine_log("IncentivizedAdsUnity.%s(%s)", name, p);
    engine_release(env, placement, p);
}

JNIEXPORT void JNI(IncentivizedAdsUnity, jniReady)(JNIEnv *env, jclass c, jstring placement) {
    log_placement(env, "jniReady", placement);
}

JNIEXPORT void JNI(IncentivizedAdsUnity, jniStart)(JNIEnv *env, jclass c, jstring placement) {
    log_placement(env, "jniStart", placement);
}

JNIEXPORT void JNI(IncentivizedAdsUnity, jniFinish)(JNIEnv *env, jclass c, jstring placement, jint state) {
    const char *p = engine_str(env, placement);
    engine_log("IncentivizedAdsUnity.jniFinish(%s, %d)", p, state);
    engine_release(env, placement, p);
}

JNIEXPORT void JNI(IncentivizedAdsUnity, jniError)(JNIEnv *env, jclass c, jint error, jstring message) {
    const char *m = engine_str(env, message);
    engine_log("IncentivizedAdsUnity.jniError(%d, %s)", error, m);
    engine_release(env, message, m);
}

JNIEXPORT void JNI(NuoVoIPClientAgora, jni_1OnJoinChannel)(JNIEnv *env, jclass c, jint uid) {
    engine_log("NuoVoIPClientAgora.jni_OnJoinChannel(%d)", uid);
}

JNIEXPORT void JNI(NuoVoIPClientAgora, jni_1OnLeaveChannel)(JNIEnv *env, jclass c, jint uid) {
    engine_log("NuoVoIPClientAgora.jni_OnLeaveChannel(%d)", uid);
}

JNIEXPORT void JNI(NuoVoIPClientAgora, jni_1OnError)(JNIEnv *env, jclass c, jint error) {
    engine_log("NuoVoIPClientAgora.jni_OnError(%d)", error);
}

JNIEXPORT void JNI(NuoVoIPClientAgora, jni_1OnErrorWithInt)(JNIEnv *env, jclass c, jint error, jint uid) {
    engine_log("NuoVoIPClientAgora.jni_OnErrorWithInt(%d, %d)", error, uid);
}

/* Prints each speaker as uid:volume. */
JNIEXPORT void JNI(NuoVoIPClientAgora, jni_1OnAudioReceived)(JNIEnv *env, jclass c, jintArray uids, jintArray volumes) {
    jsize n = (*env)->GetArrayLength(env, uids);
    jint *u = (*env)->GetIntArrayElements(env, uids, NULL);
    jint *v = (*env)->GetIntArrayElements(env, volumes, NULL);
    char text[512] = "";
    int used = 0;
    for (jsize i = 0; i < n && used < (int) sizeof(text) - 32; i++) {
        used += snprintf(text + used, sizeof(text) - used, "%s%d:%d", i ? " " : "", u[i], v[i]);
    }
    engine_log("NuoVoIPClientAgora.jni_OnAudioReceived(%d speakers: %s)", (int) n, text);
    (*env)->ReleaseIntArrayElements(env, uids, u, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, volumes, v, JNI_ABORT);
}
