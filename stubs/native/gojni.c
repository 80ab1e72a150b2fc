/*
 * Stand-in for the native core behind android.Android and AndroidWarpClient. The real core, a
 * VPN engine that drives a TUN device and talks to servers, is not here; this library keeps the
 * core's state and works out each answer from its callers and the settings STUB_FLOWLINE_FILE,
 * STUB_ASN_NAME and STUB_COUNTRY. It forwards no packets.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LOG_LINES 16
#define LOG_WIDTH 256
#define HEX "0123456789abcdef"

static char cache_dir[4096];
static char asn_name[256];
static char socks_addr[512];
static float time_zone;
static int vpn_running, tunnel_running, verbose, next_refnum;
static jobject progress_listener, crash_listener;
static char logs[LOG_LINES][LOG_WIDTH];
static int log_count;

static void log_line(const char *msg) {
    fprintf(stderr, "%s\n", msg);
    snprintf(logs[log_count++ % LOG_LINES], LOG_WIDTH, "%s", msg);
}

/* The recent log lines, oldest first, one a line. */
static void recent_logs(char *out, size_t size) {
    int first = log_count > LOG_LINES ? log_count - LOG_LINES : 0;
    out[0] = '\0';
    for (int i = first; i < log_count; i++) {
        strncat(out, logs[i % LOG_LINES], size - strlen(out) - 1);
        strncat(out, "\n", size - strlen(out) - 1);
    }
}

static void progress(JNIEnv *env, const char *task) {
    if (verbose) {
        log_line(task);
    }
    if (progress_listener != NULL) {
        jclass c = (*env)->GetObjectClass(env, progress_listener);
        jmethodID m = (*env)->GetMethodID(env, c, "onProgress", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, progress_listener, m, (*env)->NewStringUTF(env, task));
    }
}

static void crash(JNIEnv *env, const char *type, const char *reason) {
    char recent[LOG_LINES * (LOG_WIDTH + 1) + 1];
    log_line(reason);
    recent_logs(recent, sizeof recent);
    if (crash_listener != NULL) {
        jclass c = (*env)->GetObjectClass(env, crash_listener);
        jmethodID m = (*env)->GetMethodID(env, c, "onCrash",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, crash_listener, m, (*env)->NewStringUTF(env, type),
                (*env)->NewStringUTF(env, reason), (*env)->NewStringUTF(env, recent));
    }
}

