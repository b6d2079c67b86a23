/* Stand-in for the plug-in's native core (libnative-lib.so), which on a device embeds libnode: this one
 * runs the machine's `node` as a child process with a preload. runJS's code reaches node over fd 3, node's
 * _Exec(id, cmds, wait) calls come back over fd 4, and node's stdout and stderr lines go to Node.OnOutput
 * and Node.OnError, all on the thread that called startNodeWithArguments. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static const char *preload =
    "const fs = require('fs'), vm = require('vm');\n"
    "let pending = '';\n"
    "new (require('net').Socket)({fd: 3, writable: false}).setEncoding('utf8').on('data', data => {\n"
    "  for (let m; (m = /^([^\\0]*)\\0([^\\0]*)\\0/.exec(pending += data)); pending = pending.slice(m[0].length), data = '')\n"
    "    try { vm.runInThisContext(m[1], {filename: m[2]}); } catch (e) { console.error(e && e.stack || String(e)); }\n"
    "}).on('end', () => process.exit()).unref();\n"
    "global._Exec = (id, cmds, wait) => {\n"
    "  fs.writeSync(4, id + '\\0' + cmds + '\\0' + (wait ? 1 : 0) + '\\0');\n"
    "  const got = [], buf = Buffer.alloc(65536);\n"
    "  for (let n; wait && (n = fs.readSync(4, buf)) && (got.push(Buffer.from(buf.subarray(0, n))), buf[n - 1]); );\n"
    "  return wait ? Buffer.concat(got).toString().replace(/\\0$/, '') : undefined;\n"
    "};\n";

static int js_fd = -1;
static pthread_mutex_t js_lock = PTHREAD_MUTEX_INITIALIZER;

static void send_all(int fd, const char *s) {
    for (ssize_t w, n = strlen(s) + 1; n > 0 && (w = send(fd, s, n, MSG_NOSIGNAL)) > 0; s += w, n -= w) {}
}

static jobject box(JNIEnv *env, int v) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
}

#define UTF(s) (s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL)
#define RELEASE(s, c) if (s) (*env)->ReleaseStringUTFChars(env, s, c)

JNIEXPORT jobject JNICALL Java_io_lordefen_plugins_user_Node_setEnv(JNIEnv *env, jobject self, jstring name, jstring value) {
    const char *n = UTF(name), *v = UTF(value);
    int r = v ? setenv(n, v, 1) : unsetenv(n);
    RELEASE(name, n);
    RELEASE(value, v);
    return box(env, r);
}

JNIEXPORT jstring JNICALL Java_io_lordefen_plugins_user_Node_getEnv(JNIEnv *env, jobject self, jstring name) {
    const char *n = UTF(name), *v = getenv(n);
    RELEASE(name, n);
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

JNIEXPORT void JNICALL Java_io_lordefen_plugins_user_Node_runJS(JNIEnv *env, jobject self, jstring js, jstring context) {
    const char *j = UTF(js), *c = UTF(context);
    pthread_mutex_lock(&js_lock);
    send_all(js_fd, j);
    send_all(js_fd, c);
    pthread_mutex_unlock(&js_lock);
    RELEASE(js, j);
    RELEASE(context, c);
}

static jstring call(JNIEnv *env, jobject self, const char *method, const char *sig, const char *a, const char *b, jboolean wait) {
    jstring x = (*env)->NewStringUTF(env, a), y = b ? (*env)->NewStringUTF(env, b) : NULL;
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), method, sig);
    jstring r = b ? (*env)->CallObjectMethod(env, self, id, x, y, wait) : ((*env)->CallVoidMethod(env, self, id, x), NULL);
    (*env)->ExceptionClear(env);
    return r;
}

/* Hands each whole line of stdout (i 0) or stderr (1), or each whole call on the exec channel (2), to Node. */
static size_t drain(JNIEnv *env, jobject self, int fd, char *data, size_t len, int i, int eof) {
    char *p = data, *end = data + len, *nl, *f[3];
    if (i < 2 && eof && p < end && end[-1] != '\n') *end++ = '\n';
    for (; i < 2 && (nl = memchr(p, '\n', end - p)); p = nl + 1) {
        *nl = 0;
        (*env)->PushLocalFrame(env, 8);
        call(env, self, i ? "OnError" : "OnOutput", "(Ljava/lang/String;)V", p, NULL, 0);
        (*env)->PopLocalFrame(env, NULL);
    }
    for (int k = 0; i == 2; p = f[2] + strlen(f[2]) + 1, k = 0) {
        for (char *q = p; k < 3 && (nl = memchr(q, 0, end - q)); q = nl + 1) f[k++] = q;
        if (k < 3) break;
        (*env)->PushLocalFrame(env, 8);
        jstring answer = call(env, self, "OnExec", "(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;", f[0], f[1], f[2][0] == '1');
        const char *a = UTF(answer);
        if (f[2][0] == '1') send_all(fd, a ? a : "");
        RELEASE(answer, a);
        (*env)->PopLocalFrame(env, NULL);
    }
    memmove(data, p, end - p);
    return end - p;
}

/* Runs node with args[1..] and the preload; blocks until node ends and returns its exit code. */
JNIEXPORT jobject JNICALL Java_io_lordefen_plugins_user_Node_startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray args, jboolean legacy) {
    int n = (*env)->GetArrayLength(env, args), fds[4][2], status, open = 2;
    char *argv[n + 3], path[4096];
    snprintf(path, sizeof path, "%s/node-core-preload.js", getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp");
    FILE *f = fopen(path, "w");
    fputs(preload, f);
    fclose(f);
    argv[0] = "node", argv[1] = "-r", argv[2] = path, argv[n + 2] = NULL;
    for (int i = 1; i < n; i++) {
        jstring a = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = UTF(a);
        argv[i + 2] = strdup(c);
        RELEASE(a, c);
    }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    for (int i = 0; i < 4; i++) {  /* child's stdout, stderr, fd 3, fd 4 */
        if (i < 2) pipe2(fds[i], O_CLOEXEC);
        else socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, fds[i]);
        posix_spawn_file_actions_adddup2(&fa, fds[i][1], i + 1);
    }
    pid_t pid;
    int failed = posix_spawnp(&pid, "node", &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    for (int i = 0; i < 4; i++) close(fds[i][1]);
    for (int i = 1; i < n; i++) free(argv[i + 2]);
    js_fd = fds[2][0];

    struct pollfd p[3] = {{fds[0][0], POLLIN}, {fds[1][0], POLLIN}, {fds[3][0], POLLIN}};
    char *data[3] = {NULL};
    size_t len[3] = {0};
    while (!failed && open > 0 && poll(p, 3, -1) >= 0) {
        for (int i = 0; i < 3; i++) {
            if (!p[i].revents) continue;
            data[i] = realloc(data[i], len[i] + 65537);
            ssize_t r = read(p[i].fd, data[i] + len[i], 65536);
            if (r > 0) len[i] += r;
            else p[i].fd = -1, open -= i < 2;
            len[i] = drain(env, self, fds[3][0], data[i], len[i], i, r <= 0);
        }
    }
    js_fd = -1;
    for (int i = 0; i < 4; i++) close(fds[i][0]);
    for (int i = 0; i < 3; i++) free(data[i]);
    if (failed || waitpid(pid, &status, 0) < 0) return box(env, -1);
    return box(env, WIFEXITED(status) ? WEXITSTATUS(status) : -1);
}
