/*
 * Stand-in for the native TTS library alfanum-tts-jni (which can't be had here): makes plain tone PCM from the text so the app's engine code runs.
 *
 * Each letter or digit becomes a short tone, spaces and punctuation become silence. The audio
 * (16-bit little-endian mono PCM) goes back to the Java engine in slices of about 100 ms, from the
 * engine's own thread, at ten times real time.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static volatile int stop_requested = 0;
static volatile int opened = 0;
static volatile int logging = 0;
static volatile int special_pron = 0;
static volatile int char_subst = 0;

/* State of one synthesis run: the slice being filled and where its audio goes. */
typedef struct {
    JNIEnv *env;
    jobject thiz;
    jmethodID chunk_cb;
    int sample_rate;
    jbyte *buf;       /* slice buffer, 2 bytes per sample */
    long slice_cap;   /* samples per slice */
    long slice_len;   /* samples in the buffer now */
    long total;       /* samples handed to Java so far */
    int halted;       /* stop requested or Java exception pending */
} Synth;

/* Hands the filled part of the slice to Java, then sleeps a tenth of its duration. */
static void flush_slice(Synth *s)
{
    if (s->halted || s->slice_len == 0)
        return;
    if (stop_requested) {
        s->halted = 1;
        return;
    }
    jsize bytes = (jsize)(s->slice_len * 2);
    jbyteArray arr = (*s->env)->NewByteArray(s->env, bytes);
    if (arr == NULL) {            /* OutOfMemoryError is pending */
        s->halted = 1;
        return;
    }
    (*s->env)->SetByteArrayRegion(s->env, arr, 0, bytes, s->buf);
    (*s->env)->CallVoidMethod(s->env, s->thiz, s->chunk_cb, arr, (jint)bytes);
    (*s->env)->DeleteLocalRef(s->env, arr);
    if ((*s->env)->ExceptionCheck(s->env)) {
        s->halted = 1;
        return;
    }
    s->total += s->slice_len;
    long ns = (long)(s->slice_len * 1e9 / s->sample_rate / 10.0);
    struct timespec ts = { ns / 1000000000L, ns % 1000000000L };
    nanosleep(&ts, NULL);
    s->slice_len = 0;
}

static void put_sample(Synth *s, int v)
{
    s->buf[2 * s->slice_len] = (jbyte)(v & 0xFF);
    s->buf[2 * s->slice_len + 1] = (jbyte)((v >> 8) & 0xFF);
    if (++s->slice_len == s->slice_cap)
        flush_slice(s);
}

/* Emits ms milliseconds (already scaled by rate) of a tone at freq Hz, or silence if freq is 0. */
static void emit(Synth *s, double ms, double freq, double amp)
{
    long n = (long)(s->sample_rate * ms / 1000.0 + 0.5);
    double fade = s->sample_rate * 0.005;
    for (long i = 0; i < n && !s->halted; i++) {
        double v = 0.0;
        if (freq > 0.0) {
            double g = 1.0;
            if (fade > 0.0) {
                g = fmin(g, i / fade);
                g = fmin(g, (n - 1 - i) / fade);
            }
            v = amp * g * sin(2.0 * M_PI * freq * i / s->sample_rate);
        }
        put_sample(s, (int)lrint(v));
    }
}

/* One request: what sendToTtsNative was given, synthesized on the engine's own thread. */
typedef struct {
    jobject engine;   /* global reference to the Java engine */
    char *text;
    char *speaker;
    int sample_rate;
    float pitch, rate, volume;
} Request;

static JavaVM *jvm = NULL;
static pthread_t worker;
static int worker_running = 0;

static char *copy_string(JNIEnv *env, jstring str)
{
    if (str == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, str, NULL);
    char *copy = utf != NULL ? strdup(utf) : NULL;
    if (utf != NULL)
        (*env)->ReleaseStringUTFChars(env, str, utf);
    return copy;
}

