/* The image pipelines of the Alcor-camera readers: libraries jnisgfdu08a, jnisgfdu09a and
 * jnisgfdu10a, built from this file once per sensor class (-DSENSOR_CLASS=Fdu<nn>aISensor
 * -DSENSOR_<nn>a). The calibration record is that reader's FwData layout; the state is one per
 * library. For 10a the warp's output is the image turned a quarter, which RotateLeft90 rights. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "quality.h"

#define NAME2(c, n) Java_ValdaTor_Driver_##c##_##n
#define NAME1(c, n) NAME2(c, n)
#define FN(n) NAME1(SENSOR_CLASS, n)

#if defined(SENSOR_08a)
#define BOX 10
#define XPOINT 31
#define YPOINT 41
#define BACKGROUND_SIZE (150 * 100)
#elif defined(SENSOR_09a)
#define BOX 10
#define XPOINT 41
#define YPOINT 51
#define BACKGROUND_SIZE (200 * 125)
#else
#define TURNED
#define BOX 20
#define XPOINT 36
#define YPOINT 26
#define BACKGROUND_SIZE (175 * 125)
#endif
/* version 2, reserved 4, window 8, cross points 6 each, background, exposure_time 2,
 * mean_value_blend 2, blend curve 288, lower part enhancement 3, gain_value 2, min gray 2, checksum 2 */
#define RECORD_SIZE (315 + 6 * XPOINT * YPOINT + BACKGROUND_SIZE)
#define BLOCK 16

static struct {
	int ready, win_w, win_h, out_w, out_h;
	float cx[YPOINT][XPOINT], cy[YPOINT][XPOINT];
	int background_mean, exposure_time, gain, finger;
	long exposure;
	int table[101];
} s;

static int le16(const unsigned char *p) { return (short)(p[0] | p[1] << 8); }

JNIEXPORT jlong JNICALL FN(jniIsensor_1Create)(JNIEnv *env, jobject self)
{
	memset(&s, 0, sizeof s);
	return 0;
}

JNIEXPORT jlong JNICALL FN(jniIsensor_1Terminate)(JNIEnv *env, jobject self)
{
	s.ready = 0;
	return 0;
}

/* Keeps the record's window, cross points, background mean, exposure_time and gain_value with the
 * image size; 3 for a missing or short record. */
JNIEXPORT jlong JNICALL FN(jniInitDevice)(JNIEnv *env, jobject self, jbyteArray fw, jint yfix, jlong dpi,
	jint contrast, jint brightness, jlong exposure, jint gain, jlong frame_x, jlong frame_y, jint frame_size,
	jint frame_w, jint frame_h, jint image_size, jint image_w, jint image_h, jint background_mean, jint saturated)
{
	unsigned char r[RECORD_SIZE], *p = r + 14;
	long sum = 0;
	if (!fw || (*env)->GetArrayLength(env, fw) < RECORD_SIZE)
		return 3;
	(*env)->GetByteArrayRegion(env, fw, 0, RECORD_SIZE, (jbyte *)r);
	s.win_w = le16(r + 10);
	s.win_h = le16(r + 12);
	if (s.win_w < 2 || s.win_h < 2)
		return 3;
	for (int i = 0; i < YPOINT; i++)
		for (int j = 0; j < XPOINT; j++, p += 6) {
			s.cx[i][j] = le16(p) + (signed char)p[2] / 100.f;
			s.cy[i][j] = le16(p + 3) + (signed char)p[5] / 100.f;
		}
	for (int i = 0; i < BACKGROUND_SIZE; i++)
		sum += *p++;
	s.background_mean = sum / BACKGROUND_SIZE;
	s.exposure_time = le16(p);
	s.gain = le16(p + 295);
#ifdef TURNED
	s.out_w = image_h;
	s.out_h = image_w;
#else
	s.out_w = image_w;
	s.out_h = image_h;
#endif
	s.exposure = exposure;
	s.ready = 1;
	return 0;
}

JNIEXPORT jlong JNICALL FN(jniSetExposure)(JNIEnv *env, jobject self, jlong coarse, jlong fine)
{
	s.exposure = coarse;
	return 0;
}

