/* The engine stand-in's side of billing: it logs each signal and product, and accepts every signal. */
#include "engine.h"

JNIEXPORT jboolean JNICALL Java_com_ralrovan_nuogameentry_Billing_NuoBilling_pushNativeSignal(
        JNIEnv *env, jclass cls, jint requestCode, jint responseCode, jstring receipt, jstring productId) {
    const char *r = engine_str(env, receipt), *p = engine_str(env, productId);
    engine_log("NuoBilling.pushNativeSignal(%d, %d, %s, %s)", requestCode, responseCode, r, p);
    engine_release(env, receipt, r);
    engine_release(env, productId, p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralrovan_nuogameentry_Billing_NuoBilling_addProduct(
        JNIEnv *env, jclass cls, jstring productId, jstring name, jstring desc, jstring priceStr,
        jfloat priceDecimal, jint amount) {
    const char *i = engine_str(env, productId), *n = engine_str(env, name), *d = engine_str(env, desc),
               *p = engine_str(env, priceStr);
    engine_log("NuoBilling.addProduct(%s, %s, %s, %s, %g, %d)", i, n, d, p, priceDecimal, amount);
    engine_release(env, productId, i);
    engine_release(env, name, n);
    engine_release(env, desc, d);
    engine_release(env, priceStr, p);
}
