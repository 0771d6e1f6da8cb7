/* Image quality shared by the algorithm (GetImageQuality) and the sensor libraries
 * (IprocUtilCheckImageQuality2). */
#ifndef SG_QUALITY_H
#define SG_QUALITY_H

/* 0..100 from the share of the image that shows clear ridges (block contrast and orientation
 * coherence). img holds width*height 8-bit gray pixels, row by row. */
int sg_image_quality(int width, int height, const unsigned char *img);

#endif
