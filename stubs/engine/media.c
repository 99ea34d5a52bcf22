/* The engine stand-in's side of text input, video playback and the replay overlay: it logs each call. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_TextField_keyboardTextEvent(JNIEnv *env, jclass cls, jint event, jstring text) {
    const char *s = engine_str(env, text);
    engine_log("TextField.keyboardTextEvent(%d, %s)", event, s);
    engine_release(env, text, s);
}

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_TextField_keyboardHeight(JNIEnv *env, jclass cls, jfloat height) {
    engine_log("TextField.keyboardHeight(%g)", height);
}

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_VideoPlayer_onPlaybackFinished(JNIEnv *env, jclass cls) {
    engine_log("VideoPlayer.onPlaybackFinished()");
}

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_VideoReplay_onReplayUIDismissed(JNIEnv *env, jclass cls) {
    engine_log("VideoReplay.onReplayUIDismissed()");
}