static float lerp2(float g[YPOINT][XPOINT], int by, int bx, float tx, float ty)
{
	return (g[by][bx] * (1 - tx) + g[by][bx + 1] * tx) * (1 - ty) + (g[by + 1][bx] * (1 - tx) + g[by + 1][bx + 1] * tx) * ty;
}

/* Each output pixel goes through the cross-point grid (bilinear within its box) to frame-window
 * coordinates, where the gray frame is sampled bilinearly. src may be dst. */
JNIEXPORT jlong JNICALL FN(jniDoModify)(JNIEnv *env, jobject self, jbyteArray src, jbyteArray dst)
{
	int w = s.win_w, h = s.win_h, n = s.out_w * s.out_h;
	unsigned char *f, *o;
	if (!s.ready || (*env)->GetArrayLength(env, src) < w * h || (*env)->GetArrayLength(env, dst) < n)
		return 3;
	f = malloc(w * h);
	o = malloc(n);
	(*env)->GetByteArrayRegion(env, src, 0, w * h, (jbyte *)f);
	for (int v = 0; v < s.out_h; v++)
		for (int u = 0; u < s.out_w; u++) {
			int bx = u / BOX < XPOINT - 2 ? u / BOX : XPOINT - 2, by = v / BOX < YPOINT - 2 ? v / BOX : YPOINT - 2;
			float tx = (u - bx * BOX) / (float)BOX, ty = (v - by * BOX) / (float)BOX;
			float x = fminf(fmaxf(lerp2(s.cx, by, bx, tx, ty), 0), w - 1), y = fminf(fmaxf(lerp2(s.cy, by, bx, tx, ty), 0), h - 1);
			int x0 = x < w - 2 ? (int)x : w - 2, y0 = y < h - 2 ? (int)y : h - 2;
			const unsigned char *q = f + y0 * w + x0;
			float fx = x - x0, fy = y - y0;
			o[v * s.out_w + u] = (unsigned char)((q[0] * (1 - fx) + q[1] * fx) * (1 - fy) + (q[w] * (1 - fx) + q[w + 1] * fx) * fy + .5f);
		}
	(*env)->SetByteArrayRegion(env, dst, 0, n, (jbyte *)o);
	free(f);
	free(o);
	return 0;
}

JNIEXPORT jlong JNICALL FN(jniBrightnessUtilGetDefaultExposure)(JNIEnv *env, jobject self, jint model, jint cmos)
{
	return 1000;
}

/* 101 exposures, one per brightness, doubling every 25 steps, with exposure_time at 50 and scaled
 * by the capture speed (60 is the nominal one). */
static jboolean brightness_table(JNIEnv *env, jint speed, jint exposure_time, jintArray table)
{
	if (exposure_time <= 0 || !table || (*env)->GetArrayLength(env, table) < 101)
		return JNI_FALSE;
	if (speed <= 0)
		speed = 60;
	for (int b = 0; b <= 100; b++)
		s.table[b] = (int)(exposure_time * pow(2.0, (b - 50) / 25.0) * speed / 60.0 + .5);
	(*env)->SetIntArrayRegion(env, table, 0, 101, s.table);
	return JNI_TRUE;
}

#ifdef SENSOR_09a
JNIEXPORT jboolean JNICALL FN(jniBrightnessUtilGetBrightnessTable)(JNIEnv *env, jobject self, jint model, jint cmos,
	jint frame_period, jint exposure_time, jint gain, jintArray table)
{
	return brightness_table(env, frame_period, exposure_time, table);
}

JNIEXPORT jlong JNICALL FN(jniBrightnessUtilGetBrightnessTableExposure)(JNIEnv *env, jobject self, jint b)
{
	return s.table[b < 0 ? 0 : b > 100 ? 100 : b];
}

