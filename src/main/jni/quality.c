/* Image quality 0..100: the share of 16x16 blocks showing clear ridges (contrast and orientation coherence). */
#include <math.h>
#include "quality.h"

#define QB 16

int sg_image_quality(int width, int height, const unsigned char *img)
{
    int bw = (width - 2) / QB, bh = (height - 2) / QB, clear = 0;
    if (bw <= 0 || bh <= 0) return 0;
    for (int by = 0; by < bh; by++)
        for (int bx = 0; bx < bw; bx++) {
            double s = 0, s2 = 0, gxx = 0, gyy = 0, gxy = 0, n = QB * QB;
            for (int y = by * QB + 1; y < by * QB + QB + 1; y++)
                for (int x = bx * QB + 1; x < bx * QB + QB + 1; x++) {
                    const unsigned char *p = img + y * width + x;
                    double gx = p[1] - p[-1], gy = p[width] - p[-width];
                    s += *p; s2 += *p * *p;
                    gxx += gx * gx; gyy += gy * gy; gxy += gx * gy;
                }
            double sd = sqrt(s2 / n - (s / n) * (s / n));
            double coh = gxx + gyy > 0 ? sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy) : 0;
            if (sd >= 12 && coh >= 0.4) clear++;
        }
    return 100 * clear / (bw * bh);
}
