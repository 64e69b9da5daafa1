/*
 * uvcjni: native side of org.telvavia.UVCController, on libuvc.
 * Sets and reads the UVC controls "exposure", "auto_exposure" and "backlight".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libuvc/libuvc.h>

typedef struct {
    uvc_context_t *ctx;
    uvc_device_t *dev;
    uvc_device_handle_t *devh;
} uvc_jni_context;

static void release_context(uvc_jni_context *c) {
    if (c->devh) uvc_close(c->devh);
    if (c->dev) uvc_unref_device(c->dev);
    if (c->ctx) uvc_exit(c->ctx);
    free(c);
}

JNIEXPORT jlong JNICALL Java_org_telvavia_UVCController_nativeInit(JNIEnv *env, jclass cls, jint vendorId, jint productId) {
    uvc_jni_context *c = calloc(1, sizeof(uvc_jni_context));
    if (c == NULL) return 0;
    if (uvc_init(&c->ctx, NULL) < 0
            || uvc_find_device(c->ctx, &c->dev, vendorId, productId, NULL) < 0
            || uvc_open(c->dev, &c->devh) < 0) {
        release_context(c);
        return 0;
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_org_telvavia_UVCController_nativeRelease(JNIEnv *env, jclass cls, jlong nativePtr) {
    release_context((uvc_jni_context *) (intptr_t) nativePtr);
}

JNIEXPORT jboolean JNICALL Java_org_telvavia_UVCController_nativeSetControl(JNIEnv *env, jclass cls, jlong nativePtr, jstring controlName, jdouble value) {
    uvc_device_handle_t *devh = ((uvc_jni_context *) (intptr_t) nativePtr)->devh;
    const char *name = (*env)->GetStringUTFChars(env, controlName, NULL);
    uvc_error_t result = UVC_ERROR_NOT_SUPPORTED;
    if (strcmp(name, "exposure") == 0) {
        result = uvc_set_exposure_abs(devh, (uint32_t) (int32_t) value);
    } else if (strcmp(name, "auto_exposure") == 0) {
        result = uvc_set_ae_mode(devh, (uint8_t) value);
    } else if (strcmp(name, "backlight") == 0) {
        result = uvc_set_backlight_compensation(devh, (uint16_t) value);
    }
    (*env)->ReleaseStringUTFChars(env, controlName, name);
    return result == UVC_SUCCESS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_org_telvavia_UVCController_nativeGetControl(JNIEnv *env, jclass cls, jlong nativePtr, jstring controlName) {
    uvc_device_handle_t *devh = ((uvc_jni_context *) (intptr_t) nativePtr)->devh;
    const char *name = (*env)->GetStringUTFChars(env, controlName, NULL);
    double value = 0;
    if (strcmp(name, "exposure") == 0) {
        uint32_t exposure;
        if (uvc_get_exposure_abs(devh, &exposure, UVC_GET_CUR) == UVC_SUCCESS) value = exposure;
    } else if (strcmp(name, "auto_exposure") == 0) {
        uint8_t mode;
        if (uvc_get_ae_mode(devh, &mode, UVC_GET_CUR) == UVC_SUCCESS) value = mode;
    } else if (strcmp(name, "backlight") == 0) {
        uint16_t backlight;
        if (uvc_get_backlight_compensation(devh, &backlight, UVC_GET_CUR) == UVC_SUCCESS) value = backlight;
    }
    (*env)->ReleaseStringUTFChars(env, controlName, name);
    return value;
}
