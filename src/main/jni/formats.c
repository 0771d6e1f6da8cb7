/* jnisgfplib's template formats: SG400, ANSI INCITS 378-2004, ISO/IEC 19794-2:2005 and its compact card
 * minutiae; the record helpers of sgfpa.h and JSGFPLib's natives for merging, view info and matching. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "sgfpa.h"

/* SG400: "SG", version, width, height, dpi (16 bits each, big endian), finger, view, impression, quality,
 * count; then 5 bytes a minutia: x 11 bits, y 11 bits, angle 9 bits, type 2 bits, quality 7 bits. */
#define SG400_HEAD 14
#define SG400_MAX 400

static void put16(unsigned char *p, int v) { p[0] = v >> 8; p[1] = v; }
static int get16(const unsigned char *p) { return p[0] << 8 | p[1]; }

static int by_quality(const void *a, const void *b)
{
    return ((const sgfpa_minutia *)b)->quality - ((const sgfpa_minutia *)a)->quality;
}

/* The best max minutiae of m, in tmp */
static const sgfpa_minutiae *best(const sgfpa_minutiae *m, int max, sgfpa_minutiae *tmp)
{
    if (m->count <= max) return m;
    *tmp = *m;
    qsort(tmp->m, tmp->count, sizeof(sgfpa_minutia), by_quality);
    tmp->count = max;
    return tmp;
}

static int sg400_write(const sgfpa_minutiae *m0, const sgfpa_view *v, int w, int h, int dpi, unsigned char *o, int cap)
{
    sgfpa_minutiae tmp;
    const sgfpa_minutiae *m = best(m0, (SG400_MAX - SG400_HEAD) / 5, &tmp);
    int size = SG400_HEAD + 5 * m->count;
    if (size > cap) return -1;
    o[0] = 'S'; o[1] = 'G'; o[2] = 1;
    put16(o + 3, w); put16(o + 5, h); put16(o + 7, dpi);
    o[9] = v->finger; o[10] = v->view; o[11] = v->impression; o[12] = v->quality; o[13] = m->count;
    for (int i = 0; i < m->count; i++) {
        const sgfpa_minutia *p = &m->m[i];
        unsigned long long b = (unsigned long long)(p->x & 0x7FF) << 29 | (unsigned long long)(p->y & 0x7FF) << 18
            | (p->angle % 360) << 9 | (p->type & 3) << 7 | (p->quality & 0x7F);
        for (int k = 0; k < 5; k++) o[SG400_HEAD + 5 * i + k] = b >> (8 * (4 - k));
    }
    return size;
}

static int sg400_size(const unsigned char *t, int len)
{
    if (len < SG400_HEAD || t[0] != 'S' || t[1] != 'G' || t[2] != 1) return -1;
    int size = SG400_HEAD + 5 * t[13];
    return size <= len ? size : -1;
}

static int sg400_read(const unsigned char *t, int len, int index, sgfpa_minutiae *m, sgfpa_view *v)
{
    if (sg400_size(t, len) < 0 || index != 0) return SGFPA_INVALID_PARAM;
    v->finger = t[9]; v->view = t[10]; v->impression = t[11]; v->quality = t[12];
    m->count = t[13] < SGFPA_MAX_MINUTIAE ? t[13] : SGFPA_MAX_MINUTIAE;
    for (int i = 0; i < m->count; i++) {
        unsigned long long b = 0;
        for (int k = 0; k < 5; k++) b = b << 8 | t[SG400_HEAD + 5 * i + k];
        m->m[i] = (sgfpa_minutia){ (b >> 29) & 0x7FF, (b >> 18) & 0x7FF, (b >> 9) & 0x1FF, (b >> 7) & 3, b & 0x7F };
    }
    return SGFPA_OK;
}

/* ANSI INCITS 378-2004 (26-byte header) and ISO/IEC 19794-2:2005 (24): "FMR\0", " 20\0", record length (ANSI 2
 * bytes and a CBEFF product id, ISO 4), equipment; then width, height, x and y pixels per cm, views, reserved at
 * the header's end. A view: finger, view << 4 | impression, quality, count; minutiae (6 bytes: type << 14 | x,
 * y, angle, quality; compact 3 bytes: x, y in 0.1 mm, type << 6 | angle); extended data length and data. */
