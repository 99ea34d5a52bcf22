/* The engine stand-in's side of the game screen: accelerometer data and notification signals. */
#define _GNU_SOURCE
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

/*
 * For the host's tests and tries (GameHost.takeEngineLines): the first call tees standard output,
 * so every engine line still reaches the console and is also kept here until the next call.
 */
#include <pthread.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t trace_lock = PTHREAD_MUTEX_INITIALIZER;
static char trace[1 << 16];
static size_t trace_len = 0;
static int teeing = 0;

static ssize_t tee_write(void *cookie, const char *buf, size_t n) {
    if (write(1, buf, n) < 0) { /* the console line is lost; the trace keeps it */ }
    pthread_mutex_lock(&trace_lock);
    if (trace_len + n >= sizeof trace) trace_len = 0; /* a full trace starts again */
    if (n < sizeof trace) {
        memcpy(trace + trace_len, buf, n);
        trace_len += n;
    }
    pthread_mutex_unlock(&trace_lock);
    return n;
}

JNIEXPORT jstring JNICALL Java_com_ralrovan_nuogameentry_GameHost_takeEngineLines(JNIEnv *env, jclass cls) {
    if (!teeing) {
        cookie_io_functions_t io = { NULL, tee_write, NULL, NULL };
        fflush(stdout);
        stdout = fopencookie(NULL, "w", io);
        teeing = 1;
    }
    pthread_mutex_lock(&trace_lock);
    trace[trace_len] = '\0';
    jstring lines = (*env)->NewStringUTF(env, trace);
    trace_len = 0;
    pthread_mutex_unlock(&trace_lock);
    return lines;
}
