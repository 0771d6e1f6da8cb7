/* Minutiae extraction (normalise, ridge orientation, oriented smoothing, binarise, thin, crossing number,
 * filters) and matching (each minutia pair as anchor of an alignment, refined by least squares). */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "sgfpa.h"

#define PI 3.14159265358979
#define MIN_MINUTIAE 8
#define NBINS 24

static const int NX[8] = {1, 1, 0, -1, -1, -1, 0, 1}, NY[8] = {0, -1, -1, -1, 0, 1, 1, 1};

/* out = mean of in over the (2r+1)^2 box around each pixel, clipped to the image */
static void box(const float *in, float *out, int w, int h, int r)
{
    double *s = calloc((size_t)(w + 1) * (h + 1), sizeof(double));
    for (int y = 0; y < h; y++) {
        double row = 0;
        for (int x = 0; x < w; x++) {
            row += in[y * w + x];
            s[(y + 1) * (w + 1) + x + 1] = s[y * (w + 1) + x + 1] + row;
        }
    }
    for (int y = 0; y < h; y++) {
        int y0 = y > r ? y - r : 0, y1 = y + r + 1 < h ? y + r + 1 : h;
        for (int x = 0; x < w; x++) {
            int x0 = x > r ? x - r : 0, x1 = x + r + 1 < w ? x + r + 1 : w;
            out[y * w + x] = (s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0]
                              + s[y0 * (w + 1) + x0]) / ((y1 - y0) * (x1 - x0));
        }
    }
    free(s);
}

/* Zhang-Suen thinning of a 0/1 image whose border pixels are 0 */
static void thin(unsigned char *b, int w, int h)
{
    unsigned char *del = calloc(w * h, 1);
    for (int changed = 1; changed;) {
        changed = 0;
        for (int pass = 0; pass < 2; pass++) {
            int nd = 0;
            for (int y = 1; y < h - 1; y++)
                for (int x = 1; x < w - 1; x++) {
                    unsigned char *p = b + y * w + x;
                    if (!*p) continue;
                    int n[8], cnt = 0, tr = 0;
                    for (int k = 0; k < 8; k++) cnt += n[k] = p[NY[k] * w + NX[k]];
                    for (int k = 0; k < 8; k++) tr += !n[k] && n[(k + 1) & 7];
                    /* n: E NE N NW W SW S SE */
                    if (cnt < 2 || cnt > 6 || tr != 1) continue;
                    if (pass == 0 ? (n[2] && n[0] && n[6]) || (n[0] && n[6] && n[4])
                                  : (n[2] && n[0] && n[4]) || (n[2] && n[6] && n[4])) continue;
                    del[y * w + x] = 1;
                    nd++;
                }
            for (int i = 0; nd && i < w * h; i++)
                if (del[i]) b[i] = del[i] = 0;
            changed |= nd;
        }
    }
    free(del);
}

/* Follows the skeleton from (x,y), already marked, for at most len steps, stopping at a ridge end or junction;
 * the end point in *ex,*ey; the steps taken. */
static int trace(const unsigned char *sk, int *mark, int id, int w, int x, int y, int len, int *ex, int *ey)
{
    int k, fork = 0;
    for (k = 0; k < len && !fork; k++) {
        int c[8], nc = 0, pick = -1;
        for (int d = 0; d < 8; d++) {
            int i = (y + NY[d]) * w + x + NX[d];
            if (sk[i] && mark[i] != id) c[nc++] = d;
        }
        for (int a = 0; a < nc; a++) {
            if (pick < 0 || (c[a] & 1) < (c[pick] & 1)) pick = a;
            for (int b = a + 1; b < nc; b++)
                fork |= abs(NX[c[a]] - NX[c[b]]) > 1 || abs(NY[c[a]] - NY[c[b]]) > 1;
        }
        if (nc == 0 || fork) break;
        x += NX[c[pick]];
        y += NY[c[pick]];
        mark[y * w + x] = id;
    }
    *ex = x; *ey = y;
    return k;
}

/* Angle difference in 0..pi */
static double adiff(double a, double b)
{
    double d = fmod(fabs(a - b), 2 * PI);
    return d > PI ? 2 * PI - d : d;
}

