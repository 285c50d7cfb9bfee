/*
 * Stand-in for libbrirozo_native, the native game engine, which is not part of this repository.
 * It is not the game: it implements NativeBriroZo's eight native methods with just enough of a
 * game to drive the Java side from the pad. A square moves with the dpad, the buttons from Z up
 * play, stop and turn down sounds, and a status line reports the state.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define GAME_W 1280
#define GAME_H 720
#define SQUARE 64
#define STEP 4
#define PAD_COUNT 14
#define MAX_EVENTS 96
#define PACK_PATH "data/sprites.tad"
#define WHITE 0xFFFFFFFF
#define PRESSED_TINT 0xFF40FFFF

static jboolean pad[PAD_COUNT];
static jboolean previous[PAD_COUNT];
static int squareX, squareY, ticks, saveFiles, eventCount;
static jint events[MAX_EVENTS];

static void queue(jint command, jint channel, jint value) {
    if (eventCount + 3 > MAX_EVENTS)
        return;
    events[eventCount++] = command;
    events[eventCount++] = channel;
    events[eventCount++] = value;
}

static float bits(unsigned int argb) {
    float f;
    memcpy(&f, &argb, sizeof f);
    return f;
}

/* One 20-float sprite record of an axis-aligned rectangle showing the whole texture. */
static void sprite(float *r, int texture, float x, float y, float w, float h, unsigned int tint) {
    const float corners[4][4] = { { x, y, 0, 0 }, { x + w, y, 1, 0 },
                                  { x, y + h, 0, 1 }, { x + w, y + h, 1, 1 } };
    r[0] = 0;
    r[1] = (float) texture;
    memcpy(r + 3, corners, sizeof corners);
    r[19] = bits(tint);
}

JNIEXPORT void JNICALL Java_com_brirozo_android_NativeBriroZo_nativeInit(
        JNIEnv *env, jclass cls, jobject assets, jstring saveDir) {
    static const char *names[] = { "save0.dat", "save1.dat", "save2.dat", "save3.dat", "system.dat" };
    const char *dir = (*env)->GetStringUTFChars(env, saveDir, NULL);
    char path[4096];
    memset(pad, 0, sizeof pad);
    memset(previous, 0, sizeof previous);
    squareX = (GAME_W - SQUARE) / 2;
    squareY = (GAME_H - SQUARE) / 2;
    ticks = saveFiles = eventCount = 0;
    for (int i = 0; i < 5; i++) {
        snprintf(path, sizeof path, "%s/system/%s", dir, names[i]);
        FILE *file = fopen(path, "rb");
        if (file != NULL) {
            saveFiles++;
            fclose(file);
        }
    }
    (*env)->ReleaseStringUTFChars(env, saveDir, dir);
}

JNIEXPORT void JNICALL Java_com_brirozo_android_NativeBriroZo_nativeSetButton(
        JNIEnv *env, jclass cls, jint button, jboolean down) {
    if (button >= 0 && button < PAD_COUNT)
        pad[button] = down;
}

JNIEXPORT void JNICALL Java_com_brirozo_android_NativeBriroZo_nativeTick(JNIEnv *env, jclass cls) {
    if (ticks == 0)
        queue(0, 0, 0);
    squareY += (pad[1] - pad[0]) * STEP;
    squareX += (pad[3] - pad[2]) * STEP;
    squareX = squareX < 0 ? 0 : squareX > GAME_W - SQUARE ? GAME_W - SQUARE : squareX;
    squareY = squareY < 0 ? 0 : squareY > GAME_H - SQUARE ? GAME_H - SQUARE : squareY;
    /* Each entry is the event that a press of pad 4 + i queues: command, channel, value. */
    static const jint presses[6][3] = { { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 },
                                        { 2, 0, 40 }, { 1, 0, 0 }, { 1, -1, 0 } };
    for (int i = 0; i < 6; i++) {
        if (pad[4 + i] && !previous[4 + i])
            queue(presses[i][0], presses[i][1], presses[i][2]);
    }
    memcpy(previous, pad, sizeof pad);
    ticks++;
}

JNIEXPORT jfloatArray JNICALL Java_com_brirozo_android_NativeBriroZo_nativeGetFrame(
        JNIEnv *env, jclass cls) {
    float records[40] = { 0 };
    unsigned int tint = WHITE;
    for (int i = 4; i < PAD_COUNT; i++) {
        if (pad[i])
            tint = PRESSED_TINT;
    }
    sprite(records, 0, 0, 0, GAME_W, GAME_H, WHITE);
    sprite(records + 20, 1, squareX, squareY, SQUARE, SQUARE, tint);
    jfloatArray frame = (*env)->NewFloatArray(env, 40);
    (*env)->SetFloatArrayRegion(env, frame, 0, 40, records);
    return frame;
}

JNIEXPORT jobjectArray JNICALL Java_com_brirozo_android_NativeBriroZo_nativeGetTextFrame(
        JNIEnv *env, jclass cls) {
    char status[128], box[64];
    snprintf(status, sizeof status, "x=%d y=%d tick=%d saves=%d", squareX, squareY, ticks, saveFiles);
    /* left, top, right, bottom, align (1 = centred), ARGB colour, size, weight (700 = bold) */
    snprintf(box, sizeof box, "0,8,%d,60,1,%d,32,700", GAME_W, (int) WHITE);
    jobjectArray texts = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, texts, 0, (*env)->NewStringUTF(env, status));
    (*env)->SetObjectArrayElement(env, texts, 1, (*env)->NewStringUTF(env, box));
    return texts;
}

JNIEXPORT jintArray JNICALL Java_com_brirozo_android_NativeBriroZo_nativeGetAudioEvents(
        JNIEnv *env, jclass cls) {
    jintArray result = (*env)->NewIntArray(env, eventCount);
    (*env)->SetIntArrayRegion(env, result, 0, eventCount, events);
    eventCount = 0;
    return result;
}

JNIEXPORT jint JNICALL Java_com_brirozo_android_NativeBriroZo_nativeGetPackCount(
        JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jobjectArray JNICALL Java_com_brirozo_android_NativeBriroZo_nativeGetPackPaths(
        JNIEnv *env, jclass cls) {
    jobjectArray paths = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, paths, 0, (*env)->NewStringUTF(env, PACK_PATH));
    return paths;
}
