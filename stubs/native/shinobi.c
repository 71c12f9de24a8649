/*
 * Stand-in for libshinobi, the native game engine, which is not rebuilt here. It only feeds
 * GameActivity's achievement notices: nativeAchievementPoll hands out the lines queued in the file
 * named by the environment variable SHINOBI_NOTICES, one line per call (taking it off the file),
 * then null when the queue is empty.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_io_github_obleno_shinobirecomp_GameActivity_nativeAchievementPoll(JNIEnv *env, jclass cls) {
    const char *path = getenv("SHINOBI_NOTICES");
    if (path == NULL) return NULL;
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    size_t n = fread(buf, 1, size, f);
    fclose(f);
    buf[n] = 0;
    if (n == 0) { free(buf); return NULL; }
    char *end = strchr(buf, '\n');
    size_t len = end ? (size_t) (end - buf) : n;
    /* The rest of the queue is written back without the line handed out. */
    f = fopen(path, "wb");
    if (f != NULL) {
        if (end) fwrite(end + 1, 1, n - len - 1, f);
        fclose(f);
    }
    buf[len] = 0;
    if (len > 0 && buf[len - 1] == '\r') buf[len - 1] = 0;
    jstring line = (*env)->NewStringUTF(env, buf);
    free(buf);
    return line;
}
