/*
 * The engine stand-in: a small JNI library that takes the place of the native game engine.
 * Each function prints its name and arguments on one line to standard output, returns a plain
 * value, and keeps only the state its Java callers need.
 */
#ifndef NUO_ENGINE_STANDIN_H
#define NUO_ENGINE_STANDIN_H

#include <jni.h>
#include <stdio.h>

/* Prints one line, "engine: " and the formatted text, and flushes it. */
void engine_log(const char *fmt, ...);

/* A Java string as UTF-8 for printing ("null" for null); free it with engine_release. */
const char *engine_str(JNIEnv *env, jstring s);
void engine_release(JNIEnv *env, jstring s, const char *chars);

#endif