JNIEXPORT void JNICALL FN(IprocUtilRotateRight180)(JNIEnv *env, jobject self, jbyteArray src, jint w, jint h, jbyteArray dst)
{
	int n = w * h;
	unsigned char *a = malloc(n), t;
	(*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *)a);
	for (int i = 0; i < n / 2; i++) {
		t = a[i];
		a[i] = a[n - 1 - i];
		a[n - 1 - i] = t;
	}
	(*env)->SetByteArrayRegion(env, dst, 0, n, (jbyte *)a);
	free(a);
}
#else
JNIEXPORT jboolean JNICALL FN(jniBrightnessUtilGetBrightnessRange)(JNIEnv *env, jobject self, jint model, jint cmos,
	jint speed, jint exposure_time, jintArray table)
{
	return brightness_table(env, speed, exposure_time, table);
}
#endif

/* Gray from the green sites of the Bayer frame, in place: green lies where x + y has the given
 * parity; the other sites take the mean of their green neighbours. */
static void bayer_green(JNIEnv *env, jint w, jint h, jbyteArray a, int parity)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
	for (int y = 0; y < h; y++)
		for (int x = (y + parity + 1) & 1; x < w; x += 2) {
			int sum = 0, n = 0, i = y * w + x;
			if (x > 0) sum += p[i - 1], n++;
			if (x < w - 1) sum += p[i + 1], n++;
			if (y > 0) sum += p[i - w], n++;
			if (y < h - 1) sum += p[i + w], n++;
			p[i] = sum / n;
		}
	(*env)->ReleasePrimitiveArrayCritical(env, a, p, 0);
}

JNIEXPORT void JNICALL FN(Bayer2GrayConvertGreen)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	bayer_green(env, w, h, img, 0);
}

JNIEXPORT void JNICALL FN(Bayer2GrayConvertGreenEx)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	bayer_green(env, w, h, img, 1);
}

JNIEXPORT jint JNICALL FN(IprocUtilCheckImageQuality2)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL);
	int q = sg_image_quality(w, h, p);
	(*env)->ReleasePrimitiveArrayCritical(env, img, p, JNI_ABORT);
	return q;
}

#ifndef TURNED
static int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

JNIEXPORT jint JNICALL FN(IprocUtilUpsideDown)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL), *t = malloc(w);
	for (int y = 0; y < h / 2; y++) {
		memcpy(t, p + y * w, w);
		memcpy(p + y * w, p + (h - 1 - y) * w, w);
		memcpy(p + (h - 1 - y) * w, t, w);
	}
	(*env)->ReleasePrimitiveArrayCritical(env, img, p, 0);
	free(t);
	return 0;
}

/* Sharpens in place: each pixel plus its difference from the 3x3 mean. */
JNIEXPORT void JNICALL FN(IprocUtilUnsharpMask)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL), *a = malloc(w * h);
	memcpy(a, p, w * h);
	for (int y = 1; y < h - 1; y++)
		for (int x = 1; x < w - 1; x++) {
			int sum = 0, i = y * w + x;
			for (int dy = -w; dy <= w; dy += w)
				sum += a[i + dy - 1] + a[i + dy] + a[i + dy + 1];
			p[i] = clamp255(2 * a[i] - sum / 9);
		}
	(*env)->ReleasePrimitiveArrayCritical(env, img, p, 0);
	free(a);
}

/* Black level compensation: the offset comes off every pixel. */
JNIEXPORT void JNICALL FN(BlcPixelCompensation)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h, jlong offset)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL);
	for (int i = 0; i < w * h; i++)
		p[i] = clamp255(p[i] - (int)offset);
	(*env)->ReleasePrimitiveArrayCritical(env, img, p, 0);
}
#else
JNIEXPORT jint JNICALL FN(IprocUtilSwitchLeftRight)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL), t;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w / 2; x++) {
			t = p[y * w + x];
			p[y * w + x] = p[y * w + w - 1 - x];
			p[y * w + w - 1 - x] = t;
		}
	(*env)->ReleasePrimitiveArrayCritical(env, img, p, 0);
	return 0;
}

/* Turns src (w x h) a quarter to the left into dst (h x w). */
JNIEXPORT jint JNICALL FN(IprocUtilRotateLeft90)(JNIEnv *env, jobject self, jbyteArray src, jint w, jint h, jbyteArray dst)
{
	unsigned char *a = malloc(w * h), *b = malloc(w * h);
	(*env)->GetByteArrayRegion(env, src, 0, w * h, (jbyte *)a);
	for (int y = 0; y < w; y++)
		for (int x = 0; x < h; x++)
			b[y * h + x] = a[x * w + w - 1 - y];
	(*env)->SetByteArrayRegion(env, dst, 0, w * h, (jbyte *)b);
	free(a);
	free(b);
	return 0;
}

