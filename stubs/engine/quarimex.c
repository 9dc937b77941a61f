/*
 * Stand-in for the native game engine (libquarimex): a plain JNI library with every native
 * method that the app's Java declares. It keeps what the app reports (battery, power saving) and
 * answers the companion page with fixed, small values; there is no game behind it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int battery_percent = -1;
static int battery_charging = 0;
static int battery_temperature = 0;
static int power_saving = 0;

/* 8x8 solid PNGs: green for the minimap, amber for the one known texture. */
static const unsigned char minimap_png[] = {
    0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52,
    0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x08, 0x08, 0x02, 0x00, 0x00, 0x00, 0x4b, 0x6d, 0x29,
    0xdc, 0x00, 0x00, 0x00, 0x11, 0x49, 0x44, 0x41, 0x54, 0x78, 0xda, 0x63, 0xd0, 0xab, 0x35, 0xc2,
    0x8a, 0x18, 0x86, 0x96, 0x04, 0x00, 0x96, 0x03, 0x37, 0x41, 0x8a, 0xfd, 0xeb, 0x7c, 0x00, 0x00,
    0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, 0xae, 0x42, 0x60, 0x82
};
static const unsigned char hud_png[] = {
    0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52,
    0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x08, 0x08, 0x02, 0x00, 0x00, 0x00, 0x4b, 0x6d, 0x29,
    0xdc, 0x00, 0x00, 0x00, 0x11, 0x49, 0x44, 0x41, 0x54, 0x78, 0xda, 0x63, 0xf8, 0xb4, 0x92, 0x01,
    0x2b, 0x62, 0x18, 0x5a, 0x12, 0x00, 0x62, 0xa0, 0x66, 0xc1, 0x88, 0x9f, 0xfe, 0x79, 0x00, 0x00,
    0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, 0xae, 0x42, 0x60, 0x82
};

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, jsize size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    return array;
}

JNIEXPORT void JNICALL Java_org_quarimex_android_QuarimexActivity_nativeBattery(
        JNIEnv *env, jclass cls, jint percent, jboolean charging, jint temperature) {
    battery_percent = percent;
    battery_charging = charging ? 1 : 0;
    battery_temperature = temperature;
}

JNIEXPORT jboolean JNICALL Java_org_quarimex_android_DualScreenCompanion_nativeEngineReady(
        JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_quarimex_android_DualScreenCompanion_nativeSetPowerSaving(
        JNIEnv *env, jclass cls, jint enable) {
    power_saving = enable;
}

JNIEXPORT jstring JNICALL Java_org_quarimex_android_DualScreenCompanion_nativeState(
        JNIEnv *env, jclass cls) {
    char json[160];
    snprintf(json, sizeof json,
             "{\"battery\":%d,\"charging\":%s,\"temperature\":%d,\"powerSaving\":%d}",
             battery_percent, battery_charging ? "true" : "false", battery_temperature, power_saving);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_org_quarimex_android_DualScreenCompanion_nativePos(
        JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "{\"x\":0,\"y\":0,\"z\":0}");
}

JNIEXPORT jstring JNICALL Java_org_quarimex_android_DualScreenCompanion_nativePerf(
        JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "{\"fps\":30,\"frameMs\":33.3}");
}

JNIEXPORT jbyteArray JNICALL Java_org_quarimex_android_DualScreenCompanion_nativeMinimap(
        JNIEnv *env, jclass cls) {
    return bytes(env, minimap_png, sizeof minimap_png);
}

JNIEXPORT jbyteArray JNICALL Java_org_quarimex_android_DualScreenCompanion_nativeGameTexture(
        JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int known = chars != NULL && strcmp(chars, "shared/HUD.dds") == 0;
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, name, chars);
    return known ? bytes(env, hud_png, sizeof hud_png) : NULL;
}