static int is_rec(int f) { return f == SGFPA_FORMAT_ANSI378 || f == SGFPA_FORMAT_ISO19794 || f == SGFPA_FORMAT_ISO19794_COMPACT; }
static int head_len(int f) { return f == SGFPA_FORMAT_ANSI378 ? 26 : 24; }
static int min_len(int f) { return f == SGFPA_FORMAT_ISO19794_COMPACT ? 3 : 6; }

static void set_len(int f, unsigned char *t, int size)
{
    if (f == SGFPA_FORMAT_ANSI378) put16(t + 8, size);
    else { put16(t + 8, size >> 16); put16(t + 10, size); }
}

/* Offset of view index (the record's size for index -1); -1 when unreadable or no such view */
static int rec_walk(int f, const unsigned char *t, int len, int index)
{
    int h = head_len(f), at = -1;
    if (len < h || memcmp(t, "FMR\0 20\0", 8)) return -1;
    int size = f == SGFPA_FORMAT_ANSI378 ? get16(t + 8) : get16(t + 8) << 16 | get16(t + 10), o = h;
    if (size > len) return -1;
    for (int i = 0; i < t[h - 2]; i++) {
        if (i == index) at = o;
        if (o + 4 > size) return -1;
        o += 4 + t[o + 3] * min_len(f);
        if (o + 2 > size) return -1;
        o += 2 + get16(t + o);
    }
    return o > size ? -1 : index < 0 ? size : at;
}

static int rec_write(int f, const sgfpa_minutiae *m, const sgfpa_view *v, int w, int h, int dpi, unsigned char *o, int cap)
{
    int hl = head_len(f), ml = min_len(f), ppcm = (dpi * 100 + 127) / 254, n = 0;
    if (hl + 6 + ml * m->count > cap) return -1;
    memset(o, 0, hl);
    memcpy(o, "FMR\0 20\0", 8);
    put16(o + hl - 10, w); put16(o + hl - 8, h); put16(o + hl - 6, ppcm); put16(o + hl - 4, ppcm);
    o[hl - 2] = 1;
    unsigned char *p = o + hl;
    p[0] = v->finger; p[1] = (v->view & 15) << 4 | (v->impression & 15); p[2] = v->quality;
    p += 4;
    for (int i = 0; i < m->count; i++) {
        const sgfpa_minutia *q = &m->m[i];
        if (f == SGFPA_FORMAT_ISO19794_COMPACT) {
            int ux = (q->x * 100 + ppcm / 2) / ppcm, uy = (q->y * 100 + ppcm / 2) / ppcm;
            if (ux > 255 || uy > 255) continue;  /* past 25.5 mm: compact minutiae can't hold it */
            p[0] = ux; p[1] = uy; p[2] = (q->type & 3) << 6 | ((q->angle * 64 + 180) / 360 & 63);
        } else {
            put16(p, (q->type & 3) << 14 | (q->x & 0x3FFF)); put16(p + 2, q->y & 0x3FFF);
            p[4] = f == SGFPA_FORMAT_ANSI378 ? (q->angle + 1) / 2 % 180 : (q->angle * 256 + 180) / 360 & 255;
            p[5] = q->quality;
        }
        p += ml; n++;
    }
    o[hl + 3] = n;
    p[0] = p[1] = 0;
    set_len(f, o, p + 2 - o);
    return p + 2 - o;
}

/* n compact minutiae at ppcm pixels per cm */
static void compact_read(const unsigned char *p, int n, int ppcm, sgfpa_minutiae *m)
{
    m->count = n;
    for (int i = 0; i < n; i++, p += 3)
        m->m[i] = (sgfpa_minutia){ (p[0] * ppcm + 50) / 100, (p[1] * ppcm + 50) / 100, ((p[2] & 63) * 360 + 32) / 64 % 360, p[2] >> 6, 0 };
}