/* Marks the 16x16 blocks that show a finger: ridge contrast, or darker than the empty reader's
 * background. Returns how many; *blocks gets the count of all blocks. */
static int finger_blocks(int w, int h, const unsigned char *img, unsigned char *mask, int *blocks)
{
	int found = 0;
	*blocks = 0;
	for (int by = 0; by + BLOCK <= h; by += BLOCK)
		for (int bx = 0; bx + BLOCK <= w; bx += BLOCK) {
			double sum = 0, sq = 0, mean, sd;
			for (int y = by; y < by + BLOCK; y++)
				for (int x = bx; x < bx + BLOCK; x++)
					sum += img[y * w + x], sq += img[y * w + x] * img[y * w + x];
			mean = sum / (BLOCK * BLOCK);
			sd = sqrt(fmax(sq / (BLOCK * BLOCK) - mean * mean, 0));
			int on = sd > 12 || mean + 30 < s.background_mean;
			found += on;
			++*blocks;
			if (mask)
				for (int y = by; y < by + BLOCK; y++)
					memset(mask + y * w + bx, on ? 255 : 0, BLOCK);
		}
	return found;
}

JNIEXPORT jboolean JNICALL FN(IprocUtilGetFingerObject)(JNIEnv *env, jobject self, jint brightness, jint w, jint h,
	jbyteArray img, jbyteArray mask)
{
	int blocks, found;
	unsigned char *p = malloc(w * h), *m = calloc(w * h, 1);
	(*env)->GetByteArrayRegion(env, img, 0, w * h, (jbyte *)p);
	found = finger_blocks(w, h, p, m, &blocks);
	(*env)->SetByteArrayRegion(env, mask, 0, w * h, (jbyte *)m);
	free(p);
	free(m);
	return found > 0;
}

/* The bounding box of the mask's finger pixels; false, with an empty box, when there are none. */
JNIEXPORT jboolean JNICALL FN(IprocUtilGetFingerArea)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img,
	jbyteArray mask, jintArray xmin, jintArray ymin, jintArray xmax, jintArray ymax, jboolean fullfill)
{
	jint box[4] = { w, h, -1, -1 };
	unsigned char *m = (*env)->GetPrimitiveArrayCritical(env, mask, NULL);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			if (m[y * w + x]) {
				if (x < box[0]) box[0] = x;
				if (y < box[1]) box[1] = y;
				if (x > box[2]) box[2] = x;
				if (y > box[3]) box[3] = y;
			}
	(*env)->ReleasePrimitiveArrayCritical(env, mask, m, JNI_ABORT);
	jboolean found = box[2] >= 0;
	if (!found)
		memset(box, 0, sizeof box);
	(*env)->SetIntArrayRegion(env, xmin, 0, 1, box);
	(*env)->SetIntArrayRegion(env, ymin, 0, 1, box + 1);
	(*env)->SetIntArrayRegion(env, xmax, 0, 1, box + 2);
	(*env)->SetIntArrayRegion(env, ymax, 0, 1, box + 3);
	return found;
}

/* flag 0: a finger is in the image when a tenth of its blocks show one; flag 1 (no image): the
 * last answer. */
JNIEXPORT void JNICALL FN(IprocUtilDetectFingerWithImage)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img,
	jbooleanArray is_finger, jint flag)
{
	if (flag == 0 && img) {
		int blocks;
		unsigned char *p = (*env)->GetPrimitiveArrayCritical(env, img, NULL);
		s.finger = finger_blocks(w, h, p, NULL, &blocks) * 10 >= blocks && blocks > 0;
		(*env)->ReleasePrimitiveArrayCritical(env, img, p, JNI_ABORT);
	}
	jboolean v = s.finger;
	(*env)->SetBooleanArrayRegion(env, is_finger, 0, 1, &v);
}
#endif