int sgfpa_extract(const unsigned char *img, int w, int h, int dpi, sgfpa_minutiae *out)
{
    int n = w * h, r = (int)(8 * dpi / 500.0 + 0.5), ml = 0, id = 0;
    double s = dpi / 500.0;
    float *f = calloc(n, sizeof(float)), *mean = calloc(n, sizeof(float)), *sd = calloc(n, sizeof(float));
    float *a = calloc(n, sizeof(float)), *b = calloc(n, sizeof(float)), *c = calloc(n, sizeof(float));
    unsigned char *fg = calloc(n, 1), *sk = calloc(n, 1);
    int *mark = calloc(n, sizeof(int));
    sgfpa_minutia *ms = malloc(sizeof(sgfpa_minutia) * 4096);
    out->count = 0;

    /* normalise by local mean and contrast; foreground where the contrast is clear */
    for (int i = 0; i < n; i++) { f[i] = img[i]; a[i] = f[i] * f[i]; }
    box(f, mean, w, h, r);
    box(a, sd, w, h, r);
    for (int i = 0; i < n; i++) {
        sd[i] = sqrtf(fmaxf(sd[i] - mean[i] * mean[i], 0));
        a[i] = sd[i] > 12;
        f[i] = (f[i] - mean[i]) / (sd[i] + 1);
    }
    box(a, b, w, h, 2 * r);
    for (int i = 0; i < n; i++) fg[i] = b[i] > 0.5f;

    /* orientation: smoothed doubled-angle gradient field; coherence in c, the ridge angle in ori */
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            float gx = x > 0 && x < w - 1 ? f[i + 1] - f[i - 1] : 0, gy = y > 0 && y < h - 1 ? f[i + w] - f[i - w] : 0;
            a[i] = gx * gx - gy * gy; b[i] = 2 * gx * gy; c[i] = gx * gx + gy * gy;
        }
    box(a, mean, w, h, r);
    box(b, sd, w, h, r);
    box(c, a, w, h, r);
    float *ori = mean;
    for (int i = 0; i < n; i++) {
        c[i] = a[i] > 0 ? sqrtf(mean[i] * mean[i] + sd[i] * sd[i]) / a[i] : 0;
        ori[i] = 0.5f * atan2f(sd[i], mean[i]) + (float)PI / 2;
        fg[i] = fg[i] && c[i] > 0.2f;
    }

    /* smooth along the ridges, binarise (ridges dark), thin */
    {
        int L = s < 1.6 ? (int)(6 * s + 0.5) : 10, dx[NBINS][64], dy[NBINS][64];
        float wt[64];
        for (int k = 0; k < NBINS; k++) {
            double t = k * PI / NBINS;
            for (int v = -L, j = 0; v <= L; v++)
                for (int u = -1; u <= 1; u++, j++) {
                    dx[k][j] = (int)lround(v * cos(t) - u * sin(t));
                    dy[k][j] = (int)lround(v * sin(t) + u * cos(t));
                    if (k == 0) wt[j] = expf(-(float)(v * v) / (L * L)) * (u ? 0.5f : 1);
                }
        }
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x, k = (int)(fmodf(ori[i], (float)PI) / PI * NBINS + 0.5) % NBINS;
                float e = 0;
                if (!fg[i]) continue;
                for (int j = 0; j < (2 * L + 1) * 3; j++) {
                    int xx = x + dx[k][j], yy = y + dy[k][j];
                    if (xx >= 0 && yy >= 0 && xx < w && yy < h) e += wt[j] * f[yy * w + xx];
                }
                sk[i] = e < 0;
            }
    }
    thin(sk, w, h);

    /* ridge endings and bifurcations by crossing number, direction by tracing the ridge */
    {
        int L = (int)(12 * s + 0.5), Lmin = (int)(8 * s + 0.5), R = (int)(16 * s + 0.5) + 2;
        for (int y = R; y < h - R; y++)
            for (int x = R; x < w - R; x++) {
                int i = y * w + x, nb[8], tr = 0, ok = 1;
                if (!sk[i]) continue;
                for (int k = 0; k < 8; k++) nb[k] = sk[i + NY[k] * w + NX[k]];
                for (int k = 0; k < 8; k++) tr += !nb[k] && nb[(k + 1) & 7];
                if (tr != 1 && tr != 3) continue;
                for (int k = 0; k < 16 && ok; k++)
                    ok = fg[(y + (int)(R * sin(k * PI / 8))) * w + x + (int)(R * cos(k * PI / 8))];
                if (!ok || ml >= 4096) continue;
                id++;
                mark[i] = id;
                double vx = 0, vy = 0, ang;
                if (tr == 1) {
                    int ex, ey, st = trace(sk, mark, id, w, x, y, L, &ex, &ey);
                    if (st < Lmin) continue;
                    vx = ex - x; vy = ey - y;
                } else {
                    int ex[3], ey[3], nbr = 0, short_ = 0;
                    for (int k = 0; k < 8; k++)
                        if (!nb[k] && nb[(k + 1) & 7]) mark[i + NY[(k + 1) & 7] * w + NX[(k + 1) & 7]] = id;
                    for (int k = 0; k < 8; k++)
                        if (!nb[k] && nb[(k + 1) & 7]) {
                            int d = (k + 1) & 7, st = trace(sk, mark, id, w, x + NX[d], y + NY[d], L - 1, ex + nbr, ey + nbr);
                            if (st + 1 < Lmin) short_ = 1;
                            nbr++;
                        }
                    if (short_) continue;
                    /* the two branches closest in angle are the arms; direction is their bisector */
                    double an[3], best = 10;
                    for (int k = 0; k < 3; k++) an[k] = atan2(ey[k] - y, ex[k] - x);
                    for (int k = 0; k < 3; k++) {
                        double d = adiff(an[k], an[(k + 1) % 3]);
                        if (d < best) {
                            best = d;
                            vx = cos(an[k]) + cos(an[(k + 1) % 3]);
                            vy = sin(an[k]) + sin(an[(k + 1) % 3]);
                        }
                    }
                }
                /* the ridge orientation, turned the way the trace went */
                ang = ori[i];
                if (cos(ang) * vx + sin(ang) * vy < 0) ang += PI;
                ms[ml].x = x; ms[ml].y = y;
                ms[ml].angle = ((int)lround(-ang * 180 / PI) % 360 + 360) % 360;
                ms[ml].type = tr == 1 ? 1 : 2;
                ms[ml].quality = c[i] < 0.01f ? 1 : c[i] > 1 ? 100 : (int)(100 * c[i]);
                ml++;
            }
    }

    /* drop pairs too close to be real: any two within D, endings facing each other across a gap */
    {
        double D = 7 * s, G = 15 * s;
        unsigned char *drop = calloc(ml ? ml : 1, 1);
        for (int i = 0; i < ml; i++)
            for (int j = i + 1; j < ml; j++) {
                double dx = ms[j].x - ms[i].x, dy = ms[j].y - ms[i].y, d = sqrt(dx * dx + dy * dy);
                if (d < D || (d < G && ms[i].type == 1 && ms[j].type == 1 && abs(abs(ms[i].angle - ms[j].angle) - 180) < 35))
                    drop[i] = drop[j] = 1;
            }
        /* keep the best SGFPA_MAX_MINUTIAE by quality */
        for (int i = 0; i < ml; i++) {
            int k = out->count;
            if (drop[i]) continue;
            if (k == SGFPA_MAX_MINUTIAE)
                for (int j = k = 0; j < out->count; j++)
                    if (out->m[j].quality < out->m[k].quality) k = j;
            if (k == out->count) out->count++;
            else if (out->m[k].quality >= ms[i].quality) continue;
            out->m[k] = ms[i];
        }
        free(drop);
    }
    free(f); free(mean); free(sd); free(a); free(b); free(c); free(fg); free(sk); free(mark); free(ms);
    return out->count < MIN_MINUTIAE ? SGFPA_FAILED : SGFPA_OK;
}