static int rec_read(int f, const unsigned char *t, int len, int index, sgfpa_minutiae *m, sgfpa_view *v)
{
    int o = index < 0 ? -1 : rec_walk(f, t, len, index), h = head_len(f);
    if (o < 0) return SGFPA_INVALID_PARAM;
    v->finger = t[o]; v->view = t[o + 1] >> 4; v->impression = t[o + 1] & 15; v->quality = t[o + 2];
    int n = t[o + 3] < SGFPA_MAX_MINUTIAE ? t[o + 3] : SGFPA_MAX_MINUTIAE;
    const unsigned char *p = t + o + 4;
    if (f == SGFPA_FORMAT_ISO19794_COMPACT) { compact_read(p, n, get16(t + h - 6), m); return SGFPA_OK; }
    m->count = n;
    for (int i = 0; i < n; i++, p += 6)
        m->m[i] = (sgfpa_minutia){ get16(p) & 0x3FFF, get16(p + 2) & 0x3FFF,
            f == SGFPA_FORMAT_ANSI378 ? p[4] * 2 : (p[4] * 360 + 128) / 256 % 360, p[0] >> 6, p[5] };
    return SGFPA_OK;
}

int sgfpa_max_size(int format)
{
    return format == SGFPA_FORMAT_SG400 ? SG400_MAX : is_rec(format) ? head_len(format) + 6 + min_len(format) * SGFPA_MAX_MINUTIAE : 0;
}

int sgfpa_write(int format, const sgfpa_minutiae *m, const sgfpa_view *v, int width, int height, int dpi,
                unsigned char *out, int cap)
{
    return format == SGFPA_FORMAT_SG400 ? sg400_write(m, v, width, height, dpi, out, cap)
        : is_rec(format) ? rec_write(format, m, v, width, height, dpi, out, cap) : -1;
}

int sgfpa_size(int format, const unsigned char *t, int len)
{
    return format == SGFPA_FORMAT_SG400 ? sg400_size(t, len) : is_rec(format) ? rec_walk(format, t, len, -1) : -1;
}

int sgfpa_views(int format, const unsigned char *t, int len)
{
    return sgfpa_size(format, t, len) < 0 ? -1 : format == SGFPA_FORMAT_SG400 ? 1 : t[head_len(format) - 2];
}

int sgfpa_read(int format, const unsigned char *t, int len, int index, sgfpa_minutiae *m, sgfpa_view *v)
{
    return format == SGFPA_FORMAT_SG400 ? sg400_read(t, len, index, m, v)
        : is_rec(format) ? rec_read(format, t, len, index, m, v) : SGFPA_INVALID_PARAM;
}

/* JNI */
#define JNI(name) JNIEXPORT jlong JNICALL Java_ValdaTor_FDxSDKPro_JSGFPLib_##name
#define NOHEADER 0x10000  /* compact minutiae without a header: a format code no jshort reaches */

/* Minutiae of view pos of a template; compact minutiae without a header end at the array or three zero bytes,
 * and are read at 500 dpi. */
static int read_view(JNIEnv *env, jbyteArray a, int f, jlong pos, sgfpa_minutiae *m)
{
    int len, rc = SGFPA_OK, n = 0;
    unsigned char *t = sgfpa_bytes(env, a, &len);
    sgfpa_view v;
    if (!t) return SGFPA_INVALID_PARAM;
    if (f != NOHEADER) rc = sgfpa_read(f, t, len, pos, m, &v);
    else {
        while (n < SGFPA_MAX_MINUTIAE && 3 * n + 3 <= len && (t[3 * n] | t[3 * n + 1] | t[3 * n + 2])) n++;
        compact_read(t, n, 197, m);
    }
    free(t);
    return rc;
}

