/* The engine stand-in's shared helpers; see engine.h. */
#include <stdarg.h>
#include "engine.h"

void engine_log(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    fputs("engine: ", stdout);
    vprintf(fmt, args);
    fputc('\n', stdout);
    fflush(stdout);
    va_end(args);
}

const char *engine_str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

void engine_release(JNIEnv *env, jstring s, const char *chars) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}