/* Matching: minutiae as points with y up and angles in radians; b's points in a grid of TOL cells */
typedef struct { float x, y, a; } pt;
typedef struct { const pt *p; int x0, y0, cw, ch, *head, next[SGFPA_MAX_MINUTIAE]; } grid;

#define TOL 10.0
#define ATOL 0.35

/* Pairs of a (moved by rotation t and translation tx,ty) and g's points agreeing in position and direction;
 * pa gets the index into g per point of a, -1 for none. */
static int agree(const pt *a, int na, const grid *g, double t, double tx, double ty, int *pa)
{
    int used[SGFPA_MAX_MINUTIAE] = {0}, k = 0;
    double c = cos(t), s = sin(t);
    for (int i = 0; i < na; i++) {
        double x = c * a[i].x - s * a[i].y + tx, y = s * a[i].x + c * a[i].y + ty, best = TOL * TOL;
        int bj = -1, cx = (int)floor((x - g->x0) / TOL), cy = (int)floor((y - g->y0) / TOL);
        for (int yy = cy - 1; yy <= cy + 1; yy++)
            for (int xx = cx - 1; xx <= cx + 1; xx++) {
                if (xx < 0 || yy < 0 || xx >= g->cw || yy >= g->ch) continue;
                for (int j = g->head[yy * g->cw + xx]; j >= 0; j = g->next[j]) {
                    double dx = g->p[j].x - x, dy = g->p[j].y - y, d = dx * dx + dy * dy;
                    if (d < best && !used[j] && adiff(a[i].a + t, g->p[j].a) < ATOL) { best = d; bj = j; }
                }
            }
        pa[i] = bj;
        if (bj >= 0) { used[bj] = 1; k++; }
    }
    return k;
}

