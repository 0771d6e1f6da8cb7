/* The fingerprint algorithm inside jnisgfplib: minutiae, matching, and the template formats. */
#ifndef SGFPA_H
#define SGFPA_H

#include <jni.h>

#define SGFPA_MAX_MINUTIAE 128

/* Template formats, as SetTemplateFormat takes them */
#define SGFPA_FORMAT_ANSI378 1
#define SGFPA_FORMAT_SG400 2
#define SGFPA_FORMAT_ISO19794 3
#define SGFPA_FORMAT_ISO19794_COMPACT 4

/* Codes */
#define SGFPA_OK 0
#define SGFPA_FAILED 2
#define SGFPA_INVALID_PARAM 3

typedef struct {
    int x, y;      /* pixels, origin top left */
    int angle;     /* direction in degrees 0..359, counter-clockwise from the x axis */
    int type;      /* 1 ridge ending, 2 bifurcation */
    int quality;   /* 0..100 */
} sgfpa_minutia;

typedef struct {
    int count;
    sgfpa_minutia m[SGFPA_MAX_MINUTIAE];
} sgfpa_minutiae;

/* One finger view of a record */
typedef struct {
    int finger;      /* finger position */
    int view;        /* view number */
    int impression;  /* impression type */
    int quality;     /* 0..100 */
} sgfpa_view;

/* sgfplib.c: the state LoadSGFPA and SetTemplateFormat set, and the last error */
extern int sgfpa_width, sgfpa_height, sgfpa_dpi, sgfpa_format;
extern long sgfpa_last_error;

/* sgfplib.c: JNI helpers shared with formats.c */
/* Records err as the last error and returns it. */
jlong sgfpa_done(long err);
/* A copy of a byte array (free it), its length in *len; NULL for a null array. */
unsigned char *sgfpa_bytes(JNIEnv *env, jbyteArray a, int *len);
void sgfpa_put_int(JNIEnv *env, jintArray a, int v);

/* algo.c: minutiae and matching */
/* Extracts the minutiae of a width*height 8-bit gray image at dpi; 0, or 2 when too few. */
int sgfpa_extract(const unsigned char *img, int width, int height, int dpi, sgfpa_minutiae *out);
/* 0..100 */
int sgfpa_score(const sgfpa_minutiae *a, const sgfpa_minutiae *b);
/* The score a match needs at security level 0..9; -1 outside that range. */
int sgfpa_threshold(int level);

/* formats.c: the four template formats */
/* Largest record of a format; 0 for an unknown format. */
int sgfpa_max_size(int format);
/* Writes a record of one view; its size, or -1 when cap is too small. */
int sgfpa_write(int format, const sgfpa_minutiae *m, const sgfpa_view *v, int width, int height, int dpi,
                unsigned char *out, int cap);
/* Size of a record as its header gives it; -1 when it can't be read. */
int sgfpa_size(int format, const unsigned char *t, int len);
/* Number of views of a record; -1 when it can't be read. */
int sgfpa_views(int format, const unsigned char *t, int len);
/* Reads view index (0-based) of a record into m and v; 0, or 3 when unreadable or no such view. */
int sgfpa_read(int format, const unsigned char *t, int len, int index, sgfpa_minutiae *m, sgfpa_view *v);

/* formats.c: the score of view p1 of a1 (format f1) and view p2 of a2 (format f2) into score, or with matched
 * whether it reaches the threshold of level; 0, or 3 for an unreadable view or a level outside 0..9. */
jlong sgfpa_match(JNIEnv *env, jbyteArray a1, int f1, jlong p1, jbyteArray a2, int f2, jlong p2, jlong level,
                  jbooleanArray matched, jintArray score);

#endif
