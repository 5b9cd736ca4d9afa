/*
 * Stand-in for the native library "nb" (libnb.so) of the AST SDK, bound to the JNI class
 * com.selrira.midapp.ast.sdk.comm.InterfaceNative. Each nb_* function only hands its arguments on
 * to the static method of the same name in the Java stand-in stubs.nb.Nb (Nb.java beside this
 * file), found through the class loader of InterfaceNative (the loader JNI FindClass uses from a
 * native method), and hands back its result.
 */
#include <jni.h>

#define FN(name) Java_com_selrira_midapp_ast_sdk_comm_InterfaceNative_##name

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "stubs/nb/Nb");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* CALL(JNI result type, Call...Method kind, value when the class is missing, name, signature, args...) */
#define CALL(type, kind, none, name, sig, ...) \
    jclass cls; jmethodID m = find(env, &cls, name, sig); \
    if (m == NULL) return none; \
    return (type) (*env)->CallStatic##kind##Method(env, cls, m, ##__VA_ARGS__);

#define CALL_VOID(name, sig, ...) \
    jclass cls; jmethodID m = find(env, &cls, name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, ##__VA_ARGS__);

JNIEXPORT jint JNICALL FN(nb_11)(JNIEnv *env, jobject self, jbyteArray config) {
    CALL(jint, Int, -1, "nb_1", "([B)I", config)
}

JNIEXPORT jint JNICALL FN(nb_12)(JNIEnv *env, jobject self, jbyteArray path, jobject ctx, jobject intent) {
    CALL(jint, Int, -1, "nb_2", "([BLjava/lang/Object;Ljava/lang/Object;)I", path, ctx, intent)
}

JNIEXPORT jint JNICALL FN(nb_13a)(JNIEnv *env, jobject self, jlong tid, jbyteArray url, jbyteArray body,
                                  jint timeout, jboolean post, jobjectArray headers) {
    CALL(jint, Int, -1, "nb_3a", "(J[B[BIZ[Ljava/lang/String;)I", tid, url, body, timeout, post, headers)
}

JNIEXPORT jint JNICALL FN(nb_13)(JNIEnv *env, jobject self, jlong tid, jbyteArray msg, jboolean appSdk,
                                 jboolean trusted, jint retries) {
    CALL(jint, Int, -1, "nb_3", "(J[BZZI)I", tid, msg, appSdk, trusted, retries)
}

JNIEXPORT jbyteArray JNICALL FN(nb_14)(JNIEnv *env, jobject self, jlong tid) {
    CALL(jbyteArray, Object, NULL, "nb_4", "(J)[B", tid)
}

JNIEXPORT jbyteArray JNICALL FN(nb_15)(JNIEnv *env, jobject self) {
    CALL(jbyteArray, Object, NULL, "nb_5", "()[B")
}

JNIEXPORT void JNICALL FN(nb_16a)(JNIEnv *env, jobject self, jlong tid) {
    CALL_VOID("nb_6a", "(J)V", tid)
}

JNIEXPORT void JNICALL FN(nb_16b)(JNIEnv *env, jobject self, jlong tid) {
    CALL_VOID("nb_6b", "(J)V", tid)
}

JNIEXPORT jint JNICALL FN(nb_17)(JNIEnv *env, jobject self) {
    CALL(jint, Int, -1, "nb_7", "()I")
}

JNIEXPORT jbyteArray JNICALL FN(nb_18)(JNIEnv *env, jobject self) {
    CALL(jbyteArray, Object, NULL, "nb_8", "()[B")
}

JNIEXPORT jint JNICALL FN(nb_19)(JNIEnv *env, jobject self, jbyteArray host, jbyteArray der, jbyteArray pem) {
    CALL(jint, Int, 0, "nb_9", "([B[B[B)I", host, der, pem)
}

JNIEXPORT jint JNICALL FN(nb_111)(JNIEnv *env, jobject self, jlong tid, jint type, jbyteArray pem) {
    CALL(jint, Int, -1, "nb_11", "(JI[B)I", tid, type, pem)
}

JNIEXPORT jobjectArray JNICALL FN(nb_112)(JNIEnv *env, jobject self, jlong tid) {
    CALL(jobjectArray, Object, NULL, "nb_12", "(J)[Ljava/lang/String;", tid)
}

JNIEXPORT void JNICALL FN(nb_113)(JNIEnv *env, jobject self, jboolean enable) {
    CALL_VOID("nb_13", "(Z)V", enable)
}

JNIEXPORT void JNICALL FN(nb_114)(JNIEnv *env, jobject self) {
    CALL_VOID("nb_14", "()V")
}

JNIEXPORT jint JNICALL FN(nb_115)(JNIEnv *env, jobject self) {
    CALL(jint, Int, -1, "nb_15", "()I")
}

JNIEXPORT void JNICALL FN(nb_116)(JNIEnv *env, jobject self, jbyteArray fragment) {
    CALL_VOID("nb_16", "([B)V", fragment)
}
