/*
 * The engine stand-in's entry points for NuoApplicationJNI and NuoHelpers.getRevisionNumber.
 * A back press is how a player leaves the game here: after backEvent() the next
 * shouldExitMainLoop() answers true.
 */
#include "engine.h"

#define JNI(name) JNICALL Java_com_ralrovan_nuogameentry_NuoApplicationJNI_##name

static int exit_requested = 0;
static float volume = 1.0f;

JNIEXPORT void JNI(initJVM)(JNIEnv *env, jclass c) { engine_log("initJVM()"); }

JNIEXPORT void JNI(mountDataPath)(JNIEnv *env, jclass c, jstring data, jstring temp) {
    const char *d = engine_str(env, data), *t = engine_str(env, temp);
    engine_log("mountDataPath(%s, %s)", d, t);
    engine_release(env, data, d);
    engine_release(env, temp, t);
}

JNIEXPORT void JNI(startup)(JNIEnv *env, jclass c, jint w, jint h) {
    exit_requested = 0;
    engine_log("startup(%d, %d)", w, h);
}

JNIEXPORT void JNI(resize)(JNIEnv *env, jclass c, jint w, jint h) { engine_log("resize(%d, %d)", w, h); }

JNIEXPORT void JNI(step)(JNIEnv *env, jclass c) { engine_log("step()"); }

JNIEXPORT void JNI(suspend)(JNIEnv *env, jclass c) { engine_log("suspend()"); }

JNIEXPORT void JNI(resume)(JNIEnv *env, jclass c) { engine_log("resume()"); }

JNIEXPORT void JNI(shutdown)(JNIEnv *env, jclass c) { engine_log("shutdown()"); }

JNIEXPORT jboolean JNI(shouldExitMainLoop)(JNIEnv *env, jclass c) {
    engine_log("shouldExitMainLoop() = %s", exit_requested ? "true" : "false");
    return exit_requested ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNI(backEvent)(JNIEnv *env, jclass c) {
    exit_requested = 1;
    engine_log("backEvent()");
}

JNIEXPORT void JNI(touchEvent)(JNIEnv *env, jclass c, jint id, jint phase, jboolean doubleTap, jfloat x, jfloat y) {
    engine_log("touchEvent(%d, %d, %d, %.1f, %.1f)", id, phase, doubleTap, x, y);
}

JNIEXPORT void JNI(mouseEvent)(JNIEnv *env, jclass c, jint id, jint phase, jboolean doubleTap, jfloat x, jfloat y,
                               jboolean primary, jboolean secondary, jboolean tertiary) {
    engine_log("mouseEvent(%d, %d, %d, %.1f, %.1f, %d, %d, %d)", id, phase, doubleTap, x, y, primary, secondary, tertiary);
}

JNIEXPORT void JNI(scrollWheelEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    engine_log("scrollWheelEvent(%.2f, %.2f)", x, y);
}

JNIEXPORT void JNI(keyDownEvent)(JNIEnv *env, jclass c, jint scanCode) { engine_log("keyDownEvent(%d)", scanCode); }

JNIEXPORT void JNI(keyUpEvent)(JNIEnv *env, jclass c, jint scanCode) { engine_log("keyUpEvent(%d)", scanCode); }

JNIEXPORT void JNI(keyboardChanged)(JNIEnv *env, jclass c, jboolean shown) { engine_log("keyboardChanged(%d)", shown); }

JNIEXPORT void JNI(gamepadButtonDownEvent)(JNIEnv *env, jclass c, jint pad, jint key) {
    engine_log("gamepadButtonDownEvent(%d, %d)", pad, key);
}

JNIEXPORT void JNI(gamepadButtonUpEvent)(JNIEnv *env, jclass c, jint pad, jint key) {
    engine_log("gamepadButtonUpEvent(%d, %d)", pad, key);
}

JNIEXPORT void JNI(gamepadAnalogChanged)(JNIEnv *env, jclass c, jint pad, jint axis, jfloat value) {
    engine_log("gamepadAnalogChanged(%d, %d, %.2f)", pad, axis, value);
}

JNIEXPORT jfloat JNI(getSoundVolume)(JNIEnv *env, jclass c) {
    engine_log("getSoundVolume() = %.2f", volume);
    return volume;
}

JNIEXPORT void JNI(setSoundVolume)(JNIEnv *env, jclass c, jfloat v) {
    volume = v;
    engine_log("setSoundVolume(%.2f)", v);
}

JNIEXPORT void JNI(muteAudio)(JNIEnv *env, jclass c, jboolean mute) {
    engine_log("muteAudio(%d)", mute);
}

JNIEXPORT jfloat JNI(getContentScale)(JNIEnv *env, jclass c) {
    engine_log("getContentScale() = 1.0");
    return 1.0f;
}

JNIEXPORT jstring JNI(getPlayerID)(JNIEnv *env, jclass c) {
    engine_log("getPlayerID() = player-1");
    return (*env)->NewStringUTF(env, "player-1");
}

/* The revision of the assets this engine build expects; the launcher compares the stored one. */
JNIEXPORT jint JNICALL Java_com_ralrovan_nuogameentry_NuoHelpers_getRevisionNumber(JNIEnv *env, jclass c) {
    engine_log("NuoHelpers.getRevisionNumber() = 1");
    return 1;
}
