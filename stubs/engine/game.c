/* The engine stand-in's side of the game screen: accelerometer data and notification signals. */
#include "engine.h"

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_NuoAccelerometerManager_accelerometerEvent(
        JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    engine_log("NuoAccelerometerManager.accelerometerEvent(%.2f, %.2f, %.2f)", x, y, z);
}

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_PushNotifications_NotificationService_notificationSignal(
        JNIEnv *env, jclass cls, jint type, jstring alert, jstring message, jstring user) {
    const char *a = engine_str(env, alert), *m = engine_str(env, message), *u = engine_str(env, user);
    engine_log("NotificationService.notificationSignal(%d, %s, %s, %s)", type, a, m, u);
    engine_release(env, alert, a);
    engine_release(env, message, m);
    engine_release(env, user, u);
}
