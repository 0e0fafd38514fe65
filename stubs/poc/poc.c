/* Stand-in for the native PoC core libpoc (not to be had here): no codec and no network. It answers as a talk group
 * with one member would, computed from what it is given, through MainActivity's static callbacks, and every call
 * appends one line to poc.log in the directory given to cppInit. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char logPath[1024];
static int loggedIn, groupId, userId;

static void logLine(const char *format, ...) {
    FILE *f = logPath[0] ? fopen(logPath, "a") : NULL;
    if (f == NULL) {
        return;
    }
    va_list args;
    va_start(args, format);
    vfprintf(f, format, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

/* A packet as handleDeviceMessage reads it: a five-character header, then the type and its hex fields. */
static void answer(JNIEnv *env, jobject thiz, const char *packet) {
    char line[256];
    snprintf(line, sizeof line, "+POC:%s", packet);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID onRecvAT = (*env)->GetStaticMethodID(env, cls, "onRecvAT", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, onRecvAT, (*env)->NewStringUTF(env, line));
}

static void logString(JNIEnv *env, const char *name, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    logLine("%s %s", name, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_cppInit(JNIEnv *env, jobject thiz, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(logPath, sizeof logPath, "%s/poc.log", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    logString(env, "cppInit", dir);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_notifyReconnect(JNIEnv *env, jobject thiz) {
    logLine("notifyReconnect");
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_uiStopPlayWhenPlaying(JNIEnv *env, jobject thiz) {
    logLine("uiStopPlayWhenPlaying");
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_writeAT2Core(JNIEnv *env, jobject thiz, jstring at) {
    logString(env, "writeAT2Core", at);
    const char *text = (*env)->GetStringUTFChars(env, at, NULL);
    char packet[64] = "";
    if (strncmp(text, "01", 2) == 0 && loggedIn) {
        strcpy(packet, "99");
    } else if (strncmp(text, "02", 2) == 0) {
        strcpy(packet, "9C");
    } else if (strncmp(text, "06", 2) == 0 && strlen(text) == 22) {
        snprintf(packet, sizeof packet, "A1%s", text + 2);
    }
    (*env)->ReleaseStringUTFChars(env, at, text);
    if (packet[0]) {
        answer(env, thiz, packet);
    }
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_writePCM2Core(JNIEnv *env, jobject thiz, jshortArray buf, jint len) {
    logLine("writePCM2Core %d", len);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_decodeEVRC(JNIEnv *env, jobject thiz, jbyteArray buf, jint len) {
    logLine("decodeEVRC %d", len);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID onRecvPCM = (*env)->GetStaticMethodID(env, cls, "onRecvPCM", "([BII)I");
    (*env)->CallStaticIntMethod(env, cls, onRecvPCM, buf, 0, len);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_logout(JNIEnv *env, jobject thiz) {
    logLine("logout");
    loggedIn = groupId = userId = 0;
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_loginGroup(JNIEnv *env, jobject thiz, jstring ip, jint port1,
        jint port2, jint gid, jint uid, jbyteArray name, jstring exinfo) {
    const char *address = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *info = (*env)->GetStringUTFChars(env, exinfo, NULL);
    jsize nameLength = (*env)->GetArrayLength(env, name);
    jbyte *nameBytes = (*env)->GetByteArrayElements(env, name, NULL);
    logLine("loginGroup %s %d %d %d %d %.*s %s", address, port1, port2, gid, uid, (int) nameLength, (char *) nameBytes, info);
    (*env)->ReleaseByteArrayElements(env, name, nameBytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, exinfo, info);
    (*env)->ReleaseStringUTFChars(env, ip, address);
    loggedIn = 1;
    groupId = gid;
    userId = uid;
    char packet[32];
    snprintf(packet, sizeof packet, "8500%08X%08X", (unsigned) userId, (unsigned) groupId);
    answer(env, thiz, packet);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_setPlayback(JNIEnv *env, jobject thiz, jint mode) {
    logLine("setPlayback %d", mode);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_setMyName(JNIEnv *env, jobject thiz, jbyteArray name) {
    jsize length = (*env)->GetArrayLength(env, name);
    jbyte *bytes = (*env)->GetByteArrayElements(env, name, NULL);
    logLine("setMyName %.*s", (int) length, (char *) bytes);
    (*env)->ReleaseByteArrayElements(env, name, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_setPTTRelease(JNIEnv *env, jobject thiz) {
    logLine("setPTTRelease");
}

JNIEXPORT void JNICALL Java_cn_pritatix_newpoc_MainActivity_setExmask(JNIEnv *env, jobject thiz, jint mask) {
    logLine("setExmask %d", mask);
}
