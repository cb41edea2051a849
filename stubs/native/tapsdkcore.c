/*
 * Stand-in for the native heartbeat library tapsdkcore, which is the maker's and not here.
 * It keeps what it is told and prints each call; when TAPSDKCORE_LOG names a file, each line
 * goes there too.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char params[8192];
static char login[1024];
static char extra[8192];
static char config[1024];
static int started;
static int foreground;

static void say(const char *call, const char *arg) {
    FILE *log;
    const char *path = getenv("TAPSDKCORE_LOG");
    printf("tapsdkcore: %s %s\n", call, arg);
    fflush(stdout);
    if (path != NULL && (log = fopen(path, "a")) != NULL) {
        fprintf(log, "%s %s\n", call, arg);
        fclose(log);
    }
}

static void keep(JNIEnv *env, jstring text, char *into, size_t size, const char *call) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(into, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    say(call, into);
}

#define REMOTE(name) Java_com_taptap_sdk_heartbeat_internal_TapHeartbeatRemote_##name

JNIEXPORT jint JNICALL REMOTE(onAppStarted)(JNIEnv *env, jobject self, jstring json) {
    keep(env, json, params, sizeof params, "onAppStarted");
    started = 1;
    foreground = 1;
    return 0;
}

JNIEXPORT void JNICALL REMOTE(onAppStopped)(JNIEnv *env, jobject self) {
    started = 0;
    say("onAppStopped", "");
}

JNIEXPORT void JNICALL REMOTE(onForeground)(JNIEnv *env, jobject self) {
    foreground = 1;
    say("onForeground", started ? "started" : "stopped");
}

JNIEXPORT void JNICALL REMOTE(onBackground)(JNIEnv *env, jobject self) {
    foreground = 0;
    say("onBackground", started ? "started" : "stopped");
}

JNIEXPORT void JNICALL REMOTE(onLogin)(JNIEnv *env, jobject self, jstring json) {
    keep(env, json, login, sizeof login, "onLogin");
}

JNIEXPORT void JNICALL REMOTE(onLogout)(JNIEnv *env, jobject self) {
    login[0] = '\0';
    say("onLogout", "");
}

JNIEXPORT void JNICALL REMOTE(setExtraParams)(JNIEnv *env, jobject self, jstring json) {
    keep(env, json, extra, sizeof extra, "setExtraParams");
}

JNIEXPORT void JNICALL REMOTE(updateConfig)(JNIEnv *env, jobject self, jstring json) {
    keep(env, json, config, sizeof config, "updateConfig");
}