jlong sgfpa_match(JNIEnv *env, jbyteArray a1, int f1, jlong p1, jbyteArray a2, int f2, jlong p2, jlong level,
                   jbooleanArray matched, jintArray score)
{
    sgfpa_minutiae m1, m2;
    int rc = read_view(env, a1, f1, p1, &m1), thr = matched ? sgfpa_threshold(level) : 0;
    if (!rc) rc = read_view(env, a2, f2, p2, &m2);
    if (!rc && thr < 0) rc = SGFPA_INVALID_PARAM;
    if (!rc) {
        int s = sgfpa_score(&m1, &m2);
        jboolean b = s >= thr;
        if (matched) (*env)->SetBooleanArrayRegion(env, matched, 0, 1, &b);
        else sgfpa_put_int(env, score, s);
    }
    return sgfpa_done(rc);
}

/* Two records joined (with size, only the size of the result) */
static jlong merge(JNIEnv *env, int f, jbyteArray a1, jbyteArray a2, jbyteArray out, jintArray size)
{
    int l1, l2, h = head_len(f), rc = SGFPA_OK;
    unsigned char *t1 = sgfpa_bytes(env, a1, &l1), *t2 = sgfpa_bytes(env, a2, &l2);
    int s1 = sgfpa_size(f, t1, l1), s2 = sgfpa_size(f, t2, l2), s = s1 + s2 - h;
    if (s1 < 0 || s2 < 0) rc = SGFPA_INVALID_PARAM;
    else if (size) sgfpa_put_int(env, size, s);
    else if ((*env)->GetArrayLength(env, out) < s) rc = SGFPA_INVALID_PARAM;
    else {
        unsigned char *m = malloc(s);
        memcpy(m, t1, s1);
        memcpy(m + s1, t2 + h, s2 - h);
        set_len(f, m, s);
        m[h - 2] = t1[h - 2] + t2[h - 2];
        (*env)->SetByteArrayRegion(env, out, 0, s, (jbyte *)m);
        free(m);
    }
    free(t1); free(t2);
    return sgfpa_done(rc);
}

/* Fills SGANSITemplateInfo / SGISOTemplateInfo */
static jlong info(JNIEnv *env, int f, jbyteArray a, jobject info)
{
    int len;
    unsigned char *t = sgfpa_bytes(env, a, &len);
    int n = sgfpa_views(f, t, len);
    if (n >= 0) {
        jclass c = (*env)->GetObjectClass(env, info);
        jobjectArray arr = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, c, "SampleInfo", "[LValdaTor/FDxSDKPro/SGFingerInfo;"));
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "TotalSamples", "I"), n);
        for (int i = 0; i < n && i < (*env)->GetArrayLength(env, arr); i++) {
            sgfpa_minutiae m;
            sgfpa_view v;
            sgfpa_read(f, t, len, i, &m, &v);
            jobject s = (*env)->GetObjectArrayElement(env, arr, i);
            jclass sc = (*env)->GetObjectClass(env, s);
            (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "FingerNumber", "I"), v.finger);
            (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "ViewNumber", "I"), v.view);
            (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "ImpressionType", "I"), v.impression);
            (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "ImageQuality", "I"), v.quality);
            (*env)->DeleteLocalRef(env, sc);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    free(t);
    return sgfpa_done(n < 0 ? SGFPA_INVALID_PARAM : SGFPA_OK);
}