static void to_pts(const sgfpa_minutiae *m, pt *p)
{
    for (int i = 0; i < m->count; i++) {
        p[i].x = m->m[i].x;
        p[i].y = -m->m[i].y;
        p[i].a = m->m[i].angle * PI / 180;
    }
}

int sgfpa_score(const sgfpa_minutiae *ma, const sgfpa_minutiae *mb)
{
    pt a[SGFPA_MAX_MINUTIAE], b[SGFPA_MAX_MINUTIAE];
    int na = ma->count, nb = mb->count, best = 0, pa[SGFPA_MAX_MINUTIAE], x1, y1;
    grid g = {b};
    if (na == 0 || nb == 0) return 0;
    to_pts(ma, a);
    to_pts(mb, b);
    g.x0 = x1 = b[0].x; g.y0 = y1 = b[0].y;
    for (int j = 1; j < nb; j++) {
        if (b[j].x < g.x0) g.x0 = b[j].x;
        if (b[j].y < g.y0) g.y0 = b[j].y;
        if (b[j].x > x1) x1 = b[j].x;
        if (b[j].y > y1) y1 = b[j].y;
    }
    g.cw = (int)((x1 - g.x0) / TOL) + 1; g.ch = (int)((y1 - g.y0) / TOL) + 1;
    g.head = malloc(sizeof(int) * g.cw * g.ch);
    memset(g.head, -1, sizeof(int) * g.cw * g.ch);
    for (int j = nb - 1; j >= 0; j--) {
        int cell = (int)((b[j].y - g.y0) / TOL) * g.cw + (int)((b[j].x - g.x0) / TOL);
        g.next[j] = g.head[cell];
        g.head[cell] = j;
    }
    for (int i = 0; i < na; i++)
        for (int j = 0; j < nb; j++) {
            double t = b[j].a - a[i].a, c = cos(t), s = sin(t);
            double tx = b[j].x - (c * a[i].x - s * a[i].y), ty = b[j].y - (s * a[i].x + c * a[i].y);
            int k = agree(a, na, &g, t, tx, ty, pa);
            /* refine by the least-squares rigid motion of the agreeing pairs */
            for (int it = 0; it < 2 && k >= 3; it++) {
                double sx = 0, sy = 0, bx = 0, by = 0, sc = 0, ss = 0;
                int m = 0;
                for (int q = 0; q < na; q++)
                    if (pa[q] >= 0) { sx += a[q].x; sy += a[q].y; bx += b[pa[q]].x; by += b[pa[q]].y; m++; }
                sx /= m; sy /= m; bx /= m; by /= m;
                for (int q = 0; q < na; q++)
                    if (pa[q] >= 0) {
                        double ax = a[q].x - sx, ay = a[q].y - sy, qx = b[pa[q]].x - bx, qy = b[pa[q]].y - by;
                        sc += ax * qx + ay * qy;
                        ss += ax * qy - ay * qx;
                    }
                t = atan2(ss, sc); c = cos(t); s = sin(t);
                tx = bx - (c * sx - s * sy); ty = by - (s * sx + c * sy);
                int k2 = agree(a, na, &g, t, tx, ty, pa);
                if (k2 > k) k = k2;
            }
            if (k > best) best = k;
        }
    free(g.head);
    return 100 * best * best / (na * nb);
}

int sgfpa_threshold(int level)
{
    static const int t[10] = {0, 10, 15, 20, 25, 30, 40, 50, 60, 70};
    return level < 0 || level > 9 ? -1 : t[level];
}