/* Synthesizes one request and hands it back as slices, then ends it with endSynthesisCallback. */
static void *synthesize(void *arg)
{
    Request *r = arg;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, r->engine);
    jmethodID end_cb = (*env)->GetMethodID(env, cls, "endSynthesisCallback", "()V");
    jmethodID chunk_cb = (*env)->GetMethodID(env, cls, "endChunkSynthesisCallback", "([BI)V");
    (*env)->DeleteLocalRef(env, cls);

    Synth s = { env, r->engine, chunk_cb, r->sample_rate, NULL, r->sample_rate / 10, 0, 0, 0 };
    if (s.slice_cap < 1)
        s.slice_cap = 1;

    if (end_cb != NULL && chunk_cb != NULL && opened && r->sample_rate > 0 && r->text != NULL
            && (s.buf = malloc((size_t)s.slice_cap * 2)) != NULL) {
        unsigned hash = 5381;
        for (const char *p = r->speaker; p != NULL && *p; p++)
            hash = hash * 33u + (unsigned char)*p;
        double base = 120.0 + (hash % 8) * 15.0;
        double speed = r->rate > 0.0f ? r->rate : 1.0;
        double amp = r->volume > 0.0f ? fmin(8000.0 * r->volume, 32767.0) : 0.0;
        long letter = 0;

        for (const unsigned char *p = (const unsigned char *)r->text; *p && !s.halted; p++) {
            unsigned c = *p;
            if (c >= 0x80 && c <= 0xBF)
                continue;                                 /* UTF-8 continuation byte */
            if (c >= 0xC0 || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')) {
                emit(&s, 60.0 / speed, base * r->pitch * (1.0 + (letter % 12) / 12.0), amp);
                letter++;
            } else if (c == ' ') {
                emit(&s, 40.0 / speed, 0.0, 0.0);
            } else if (c == '.' || c == ',' || c == ';' || c == ':' || c == '!' || c == '?') {
                emit(&s, 120.0 / speed, 0.0, 0.0);
            }
        }
        flush_slice(&s);
        free(s.buf);
    }

    /* A Java exception of a callback is reported, since no caller is there to take it. */
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (end_cb != NULL)
        (*env)->CallVoidMethod(env, r->engine, end_cb);
    (*env)->DeleteGlobalRef(env, r->engine);
    free(r->text);
    free(r->speaker);
    free(r);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Ends the running request, if any, and waits for its thread. */
static void stop_worker(void)
{
    if (worker_running) {
        stop_requested = 1;
        pthread_join(worker, NULL);
        worker_running = 0;
    }
}

/* Starts synthesizing on the engine's own thread, as the real engine does, and returns at once. */
JNIEXPORT jint JNICALL Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_sendToTtsNative(
    JNIEnv *env, jobject thiz, jstring inputText, jstring speaker, jint sampleRate,
    jfloat pitch, jfloat rate, jfloat volume)
{
    stop_worker();
    stop_requested = 0;
    Request *r = calloc(1, sizeof(Request));
    if (r == NULL || (*env)->GetJavaVM(env, &jvm) != JNI_OK) {
        free(r);
        return -1;
    }
    r->engine = (*env)->NewGlobalRef(env, thiz);
    r->text = copy_string(env, inputText);
    r->speaker = copy_string(env, speaker);
    r->sample_rate = sampleRate;
    r->pitch = pitch;
    r->rate = rate;
    r->volume = volume;
    if (pthread_create(&worker, NULL, synthesize, r) != 0) {
        (*env)->DeleteGlobalRef(env, r->engine);
        free(r->text);
        free(r->speaker);
        free(r);
        return -1;
    }
    worker_running = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_stopSpeechNative(
    JNIEnv *env, jobject thiz)
{
    stop_requested = 1;
}

JNIEXPORT jboolean JNICALL Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_openTtsNative(
    JNIEnv *env, jobject thiz, jstring configPath, jstring pathSkl, jobject obj)
{
    if (configPath == NULL || pathSkl == NULL)
        return JNI_FALSE;
    const char *cfg = (*env)->GetStringUTFChars(env, configPath, NULL);
    if (cfg == NULL)
        return JNI_FALSE;
    const char *skl = (*env)->GetStringUTFChars(env, pathSkl, NULL);
    if (skl == NULL) {
        (*env)->ReleaseStringUTFChars(env, configPath, cfg);
        return JNI_FALSE;
    }
    struct stat st;
    int ok = stat(cfg, &st) == 0 && S_ISREG(st.st_mode) && access(cfg, R_OK) == 0
             && stat(skl, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, pathSkl, skl);
    (*env)->ReleaseStringUTFChars(env, configPath, cfg);
    opened = ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_releaseTtsNative(
    JNIEnv *env, jobject thiz)
{
    stop_worker();
    opened = 0;
}

JNIEXPORT void JNICALL Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setLoggingNative(
    JNIEnv *env, jobject thiz, jboolean enabled)
{
    logging = enabled ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setSpecialPronounciationNative(
    JNIEnv *env, jobject thiz, jboolean enabled)
{
    special_pron = enabled ? 1 : 0;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setCharacterSubstitutionNative(
    JNIEnv *env, jobject thiz, jboolean enabled)
{
    char_subst = enabled ? 1 : 0;
}
