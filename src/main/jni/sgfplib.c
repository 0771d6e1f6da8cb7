/* jnisgfplib: JSGFPLib's natives for the library state, image quality, templates in the current format and
 * matching them. The format-specific calls (ANSI, ISO, compact, Ex, Minex) are in formats.c. */
#include <jni.h>
#include <stdlib.h>
#include "sgfpa.h"
#include "quality.h"

#define JF(name) JNICALL Java_ValdaTor_FDxSDKPro_JSGFPLib_##name

int sgfpa_width, sgfpa_height, sgfpa_dpi = 500, sgfpa_format = SGFPA_FORMAT_SG400;
long sgfpa_last_error;

jlong sgfpa_done(long err)
{
    sgfpa_last_error = err;
    return err;
}

void sgfpa_put_int(JNIEnv *env, jintArray a, int v)
{
    jint x = v;
    (*env)->SetIntArrayRegion(env, a, 0, 1, &x);
}

unsigned char *sgfpa_bytes(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *p;
    if (!a) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    p = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
    return p;
}

JNIEXPORT jlong JF(SGFPM_1Create)(JNIEnv *env, jobject self)
{
    sgfpa_format = SGFPA_FORMAT_SG400;
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(SGFPM_1Terminate)(JNIEnv *env, jobject self)
{
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(LoadSGFPA)(JNIEnv *env, jobject self, jlong width, jlong height, jlong dpi)
{
    if (width <= 0 || height <= 0 || dpi <= 0) return sgfpa_done(SGFPA_INVALID_PARAM);
    sgfpa_width = width;
    sgfpa_height = height;
    sgfpa_dpi = dpi;
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(Version)(JNIEnv *env, jobject self)
{
    return 0x01000000;
}

JNIEXPORT jlong JF(GetLastError)(JNIEnv *env, jobject self)
{
    return sgfpa_last_error;
}

JNIEXPORT jlong JF(SetTemplateFormat)(JNIEnv *env, jobject self, jshort format)
{
    if (sgfpa_max_size(format) == 0) return sgfpa_done(SGFPA_INVALID_PARAM);
    sgfpa_format = format;
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(GetImageQuality)(JNIEnv *env, jobject self, jlong width, jlong height, jbyteArray image,
                                    jintArray quality)
{
    int len;
    unsigned char *img = sgfpa_bytes(env, image, &len);
    if (!img || width <= 0 || height <= 0 || len < width * height) {
        free(img);
        return sgfpa_done(SGFPA_INVALID_PARAM);
    }
    sgfpa_put_int(env, quality, sg_image_quality(width, height, img));
    free(img);
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(GetMaxTemplateSize)(JNIEnv *env, jobject self, jintArray size)
{
    sgfpa_put_int(env, size, sgfpa_max_size(sgfpa_format));
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(CreateTemplate)(JNIEnv *env, jobject self, jobject info, jbyteArray image, jbyteArray tmpl)
{
    sgfpa_minutiae m;
    sgfpa_view v = {0, 0, 0, 0};
    int len, cap, r, n = sgfpa_width * sgfpa_height;
    unsigned char *img = sgfpa_bytes(env, image, &len), *out;
    if (!img || !tmpl || n == 0 || len < n) {
        free(img);
        return sgfpa_done(SGFPA_INVALID_PARAM);
    }
    if (info) {
        jclass c = (*env)->GetObjectClass(env, info);
        v.finger = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "FingerNumber", "I"));
        v.view = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "ViewNumber", "I"));
        v.impression = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "ImpressionType", "I"));
        v.quality = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "ImageQuality", "I"));
    } else {
        v.quality = sg_image_quality(sgfpa_width, sgfpa_height, img);
    }
    r = sgfpa_extract(img, sgfpa_width, sgfpa_height, sgfpa_dpi, &m);
    free(img);
    if (r) return sgfpa_done(r);
    cap = (*env)->GetArrayLength(env, tmpl);
    out = malloc(cap + 1);
    r = sgfpa_write(sgfpa_format, &m, &v, sgfpa_width, sgfpa_height, sgfpa_dpi, out, cap);
    if (r > 0) (*env)->SetByteArrayRegion(env, tmpl, 0, r, (jbyte *)out);
    free(out);
    return sgfpa_done(r > 0 ? SGFPA_OK : SGFPA_INVALID_PARAM);
}

JNIEXPORT jlong JF(GetTemplateSize)(JNIEnv *env, jobject self, jbyteArray tmpl, jintArray size)
{
    int len, r;
    unsigned char *t = sgfpa_bytes(env, tmpl, &len);
    r = t ? sgfpa_size(sgfpa_format, t, len) : -1;
    free(t);
    if (r < 0) return sgfpa_done(SGFPA_INVALID_PARAM);
    sgfpa_put_int(env, size, r);
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(GetNumOfMinutiae)(JNIEnv *env, jobject self, jshort format, jbyteArray tmpl, jintArray count)
{
    sgfpa_minutiae m;
    sgfpa_view v;
    int len, r = SGFPA_INVALID_PARAM;
    unsigned char *t = sgfpa_bytes(env, tmpl, &len);
    if (t) r = sgfpa_read(format, t, len, 0, &m, &v);
    free(t);
    if (r) return sgfpa_done(r);
    sgfpa_put_int(env, count, m.count);
    return sgfpa_done(SGFPA_OK);
}

JNIEXPORT jlong JF(GetMatchingScore)(JNIEnv *env, jobject self, jbyteArray t1, jbyteArray t2, jintArray score)
{
    return sgfpa_match(env, t1, sgfpa_format, 0, t2, sgfpa_format, 0, 0, NULL, score);
}

JNIEXPORT jlong JF(MatchTemplate)(JNIEnv *env, jobject self, jbyteArray t1, jbyteArray t2, jlong level,
                                  jbooleanArray matched)
{
    return sgfpa_match(env, t1, sgfpa_format, 0, t2, sgfpa_format, 0, level, matched, NULL);
}