#define FORMAT_CALLS(Pre, SizeName, F) \
JNI(SizeName)(JNIEnv *env, jobject o, jbyteArray a1, jbyteArray a2, jintArray size) { return merge(env, F, a1, a2, NULL, size); } \
JNI(Merge##Pre##Template)(JNIEnv *env, jobject o, jbyteArray a1, jbyteArray a2, jbyteArray out) { return merge(env, F, a1, a2, out, NULL); } \
JNI(Get##Pre##TemplateInfo)(JNIEnv *env, jobject o, jbyteArray a, jobject i) { return info(env, F, a, i); } \
JNI(Match##Pre##Template)(JNIEnv *env, jobject o, jbyteArray a1, jlong p1, jbyteArray a2, jlong p2, jlong level, jbooleanArray matched) \
    { return sgfpa_match(env, a1, F, p1, a2, F, p2, level, matched, NULL); } \
JNI(Get##Pre##MatchingScore)(JNIEnv *env, jobject o, jbyteArray a1, jlong p1, jbyteArray a2, jlong p2, jintArray score) \
    { return sgfpa_match(env, a1, F, p1, a2, F, p2, 0, NULL, score); }

FORMAT_CALLS(Ansi, GetTemplateSizeAfterMerge, SGFPA_FORMAT_ANSI378)
FORMAT_CALLS(Iso, GetIsoTemplateSizeAfterMerge, SGFPA_FORMAT_ISO19794)
FORMAT_CALLS(IsoCompact, GetIsoCompactTemplateSizeAfterMerge, SGFPA_FORMAT_ISO19794_COMPACT)

JNI(MatchIsoCompactTemplateNoHeader)(JNIEnv *env, jobject o, jbyteArray a1, jbyteArray a2, jlong level, jbooleanArray matched)
{
    return sgfpa_match(env, a1, NOHEADER, 0, a2, NOHEADER, 0, level, matched, NULL);
}

JNI(GetIsoCompactNoHeaderMatchingScore)(JNIEnv *env, jobject o, jbyteArray a1, jbyteArray a2, jintArray score)
{
    return sgfpa_match(env, a1, NOHEADER, 0, a2, NOHEADER, 0, 0, NULL, score);
}

JNI(CreateIsoCompactTemplateNoHeader)(JNIEnv *env, jobject o, jobject imageInfo, jbyteArray image, jbyteArray tmpl,
                                      jint finger, jintArray size)
{
    jclass c = (*env)->GetObjectClass(env, imageInfo);
    int w = (*env)->GetIntField(env, imageInfo, (*env)->GetFieldID(env, c, "ImageWidth", "I"));
    int h = (*env)->GetIntField(env, imageInfo, (*env)->GetFieldID(env, c, "ImageHeight", "I"));
    int dpi = (*env)->GetIntField(env, imageInfo, (*env)->GetFieldID(env, c, "ImageDPI", "I")), len;
    unsigned char *img = sgfpa_bytes(env, image, &len), rec[24 + 6 + 3 * SGFPA_MAX_MINUTIAE];
    sgfpa_minutiae m;
    sgfpa_view v = { finger, 0, 0, 0 };
    int rc = !img || w <= 0 || h <= 0 || len < w * h ? SGFPA_INVALID_PARAM : sgfpa_extract(img, w, h, dpi, &m);
    if (!rc) {
        int s = sgfpa_write(SGFPA_FORMAT_ISO19794_COMPACT, &m, &v, w, h, dpi, rec, sizeof rec) - 30;
        if (s > (*env)->GetArrayLength(env, tmpl)) rc = SGFPA_INVALID_PARAM;
        else {
            (*env)->SetByteArrayRegion(env, tmpl, 0, s, (jbyte *)rec + 28);
            sgfpa_put_int(env, size, s);
        }
    }
    free(img);
    return sgfpa_done(rc);
}

JNI(MatchTemplateEx)(JNIEnv *env, jobject o, jbyteArray a1, jshort f1, jlong p1, jbyteArray a2, jshort f2, jlong p2,
                     jlong level, jbooleanArray matched)
{
    return sgfpa_match(env, a1, f1, p1, a2, f2, p2, level, matched, NULL);
}

JNI(GetMatchingScoreEx)(JNIEnv *env, jobject o, jbyteArray a1, jshort f1, jlong p1, jbyteArray a2, jshort f2, jlong p2,
                        jintArray score)
{
    return sgfpa_match(env, a1, f1, p1, a2, f2, p2, 0, NULL, score);
}

JNI(GetMinexVersion)(JNIEnv *env, jobject o, jlongArray major, jlongArray minor)
{
    jlong v[2] = { 1, 0 };
    (*env)->SetLongArrayRegion(env, major, 0, 1, v);
    (*env)->SetLongArrayRegion(env, minor, 0, 1, v + 1);
    return sgfpa_done(SGFPA_OK);
}
