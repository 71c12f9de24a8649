/*
 * Stand-in for libnximport, the native NSP importer: decrypting and unpacking the game's packages
 * is not done here. run() reads each handed file descriptor to its end, reporting progress and
 * logging a line per file, and unpacks nothing; cancel() makes a run in flight return 4; a read
 * error returns 1 with lastError() naming the file and the error.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static volatile int cancelled;
static char last_error[512];

JNIEXPORT jint JNICALL
Java_io_github_obleno_shinobirecomp_NativeImporter_run(JNIEnv *env, jclass cls, jstring out_dir,
        jobjectArray names, jintArray fds, jstring title_id, jboolean clean, jobject cb) {
    jclass cb_class = (*env)->GetObjectClass(env, cb);
    jmethodID progress = (*env)->GetMethodID(env, cb_class, "progress",
            "(Ljava/lang/String;JJLjava/lang/String;)V");
    jmethodID log = (*env)->GetMethodID(env, cb_class, "log", "(Ljava/lang/String;)V");
    jstring op = (*env)->NewStringUTF(env, "read");
    jsize count = (*env)->GetArrayLength(env, fds);
    jint *fd = (*env)->GetIntArrayElements(env, fds, NULL);
    static char buf[1 << 20];
    jint rc = 0;
    cancelled = 0;
    for (jsize i = 0; i < count && rc == 0; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, i);
        const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
        struct stat st;
        long long size = fstat(fd[i], &st) == 0 ? (long long) st.st_size : -1;
        long long done = 0;
        for (;;) {
            if (cancelled) { rc = 4; break; }
            ssize_t n = read(fd[i], buf, sizeof buf);
            if (n < 0) {
                snprintf(last_error, sizeof last_error, "%s: %s", cname, strerror(errno));
                rc = 1;
                break;
            }
            if (n == 0) break;
            done += n;
            (*env)->CallVoidMethod(env, cb, progress, name, (jlong) done, (jlong) size, op);
            if ((*env)->ExceptionCheck(env)) { rc = 1; break; }
        }
        if (rc == 0) {
            char line[600];
            snprintf(line, sizeof line, "%s: %lld bytes read", cname, done);
            jstring jline = (*env)->NewStringUTF(env, line);
            (*env)->CallVoidMethod(env, cb, log, jline);
            (*env)->DeleteLocalRef(env, jline);
        }
        (*env)->ReleaseStringUTFChars(env, name, cname);
        (*env)->DeleteLocalRef(env, name);
    }
    (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    return rc;
}

JNIEXPORT jstring JNICALL
Java_io_github_obleno_shinobirecomp_NativeImporter_lastError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT void JNICALL
Java_io_github_obleno_shinobirecomp_NativeImporter_cancel(JNIEnv *env, jclass cls) {
    cancelled = 1;
}
