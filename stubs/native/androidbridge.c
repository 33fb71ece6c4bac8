/*
 * Stand-in for the native IKEv2 engine (libandroidbridge and the charon libraries it needs, which
 * can't be had here): the four native methods of CharonVpnService, with no tunnel behind them.
 * initializeCharon writes a start line to the engine's log file, as the engine does each time it
 * starts. initiate reads the gateway's certificate back through the service, as the engine would
 * before authenticating the peer, and reports the result through updateStatus.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define STATE_CHILD_SA_UP 1
#define STATE_PEER_AUTH_ERROR 4

JNIEXPORT jboolean JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_initializeCharon(JNIEnv *env, jobject service,
        jobject builder, jstring logfile, jboolean byLocalHost)
{
    const char *path = (*env)->GetStringUTFChars(env, logfile, NULL);
    FILE *log = fopen(path, "a");
    if (log) {
        fputs("charon started\n", log);
        fclose(log);
    }
    (*env)->ReleaseStringUTFChars(env, logfile, path);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_deinitializeCharon(JNIEnv *env, jobject service)
{
}

JNIEXPORT void JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_initiate(JNIEnv *env, jobject service,
        jstring type, jstring gateway, jstring username, jstring password, jint typeId, jlong certNumber)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID getCerts = (*env)->GetMethodID(env, cls, "getTrustedCertificates", "(Ljava/lang/String;J)[[B");
    jmethodID updateStatus = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");
    jobject certs = (*env)->CallObjectMethod(env, service, getCerts, gateway, certNumber);
    (*env)->CallVoidMethod(env, service, updateStatus, certs ? STATE_CHILD_SA_UP : STATE_PEER_AUTH_ERROR);
}

/* A 64-bit FNV-1a hash of the android id, in hex. */
JNIEXPORT jstring JNICALL
Java_com_lantelor_supervpn_service_CharonVpnService_buildSecret(JNIEnv *env, jobject service,
        jobject tm, jstring androidId)
{
    uint64_t hash = 1469598103934665603ULL;
    char out[17];
    const char *id = androidId ? (*env)->GetStringUTFChars(env, androidId, NULL) : NULL;
    for (const char *c = id ? id : ""; *c; c++) {
        hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
    }
    if (id) {
        (*env)->ReleaseStringUTFChars(env, androidId, id);
    }
    for (int i = 15; i >= 0; i--, hash >>= 4) {
        out[i] = "0123456789abcdef"[hash & 15];
    }
    out[16] = 0;
    return (*env)->NewStringUTF(env, out);
}