static void keep_listener(JNIEnv *env, jobject *kept, jobject listener) {
    if (*kept != NULL) {
        (*env)->DeleteGlobalRef(env, *kept);
    }
    *kept = listener == NULL ? NULL : (*env)->NewGlobalRef(env, listener);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* The whole file, or NULL where it can't be read; the caller frees it. */
static char *read_file(const char *path) {
    FILE *f = path == NULL ? NULL : fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t len = 0, cap = 4096, n;
    char *buf = malloc(cap);
    while ((n = fread(buf + len, 1, cap - len - 1, f)) > 0) {
        len += n;
        if (cap - len == 1) {
            buf = realloc(buf, cap *= 2);
        }
    }
    fclose(f);
    buf[len] = '\0';
    return buf;
}

/* The cached flowline's file, or NULL before a cache folder is set. */
static const char *cache_path(char *out, size_t size) {
    snprintf(out, size, "%s/flowline", cache_dir);
    return cache_dir[0] == '\0' ? NULL : out;
}

static unsigned long checksum(const char *s, size_t len) {
    unsigned long h = 2166136261UL;
    for (size_t i = 0; i < len; i++) {
        h = ((h ^ (unsigned char) s[i]) * 16777619UL) & 0xffffffffUL;
    }
    return h;
}

/* A flowline: the served text in hex, a dot, and the text's checksum in eight hex digits. */
static char *encode_flowline(const char *text) {
    size_t len = strlen(text);
    char *out = malloc(2 * len + 10);
    for (size_t i = 0; i < len; i++) {
        sprintf(out + 2 * i, "%02x", (unsigned char) text[i]);
    }
    sprintf(out + 2 * len, ".%08lx", checksum(text, len));
    return out;
}

/* The served text of a flowline, or NULL where it is altered or no flowline. */
static char *decode_flowline(const char *flowline) {
    const char *dot = strchr(flowline, '.');
    size_t hex = dot == NULL ? 0 : (size_t) (dot - flowline);
    if (dot == NULL || hex % 2 != 0 || strspn(flowline, HEX) != hex || strlen(dot + 1) != 8
            || strspn(dot + 1, HEX) != 8) {
        return NULL;
    }
    char *text = malloc(hex / 2 + 1);
    for (size_t i = 0; i < hex / 2; i++) {
        unsigned int b;
        sscanf(flowline + 2 * i, "%2x", &b);
        text[i] = (char) b;
    }
    text[hex / 2] = '\0';
    if (strlen(text) != hex / 2 || strtoul(dot + 1, NULL, 16) != checksum(text, hex / 2)) {
        free(text);
        return NULL;
    }
    return text;
}

static jstring take_string(JNIEnv *env, char *s) {
    jstring result = (*env)->NewStringUTF(env, s == NULL ? "" : s);
    free(s);
    return result;
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* Milliseconds that a TCP connect to host:port takes, or -1 with the reason in err. */
static long connect_ms(const char *address, char *err, size_t size) {
    char host[512];
    snprintf(host, sizeof host, "%s", address);
    char *colon = strrchr(host, ':');
    if (colon == NULL) {
        snprintf(err, size, "%s is no host:port", address);
        return -1;
    }
    *colon = '\0';
    char *name = host;
    if (name[0] == '[' && colon[-1] == ']') {
        name++;
        colon[-1] = '\0';
    }
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(name, colon + 1, &hints, &ai);
    if (rc != 0) {
        snprintf(err, size, "%s: %s", address, gai_strerror(rc));
        return -1;
    }
    int s = socket(ai->ai_family, SOCK_STREAM, 0);
    struct timeval timeout = {3, 0};
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    double start = now_ms();
    rc = connect(s, ai->ai_addr, ai->ai_addrlen);
    long ms = (long) (now_ms() - start);
    if (rc != 0) {
        snprintf(err, size, "%s: connect failed: %m", address);
    }
    close(s);
    freeaddrinfo(ai);
    return rc == 0 ? ms : -1;
}

/* Starts the tunnel; 0, or -1 with the reason logged and in err. */
static int start_tunnel(JNIEnv *env, jlong fd, jstring socks, char *err, size_t size) {
    char address[sizeof socks_addr];
    copy_string(env, socks, address, sizeof address);
    if (fcntl((int) fd, F_GETFD) == -1) {
        snprintf(err, size, "descriptor %lld is not open", (long long) fd);
        log_line(err);
        return -1;
    }
    if (connect_ms(address, err, size) < 0) {
        log_line(err);
        return -1;
    }
    strcpy(socks_addr, address);
    tunnel_running = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_android_Android__1init(JNIEnv *env, jclass c) {
    cache_dir[0] = asn_name[0] = socks_addr[0] = '\0';
    time_zone = 0;
    vpn_running = tunnel_running = verbose = next_refnum = log_count = 0;
    progress_listener = crash_listener = NULL;
}

JNIEXPORT jint JNICALL Java_android_AndroidWarpClient__1_1New(JNIEnv *env, jclass c) {
    return ++next_refnum;
}

JNIEXPORT void JNICALL Java_android_Android_setCacheDir(JNIEnv *env, jclass c, jstring path) {
    copy_string(env, path, cache_dir, sizeof cache_dir);
}

JNIEXPORT jstring JNICALL Java_android_Android_getCachedFlowLine(JNIEnv *env, jclass c) {
    char path[sizeof cache_dir + 16];
    return take_string(env, read_file(cache_path(path, sizeof path)));
}

JNIEXPORT jstring JNICALL Java_android_Android_getFlowLine(JNIEnv *env, jclass c, jboolean refresh) {
    char buf[sizeof cache_dir + 16];
    const char *path = cache_path(buf, sizeof buf);
    char *cached = refresh ? NULL : read_file(path);
    if (cached != NULL && cached[0] != '\0') {
        return take_string(env, cached);
    }
    free(cached);
    progress(env, "fetching flowline");
    char *text = read_file(getenv("STUB_FLOWLINE_FILE"));
    if (text == NULL) {
        log_line("getFlowLine: STUB_FLOWLINE_FILE can't be read");
        return take_string(env, NULL);
    }
    char *flowline = encode_flowline(text);
    free(text);
    progress(env, "caching flowline");
    FILE *f = path == NULL ? NULL : fopen(path, "w");
    if (f != NULL) {
        fputs(flowline, f);
        fclose(f);
    }
    return take_string(env, flowline);
}

JNIEXPORT jstring JNICALL Java_android_Android_decodeAndVerifyFlowline(JNIEnv *env, jclass c,
        jstring flowline) {
    const char *chars = (*env)->GetStringUTFChars(env, flowline, NULL);
    char *text = decode_flowline(chars);
    (*env)->ReleaseStringUTFChars(env, flowline, chars);
    return take_string(env, text);
}

JNIEXPORT void JNICALL Java_android_Android_startVPN(JNIEnv *env, jclass c, jstring netAdapter,
        jstring dnsPrimary, jstring dnsSecondary, jboolean ipv6) {
    char adapter[256], dns[2][64], reason[512], step[512];
    unsigned char addr[16];
    copy_string(env, netAdapter, adapter, sizeof adapter);
    copy_string(env, dnsPrimary, dns[0], sizeof dns[0]);
    copy_string(env, dnsSecondary, dns[1], sizeof dns[1]);
    progress(env, "checking settings");
    if (adapter[0] == '\0') {
        crash(env, "startVPN", "no network adapter given");
        return;
    }
    for (int i = 0; i < 2; i++) {
        if (inet_pton(AF_INET, dns[i], addr) != 1
                && !(ipv6 && inet_pton(AF_INET6, dns[i], addr) == 1)) {
            snprintf(reason, sizeof reason, "%s is no %s DNS server", dns[i],
                    ipv6 ? "IPv4 or IPv6" : "IPv4");
            crash(env, "startVPN", reason);
            return;
        }
    }
    snprintf(step, sizeof step, "configuring %s with DNS %s, %s", adapter, dns[0], dns[1]);
    progress(env, step);
    vpn_running = 1;
    progress(env, "VPN started");
}

JNIEXPORT jboolean JNICALL Java_android_Android_stopVPN(JNIEnv *env, jclass c) {
    int was = vpn_running;
    vpn_running = 0;
    return was;
}

JNIEXPORT jboolean JNICALL Java_android_Android_stop(JNIEnv *env, jclass c) {
    int was = vpn_running || tunnel_running;
    vpn_running = tunnel_running = 0;
    return was;
}

JNIEXPORT jboolean JNICALL Java_android_Android_startT2S(JNIEnv *env, jclass c, jlong fd,
        jstring socks) {
    char err[512];
    return start_tunnel(env, fd, socks, err, sizeof err) == 0;
}

JNIEXPORT void JNICALL Java_android_Android_startTun2socks(JNIEnv *env, jclass c, jlong fd,
        jstring socks) {
    char err[512];
    if (start_tunnel(env, fd, socks, err, sizeof err) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), err);
    }
}

JNIEXPORT void JNICALL Java_android_Android_stopT2S(JNIEnv *env, jclass c) {
    tunnel_running = 0;
}

JNIEXPORT void JNICALL Java_android_Android_stopTun2socks(JNIEnv *env, jclass c) {
    tunnel_running = 0;
}

JNIEXPORT jlong JNICALL Java_android_Android_measurePing(JNIEnv *env, jclass c) {
    char err[512];
    return tunnel_running ? connect_ms(socks_addr, err, sizeof err) : -1;
}

JNIEXPORT jboolean JNICALL Java_android_Android_setTimeZone(JNIEnv *env, jclass c, jfloat tz) {
    if (tz < -12 || tz > 14) {
        return JNI_FALSE;
    }
    time_zone = tz;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_android_Android_setAsnName(JNIEnv *env, jclass c) {
    const char *name = getenv("STUB_ASN_NAME");
    snprintf(asn_name, sizeof asn_name, "%s", name == NULL ? "" : name);
}

JNIEXPORT jstring JNICALL Java_android_Android_getAsnName(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, asn_name);
}

JNIEXPORT jstring JNICALL Java_android_Android_getFlag(JNIEnv *env, jclass c) {
    const char *country = getenv("STUB_COUNTRY");
    char flag[16] = "";
    for (int i = 0; country != NULL && country[i] != '\0' && i < 15; i++) {
        flag[i] = (char) toupper((unsigned char) country[i]);
    }
    return (*env)->NewStringUTF(env, flag);
}

JNIEXPORT void JNICALL Java_android_Android_log(JNIEnv *env, jclass c, jstring msg) {
    char line[LOG_WIDTH];
    copy_string(env, msg, line, sizeof line);
    log_line(line);
}

JNIEXPORT void JNICALL Java_android_Android_setVerboseLogging(JNIEnv *env, jclass c,
        jboolean enable) {
    verbose = enable;
}

JNIEXPORT void JNICALL Java_android_Android_setProgressListener(JNIEnv *env, jclass c,
        jobject listener) {
    keep_listener(env, &progress_listener, listener);
}

JNIEXPORT void JNICALL Java_android_Android_setCrashCallback(JNIEnv *env, jclass c,
        jobject listener) {
    keep_listener(env, &crash_listener, listener);
}
